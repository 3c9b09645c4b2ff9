import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import prefuse.action.layout.graph.TreeLayout;
import prefuse.data.Tree;
import prefuse.visual.NodeItem;

/**
 * Layout that arranges the selected visible subtrees of a tree
 * side by side in their tree order and nests the children of
 * each node inside the bounds of their parent.
 */
public class OrderedNestedTreeLayout extends TreeLayout
{
    /**
     * Refreshed from getLayoutBounds on every run.
     */
    private Rectangle2D m_bounds = null;
    private double m_subtreeSpacing = 0;
    private double m_childSpacing = 0;
    /**
     * Depth from which selected nodes count as below the cutoff; with 0, every selected node does.
     */
    private int m_levelCutoff = 0;
    private String m_selectedNodesGroup = "";

    /**
     * Create an OrderedNestedTreeLayout.
     * @param group the data group to layout. Must resolve to a Tree instance.
     */
    public OrderedNestedTreeLayout(String group, String selectedNodesGroup)
    {
        this(group, 0, 0, selectedNodesGroup);
    }

    /**
     * Create an OrderedNestedTreeLayout.
     *
     * @param group the data group to layout. Must resolve to a Tree instance.
     * @param subTreeSpacing the spacing between node subtrees
     * @param childSpacing the spacing between each node and its children
     */
    public OrderedNestedTreeLayout(String group, double subTreeSpacing,
                               double childSpacing, String selectedNodesGroup)
    {
        super(group);
        setSubtreeSpacing(subTreeSpacing);
        setChildSpacing(childSpacing);
        m_selectedNodesGroup = selectedNodesGroup;
    }

    /**
     * Sets the spacing between node subtrees.
     * @param subTreeSpacing the subTreeSpacing to set
     */
    public void setSubtreeSpacing(double subTreeSpacing)
    {
        if ( subTreeSpacing < 0 )
        {
            throw new IllegalArgumentException(
                    "Subtree spacing value must be greater than or equal to 0.");
        }
        m_subtreeSpacing = subTreeSpacing;
    }

    /**
     * Sets the spacing between children and their parent.
     * @param childSpacing the childSpacing to set
     */
    public void setChildSpacing(double childSpacing)
    {
        if ( childSpacing < 0 )
        {
            throw new IllegalArgumentException("Child spacing value must be greater than or equal to 0.");
        }
        m_childSpacing = childSpacing;
    }

    /**
     * Any depth is accepted; nodes shallower than the cutoff lay their visible children side by
     * side, deeper ones stack them.
     */
    public void setLevelCutoff (int cutoff)
    {
    	m_levelCutoff = cutoff;
    }
    
    /**
     * @see prefuse.action.layout.graph.TreeLayout#run(double)
     */
    public void run(double frac)
    {
        m_bounds = getLayoutBounds();
        // A group that is not a Tree fails here with ClassCastException.
        Tree tree = (Tree)m_vis.getGroup(m_group);
        computeSubtreeAreas(tree);
    }
    
    /**
     * Collects the topmost visible nodes of the selected group in depth-first order; nothing
     * beneath a collected node is added.
     */
    private void getSelectedVisibleSubtrees(Tree tree, NodeItem node, ArrayList<NodeItem> subtrees)
    {
    	if (!(node.isInGroup(m_selectedNodesGroup) && node.isVisible()))
    	{
    		for (int i = 0; i < node.getChildCount(); ++i)
    		{
    			NodeItem child = (NodeItem)node.getChild(i);
    			getSelectedVisibleSubtrees (tree, child, subtrees);
    		}
    		return;
    	}
    	
    	subtrees.add(node);
    }

    /**
     * A selected node shallower than cutoffLevel is passed through to its children, so only nodes
     * at depth >= cutoffLevel, or with no visible children, are collected.
     */
    private void getSelectedVisibleSubtreesBelowCutoff(Tree tree, NodeItem node, ArrayList<NodeItem> subtrees, int cutoffLevel)
    {
    	if (!(node.isInGroup(m_selectedNodesGroup) && node.isVisible()))
    	{
    		for (int i = 0; i < node.getChildCount(); ++i)
    		{
    			NodeItem child = (NodeItem)node.getChild(i);
    			getSelectedVisibleSubtreesBelowCutoff (tree, child, subtrees, cutoffLevel);
    		}
    		return;
    	}
    	
    	int nodeDepth = tree.getDepth(node.getRow());
        if (nodeDepth < cutoffLevel && getVisibleChildCount(node) > 0)
        {
        	for (int i = 0; i < node.getChildCount(); ++i)
        	{
        		NodeItem child = (NodeItem)node.getChild(i);
        		getSelectedVisibleSubtreesBelowCutoff (tree, child, subtrees, cutoffLevel);
        	}
        	return;
        }
    	subtrees.add(node);
    }

    private int getMaxVisibleLeafCount (Tree tree, ArrayList<NodeItem> subtrees)
    {
    	int result = 0;
    	NodeItem subtree = null;
    	
    	for (int i = 0; i < subtrees.size(); ++i)
    	{
    		subtree = subtrees.get(i);
    		int subtreeSize = getVisibleLeafCount(tree, subtree);
    		if (subtreeSize > result)
    			result = subtreeSize;
    	}
    	
    	return result;
    }

    /**
     * An invisible leaf counts 0 and hidden children are skipped, while a visible node whose
     * children are all hidden counts as one leaf.
     */
    private static int getVisibleLeafCount(Tree tree, NodeItem node)
    {
    	int leafCount = 0;
    	if (getVisibleChildCount(node) == 0 && node.isVisible())
    	{
    		++leafCount;
    		return leafCount;
    	}
    	
    	// sum the leaves of the visible children
    	for (int i = 0; i < tree.getChildCount(node.getRow()); ++i)
    	{
    		NodeItem child = (NodeItem)tree.getChild(node, i);
    		if (child.isVisible())
    			leafCount += getVisibleLeafCount(tree, child);
    	}
    	
    	return leafCount;		
    }
    
    private static int getVisibleChildCount(NodeItem node)
    {
    	int result = 0;
    	for (int i = 0; i < node.getChildCount(); ++i)
    	{
    		NodeItem child = (NodeItem)node.getChild(i);
    		if (child.isVisible())
    			++result;
    	}
    	
    	return result;
    }
    
    private void computeSubtreeAreas(Tree tree)
    {
    	ArrayList<NodeItem> subtrees = new ArrayList<NodeItem>();
    	getSelectedVisibleSubtrees (tree, (NodeItem)tree.getRoot(), subtrees);
    	int numSubtrees = subtrees.size();

    	ArrayList<NodeItem> subtreesBelowCutoff = new ArrayList<NodeItem>();
    	getSelectedVisibleSubtreesBelowCutoff (tree, (NodeItem)tree.getRoot(), subtreesBelowCutoff, m_levelCutoff);
    	int numSubtreesBelowCutoff = subtreesBelowCutoff.size();
    	int maxLeavesBelowCutoff = getMaxVisibleLeafCount (tree, subtreesBelowCutoff);
    	
    	NodeItem subtree = null;
    	if (numSubtrees > 0)
    	{
    		// compute unit square size
    		double gridIntervalHori = (m_bounds.getWidth() - (numSubtreesBelowCutoff + 1) * m_subtreeSpacing) / numSubtreesBelowCutoff;
    		// One row per leaf of the largest below-cutoff subtree; height 500 and 6 leaves give
    		// (500 - 20) / 6 = 80, so the square tile is min(237.5, 80) = 80.
    		double gridIntervalVert = (m_bounds.getHeight() - 2 * m_subtreeSpacing) / maxLeavesBelowCutoff;
    		double tileUnit = Math.min (gridIntervalHori, gridIntervalVert);

    		double xStart = m_subtreeSpacing;
    		
    		for (int i = 0; i < numSubtrees; ++i)
    		{
    			subtree = subtrees.get(i);

    			// The maximum number of leaves in a child subtree (rooted at subtree)
    			// i.e. the number of leaves in the largest child subtree
    			ArrayList<NodeItem> childSubtrees = new ArrayList<NodeItem>();
    			getSelectedVisibleSubtreesBelowCutoff (tree, subtree, childSubtrees, m_levelCutoff);
    			int numChildSubtrees = childSubtrees.size();
    			int leaves = 0;
    			for (int j = 0; j < numChildSubtrees; ++j)
    			{
    				int childLeaves = getVisibleLeafCount(tree, childSubtrees.get(j));
    				if (leaves < childLeaves)
    					leaves = childLeaves;
    			}
    			
    			double xPos = xStart;
    			// Centers a tile in the first row: 10 + 40 - 40 = 10 with the numbers above.
    			double yPos = m_subtreeSpacing + 0.5 * gridIntervalVert - 0.5 * tileUnit;
    			// One tile column per below-cutoff subtree it contains, separated by the subtree
    			// spacing.
    			double width = numChildSubtrees * tileUnit + (numChildSubtrees - 1) * m_subtreeSpacing;
    			double height = 0;
    			
    			// The largest subtree spans from the first tile to the last row, 5 * 80 + 80 =
    			// 480; smaller ones scale by leaf count, so 3 leaves give 240.
    			if (leaves == maxLeavesBelowCutoff)
    				height = (maxLeavesBelowCutoff - 1) * gridIntervalVert + tileUnit;
    			else
    				height = (leaves * ((maxLeavesBelowCutoff - 1) * gridIntervalVert + tileUnit)) / maxLeavesBelowCutoff;

    			subtree.setBounds(xPos, yPos, width, height);
    			// Subtrees are placed left to right in the order they were collected.
    			xStart = xPos + width + m_subtreeSpacing;
    			computeChildArea(tree, subtree);
    		}
    	}
    }

    private void computeChildArea(Tree tree, NodeItem node)
    {
    	int childCount = getVisibleChildCount(node);

    	if ( childCount > 0 )
    	{
    		Rectangle2D nodeBounds = node.getBounds();
    		// At or below the cutoff children are stacked vertically; above it they are placed
    		// side by side.
    		if (tree.getDepth(node.getRow()) >= m_levelCutoff)
    		{
    			// Parent height 100, spacing 5 and three visible children give (100 - 20) / 3 ≈
    			// 26.7 each.
    			double height = (nodeBounds.getHeight() - (childCount+1)*m_childSpacing)/childCount;
    			int numInvisible = 0;
    			for ( int i = 0; i < node.getChildCount(); ++i )
    			{
    				NodeItem child = (NodeItem)node.getChild(i);
    				if (child.isVisible())
    				{
    					// Position among visible children only, so hidden children leave no gap
    					// and are not given bounds.
    					int idx = i - numInvisible;
    					child.setBounds(m_childSpacing + nodeBounds.getMinX(),
    							nodeBounds.getMinY() + (idx+1)*m_childSpacing + idx*height,
    							nodeBounds.getWidth() - 2*m_childSpacing,
    							height);
    					computeChildArea(tree, child);
    				} 
    				else
    					++numInvisible;
    			}
    		} else 
    		{
    			double width = (nodeBounds.getWidth() - (childCount+1)*m_childSpacing) / childCount;
        		double xStart = nodeBounds.getMinX() + m_childSpacing;
        		
    			for ( int i = 0; i < node.getChildCount(); ++i )
    			{
    				NodeItem child = (NodeItem)node.getChild(i);
    				if (child.isVisible())
    				{
    					double xPos = xStart;
    					double yPos = nodeBounds.getMinY() + m_childSpacing;
    					double height = nodeBounds.getHeight() - 2*m_childSpacing;
    					child.setBounds(xPos,
    							yPos,
    							width,
    							height);
    					computeChildArea(tree, child);
    					xStart = xPos + width + m_childSpacing;
    				} 
    			}
    			
    		}
    	}
    }


}
