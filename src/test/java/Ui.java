import static org.junit.Assert.assertTrue;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import prefuse.Display;
import prefuse.visual.NodeItem;
import prefuse.visual.VisualItem;

/**
 * Test helpers: a small data folder, and driving the main window as a person does.
 */
public class Ui
{
   public static final Color CIRCLE_1 = new Color(240, 40, 40);
   public static final Color CIRCLE_2 = new Color(40, 200, 40);
   public static final Color SQUARE_1 = new Color(200, 200, 40);
   public static final Color SQUARE_2 = new Color(40, 200, 200);
   public static final Color REFERENCE = new Color(40, 40, 240);
   /** Folder of the last data file written. */
   public static File s_dataDir = null;

   /** Kept, so that prefuse's info messages stay quiet. */
   private static final Logger PREFUSE_LOG = Logger.getLogger("prefuse");

   static {
      PREFUSE_LOG.setLevel(Level.WARNING);
   }

   /**
    * Writes data.tsv (parameters shape and n, a constant seed, an image column), one JPEG per row
    * and ref.jpg into a new folder, and returns the data file.
    */
   public static File writeData() throws IOException
   {
      File dir = Files.createTempDirectory("paramorama").toFile();
      s_dataDir = dir;
      writeImage(new File(dir, "c1.jpg"), CIRCLE_1, 8, 6);
      writeImage(new File(dir, "c2.jpg"), CIRCLE_2, 8, 6);
      writeImage(new File(dir, "s1.jpg"), SQUARE_1, 8, 6);
      writeImage(new File(dir, "s2.jpg"), SQUARE_2, 8, 6);
      writeImage(new File(dir, "ref.jpg"), REFERENCE, 4, 4);
      File data = new File(dir, "data.tsv");
      Files.write(data.toPath(), ("shape\tn\tseed\timage\n" + "circle\t1\t42\tc1.jpg\n"
         + "circle\t2\t42\tc2.jpg\n" + "square\t1\t42\ts1.jpg\n" + "square\t2\t42\ts2.jpg\n").getBytes());
      return data;
   }

   public static void writeImage(File file, Color color, int width, int height) throws IOException
   {
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      for (int x = 0;x < width;x++)
         for (int y = 0;y < height;y++)
            image.setRGB(x, y, color.getRGB());
      ImageIO.write(image, "jpg", file);
   }

   public static <T> T edt(Callable<T> call)
   {
      ArrayList<T> result = new ArrayList<T>();
      try {
         SwingUtilities.invokeAndWait(() -> {
            try {
               result.add(call.call());
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         });
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
      return result.get(0);
   }

   public static void edt(Runnable run)
   {
      edt(() -> { run.run(); return null; });
   }

   /** Polls the condition on the event thread for up to ten seconds. */
   public static boolean eventually(BooleanSupplier condition)
   {
      long end = System.currentTimeMillis() + 10000;
      while (System.currentTimeMillis() < end) {
         if (edt(() -> condition.getAsBoolean()))
            return true;
         try {
            Thread.sleep(50);
         } catch (InterruptedException e) {
            return false;
         }
      }
      return false;
   }

   public static Paramorama open()
   {
      // The pointer is parked in the screen's corner, away from the window, so that only the
      // tests' own mouse events reach the displays.
      try {
         new Robot().mouseMove(0, 0);
      } catch (AWTException e) {
         throw new RuntimeException(e);
      }
      Paramorama app = edt(() -> new Paramorama());
      edt(() -> app.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE));
      return app;
   }

   public static Paramorama openWithData() throws IOException
   {
      Paramorama app = open();
      choose(menuItem(app, "File", "Open data file"), writeData());
      assertTrue(eventually(() -> imageTreeDisplay(app) != null && imageTreeDisplay(app).isShowing()));
      return app;
   }

   /**
    * Clicks the item and answers the file chooser it shows with the file, or cancels it for null.
    */
   public static void choose(AbstractButton item, File file)
   {
      AtomicBoolean done = new AtomicBoolean();
      SwingUtilities.invokeLater(() -> { item.doClick(); done.set(true); });
      assertTrue(eventually(() -> showing(JFileChooser.class) != null));
      edt(() -> {
         JFileChooser chooser = showing(JFileChooser.class);
         if (file == null) {
            chooser.cancelSelection();
         } else {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
         }
      });
      assertTrue(eventually(() -> done.get()));
   }

   /** The first component of the type in a showing window other than a main window. */
   public static <T extends Component> T showing(Class<T> type)
   {
      for (Window window : Window.getWindows())
         if (window.isShowing() && !(window instanceof Paramorama) && all(window, type).size() > 0)
            return all(window, type).get(0);
      return null;
   }

   public static <T extends Component> ArrayList<T> all(Component parent, Class<T> type)
   {
      ArrayList<T> found = new ArrayList<T>();
      if (type.isInstance(parent))
         found.add(type.cast(parent));
      if (parent instanceof Container)
         for (Component child : ((Container)parent).getComponents())
            found.addAll(all(child, type));
      return found;
   }

   public static AbstractButton button(Component parent, String text)
   {
      for (AbstractButton button : all(parent, AbstractButton.class))
         if (text.equals(button.getText()))
            return button;
      throw new AssertionError("no button " + text);
   }

   /** The widget panel with the title. */
   public static JPanel panel(Paramorama app, String title)
   {
      for (JPanel panel : all(app, JPanel.class))
         if (panel.getBorder() instanceof CompoundBorder
               && ((TitledBorder)((CompoundBorder)panel.getBorder()).getOutsideBorder()).getTitle().equals(title))
            return panel;
      return null;
   }

   public static JMenuItem menuItem(JFrame frame, String menu, String item)
   {
      for (int i = 0;i < frame.getJMenuBar().getMenuCount();i++) {
         JMenu m = frame.getJMenuBar().getMenu(i);
         for (int j = 0;m.getText().equals(menu) && j < m.getItemCount();j++)
            if (m.getItem(j) != null && item.equals(m.getItem(j).getText()))
               return m.getItem(j);
      }
      throw new AssertionError("no menu item " + item);
   }

   public static Display treeDisplay(Paramorama app)
   {
      ArrayList<Display> displays = all(app, Display.class);
      return displays.size() > 0 ? displays.get(0) : null;
   }

   public static Display imageTreeDisplay(Paramorama app)
   {
      ArrayList<Display> displays = all(app, Display.class);
      return displays.size() > 1 ? displays.get(1) : null;
   }

   /**
    * The node item of the group on the path given as field and value pairs from the top level
    * down, or the root for no pairs.
    */
   public static NodeItem item(Display display, String group, Object... path)
   {
      Iterator items = display.getVisualization().items(group);
      while (items.hasNext()) {
         NodeItem item = (NodeItem)items.next();
         boolean match = item.getDepth() == path.length / 2;
         for (NodeItem n = item;match && n.getDepth() > 0;n = (NodeItem)n.getParent())
            match = path[2 * n.getDepth() - 1].equals(n.get((String)path[2 * n.getDepth() - 2]));
         if (match)
            return item;
      }
      throw new AssertionError("no item");
   }

   /** Whether the item on the path is in the group, as "tree.nodes.selected". */
   public static boolean in(Display display, String group, Object... path)
   {
      return item(display, group.substring(0, group.indexOf(".nodes")) + ".nodes", path).isInGroup(group);
   }

   /** The item's center, or a point just inside its top left corner. */
   public static Point point(VisualItem item, boolean corner)
   {
      if (corner)
         return new Point((int)item.getBounds().getMinX() + 2, (int)item.getBounds().getMinY() + 2);
      return new Point((int)item.getBounds().getCenterX(), (int)item.getBounds().getCenterY());
   }

   /** Moves the mouse onto the item once the display has drawn it in place, and returns the point. */
   public static Point hover(Display display, VisualItem item, boolean corner)
   {
      Point p = new Point();
      // The layouts run on prefuse's own thread under the visualization's lock, so holding it
      // keeps the item where it was found until the event has been handled.
      assertTrue(eventually(() -> {
         synchronized (display.getVisualization()) {
            p.setLocation(point(item, corner));
            if (display.findItem(p) != item)
               return false;
            mouse(display, MouseEvent.MOUSE_MOVED, p);
            return true;
         }
      }));
      return p;
   }

   public static void press(Display display, VisualItem item, boolean corner)
   {
      Point p = hover(display, item, corner);
      mouse(display, MouseEvent.MOUSE_PRESSED, p);
      mouse(display, MouseEvent.MOUSE_RELEASED, p);
   }

   public static void mouse(Display display, int id, Point p)
   {
      MouseEvent event = new MouseEvent(display, id, System.currentTimeMillis(),
         id == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1);
      if (SwingUtilities.isEventDispatchThread())
         display.dispatchEvent(event);
      else
         edt(() -> display.dispatchEvent(event));
   }

   /** The image of the reference pane, or null when it is empty. */
   public static Image referencePaneImage(Container parent)
   {
      for (JLabel label : all(parent, JLabel.class))
         if (label.getIcon() != null)
            return ((ImageIcon)label.getIcon()).getImage();
      return null;
   }

   /** Whether the image's center pixel lies within a few steps of the color. */
   public static boolean centerIs(Image image, Color color)
   {
      if (image == null)
         return false;
      BufferedImage copy = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
      copy.createGraphics().drawImage(image, 0, 0, null);
      return near(new Color(copy.getRGB(copy.getWidth() / 2, copy.getHeight() / 2)), color);
   }

   public static boolean near(Color a, Color b)
   {
      return Math.abs(a.getRed() - b.getRed()) < 10 && Math.abs(a.getGreen() - b.getGreen()) < 10
         && Math.abs(a.getBlue() - b.getBlue()) < 10;
   }
}
