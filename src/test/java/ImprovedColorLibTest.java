/*
 * Checks ImprovedColorLib's palettes against colors built with prefuse's ColorLib, comparing exact
 * packed ints, alpha included.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import prefuse.util.ColorLib;

public class ImprovedColorLibTest
{
   @Test
   public void grayPaletteRunsFromWhiteToBlack()
   {
      // With three entries the palette holds white, a middle gray and black, all with the given
      // alpha.
      assertArrayEquals(new int[] { ColorLib.gray(255, 9), ColorLib.gray(128, 9), ColorLib.gray(0, 9) },
         ImprovedColorLib.getGrayscalePalette(3, 9));
   }

   @Test
   public void ninestopPalettesStartAtTheFirstStopAndInterpolate()
   {
      int[] warm = ImprovedColorLib.getYlOrRePalette(16, 48);
      assertEquals(ColorLib.rgba(255, 255, 204, 48), warm[0]);
      // Entry 1 already differs from the first stop, so entries are interpolated between stops and
      // not repeated.
      assertEquals(ColorLib.rgba(255, 246, 182, 48), warm[1]);
      assertEquals(ColorLib.rgba(253, 141, 60, 48), warm[8]);

      int[] cool = ImprovedColorLib.getYlGnBuPalette(16, 48);
      assertEquals(ColorLib.rgba(255, 255, 217, 48), cool[0]);
      assertEquals(ColorLib.rgba(246, 251, 197, 48), cool[1]);
   }
}
