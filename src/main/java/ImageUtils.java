import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Static helpers for combining images.
 */
public class ImageUtils
{
//------------------------------------------------------------------------------
//
// METHODS
//
//------------------------------------------------------------------------------

//
// STATIC PUBLIC METHODS
//
/**
 * New image of the first image's size where each pixel is weight times the image plus 1 - weight
 * times the reference, which is drawn scaled to that size. So 1.0 gives the image alone, 0.0 the
 * reference alone and 0.5 an even mix.
 */
public static Image blend(Image image, Image reference, double weight)
{
   int width = image.getWidth(null);
   int height = image.getHeight(null);
   BufferedImage blended = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
   Graphics2D g = blended.createGraphics();
   
   g.drawImage(reference, 0, 0, width, height, null);
   // Drawing over with a constant alpha of weight gives weight * image + (1 - weight) * reference.
   g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)weight));
   g.drawImage(image, 0, 0, null);
   g.dispose();
   
   return blended;
}
}
