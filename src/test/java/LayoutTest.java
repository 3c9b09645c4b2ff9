import static org.junit.Assert.assertEquals;

import java.awt.geom.Rectangle2D;

import org.junit.Before;
import org.junit.Test;

import prefuse.Constants;
import prefuse.Visualization;
import prefuse.data.Node;
import prefuse.data.Tree;
import prefuse.render.DefaultRendererFactory;
import prefuse.visual.NodeItem;

/**
 * Both tree layouts on root -> a (a1, a2), b (b1).
 */
public class LayoutTest
{
   private Visualization m_vis;
   private NodeItem root, a, a1, a2, b, b1;

   @Before
   public void buildTree()
   {
      Tree tree = new Tree();
      Node r = tree.addRoot(), na = tree.addChild(r), nb = tree.addChild(r);
      tree.addChild(na);
      tree.addChild(na);
      tree.addChild(nb);
      m_vis = new Visualization();
      m_vis.add("tree", tree);
      root = item(0);
      a = item(1);
      b = item(2);
      a1 = item(3);
      a2 = item(4);
      b1 = item(5);
      m_vis.addFocusGroup("selected");
   }

   private NodeItem item(int row)
   {
      return (NodeItem)m_vis.getVisualItem("tree.nodes", ((Tree)m_vis.getSourceData("tree")).getNode(row));
   }

   private static void assertBounds(double x, double y, double w, double h, NodeItem item)
   {
      assertEquals(new Rectangle2D.Double(x, y, w, h), item.getBounds());
   }

   /** A top-to-bottom node-link layout of the group over 300 x 200 with no margin, run once. */
   private ImprovedNodeLinkTreeLayout nodeLinkLayout(String group)
   {
      ImprovedNodeLinkTreeLayout layout = new ImprovedNodeLinkTreeLayout(group);
      layout.setOrientation(Constants.ORIENT_TOP_BOTTOM);
      layout.setLayoutBounds(new Rectangle2D.Double(0, 0, 300, 200));
      layout.setMargin(0, 0, 0, 0);
      m_vis.putAction(group, layout);
      layout.run(0);
      return layout;
   }

   @Test
   public void nodeLinkLayoutSpacesLevelsEvenlyAndCentresParentsOnVisibleChildren()
   {
      ImprovedNodeLinkTreeLayout layout = nodeLinkLayout("tree");
      assertEquals(100, a.getY(), 0.0);
      assertEquals(200, b1.getY(), 0.0);
      assertEquals(150, a2.getX(), 0.0);
      assertEquals(75, a.getX(), 0.0);
      assertEquals(187.5, root.getX(), 0.0);

      a2.setVisible(false);
      layout.run(0);
      assertEquals(0, a.getX(), 0.0);
      assertEquals(300, b1.getX(), 0.0);
      assertEquals(150, root.getX(), 0.0);

      // A node whose children are all hidden takes a leaf's place; a single leaf sits at the inset.
      a1.setVisible(false);
      layout.run(0);
      assertEquals(0, a.getX(), 0.0);
      assertEquals(150, root.getX(), 0.0);
      a.setVisible(false);
      layout.run(0);
      assertEquals(0, b1.getX(), 0.0);
      assertEquals(0, root.getX(), 0.0);

      // A tree of the root alone has a single level.
      Tree single = new Tree();
      single.addRoot();
      m_vis.add("single", single);
      nodeLinkLayout("single");
      NodeItem singleRoot = (NodeItem)m_vis.getVisualItem("single.nodes", single.getRoot());
      assertEquals(0, singleRoot.getX(), 0.0);
      assertEquals(0, singleRoot.getY(), 0.0);
   }

   @Test
   public void nestedLayoutStacksBelowTheCutoffAndSetsSideBySideAbove()
   {
      // As in the image tree, the renderer leaves the bounds to the layout.
      m_vis.setRendererFactory(new DefaultRendererFactory(new TreeBrowser.TreeMapNodeRenderer()));
      OrderedNestedTreeLayout layout = new OrderedNestedTreeLayout("tree", 10, 5, "selected");
      layout.setLayoutBounds(new Rectangle2D.Double(0, 0, 200, 100));
      m_vis.putAction("layout", layout);
      m_vis.getGroup("selected").addTuple(a);
      m_vis.getGroup("selected").addTuple(a1);
      m_vis.getGroup("selected").addTuple(a2);

      layout.run(0);
      assertBounds(10, 10, 40, 80, a);
      assertBounds(15, 15, 30, 32.5, a1);
      assertBounds(15, 52.5, 30, 32.5, a2);

      layout.setLevelCutoff(2);
      layout.run(0);
      assertBounds(10, 10, 170, 80, a);
      assertBounds(15, 15, 77.5, 70, a1);
      assertBounds(97.5, 15, 77.5, 70, a2);

      layout.setLevelCutoff(0);
      a1.setVisible(false);
      layout.run(0);
      assertBounds(10, 10, 80, 80, a);
      assertBounds(15, 15, 70, 70, a2);

      // A selected node whose children are all hidden is one tile, above the cutoff or below it.
      a2.setVisible(false);
      layout.run(0);
      assertBounds(10, 10, 80, 80, a);
      layout.setLevelCutoff(2);
      layout.run(0);
      assertBounds(10, 10, 80, 80, a);
   }
}
