/*
 * Drives the Paramorama main window end to end through its menus, buttons, sliders and mouse
 * events. It checks the results in the window title, in the Swing components and in the prefuse
 * groups of the parameter tree and image tree displays. Most tests open a data file whose tree has
 * shape values circle and square over n values 1 and 2. They then assert on groups such as
 * selected, seen, hover, tag.pos, tag.neg and filtered_out. The static main serves the exit test,
 * which runs it in a separate JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.Test;

import prefuse.Display;
import prefuse.action.layout.AxisLabelLayout;
import prefuse.util.ColorLib;
import prefuse.visual.NodeItem;
import prefuse.visual.VisualItem;

/**
 * One test a job of the main window, run as a person runs it.
 */
public class ParamoramaTest
{
   /**
    * Stays null in tests that open no window, such as the exit test, and then close does nothing.
    */
   private Paramorama app;

   @After
   public void close()
   {
      if (app != null)
         Ui.edt(() -> app.dispose());
   }

   /**
    * Joins the titles of panels with a compound border; the cast expects a titled border outside
    * each one, and the startup test reads four section titles, each padded by spaces, in order.
    */
   private static String titles(Paramorama app)
   {
      String titles = "";
      for (JPanel panel : Ui.all(app, JPanel.class))
         if (panel.getBorder() instanceof CompoundBorder)
            titles += ((TitledBorder)((CompoundBorder)panel.getBorder()).getOutsideBorder()).getTitle();
      return titles;
   }

   /**
    * Each label is followed by a space, so a tree with the levels root, shape and n reads "All
    * shape n ".
    */
   private static String labels(Display tree)
   {
      String labels = "";
      Iterator items = tree.getVisualization().items("level_labels");
      while (items.hasNext())
         labels += ((VisualItem)items.next()).getString(AxisLabelLayout.LABEL) + " ";
      return labels;
   }

   /**
    * Indexes follow the order in which the sliders are found: the tests use 0 for the layout
    * cutoff, set 1 before stepping with next and previous, and use 2 for the blend weight.
    */
   private static JSlider slider(Paramorama app, int index)
   {
      return Ui.all(app, JSlider.class).get(index);
   }

   /**
    * Index 0 is the range slider of the first parameter; after the parameters are reordered, the
    * shape slider is found at index 1.
    */
   private static JImprovedRangeSlider rangeSlider(Paramorama app, int index)
   {
      return Ui.all(app, JImprovedRangeSlider.class).get(index);
   }

   @Test
   public void startShowsTheMainWindowWithDataControlsDisabled()
   {
      app = Ui.open();
      // There are three menus; the second stays disabled until data is loaded, and so does File >
      // Open reference image.
      assertTrue(Ui.eventually(() -> app.isShowing() && app.getJMenuBar().getMenuCount() == 3));
      assertEquals("Help", app.getJMenuBar().getMenu(2).getText());
      assertFalse(app.getJMenuBar().getMenu(1).isEnabled());
      assertFalse(Ui.menuItem(app, "File", "Open reference image").isEnabled());
      assertFalse(Ui.button(app, "Clear all selections").isEnabled());
      assertEquals(1, Ui.all(app, JTextArea.class).size());
      assertEquals(" Selection  Parameters  Filters  Visualization ", titles(app));

      // The widget panel fits the pane's width and scrolls vertically.
      JImprovedPanel widgets = Ui.all(app, JImprovedPanel.class).get(0);
      JViewport viewport = (JViewport)widgets.getParent();
      assertEquals(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER, ((JScrollPane)viewport.getParent()).getHorizontalScrollBarPolicy());
      // The panel is as wide as the viewport but taller, so it tracks the viewport's width and
      // leaves the height to the vertical scroll bar.
      assertTrue(Ui.eventually(() -> widgets.getWidth() == viewport.getWidth() && widgets.getHeight() > viewport.getHeight()));
      // Every button, mapped into the panel's coordinates, must end inside the panel's width, so
      // nothing is cut off on the right.
      for (JButton button : Ui.all(widgets, JButton.class)) {
         Rectangle r = SwingUtilities.convertRectangle(button.getParent(), button.getBounds(), widgets);
         assertTrue(button.getText(), r.x + r.width <= widgets.getWidth());
      }
   }

   @Test
   public void openDataFileBuildsTheTreeAndEnablesTheControls() throws Exception
   {
      app = Ui.openWithData();
      Display tree = Ui.treeDisplay(app);
      // Seven nodes: the root, two shape nodes and two n leaves under each.
      assertEquals(7, tree.getVisualization().getGroup("tree.nodes").getTupleCount());
      // One label per level, the root first and then the two parameters.
      assertEquals("All shape n ", labels(tree));
      assertNotNull(Ui.item(tree, "tree.nodes", "shape", "square", "n", 2));
      assertEquals("data.tsv - Paramorama", app.getTitle());
      assertEquals("shape", ((JList)Ui.all(app, JImprovedList.class).get(0)).getModel().getElementAt(0));
      assertEquals(2, Ui.all(app, JImprovedRangeSlider.class).size());
      assertTrue(Ui.button(app, "v").isEnabled() && Ui.button(app, "Reset all as untagged").isEnabled());
      assertTrue(slider(app, 0).isEnabled() && slider(app, 1).isEnabled());
      // Both sliders top out at 2, the number of parameter levels.
      assertEquals(2, slider(app, 0).getMaximum());
      assertEquals(2, slider(app, 1).getMaximum());
   }

   @Test
   public void openDataFileThatCannotBeReadOrCancelledChangesNothing() throws Exception
   {
      app = Ui.open();
      // A missing file and then a cancelled chooser must both leave the window as it started: no
      // tree display, the plain title, controls still disabled.
      Ui.choose(Ui.menuItem(app, "File", "Open data file"), new File(Ui.writeData().getParentFile(), "missing.tsv"));
      Ui.choose(Ui.menuItem(app, "File", "Open data file"), null);
      assertNull(Ui.treeDisplay(app));
      assertEquals("Paramorama", app.getTitle());
      assertFalse(Ui.button(app, "Clear all selections").isEnabled());
      // The window stays up, and the open item stays usable after both failures.
      assertTrue(Ui.edt(() -> app.isShowing() && Ui.menuItem(app, "File", "Open data file").isEnabled()));

      // After a file is open, a failed read keeps its table, tree view and title.
      Ui.choose(Ui.menuItem(app, "File", "Open data file"), Ui.writeData());
      Ui.choose(Ui.menuItem(app, "File", "Open data file"), new File(Ui.s_dataDir, "missing.tsv"));
      assertEquals("data.tsv - Paramorama", app.getTitle());
      // Filtering after the failed read still acts on the earlier tree: keeping only shape
      // position 1 filters circle out.
      Ui.edt(() -> Ui.button(Ui.panel(app, " Filters "), "Parameters").doClick());
      Ui.edt(() -> rangeSlider(app, 0).setRange(1, 1));
      assertTrue(Ui.in(Ui.treeDisplay(app), "tree.nodes.filtered_out", "shape", "circle"));
   }

   @Test
   public void openReferenceImageShowsItInTheReferencePane() throws Exception
   {
      app = Ui.openWithData();
      Ui.choose(Ui.menuItem(app, "File", "Open reference image"), referenceImage());
      assertTrue(Ui.eventually(() -> Ui.centerIs(Ui.referencePaneImage(app), Ui.REFERENCE)));
      // The pane holds the reference image at its own width of 4 pixels.
      assertEquals(4, Ui.referencePaneImage(app).getWidth(null));
   }

   /** The reference image beside the last data file written. */
   private static File referenceImage()
   {
      return new File(Ui.s_dataDir, "ref.jpg");
   }

   /** Runs the program and chooses File > Exit; used by the exit test in a child JVM. */
   public static void main(String[] args)
   {
      // The queued click runs on the event thread after Paramorama.main returns, and it clicks
      // File > Exit on each Paramorama window found at that point.
      Paramorama.main(args);
      SwingUtilities.invokeLater(() -> {
         for (java.awt.Window w : java.awt.Window.getWindows())
            if (w instanceof Paramorama)
               Ui.menuItem((Paramorama)w, "File", "Exit").doClick();
      });
   }

   @Test
   public void exitEndsTheProgramWithStatusZero() throws Exception
   {
      // The child JVM uses the same java binary and class path and runs this class's main;
      // inheritIO passes its output through.
      String javaPath = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
      Process process = new ProcessBuilder(javaPath, "-cp", System.getProperty("java.class.path"), "ParamoramaTest")
         .inheritIO().start();
      // waitFor returns false if the child is still running after 60 seconds, which fails the test
      // before exitValue is read.
      assertTrue(process.waitFor(60, TimeUnit.SECONDS));
      assertEquals(0, process.exitValue());
   }

   @Test
   public void aboutShowsTheAboutMessage()
   {
      app = Ui.open();
      AtomicBoolean done = new AtomicBoolean();
      // The click is queued and not waited on because it must not return while the About dialog is
      // open; done is set only once the click returns, and that must happen after the pane gets
      // its value.
      SwingUtilities.invokeLater(() -> { Ui.menuItem(app, "Help", "About").doClick(); done.set(true); });
      assertTrue(Ui.eventually(() -> Ui.showing(JOptionPane.class) != null));
      JOptionPane pane = Ui.edt(() -> Ui.showing(JOptionPane.class));
      assertTrue(pane.getMessage().toString().startsWith("Paramorama was developed by"));
      assertEquals("About Paramorama", Ui.edt(() -> ((JDialog)SwingUtilities.getWindowAncestor(pane)).getTitle()));
      Ui.edt(() -> pane.setValue(JOptionPane.OK_OPTION));
      assertTrue(Ui.eventually(() -> done.get()));
   }

   @Test
   public void referencePaneMovesToAFrameAndBack() throws Exception
   {
      app = Ui.openWithData();
      Ui.choose(Ui.menuItem(app, "File", "Open reference image"), referenceImage());
      AbstractButton inFrame = Ui.menuItem(app, "Window", "Show reference image in separate frame");
      AbstractButton inMain = Ui.menuItem(app, "Window", "Show reference image in main UI");

      // Two rounds, so the pane is brought back both ways and the frame is opened again after
      // each.
      for (int round = 0;round < 2;round++) {
         Ui.edt(() -> inFrame.doClick());
         JDialog frame = Ui.edt(() -> (JDialog)SwingUtilities.getWindowAncestor(Ui.showing(JScrollPane.class)));
         // The frame must stay on top and hold the reference pane, while the main window holds
         // none.
         assertTrue(frame.isAlwaysOnTop());
         assertNotNull(Ui.referencePaneImage(frame));
         assertNull(Ui.referencePaneImage(app));

         // First back by the menu, then by closing the frame.
         if (round == 0)
            Ui.edt(() -> inMain.doClick());
         else
            Ui.edt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
         assertFalse(frame.isShowing());
         assertNotNull(Ui.referencePaneImage(app));
         // Either way back, the main-UI menu item ends up selected.
         assertTrue(inMain.isSelected());
      }
   }

   @Test
   public void clickingANodeSelectsItsSubtreeAndShowsThumbnails() throws Exception
   {
      app = Ui.openWithData();
      Display tree = Ui.treeDisplay(app);
      Display images = Ui.imageTreeDisplay(app);
      NodeItem circle = Ui.item(tree, "tree.nodes", "shape", "circle");
      // Pressing the circle node selects it with its whole subtree and marks its leaves seen; only
      // the circle leaves become visible in the image tree.
      Ui.press(tree, circle, false);

      assertTrue(Ui.in(tree, "tree.nodes.selected", "shape", "circle", "n", 2));
      assertTrue(Ui.item(tree, "tree.nodes", "shape", "circle", "n", 2).isInGroup("tree.nodes.level.seen"));
      assertFalse(Ui.in(tree, "tree.nodes.selected", "shape", "square"));
      NodeItem leaf1 = Ui.item(images, "imagetree.nodes", "shape", "circle", "n", 1);
      NodeItem leaf2 = Ui.item(images, "imagetree.nodes", "shape", "circle", "n", 2);
      assertTrue(leaf1.isVisible() && leaf2.isVisible());
      assertFalse(Ui.item(images, "imagetree.nodes", "shape", "square", "n", 1).isVisible());
      assertTrue(circle.isInGroup("tree.nodes.selected"));

      // The image tree draws each leaf's image in its rectangle.
      assertTrue(Ui.eventually(() -> {
         BufferedImage shot = new BufferedImage(images.getWidth(), images.getHeight(), BufferedImage.TYPE_INT_RGB);
         images.paintDisplay(shot.createGraphics(), images.getSize());
         Point p1 = Ui.point(leaf1, false), p2 = Ui.point(leaf2, false);
         return Ui.near(new Color(shot.getRGB(p1.x, p1.y)), Ui.CIRCLE_1) && Ui.near(new Color(shot.getRGB(p2.x, p2.y)), Ui.CIRCLE_2);
      }));

      // A second press on the same node deselects it and hides its image leaves again.
      Ui.press(tree, circle, false);
      assertFalse(Ui.in(tree, "tree.nodes.selected", "shape", "circle", "n", 1));
      assertTrue(Ui.eventually(() -> !leaf1.isVisible()));
   }

   @Test
   public void nextAndPreviousSelectTheNeighbourSubtreeAndWrap() throws Exception
   {
      app = Ui.openWithData();
      Display tree = Ui.treeDisplay(app);
      // With slider 1 at 1, next and previous step between shape nodes, and each selection holds
      // the shape node and its two leaves.
      Ui.edt(() -> slider(app, 1).setValue(1));
      // Three presses of next from no selection give circle, square, then circle again.
      String[] expected = { "circle", "square", "circle" };
      for (String shape : expected) {
         Ui.edt(() -> Ui.button(app, "v").doClick());
         assertTrue(shape, Ui.in(tree, "tree.nodes.selected", "shape", shape));
         assertEquals(3, tree.getVisualization().getGroup("tree.nodes.selected").getTupleCount());
      }
      // Previous from circle wraps back to square, then returns to circle.
      Ui.edt(() -> Ui.button(app, "^").doClick());
      assertTrue(Ui.in(tree, "tree.nodes.selected", "shape", "square"));
      assertFalse(Ui.in(tree, "tree.nodes.selected", "shape", "circle"));
      Ui.edt(() -> Ui.button(app, "^").doClick());
      assertTrue(Ui.in(tree, "tree.nodes.selected", "shape", "circle"));

      // With every node of the level filtered out there is nothing to select.
      for (String box : new String[] { "Positive", "Negative", "Untagged" })
         Ui.edt(() -> Ui.button(Ui.panel(app, " Filters "), box).doClick());
      // With all three tag classes filtered out, next and previous keep the selection that was
      // there.
      Ui.edt(() -> Ui.button(app, "v").doClick());
      Ui.edt(() -> Ui.button(app, "^").doClick());
      assertTrue(Ui.in(tree, "tree.nodes.selected", "shape", "circle"));
   }

   @Test
   public void clearSelectionsThenResetSeen() throws Exception
   {
      app = Ui.openWithData();
      Display tree = Ui.treeDisplay(app);
      Ui.edt(() -> Ui.button(app, "v").doClick());
      Ui.edt(() -> Ui.button(app, "Clear all selections").doClick());
      // Clearing empties the selected groups of both views and hides the image leaves, but the
      // seen marks stay until the separate reset.
      assertEquals(0, tree.getVisualization().getGroup("tree.nodes.selected").getTupleCount());
      assertEquals(0, tree.getVisualization().getGroup("imagetree.nodes.selected").getTupleCount());
      assertFalse(Ui.item(tree, "imagetree.nodes", "shape", "circle", "n", 1).isVisible());
      assertTrue(tree.getVisualization().getGroup("tree.nodes.level.seen").getTupleCount() > 0);
      Ui.edt(() -> Ui.button(app, "Reset all as unseen").doClick());
      assertEquals(0, tree.getVisualization().getGroup("tree.nodes.level.seen").getTupleCount());
   }

   @Test
   public void hoverHighlightsBothViewsAndShowsTheDetailImage() throws Exception
   {
      app = Ui.openWithData();
      Display tree = Ui.treeDisplay(app);
      Display images = Ui.imageTreeDisplay(app);
      JTextArea info = Ui.all(app, JTextArea.class).get(0);
      // Hovering the root draws the whole tree highlighted (once the start-up redraws are done).
      Thread.sleep(500);
      NodeItem square = Ui.item(tree, "tree.nodes", "shape", "square", "n", 2);
      // Hovering the root highlights every node, so a deep square leaf gets the red stroke.
      Ui.hover(tree, Ui.item(tree, "tree.nodes"), false);
      assertTrue(Ui.eventually(() -> square.getStrokeColor() == ColorLib.rgb(255, 0, 0)));
      NodeItem circle = Ui.item(tree, "tree.nodes", "shape", "circle");
      Ui.hover(tree, circle, false);
      // The info text lists the hovered node's values down from the root, separated by semicolons
      // and ending with a period.
      assertEquals("shape = circle.", info.getText());
      // The hover spreads to the circle subtree in both views but not to the square nodes.
      assertFalse(square.isInGroup("tree.nodes.hover"));
      assertTrue(Ui.item(tree, "tree.nodes", "shape", "circle", "n", 2).isInGroup("tree.nodes.hover"));
      assertTrue(Ui.item(tree, "imagetree.nodes", "shape", "circle", "n", 2).isInGroup("imagetree.nodes.hover"));
      Ui.press(tree, circle, false);

      NodeItem leaf = Ui.item(images, "imagetree.nodes", "shape", "circle", "n", 1);
      Ui.hover(images, leaf, false);
      // Hovering an image leaf also hovers its counterpart in the tree and shows the leaf's image
      // in the reference pane.
      assertEquals("shape = circle; n = 1.", info.getText());
      assertTrue(Ui.item(tree, "tree.nodes", "shape", "circle", "n", 1).isInGroup("tree.nodes.hover"));
      assertTrue(Ui.centerIs(Ui.referencePaneImage(app), Ui.CIRCLE_1));
      // Moving to (1, 1), away from the leaf, clears the pane and the info text.
      Ui.mouse(images, MouseEvent.MOUSE_MOVED, new Point(1, 1));
      assertNull(Ui.referencePaneImage(app));
      assertEquals("", info.getText());

      // With a reference image open, the detail image is an even mix and leaving restores it.
      Ui.choose(Ui.menuItem(app, "File", "Open reference image"), referenceImage());
      Ui.hover(images, leaf, false);
      assertTrue(Ui.centerIs(Ui.referencePaneImage(app), new Color(140, 40, 140)));
      Ui.mouse(images, MouseEvent.MOUSE_MOVED, new Point(1, 1));
      assertTrue(Ui.centerIs(Ui.referencePaneImage(app), Ui.REFERENCE));

      // A file that is not an image leaves the open reference image in use.
      File notAnImage = new File(Ui.s_dataDir, "text.jpg");
      Files.write(notAnImage.toPath(), "text".getBytes());
      Ui.choose(Ui.menuItem(app, "File", "Open reference image"), notAnImage);
      Ui.hover(images, leaf, false);
      assertTrue(Ui.centerIs(Ui.referencePaneImage(app), new Color(140, 40, 140)));
   }

   @Test
   public void cutoffLaysOutSideBySideAboveAndStackedBelow() throws Exception
   {
      app = Ui.openWithData();
      Display tree = Ui.treeDisplay(app);
      Display images = Ui.imageTreeDisplay(app);
      Ui.press(tree, Ui.item(tree, "tree.nodes", "shape", "circle"), false);
      NodeItem leaf1 = Ui.item(images, "imagetree.nodes", "shape", "circle", "n", 1);
      NodeItem leaf2 = Ui.item(images, "imagetree.nodes", "shape", "circle", "n", 2);
      // By default the two circle leaves share an x and stack downward in y.
      assertTrue(Ui.eventually(() -> leaf1.getBounds().getX() == leaf2.getBounds().getX()
         && leaf1.getBounds().getY() < leaf2.getBounds().getY()));

      // Raising slider 0 to 2 sets the leaves side by side and leaves n as the only focus label.
      Ui.edt(() -> slider(app, 0).setValue(2));
      assertTrue(Ui.eventually(() -> leaf1.getBounds().getY() == leaf2.getBounds().getY()
         && leaf1.getBounds().getX() < leaf2.getBounds().getX()));
      Iterator focus = tree.getVisualization().items("level_labels.focus");
      assertEquals("n", ((VisualItem)focus.next()).getString(AxisLabelLayout.LABEL));
      assertFalse(focus.hasNext());
   }

   @Test
   public void tagsMarkTheSubtreeInBothViewsAndResetRemovesThem() throws Exception
   {
      app = Ui.openWithData();
      Display tree = Ui.treeDisplay(app);
      Display images = Ui.imageTreeDisplay(app);
      Ui.edt(() -> Ui.button(app, "v").doClick());
      NodeItem circle = Ui.item(images, "imagetree.nodes", "shape", "circle");
      NodeItem treeLeaf = Ui.item(tree, "tree.nodes", "shape", "circle", "n", 2);

      // A tag press on the image tree's circle node tags its whole subtree in both views, and the
      // tree leaf takes the positive fill.
      Ui.press(images, circle, true);
      assertTrue(treeLeaf.isInGroup("tree.nodes.tag.pos"));
      assertTrue(Ui.item(images, "imagetree.nodes", "shape", "circle", "n", 2).isInGroup("imagetree.nodes.tag.pos"));
      assertTrue(Ui.eventually(() -> treeLeaf.getFillColor() == ColorLib.rgb(161, 215, 106)));

      // Negative mode replaces the positive tag instead of adding a second one.
      Ui.edt(() -> Ui.button(app, "Negative").doClick());
      Ui.press(images, circle, true);
      assertTrue(treeLeaf.isInGroup("tree.nodes.tag.neg"));
      assertFalse(treeLeaf.isInGroup("tree.nodes.tag.pos"));
      assertTrue(Ui.eventually(() -> treeLeaf.getFillColor() == ColorLib.rgb(233, 163, 201)));

      Ui.edt(() -> Ui.button(app, "Untag").doClick());
      Ui.press(images, circle, true);
      assertFalse(treeLeaf.isInGroup("tree.nodes.tag.neg"));

      // Each reset follows a fresh tag in the named mode and must leave all four tag groups,
      // across both views, empty.
      String[] resets = { "Reset pos", "Reset neg", "Reset all as untagged" };
      String[] modes = { "Positive", "Negative", "Negative" };
      for (int i = 0;i < resets.length;i++) {
         String mode = modes[i], reset = resets[i];
         Ui.edt(() -> Ui.button(app, mode).doClick());
         Ui.press(images, circle, true);
         Ui.edt(() -> Ui.button(app, reset).doClick());
         assertEquals(0, tree.getVisualization().getGroup("tree.nodes.tag.pos").getTupleCount()
            + tree.getVisualization().getGroup("tree.nodes.tag.neg").getTupleCount()
            + tree.getVisualization().getGroup("imagetree.nodes.tag.pos").getTupleCount()
            + tree.getVisualization().getGroup("imagetree.nodes.tag.neg").getTupleCount());
      }
   }

   @Test
   public void reorderingParametersRebuildsTheTreeAndKeepsTheSelection() throws Exception
   {
      app = Ui.openWithData();
      Display tree = Ui.treeDisplay(app);
      // The circle selection is made before the parameters are swapped, so the test can see it
      // carried over.
      Ui.press(tree, Ui.item(tree, "tree.nodes", "shape", "circle"), false);
      JImprovedRangeSlider shapeSlider = rangeSlider(app, 0);
      JImprovedList list = Ui.all(app, JImprovedList.class).get(0);
      // Selecting n and moving it up swaps the two parameter levels.
      Ui.edt(() -> list.setSelectedIndex(1));
      Ui.edt(() -> Ui.button(Ui.panel(app, " Parameters "), "^").doClick());

      assertEquals("[n, shape]", list.getListData().toString());
      assertTrue(Ui.eventually(() -> labels(tree).equals("All n shape ")));
      // The selection maps onto the rebuilt tree by value: both leaves with shape circle are
      // selected and keep their seen mark, while the n nodes themselves stay unselected.
      assertTrue(Ui.in(tree, "tree.nodes.selected", "n", 1, "shape", "circle"));
      assertTrue(Ui.in(tree, "tree.nodes.selected", "n", 2, "shape", "circle"));
      assertFalse(Ui.in(tree, "tree.nodes.selected", "n", 2));
      assertTrue(Ui.item(tree, "tree.nodes", "n", 2, "shape", "circle").isInGroup("tree.nodes.level.seen"));
      // The shape range slider is the same object, only moved to the second row.
      assertSame(shapeSlider, rangeSlider(app, 1));
      // In tag filter mode the rows stay disabled, their names too.
      for (JLabel label : Ui.all(Ui.panel(app, " Filters "), JLabel.class))
         if (label.getText().equals("shape"))
            assertFalse(label.isEnabled());
   }

   @Test
   public void tagFilterKeepsOnlyTheCheckedTagClasses() throws Exception
   {
      app = Ui.openWithData();
      Display tree = Ui.treeDisplay(app);
      Display images = Ui.imageTreeDisplay(app);
      // Next selects circle, so the tag press that follows covers its subtree.
      Ui.edt(() -> Ui.button(app, "v").doClick());
      Ui.press(images, Ui.item(images, "imagetree.nodes", "shape", "circle"), true);
      JPanel filters = Ui.panel(app, " Filters ");

      // Each filter box toggles one tag class: unchecking Positive filters out circle and its
      // tagged leaves, while the untagged square leaves stay.
      Ui.edt(() -> Ui.button(filters, "Positive").doClick());
      assertTrue(Ui.in(tree, "tree.nodes.filtered_out", "shape", "circle") && Ui.in(tree, "tree.nodes.filtered_out", "shape", "circle", "n", 1));
      assertFalse(Ui.in(tree, "tree.nodes.filtered_out", "shape", "square", "n", 1));
      Ui.edt(() -> Ui.button(filters, "Untagged").doClick());
      assertTrue(Ui.in(tree, "tree.nodes.filtered_out", "shape", "square", "n", 1));
      Ui.edt(() -> Ui.button(filters, "Positive").doClick());
      assertFalse(Ui.in(tree, "tree.nodes.filtered_out", "shape", "circle", "n", 1));
      // Checking Positive again brings back the circle leaves, while square, whose leaves are all
      // untagged, stays filtered out.
      assertTrue(Ui.in(tree, "tree.nodes.filtered_out", "shape", "square"));
   }

   @Test
   public void parameterFilterKeepsTheRangeOfTheSlider() throws Exception
   {
      app = Ui.openWithData();
      Display tree = Ui.treeDisplay(app);
      JPanel filters = Ui.panel(app, " Filters ");
      Ui.edt(() -> Ui.button(filters, "Parameters").doClick());
      // Range ends are value positions: 1 to 1 keeps only the second shape value, square, and
      // filters out circle with its leaves.
      Ui.edt(() -> rangeSlider(app, 0).setRange(1, 1));

      assertTrue(Ui.in(tree, "tree.nodes.filtered_out", "shape", "circle") && Ui.in(tree, "tree.nodes.filtered_out", "shape", "circle", "n", 2));
      assertFalse(Ui.in(tree, "tree.nodes.filtered_out", "shape", "square") || Ui.in(tree, "tree.nodes.filtered_out", "shape", "square", "n", 2));
      String labels = "";
      for (JLabel label : Ui.all(filters, JLabel.class))
         labels += label.getText() + " ";
      // The filter rows show each parameter's name with the low and high values of its range.
      assertTrue(labels, labels.contains("shape square square n 1 2"));

      // For n, position 1 is the value 2, so square/1 drops out and square/2 stays.
      Ui.edt(() -> rangeSlider(app, 1).setRange(1, 1));
      assertTrue(Ui.in(tree, "tree.nodes.filtered_out", "shape", "square", "n", 1));
      assertFalse(Ui.in(tree, "tree.nodes.filtered_out", "shape", "square", "n", 2));
   }

   @Test
   public void filterStyleGraysOutOrHides() throws Exception
   {
      app = Ui.openWithData();
      Display tree = Ui.treeDisplay(app);
      JPanel filters = Ui.panel(app, " Filters ");
      Ui.edt(() -> Ui.button(filters, "Parameters").doClick());
      Ui.edt(() -> rangeSlider(app, 0).setRange(1, 1));
      NodeItem circle = Ui.item(tree, "tree.nodes", "shape", "circle");
      NodeItem square = Ui.item(tree, "tree.nodes", "shape", "square", "n", 1);
      // Gray-out mode paints filtered nodes in a translucent gray and keeps their place in the
      // layout.
      assertTrue(Ui.eventually(() -> circle.getFillColor() == ColorLib.rgba(224, 224, 224, 128)));
      double grayedY = square.getY();

      Ui.edt(() -> Ui.button(filters, "Hide").doClick());
      assertFalse(circle.isVisible());
      // Hide makes them invisible, and the layout closes the gap, moving square up.
      assertTrue(Ui.eventually(() -> square.getY() < grayedY));

      Ui.edt(() -> Ui.button(filters, "Gray out").doClick());
      assertTrue(circle.isVisible());
      // Switching back restores the grayed-out layout exactly.
      assertTrue(Ui.eventually(() -> square.getY() == grayedY));
   }

   @Test
   public void blendSliderSetsTheDetailViewWeight() throws Exception
   {
      app = Ui.openWithData();
      Display tree = Ui.treeDisplay(app);
      Display images = Ui.imageTreeDisplay(app);
      Ui.choose(Ui.menuItem(app, "File", "Open reference image"), referenceImage());
      Ui.press(tree, Ui.item(tree, "tree.nodes", "shape", "circle"), false);
      NodeItem leaf = Ui.item(images, "imagetree.nodes", "shape", "circle", "n", 1);
      int[] weights = { 25, 75 };
      // The two expected colors mirror each other, and both average to (140, 40, 140), the even
      // mix the hover test expects.
      Color[] expected = { new Color(90, 40, 190), new Color(190, 40, 90) };
      try {
         for (int i = 0;i < weights.length;i++) {
            int weight = weights[i];
            Ui.edt(() -> slider(app, 2).setValue(weight));
            Ui.hover(images, leaf, false);
            assertTrue(Ui.centerIs(Ui.referencePaneImage(app), expected[i]));
            Ui.mouse(images, MouseEvent.MOUSE_MOVED, new Point(1, 1));
         }
      } finally {
         // The weight goes back to 50 even when an assertion fails.
         Ui.edt(() -> slider(app, 2).setValue(50));
      }
   }

   @Test
   public void colorMapRecolorsBothViews() throws Exception
   {
      app = Ui.openWithData();
      Display tree = Ui.treeDisplay(app);
      Display images = Ui.imageTreeDisplay(app);
      Ui.edt(() -> Ui.button(app, "v").doClick());
      NodeItem square = Ui.item(tree, "tree.nodes", "shape", "square");
      NodeItem leaf = Ui.item(images, "imagetree.nodes", "shape", "circle", "n", 2);
      // Each map's expected fill is entry 1 of its two-entry palette at alpha 48, checked on a
      // shape node and on an image leaf.
      String[] maps = { "Cool", "Warm", "Monochrome" };
      int[][] palettes = { ImprovedColorLib.getYlGnBuPalette(2, 48), ImprovedColorLib.getYlOrRePalette(2, 48),
         ImprovedColorLib.getGrayscalePalette(2, 48) };
      for (int i = 0;i < maps.length;i++) {
         String map = maps[i];
         int color = palettes[i][1];
         Ui.edt(() -> Ui.button(app, map).doClick());
         assertTrue(map, Ui.eventually(() -> square.getFillColor() == color && leaf.getFillColor() == color));
      }
   }

   @Test
   public void resizingLaysBothViewsOutAgain() throws Exception
   {
      app = Ui.openWithData();
      Display tree = Ui.treeDisplay(app);
      Display images = Ui.imageTreeDisplay(app);
      Ui.press(tree, Ui.item(tree, "tree.nodes", "shape", "circle"), false);
      NodeItem treeLeaf = Ui.item(tree, "tree.nodes", "shape", "circle", "n", 2);
      NodeItem leaf = Ui.item(images, "imagetree.nodes", "shape", "circle", "n", 1);
      assertTrue(Ui.eventually(() -> leaf.getBounds().getWidth() > 0));
      double treeY = treeLeaf.getY(), width = leaf.getBounds().getWidth();

      // Growing the window must lay both views out again: tree leaves move down and image leaves
      // get wider.
      Ui.edt(() -> app.setSize(new Dimension(1200, 900)));
      assertTrue(Ui.eventually(() -> treeLeaf.getY() > treeY && leaf.getBounds().getWidth() > width));
   }
}
