/*
 * Opens the main window on a four-row data set, where shape is circle or square and n is 1 or 2,
 * before each test and disposes it after. Each test drives the parameter tree and the image tree
 * with mouse events and button clicks sent on the event thread. It then checks which groups a node
 * belongs to, finding the node by field and value pairs from the top level down.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JSlider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import prefuse.Display;

/**
 * The rules of the tree view that the jobs rest on, driven through the main window.
 */
public class TreeBrowserTest
{
   private Paramorama app;
   /**
    * The window's first prefuse display; images is the second, which openWithData has already
    * waited to see showing.
    */
   private Display tree;
   private Display images;

   @Before
   public void open() throws Exception
   {
      app = Ui.openWithData();
      tree = Ui.treeDisplay(app);
      images = Ui.imageTreeDisplay(app);
   }

   @After
   public void close()
   {
      // Disposed on the event thread; Ui.open set the frame to dispose on close.
      Ui.edt(() -> app.dispose());
   }

   private void click(String button)
   {
      Ui.edt(() -> Ui.button(app, button).doClick());
   }

   private void filterByParameters(int shapeLow, int shapeHigh, int nLow, int nHigh)
   {
      // Switches the filter panel to its Parameters view before the range sliders are set, the
      // first by the shape arguments and the second by the n arguments.
      Ui.edt(() -> Ui.button(Ui.panel(app, " Filters "), "Parameters").doClick());
      Ui.edt(() -> Ui.all(app, JImprovedRangeSlider.class).get(0).setRange(shapeLow, shapeHigh));
      Ui.edt(() -> Ui.all(app, JImprovedRangeSlider.class).get(1).setRange(nLow, nHigh));
   }

   @Test
   public void anAncestorJoinsASelectionOnlyWhenAllItsChildrenHave()
   {
      // With only n=1 selected, circle still has an unselected child and so stays out of the
      // selection.
      Ui.press(tree, Ui.item(tree, "tree.nodes", "shape", "circle", "n", 1), false);
      assertFalse(Ui.in(tree, "tree.nodes.selected", "shape", "circle"));
      // Once both children are selected, circle joins the selection in both trees and becomes
      // visible in the image tree.
      Ui.press(tree, Ui.item(tree, "tree.nodes", "shape", "circle", "n", 2), false);
      assertTrue(Ui.in(tree, "tree.nodes.selected", "shape", "circle"));
      assertTrue(Ui.in(tree, "imagetree.nodes.selected", "shape", "circle"));
      assertTrue(Ui.item(images, "imagetree.nodes", "shape", "circle").isVisible());

      // Pressing n=1 again deselects it, which takes circle back out of the selection and hides it
      // in the image tree, while n=2 stays selected.
      Ui.press(tree, Ui.item(tree, "tree.nodes", "shape", "circle", "n", 1), false);
      assertFalse(Ui.in(tree, "tree.nodes.selected", "shape", "circle"));
      assertFalse(Ui.item(images, "imagetree.nodes", "shape", "circle").isVisible());
      assertTrue(Ui.in(tree, "tree.nodes.selected", "shape", "circle", "n", 2));
   }

   @Test
   public void positiveAndNegativeTagsStayDisjoint()
   {
      Ui.press(tree, Ui.item(tree, "tree.nodes", "shape", "circle"), false);
      Ui.press(images, Ui.item(images, "imagetree.nodes", "shape", "circle", "n", 1), false);
      // In Negative mode, pressing at circle's corner must make n=1 negative and remove it from
      // every positive group.
      click("Negative");
      Ui.press(images, Ui.item(images, "imagetree.nodes", "shape", "circle"), true);
      assertTrue(Ui.in(tree, "tree.nodes.tag.neg", "shape", "circle", "n", 1));
      assertFalse(Ui.in(tree, "tree.nodes.tag.pos", "shape", "circle", "n", 1));
      assertFalse(Ui.in(tree, "imagetree.nodes.tag.pos", "shape", "circle", "n", 1));

      click("Positive");
      Ui.press(images, Ui.item(images, "imagetree.nodes", "shape", "circle", "n", 2), false);
      assertTrue(Ui.in(tree, "imagetree.nodes.tag.pos", "shape", "circle", "n", 2));
      assertFalse(Ui.in(tree, "tree.nodes.tag.neg", "shape", "circle", "n", 2));
      // Circle has one negative child and one positive child, so it carries neither tag.
      assertFalse(Ui.in(tree, "tree.nodes.tag.neg", "shape", "circle") || Ui.in(tree, "tree.nodes.tag.pos", "shape", "circle"));
   }

   @Test
   public void aNodeFailingTheParameterFilterKeepsItsSubtreeOut()
   {
      // This setting keeps only the square and n=1 pair. Circle fails, so its n=1 child is out
      // too, and square's n=2 is out.
      filterByParameters(1, 1, 0, 0);
      assertTrue(Ui.in(tree, "tree.nodes.filtered_out", "shape", "circle", "n", 1));
      assertTrue(Ui.in(tree, "imagetree.nodes.filtered_out", "shape", "circle", "n", 1));
      assertFalse(Ui.in(tree, "tree.nodes.filtered_out", "shape", "square", "n", 1));
      assertFalse(Ui.in(tree, "imagetree.nodes.filtered_out", "shape", "square", "n", 1));
      assertTrue(Ui.in(tree, "tree.nodes.filtered_out", "shape", "square", "n", 2));
   }

   @Test
   public void nextSubtreeSkipsFilteredOutNodes()
   {
      filterByParameters(1, 1, 0, 1);
      Ui.edt(() -> Ui.all(app, JSlider.class).get(1).setValue(1));
      // Each press of "v" must land on square, since circle is filtered out, even on the second
      // press.
      for (int i = 0;i < 2;i++) {
         click("v");
         assertTrue(Ui.in(tree, "tree.nodes.selected", "shape", "square"));
         assertFalse(Ui.in(tree, "tree.nodes.selected", "shape", "circle"));
      }
   }

   @Test
   public void reorderingCarriesSeenAndTagsOverByTableRow()
   {
      Ui.press(tree, Ui.item(tree, "tree.nodes", "shape", "circle", "n", 1), false);
      Ui.press(tree, Ui.item(tree, "tree.nodes", "shape", "square"), false);
      click("Negative");
      Ui.press(images, Ui.item(images, "imagetree.nodes", "shape", "square", "n", 2), false);
      click("Clear all selections");

      // The first row of the parameter list is moved down, so the order becomes n, shape, and the
      // paths below name n first.
      JImprovedList list = Ui.all(app, JImprovedList.class).get(0);
      Ui.edt(() -> list.setSelectedIndex(0));
      Ui.edt(() -> Ui.button(Ui.panel(app, " Parameters "), "v").doClick());
      // Polled for up to ten seconds before the state of the rebuilt tree is checked.
      assertTrue(Ui.eventually(() -> list.getListData().toString().equals("[n, shape]")));
      // Seen and tag state follow each data row: circle with n=1 is still seen, and square with
      // n=2 is still negative, while the new parent of mixed children has no tag.
      assertTrue(Ui.in(tree, "tree.nodes.level.seen", "n", 1, "shape", "circle"));
      assertTrue(Ui.in(tree, "tree.nodes.level.seen", "n", 1));
      assertFalse(Ui.in(tree, "tree.nodes.level.seen", "n", 2, "shape", "circle"));
      assertTrue(Ui.in(tree, "tree.nodes.tag.neg", "n", 2, "shape", "square"));
      assertTrue(Ui.in(tree, "imagetree.nodes.tag.neg", "n", 2, "shape", "square"));
      assertFalse(Ui.in(tree, "tree.nodes.tag.neg", "n", 2) || Ui.in(tree, "tree.nodes.tag.pos", "n", 1, "shape", "circle"));
   }
}
