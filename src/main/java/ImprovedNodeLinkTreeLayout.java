import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import prefuse.Constants;
import prefuse.action.layout.graph.TreeLayout;
import prefuse.data.Tree;
import prefuse.visual.NodeItem;

public class ImprovedNodeLinkTreeLayout extends TreeLayout
{
//------------------------------------------------------------------------------
//
// OBJECT PROPERTIES
//
//------------------------------------------------------------------------------

//
// INSTANCE VARIABLES
//
// Layout state
private Rectangle2D m_bounds        = null;
private int         m_orientation   = Constants.ORIENT_TOP_BOTTOM;
/**
 * Number of tree levels (deepest depth plus one), so levels are m_maxDepth - 1 gaps apart.
 */
private double      m_maxDepth      = 0;
/**
 * Count of visible leaves, which are spaced m_numLeaves - 1 gaps apart.
 */
private double      m_numLeaves     = 0;

//------------------------------------------------------------------------------
//
// CONSTRUCTOR
//
//------------------------------------------------------------------------------
public ImprovedNodeLinkTreeLayout(String group)
{
   super(group);
   m_orientation = Constants.ORIENT_TOP_BOTTOM;
}

//------------------------------------------------------------------------------
//
// METHODS
//
//------------------------------------------------------------------------------

//
// PUBLIC METHODS
//
/**
 * Set the orientation used by this layout. Other values are ignored.
 * 
 * @param orientation
 *            the orientation to use. One of {@link Constants#ORIENT_LEFT_RIGHT}
 *            or {@link Constants#ORIENT_TOP_BOTTOM}.
 */
public void setOrientation(int orientation)
{
   if (orientation == Constants.ORIENT_TOP_BOTTOM || orientation == Constants.ORIENT_LEFT_RIGHT)
      m_orientation = orientation;
}

/**
 * Get the orientation used by this layout.
 * 
 * @return the orientation. One of {@link Constants#ORIENT_LEFT_RIGHT}
 *         or {@link Constants#ORIENT_TOP_BOTTOM}.
 */
public int getOrientation()
{
   return m_orientation;
}

@Override
public void run(double frac)
{
   // layout the bounds of the visualization in the display
   m_bounds = getLayoutBounds();
   
   // ok, now let's use parameters from the tree to do the walk ...
   Tree tree = (Tree)m_vis.getGroup(m_group);
   // For example, a deepest node at depth 2 gives 3 levels, and with 300 pixels between the insets
   // the levels sit 150 apart.
   m_maxDepth = DataUtils.getMaximumDepth(tree) + 1;
   m_numLeaves = getVisibleLeafCount(tree, (NodeItem)tree.getRoot());

   // do a pre-order scan of the tree ...
   firstWalk((NodeItem)tree.getRoot(), 0);

   // then do a post-order scan of the tree - calculating the x,y positions
   // for each leaf in the tree from left to right ...
   ArrayList<NodeItem> leavesFound = new ArrayList<NodeItem>();
   // Leaves are numbered in visit order, so leaf k lands k gaps from the starting inset.
   secondWalk((NodeItem)tree.getRoot(), leavesFound);
}

//
// PRIVATE METHODS
//
private void firstWalk(NodeItem node, int depth)
{
   if (m_orientation == Constants.ORIENT_TOP_BOTTOM) {
      double yPos = m_insets.top +
         depth * (((m_bounds.getHeight() - m_insets.top - m_insets.bottom) / Math.max(m_maxDepth - 1.0, 1.0)));
   
      node.setY(yPos);
   } else {
      double xPos = m_insets.left +
         depth * (((m_bounds.getWidth() - m_insets.left - m_insets.right) / Math.max(m_maxDepth - 1.0, 1.0)));
   
      node.setX(xPos);
   }

   for (int i = 0;i < node.getChildCount();i++) {
      NodeItem child = (NodeItem)node.getChild(i);
      
      // Hidden children and their subtrees keep their previous positions.
      if (child.isVisible())
         firstWalk(child, depth + 1);
   }
}

private void secondWalk(NodeItem node, ArrayList<NodeItem> leavesFound)
{
   NodeItem firstChild = getFirstVisibleChild(node);

   // A node whose children are all hidden is placed as a leaf.
   if (firstChild == null) {
      if (m_orientation == Constants.ORIENT_TOP_BOTTOM) {
         // leavesFound.size() is this leaf's index. For example, 5 leaves over 400 pixels put the
         // third leaf (index 2) 200 past the inset.
         double xPos = m_insets.left +
            leavesFound.size() * ((m_bounds.getWidth() - m_insets.left - m_insets.right)/Math.max(m_numLeaves - 1.0, 1.0));

         node.setX(xPos);
      } else {
         double yPos = m_insets.top +
            leavesFound.size() * ((m_bounds.getHeight() - m_insets.top - m_insets.bottom)/Math.max(m_numLeaves - 1.0, 1.0));
      
         node.setY(yPos);
      }

      leavesFound.add(node);
   } else {
      // Children are placed before their parent, which is then centred between its first and last
      // visible child.
      for (int i = 0;i < node.getChildCount();i++) {
         NodeItem child = (NodeItem)node.getChild(i);
         
         if (child.isVisible())
            secondWalk(child, leavesFound);
      }

      NodeItem lastChild  = getLastVisibleChild(node);

      if (m_orientation == Constants.ORIENT_TOP_BOTTOM) {
         double xPos = firstChild.getX() + (0.5 * (lastChild.getX() - firstChild.getX()));
         node.setX(xPos);
      } else {
         double yPos = firstChild.getY() + (0.5 * (lastChild.getY() - firstChild.getY()));
         node.setY(yPos);
      }
   }
}

// invisible leaves are not counted, and a visible node whose children are all hidden counts as one
private int getVisibleLeafCount(Tree tree, NodeItem node)
{
   int leafCount = 0;

   // An invisible leaf has no children, so the loop adds nothing and it counts as 0.
   if (getFirstVisibleChild(node) != null || !node.isVisible()) {
      for (int i = 0;i < tree.getChildCount(node.getRow());i++) {
         NodeItem child = (NodeItem)tree.getChild(node, i);
         leafCount += getVisibleLeafCount(tree, child);
      }

      return leafCount;
   } else {
      return ++leafCount;
   }
}

/**
 * Returns null when no child is visible.
 */
private NodeItem getFirstVisibleChild(NodeItem node)
{
   NodeItem firstVisibleChild = null;
   
   for (int i = 0;i < node.getChildCount();i++) {
      NodeItem child = (NodeItem)node.getChild(i);
      
      if (child.isVisible()) {
         firstVisibleChild = child;
         break;
      }
   }
   
   return firstVisibleChild;
}

private NodeItem getLastVisibleChild(NodeItem node)
{
   NodeItem lastVisibleChild = null;

   for (int i = node.getChildCount() - 1; i >= 0;i--) {
      NodeItem child = (NodeItem)node.getChild(i);
      
      if (child.isVisible()) {
         lastVisibleChild = child;
         break;
      }
   }

   return lastVisibleChild;
}
}
