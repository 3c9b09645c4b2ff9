import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.Timer;

import prefuse.Constants;
import prefuse.Display;
import prefuse.Visualization;
import prefuse.action.ActionList;
import prefuse.action.RepaintAction;
import prefuse.action.assignment.ColorAction;
import prefuse.action.assignment.DataColorAction;
import prefuse.action.assignment.FontAction;
import prefuse.action.assignment.ShapeAction;
import prefuse.action.assignment.StrokeAction;
import prefuse.action.layout.AxisLabelLayout;
import prefuse.action.layout.graph.TreeLayout;
import prefuse.controls.Control;
import prefuse.data.Node;
import prefuse.data.Table;
import prefuse.data.Tree;
import prefuse.data.Tuple;
import prefuse.data.column.ColumnMetadata;
import prefuse.data.expression.AndPredicate;
import prefuse.data.expression.NotPredicate;
import prefuse.data.expression.OrPredicate;
import prefuse.data.expression.Predicate;
import prefuse.data.expression.RangePredicate;
import prefuse.data.expression.parser.ExpressionParser;
import prefuse.data.query.ObjectRangeModel;
import prefuse.data.tuple.TupleSet;
import prefuse.render.AbstractShapeRenderer;
import prefuse.render.AxisRenderer;
import prefuse.render.DefaultRendererFactory;
import prefuse.render.EdgeRenderer;
import prefuse.render.ImageFactory;
import prefuse.render.LabelRenderer;
import prefuse.util.ColorLib;
import prefuse.util.GraphicsLib;
import prefuse.visual.EdgeItem;
import prefuse.visual.NodeItem;
import prefuse.visual.VisualItem;
import prefuse.visual.expression.InGroupPredicate;
import prefuse.visual.sort.ItemSorter;
import prefuse.visual.sort.TreeDepthItemSorter;

public class TreeBrowser implements ImageObserver, ActionListener {

	// ----------------------------------------------------------------------------
	// Enums
	// ----------------------------------------------------------------------------
	public static final String TAG_POSITIVE =			"tag_positive";
	public static final String TAG_NEGATIVE =			"tag_negative";
	public static final String TAG_RESET =				"tag_reset";
	public static final String FILTER_MODE_TAGS = 		"filter_mode_tags";
	public static final String FILTER_MODE_PARAMS = 	"filter_mode_params";
	public static final String FILTER_STYLE_GRAY_OUT =	"filter_gray_out";
	public static final String FILTER_STYLE_HIDE =		"filter_hide";
	public static final String COLOR_MAP_COOL =			"color_map_cool";
	public static final String COLOR_MAP_WARM =			"color_map_warm";
	public static final String COLOR_MAP_MONO =			"color_map_mono";
	
	// ----------------------------------------------------------------------------
	// Fields & groups
	// ----------------------------------------------------------------------------

	private static final String GROUP_TREE =					"tree";
	private static final String GROUP_TREE_NODES =				"tree.nodes";
	private static final String GROUP_TREE_NODES_LEVEL =		"tree.nodes.level";
	private static final String GROUP_TREE_NODES_HOVER =		"tree.nodes.hover";
	private static final String GROUP_TREE_NODES_SELECTED =		"tree.nodes.selected";
	private static final String GROUP_TREE_NODES_TAG_POS =		"tree.nodes.tag.pos";
	private static final String GROUP_TREE_NODES_TAG_NEG =		"tree.nodes.tag.neg";
	private static final String GROUP_TREE_NODES_SEEN =			"tree.nodes.level.seen";
	private static final String GROUP_TREE_NODES_FILTERED_OUT =	"tree.nodes.filtered_out";
	private static final String GROUP_TREE_EDGES =				"tree.edges";
	private static final String GROUP_TREE_EDGES_FILTERED_OUT =	"tree.edges.filtered_out";

	private static final String GROUP_IMAGETREE =						"imagetree"; 
	private static final String GROUP_IMAGETREE_NODES =					"imagetree.nodes";
	private static final String GROUP_IMAGETREE_NODES_LEVEL =			"imagetree.nodes.level";
	private static final String GROUP_IMAGETREE_NODES_HOVER =			"imagetree.nodes.hover";
	private static final String GROUP_IMAGETREE_NODES_SELECTED =		"imagetree.nodes.selected";
	private static final String GROUP_IMAGETREE_NODES_TAG_POS =			"imagetree.nodes.tag.pos";
	private static final String GROUP_IMAGETREE_NODES_TAG_NEG =			"imagetree.nodes.tag.neg";
	private static final String GROUP_IMAGETREE_NODES_FILTERED_OUT =	"imagetree.nodes.filtered_out";
	private static final String GROUP_IMAGETREE_LEAVES =		"imagetree.nodes.leaves";

	private static final String GROUP_LEVEL_LABELS =			"level_labels";
	private static final String GROUP_LEVEL_LABELS_FOCUS = 		"level_labels.focus";

	private static final String ACTION_TREE_LAYOUT =		"tree_layout";
	private static final String ACTION_TREE_DRAW =			"tree_draw";
	private static final String ACTION_IMAGETREE_LAYOUT =	"imagetree_layout";
	private static final String ACTION_IMAGETREE_DRAW =		"imagetree_draw";

	/**
	 * These colors and the blend weight are static, so they are shared by every browser instance.
	 */
	private static double s_blendWeight =	 0.5;
	private static int s_hoverCol =			 ColorLib.rgb(255, 0, 0);
	private static int s_selectCol =		 ColorLib.rgb(0, 0, 255);
	private static int s_tagPosCol =		 ColorLib.rgb(161, 215, 106);
	private static int s_tagNegCol =		 ColorLib.rgb(233, 163, 201);
	
	// ----------------------------------------------------------------------------
	// Data & layout
	// ----------------------------------------------------------------------------

	/** The images and their fields. */
	private Table m_table = null;

	/** The tree to be visualized. */
	private Tree m_tree = null;

	/** The fields represented by the levels of the tree. */
	private ArrayList<String> m_fields = null;

	/** The predicates for the fields, keyed by field name. */
	private HashMap<String, Predicate> m_fieldPredicates = null;

	/** The tagging predicates (positive, negative, untagged). */
	private Predicate[] m_tagPredicates = null;

	/** The visual name of the image field to be used. */
	private String m_imageField = null;

	/** Tagging mode. */
	private String m_tagMode = TAG_POSITIVE;

	/** Filtering mode. */
	private String m_filterMode = FILTER_MODE_TAGS;

	/** Filter style. */
	private String m_filterStyle = FILTER_STYLE_GRAY_OUT;

	/** Color map. */
	private String m_colorMap = COLOR_MAP_WARM;

	/** Level cutoff (start at 0). */
	private int m_levelCutoff = 0;

	/** Radius used to determine spacing for nodes. */
	private int m_treeRadius = 5;

	/**
	 * This is the upper bound given to the image renderer. setImageField puts a fitted size on the
	 * renderer's factory.
	 */
	private int m_imageTreeMaxImageDim = 128;

	// ----------------------------------------------------------------------------
	// Views
	// ----------------------------------------------------------------------------

	/** Panel holding the tree display */

	private JPanel m_treePanel = null;

	private JTextArea m_treeInfoTextArea = null;

	private JPanel m_imageTreePanel = null;

	private JFrame m_imageTreeImageFrame = null;

	/** Reference image panel */
	private JPanel m_imagePanel = null;

	// ----------------------------------------------------------------------------
	// Visualization components
	// ----------------------------------------------------------------------------

	/** Visualization parent. */
	private Visualization m_visualization = null;
	
	/** The Display to be used for the tree. */
	private Display m_treeDisplay = null;

	/** The layout for the tree. */
	private TreeLayout m_treeLayout = null;

	/** The image factory for the detail zoom. */
	private ImageFactory m_detailImageFactory = null; 

	/** The reference image. */
	private Image m_referenceImage = null; 

	/** The Display to be used for the image tree. */
	private Display m_imageTreeDisplay = null;

	/** The layout for the image tree. */
	private TreeLayout m_imageTreeLayout = null;

	/** The image factory for the image tree images. */
	private ImageFactory m_imageTreeImageFactory = null;

	/** The renderer for the image tree. */
	private TreeMapImageRenderer m_imageRenderer = null;

	/** Timer for resizing image. */
	private Timer m_imageResizeTimer = null;

	/** Image resizing delay. */
	private final int IMAGE_RESIZE_DELAY = 200;

	/** Timer for highlighting level focus. */
	private Timer m_levelFocusTimer = null;

	/** Level focus delay. */
	private final int LEVEL_FOCUS_DELAY = 200;	
	
	// ----------------------------------------------------------------------------
	// Constructors
	// ----------------------------------------------------------------------------
	
	/**
	 * Builds the tree from the table fields and sets up the tree and image tree displays.
	 */
	public TreeBrowser(Table table, ArrayList<String> fields, String imageField, String tagMode, String filterMode, String filterStyle
			, String colorMap, JPanel treePanel, JTextArea treeInfoTextArea, JPanel imageTreePanel, JPanel imagePanel) {

		/* Initialize fields */
		m_table = table;
		// The field order defines the levels: field i is shown at depth i+1, and the root sits at
		// depth 0.
		m_fields = fields;
		m_fieldPredicates = new HashMap<String, Predicate>();

		/* Initializes predicates for fields */
		for (int i = 0; i < m_fields.size(); i++) {
			// "ROW() >= 0" matches every row. Until setParamFilter narrows a field, parameter
			// filtering therefore lets every node through.
			m_fieldPredicates.put(m_fields.get(i), (Predicate)ExpressionParser.parse("ROW() >= 0"));    		
		}	
		// The slots hold the positive, negative and untagged predicates, in that order.
		// setTagsFilter fills all three.
		m_tagPredicates = new Predicate[3];

		m_tree = DataUtils.buildTree(m_table, m_fields);

		m_treePanel = treePanel;
		m_treeInfoTextArea = treeInfoTextArea;
		m_imageTreePanel = imageTreePanel;
		m_imagePanel = imagePanel;

		// Mode strings are compared by reference, so only the public constants themselves are
		// accepted. Any other string, even one with the same text, leaves the default in place.
		// The same rule holds in every setter below that checks a mode.
		if(tagMode == TAG_POSITIVE || tagMode == TAG_NEGATIVE || tagMode == TAG_RESET)
			m_tagMode = tagMode;

		if (filterMode == FILTER_MODE_TAGS || filterMode == FILTER_MODE_PARAMS)
			m_filterMode = filterMode;

		if (filterStyle == FILTER_STYLE_GRAY_OUT || filterStyle == FILTER_STYLE_HIDE)
			m_filterStyle = filterStyle;

		if (colorMap == COLOR_MAP_COOL || colorMap == COLOR_MAP_WARM || colorMap == COLOR_MAP_MONO)
			m_colorMap = colorMap;

		// Order matters from here on. The visualization must exist before the actions and
		// displays, which take m_visualization when they are built. initRenderer also creates
		// m_imageRenderer, which setImageField needs. The image field is set last because
		// thumbnails are sized from the image tree rectangles, so the image tree layout is started
		// before it.
		m_levelCutoff = 0;

		// Create the Visualization
		m_visualization = initVisualization();

		// Create the renderers
		m_visualization.setRendererFactory(initRenderer(imageField));

		// Create the tree layout action
		m_visualization.putAction(ACTION_TREE_LAYOUT, initTreeLayoutAction());

		// Create the tree draw action
		m_visualization.putAction(ACTION_TREE_DRAW, initTreeDrawAction());

		// Create the Display
		m_treeDisplay = initTreeDisplay();
		// The tree display draws the level labels and the tree. Both trees share one
		// visualization, and the image tree is drawn only by the second display.
		m_treeDisplay.setPredicate(new OrPredicate(
				new InGroupPredicate(GROUP_LEVEL_LABELS),
				new InGroupPredicate(GROUP_TREE)));

		// Create the image tree layout action
		m_visualization.putAction(ACTION_IMAGETREE_LAYOUT, initImageTreeLayoutAction());

		// Create the image tree draw action
		m_visualization.putAction(ACTION_IMAGETREE_DRAW, initImageTreeDrawAction());

		// Create the image tree Display
		m_imageTreeDisplay = initImageTreeDisplay();
		m_imageTreeDisplay.setPredicate(new InGroupPredicate(GROUP_IMAGETREE));

		m_treePanel.removeAll();
		m_treePanel.add(m_treeDisplay);
		m_treePanel.revalidate();

		m_visualization.run(ACTION_TREE_LAYOUT);
		m_visualization.run(ACTION_TREE_DRAW);

		m_imageTreePanel.removeAll();
		m_imageTreePanel.add(m_imageTreeDisplay);
		m_imageTreePanel.revalidate();

		m_visualization.run(ACTION_IMAGETREE_LAYOUT);
		m_visualization.run(ACTION_IMAGETREE_DRAW);

		// Clear the image panel
		m_imagePanel.removeAll();
		m_imagePanel.revalidate();

		// Sets image field
		setImageField(imageField);		
	}

	// ----------------------------------------------------------------------------
	// Public static methods
	// ----------------------------------------------------------------------------

	/**
	 * Sets the weight of alpha blending.
	 * 
	 * @param weight The weight (in the range [0.0, 1.0]).
	 */
	public static void setBlendWeight (double weight) {
		// Out-of-range weights are clamped: -0.2 becomes 0 and 1.7 becomes 1. The weight is
		// static, so it applies to every browser instance.
		s_blendWeight = weight;
		if (weight < 0) s_blendWeight = 0;
		else if (1 < weight) s_blendWeight = 1;
	}

	// ----------------------------------------------------------------------------
	// Public instance methods
	// ----------------------------------------------------------------------------

	/** Sets fields. It also updates selection, seen, and tagging based on field names. 
	 */
	public void setFields(ArrayList<String> fields) {

		// The tree is rebuilt from the new field order, so node identity changes. Selection, seen
		// and tag state is carried over by table row index instead. Only leaf membership is
		// recorded here, and ancestor state is recomputed from the leaves afterwards.
		HashSet<Integer> selectedIndices = new HashSet<Integer>();
		HashSet<Integer> seenIndices = new HashSet<Integer>();
		HashSet<Integer> tagPosIndices = new HashSet<Integer>();
		HashSet<Integer> tagNegIndices = new HashSet<Integer>();

		Iterator<Node> leaves = DataUtils.getLeaves(m_tree);
		while (leaves.hasNext()) {

			VisualItem item = m_visualization.getVisualItem(GROUP_TREE_NODES, leaves.next());

			if (item.isInGroup(GROUP_TREE_NODES_SELECTED)) {

				int[] indices = (int[]) item.get(DataUtils.TABLE_ROW_INDEX);
				for (int i = 0; i < indices.length; i++) {
					selectedIndices.add(new Integer(indices[i]));
				}
			}

			if (item.isInGroup(GROUP_TREE_NODES_SEEN)) {

				int[] indices = (int[]) item.get(DataUtils.TABLE_ROW_INDEX);
				for (int i = 0; i < indices.length; i++) {
					seenIndices.add(new Integer(indices[i]));
				}
			}

			// A leaf in both tag groups is recorded only as positive, which keeps the two
			// carried-over tag sets disjoint.
			if (item.isInGroup(GROUP_TREE_NODES_TAG_POS)) {

				int[] indices = (int[]) item.get(DataUtils.TABLE_ROW_INDEX);
				for (int i = 0; i < indices.length; i++) {
					tagPosIndices.add(new Integer(indices[i]));
				}
			}
			else if (item.isInGroup(GROUP_TREE_NODES_TAG_NEG)) {

				int[] indices = (int[]) item.get(DataUtils.TABLE_ROW_INDEX);
				for (int i = 0; i < indices.length; i++) {
					tagNegIndices.add(new Integer(indices[i]));
				}
			}
		}

		m_fields = fields;

		// Recreate the tree (delete current one)
		m_tree.dispose();
		// m_visualization is replaced right after, so nothing keeps drawing items of the disposed
		// tree.
		m_tree = DataUtils.buildTree(m_table, m_fields);

		// Create the Visualization
		m_visualization = initVisualization();

		// Create the renderers
		m_visualization.setRendererFactory(initRenderer(m_imageField));

		// Create the tree layout action
		m_visualization.putAction(ACTION_TREE_LAYOUT, initTreeLayoutAction());

		// Create the tree draw action
		m_visualization.putAction(ACTION_TREE_DRAW, initTreeDrawAction());

		// Attach the Display to the new visualization
		m_treeDisplay.setVisualization(m_visualization);
		m_treeDisplay.setPredicate(new OrPredicate(
				new InGroupPredicate(GROUP_LEVEL_LABELS),
				new InGroupPredicate(GROUP_TREE)));
		// The displays are reused and rebound to the new visualization. The layouts are new
		// objects, however, so their bounds are taken again from the displays to match the current
		// display size.
		m_treeLayout.setLayoutBounds(m_treeDisplay.getBounds());

		// Create the image tree layout action
		m_visualization.putAction(ACTION_IMAGETREE_LAYOUT, initImageTreeLayoutAction());

		// Create the image tree draw action
		m_visualization.putAction(ACTION_IMAGETREE_DRAW, initImageTreeDrawAction());

		// Attach the image tree Display to the new visualization
		m_imageTreeDisplay.setVisualization(m_visualization);
		m_imageTreeDisplay.setPredicate(new InGroupPredicate(GROUP_IMAGETREE));
		m_imageTreeLayout.setLayoutBounds(m_imageTreeDisplay.getBounds());

		leaves = DataUtils.getLeaves(m_tree);
		while (leaves.hasNext()) {

			VisualItem item = m_visualization.getVisualItem(GROUP_TREE_NODES, leaves.next());

			// A new leaf can group several table rows, and it takes on a state if any of its rows
			// had it. A leaf covering rows 3 and 7 is selected when either row was selected
			// before.
			int[] indices = (int[]) item.get(DataUtils.TABLE_ROW_INDEX);
			for (int i = 0; i < indices.length; i++) {

				if (selectedIndices.contains(new Integer(indices[i]))) {
					m_visualization.getGroup(GROUP_TREE_NODES_SELECTED).addTuple(item);
					m_visualization.getGroup(GROUP_IMAGETREE_NODES_SELECTED).addTuple(
							m_visualization.getVisualItem(GROUP_IMAGETREE_NODES, item.getSourceTuple()));
				}

				if (seenIndices.contains(new Integer(indices[i]))) {
					m_visualization.getGroup(GROUP_TREE_NODES_SEEN).addTuple(item);
				}

				if (tagPosIndices.contains(new Integer(indices[i]))) {
					m_visualization.getGroup(GROUP_TREE_NODES_TAG_POS).addTuple(item);
					m_visualization.getGroup(GROUP_IMAGETREE_NODES_TAG_POS).addTuple(m_visualization.getVisualItem(GROUP_IMAGETREE_NODES, item.getSourceTuple()));                                           
				}
				else if (tagNegIndices.contains(new Integer(indices[i]))) {
					m_visualization.getGroup(GROUP_TREE_NODES_TAG_NEG).addTuple(item);
					m_visualization.getGroup(GROUP_IMAGETREE_NODES_TAG_NEG).addTuple(m_visualization.getVisualItem(GROUP_IMAGETREE_NODES, item.getSourceTuple()));                                           
				}
			}
		}

		// Update selected, seen and tag groups ancestors based on current data's
		leaves = DataUtils.getLeaves(m_tree);
		// An ancestor is marked only when all its children are, so this pass must run after every
		// leaf has been restored.
		while (leaves.hasNext()) {
			VisualItem item = m_visualization.getVisualItem(GROUP_TREE_NODES, leaves.next());
			updateAncestors((Node)item, GROUP_TREE_NODES, GROUP_TREE_NODES_SELECTED);
			updateAncestors((Node)item, GROUP_IMAGETREE_NODES, GROUP_IMAGETREE_NODES_SELECTED);
			updateAncestors((Node)item, GROUP_TREE_NODES, GROUP_TREE_NODES_SEEN);
			updateAncestors((Node)item, GROUP_TREE_NODES, GROUP_TREE_NODES_TAG_POS);
			updateAncestors((Node)item, GROUP_IMAGETREE_NODES, GROUP_IMAGETREE_NODES_TAG_POS);
			updateAncestors((Node)item, GROUP_TREE_NODES, GROUP_TREE_NODES_TAG_NEG);
			updateAncestors((Node)item, GROUP_IMAGETREE_NODES, GROUP_IMAGETREE_NODES_TAG_NEG);
		}

		// Filtering depends on the restored groups and the new items, so it is applied last.
		applyFiltering();
	}

	/** Sets the tagging mode of the the tree. 
	 */
	public void setTagMode(String tagMode) {

		// The mode only changes how later clicks tag, so no redraw is needed.
		if(tagMode == TAG_POSITIVE || tagMode == TAG_NEGATIVE || tagMode == TAG_RESET)
			m_tagMode = tagMode;
	}
	

	/** Sets the filtering mode of the tree (tag-based or parameter based). 
	 */
	public void setFilterMode(String filterMode) {

		if (filterMode == FILTER_MODE_TAGS || filterMode == FILTER_MODE_PARAMS) {
			m_filterMode = filterMode;
			applyFiltering();
		}
	}
	
	
	/** Sets the filter style of the tree (hide or grey out). 
	 */
	public void setFilterStyle(String filterStyle) {

		if (filterStyle == FILTER_STYLE_GRAY_OUT || filterStyle == FILTER_STYLE_HIDE) {
			m_filterStyle = filterStyle;
			applyFiltering();
		}
	}

	/** Sets the image field to be visualized in the nodes. It also sets the thumbnails. 
	 */
	public void setImageField(String imageField) {

		// Only string fields are handled further. For any other type the column and the factories
		// stay as they are, and the displays are just redrawn.
		m_imageField = imageField;

		// Checks if field type is String (assuming path or URL to the image)
		if (m_table.canGet(m_imageField, String.class)) {

			// If m_tree node table does not contain the image field, add it and populate it
			if (!m_tree.getNodeTable().canGetString(m_imageField)) {

				// The column is added and filled only once per tree. Later calls, such as those
				// after a resize, reuse it.
				m_tree.getNodeTable().addColumn(m_imageField, String.class);

				Iterator<Node> leaves = DataUtils.getLeaves(m_tree);
				while (leaves.hasNext()) {

					Node leaf = leaves.next();
					// A leaf can cover several table rows; the image of the first row stands for
					// the leaf.
					int[] tableRows = (int[]) leaf.get(DataUtils.TABLE_ROW_INDEX);

					String imageName = m_table.getString(tableRows[0], m_imageField);
					leaf.set(m_imageField, imageName);
				}
			}

			// Gets the min dim that fits to all the tree map rects (needed to set the image size)
			int min = Integer.MAX_VALUE;
			// Each side of a visible rectangle gives a candidate size: its length minus 5 px of
			// border on both ends. A 60 x 40 rectangle gives 50 and then 30. If no image tree item
			// is visible, min stays at Integer.MAX_VALUE.
			int border = 5;
			for (int i = 0; i < m_tree.getNodeCount(); i++) {

				VisualItem item = m_visualization.getVisualItem(GROUP_IMAGETREE_NODES, m_tree.getNode(i));

				if (item.isVisible()) {

					if (item.getBounds().getWidth() - (2 * border) < min)
						min = (int)item.getBounds().getWidth() - (2 * border); 

					if (item.getBounds().getHeight() - (2 * border) < min)
						min = (int)item.getBounds().getHeight() - (2 * border);
				}
			}

			// A rectangle 10 px or less across yields zero or below, so 10 px is used instead to
			// give the factory a positive size.
			if (min <= 0)
				min = 10;

			// A new factory is built on every call, so a new size takes effect starting from an
			// empty cache.
			m_imageTreeImageFactory = new ImageFactory();
			m_imageTreeImageFactory.setMaxImageDimensions(min, min);
			// Images are loaded synchronously, so their full size is known when they are rendered.
			m_imageTreeImageFactory.setAsynchronous(false);
			m_imageRenderer.setImageFactory(m_imageTreeImageFactory);

			m_detailImageFactory = new ImageFactory();
			m_detailImageFactory.setAsynchronous(false);
		}

		m_visualization.run(ACTION_TREE_DRAW);
		m_visualization.run(ACTION_IMAGETREE_DRAW);
	}

	public void setReferenceImage(File file) {
		
		// On an I/O error or an unreadable image the trace is printed, and both the panel and
		// m_referenceImage keep their previous state.
		try {

			Image image = ImageIO.read(file);
			if (image == null)
				throw new IOException("Not a readable image: " + file);
			m_referenceImage = image;
	        JLabel iconLabel = new JLabel();
	        iconLabel.setIcon(new ImageIcon(m_referenceImage));

	        m_imagePanel.removeAll();
	        m_imagePanel.add(iconLabel);
	        m_imagePanel.revalidate();

			}
			catch (IOException exception) {

				exception.printStackTrace();
			}
	}

	/** Applies tagging filter. 
	 */
	public void setTagsFilter(boolean positive, boolean negative, boolean untagged) {

		if (positive) {
			m_tagPredicates[0] = new InGroupPredicate(GROUP_TREE_NODES_TAG_POS);
		}
		else {
			// "ROW() < 0" matches no row, so a disabled tag class admits nothing.
			m_tagPredicates[0] = (Predicate)ExpressionParser.parse("ROW() < 0");
		}

		if (negative) {
			m_tagPredicates[1] = new InGroupPredicate(GROUP_TREE_NODES_TAG_NEG);
		}
		else {
			m_tagPredicates[1] = (Predicate)ExpressionParser.parse("ROW() < 0");
		}

		if (untagged) {
			// Untagged means being in neither tag group.
			m_tagPredicates[2] = new NotPredicate(new OrPredicate(new InGroupPredicate(GROUP_TREE_NODES_TAG_POS)
			, new InGroupPredicate(GROUP_TREE_NODES_TAG_NEG)));
		}
		else {
			m_tagPredicates[2] = (Predicate)ExpressionParser.parse("ROW() < 0");
		}

		applyFiltering();
	}

	/** Applies field range filter.
	 * 
	 * @param dataField The field to be filtered.
	 * @param lowIdx Index of the lowest accepted value in the field's ordinal domain.
	 * @param highIdx Index of the highest accepted value in the field's ordinal domain.
	 */
	public void setParamFilter(String dataField, int lowIdx, int highIdx) {

		int fieldIdx = -1;
		for (int i = 0; i < m_fields.size() && fieldIdx < 0; i++) {
			if (dataField == m_fields.get(i)) 
				fieldIdx = i;
		}
		
		// lowIdx and highIdx index the field's ordinal array of distinct values. An index outside
		// it throws ArrayIndexOutOfBoundsException. With the domain {1, 2, 5, 9}, indices 1 and 2
		// keep the values 2 to 5.
		ColumnMetadata metadata = m_table.getMetadata(dataField);
		Object[] domain = metadata.getOrdinalArray();

		// The bound values are turned back into expression text, a text value as a quoted literal,
		// and the range test includes both ends.
		m_fieldPredicates.put(dataField
				, new RangePredicate(ExpressionParser.parse("[" + dataField + "]")
				, ExpressionParser.parse(DataUtils.toLiteral(domain[lowIdx]))
				, ExpressionParser.parse(DataUtils.toLiteral(domain[highIdx]))));		

		applyFiltering();
	}
	
	/** Sets the color map. 
	 */
	public void setColorMap(String colorMap) {

		if (colorMap == COLOR_MAP_COOL || colorMap == COLOR_MAP_WARM 
				|| colorMap == COLOR_MAP_MONO) {

			// Palettes are fixed when the draw actions are built, so both draw lists are rebuilt
			// before they run.
			m_colorMap = colorMap;

			// Reset colors for both tree and image tree
			m_visualization.putAction(ACTION_TREE_DRAW, initTreeDrawAction());
			m_visualization.run(ACTION_TREE_DRAW);

			m_visualization.putAction(ACTION_IMAGETREE_DRAW, initImageTreeDrawAction());
			m_visualization.run(ACTION_IMAGETREE_DRAW);
		}
	}

	/** Sets the level cutoff for the image tree.
	 * 
	 * @param levelCutoff Level below which the image tree is to be shown.
	 */
	public void setImageTreeLevelCutoff(int levelCutoff) {

		m_levelCutoff = levelCutoff;

		// The label at position levelCutoff in the label group's order gets the focus look, and
		// every other label loses it.
		if (m_treeLayout != null) {

			((OrderedNestedTreeLayout)m_imageTreeLayout).setLevelCutoff(m_levelCutoff);

			// Highlight label for cut off level in the tree
			// Remove previous focus labels
			TupleSet levelLabels = m_visualization.getGroup(GROUP_LEVEL_LABELS);
			// A null label group is skipped.
			if (levelLabels != null) {

				Iterator<Tuple> levels = levelLabels.tuples();
				int count = 0;
				while (levels.hasNext()) {

					Tuple level = levels.next();
					if (count == levelCutoff) {
						m_visualization.getGroup(GROUP_LEVEL_LABELS_FOCUS).addTuple(level);        			 
					}
					else {
						m_visualization.getGroup(GROUP_LEVEL_LABELS_FOCUS).removeTuple(level);
					}
					count++;
				}
			}

			m_visualization.run(ACTION_TREE_DRAW);
			m_visualization.run(ACTION_IMAGETREE_LAYOUT);

			/* If no timer has been set up, set up a new one */
			if (m_imageResizeTimer == null) {
				// The timer refits the thumbnails after the new layout has sized the rectangles. A
				// timer that is already pending is not restarted.
				m_imageResizeTimer = new Timer(IMAGE_RESIZE_DELAY, this);
				m_imageResizeTimer.start();
			}
		}
	}

	/**
	 * Sets next subtree at the given level as selected.
	 */
	public void selectNextSubtree(int treeLevel) {

		// Gets next unselected subtree from the given level, if any
		NodeItem nextSubtree = getNextSubtree(treeLevel, GROUP_TREE_NODES, GROUP_TREE_NODES_SELECTED);
		if (nextSubtree == null)
			return;

		// Selects next subtree on the tree
		addSubtreeToGroup(nextSubtree, GROUP_TREE_NODES, GROUP_TREE_NODES_SELECTED, true);
		// Selection above was made exclusive by clearing other selections first. Seen only ever
		// grows.
		addSubtreeToGroup(nextSubtree, GROUP_TREE_NODES, GROUP_TREE_NODES_SEEN, false);

		// Also select subtree from image tree
		NodeItem imageTreeItem = (NodeItem) m_visualization.getVisualItem(GROUP_IMAGETREE_NODES, nextSubtree.getSourceTuple());
		addSubtreeToGroup(imageTreeItem, GROUP_IMAGETREE_NODES, GROUP_IMAGETREE_NODES_SELECTED, true);

		applyFiltering();
	}
	
	/**
	 * Sets previous subtree at the given level as selected.
	 */
	public void selectPrevSubtree(int treeLevel) {

		// Gets prev unselected subtree from the given level, if any
		NodeItem prevSubtree = getPrevSubtree(treeLevel, GROUP_TREE_NODES, GROUP_TREE_NODES_SELECTED);
		if (prevSubtree == null)
			return;

		// Selects prev subtree on the tree
		addSubtreeToGroup(prevSubtree, GROUP_TREE_NODES, GROUP_TREE_NODES_SELECTED, true);
		addSubtreeToGroup(prevSubtree, GROUP_TREE_NODES, GROUP_TREE_NODES_SEEN, false);

		// Also select subtree from image tree
		NodeItem imageTreeItem = (NodeItem) m_visualization.getVisualItem(GROUP_IMAGETREE_NODES, prevSubtree.getSourceTuple());
		addSubtreeToGroup(imageTreeItem, GROUP_IMAGETREE_NODES, GROUP_IMAGETREE_NODES_SELECTED, true);

		applyFiltering();
	}
	
	/** Clears all selections from both the tree and image tree.
	 */
	public void clearAllSelections() {

		clearAll(GROUP_TREE_NODES_SELECTED);
		clearAll(GROUP_IMAGETREE_NODES_SELECTED);
		applyFiltering();	
	}

	/** Clears all selection and reset the seen groups (eq. to apply filters). 
	 */
	public void clearAllSeen() {

		clearAll(GROUP_TREE_NODES_SELECTED);
		clearAll(GROUP_IMAGETREE_NODES_SELECTED);
		clearAll(GROUP_TREE_NODES_SEEN);

		applyFiltering();
		m_visualization.run(ACTION_TREE_DRAW);
		m_visualization.run(ACTION_IMAGETREE_DRAW);
	}

	/** Resets positive tags. 
	 */
	public void clearPositiveTags() {

		clearAll(GROUP_TREE_NODES_TAG_POS);
		clearAll(GROUP_IMAGETREE_NODES_TAG_POS);

		applyFiltering();
	}

	/** Resets negative tags. 
	 */
	public void clearNegativeTags() {

		clearAll(GROUP_TREE_NODES_TAG_NEG);
		clearAll(GROUP_IMAGETREE_NODES_TAG_NEG);

		applyFiltering();
	}

	/** Resets both the positive and negative tags. 
	 */
	public void clearAllTags() {

		clearAll(GROUP_TREE_NODES_TAG_POS);
		clearAll(GROUP_TREE_NODES_TAG_NEG);
		clearAll(GROUP_IMAGETREE_NODES_TAG_POS);
		clearAll(GROUP_IMAGETREE_NODES_TAG_NEG);

		applyFiltering();
	}

	/** Returns the depth of the tree. 
	 */
	public int getTreeDepth() {

		return DataUtils.getMaximumDepth(m_tree);
	}
	
	// ----------------------------------------------------------------------------
	// Configuration
	// ----------------------------------------------------------------------------

	/**
	 * Initializes the visualization.
	 */
	private Visualization initVisualization() {

		// Initialize the visualization
		Visualization visualization = new Visualization();

		// ----------------------------------------------------------------------------
		// Adds tree visualization and defines focus groups
		// ----------------------------------------------------------------------------

		// Loads tree
		visualization.add(GROUP_TREE, m_tree);

		// Defines groups for each level
		for (int i = 0; i <= DataUtils.getMaximumDepth(m_tree); i++) {
			// One focus group is created per depth, from 0 up to the maximum depth inclusive.
			// Renderers and colors are bound to levels through these groups.
			visualization.addFocusGroup(GROUP_TREE_NODES_LEVEL + Integer.toString(i));
		}

		// Adds nodes by level
		for (int i = 1; i < m_tree.getNodeCount(); i++) {

			// Node index 0 is left out of the level groups; every other node joins the group of
			// its depth.
			Node node = m_tree.getNode(i);
			int depth = m_tree.getDepth(node.getRow());
			VisualItem item = visualization.getVisualItem(GROUP_TREE, node);
			visualization.getGroup(GROUP_TREE_NODES_LEVEL + Integer.toString(depth)).addTuple(item);
		}

		// Adds focus groups
		visualization.addFocusGroup(GROUP_TREE_NODES_HOVER);       
		visualization.addFocusGroup(GROUP_TREE_NODES_SELECTED);           
		visualization.addFocusGroup(GROUP_TREE_NODES_TAG_POS);          	
		visualization.addFocusGroup(GROUP_TREE_NODES_TAG_NEG);           
		visualization.addFocusGroup(GROUP_TREE_NODES_SEEN);              
		visualization.addFocusGroup(GROUP_TREE_NODES_FILTERED_OUT);      
		visualization.addFocusGroup(GROUP_TREE_EDGES_FILTERED_OUT);      
		visualization.addFocusGroup(GROUP_LEVEL_LABELS_FOCUS); 

		// ----------------------------------------------------------------------------
		// Adds image tree visualization and defines focus groups
		// ----------------------------------------------------------------------------

		// Loads tree
		visualization.add(GROUP_IMAGETREE, m_tree);

		// Makes all image tree items invisible
		for (int i = 0; i < m_tree.getNodeCount(); i++) {

			// Image tree items start hidden and become visible only through selection.
			VisualItem item = visualization.getVisualItem(GROUP_IMAGETREE, m_tree.getNode(i));
			item.setVisible(false);
		}

		// Defines groups for each level
		for (int i = 0; i <= DataUtils.getMaximumDepth(m_tree); i++) {
			visualization.addFocusGroup(GROUP_IMAGETREE_NODES_LEVEL + Integer.toString(i));
		}

		// Adds nodes by level
		for (int i = 1; i < m_tree.getNodeCount(); i++) {

			Node node = m_tree.getNode(i);
			int depth = m_tree.getDepth(node.getRow());
			VisualItem item = visualization.getVisualItem(GROUP_IMAGETREE, node);
			visualization.getGroup(GROUP_IMAGETREE_NODES_LEVEL + Integer.toString(depth)).addTuple(item);
		}

		// Adds last level nodes
		visualization.addFocusGroup(GROUP_IMAGETREE_LEAVES); 
		Iterator<Node> leaves = DataUtils.getLeaves(m_tree);
		while (leaves.hasNext()) {

			VisualItem leafItem = visualization.getVisualItem(GROUP_IMAGETREE, leaves.next());
			visualization.getGroup(GROUP_IMAGETREE_LEAVES).addTuple(leafItem);
		}

		// Adds focus groups
		visualization.addFocusGroup(GROUP_IMAGETREE_NODES_HOVER);          
		visualization.addFocusGroup(GROUP_IMAGETREE_NODES_SELECTED);       	
		visualization.addFocusGroup(GROUP_IMAGETREE_NODES_TAG_POS);       	
		visualization.addFocusGroup(GROUP_IMAGETREE_NODES_TAG_NEG);       	
		visualization.addFocusGroup(GROUP_IMAGETREE_NODES_FILTERED_OUT);      

		return visualization;
	}

	/**
	 * Initializes the renderer.
	 * 
	 * @param imageField The field of the image to be visualized.
	 */
	private DefaultRendererFactory initRenderer(String imageField) {

		DefaultRendererFactory rendererFactory = new DefaultRendererFactory();

		// Renderers for each level
		for (int i = 1; i <= DataUtils.getMaximumDepth(m_tree); i++) {

			// Level i is labeled with field i-1, so m_fields must hold at least as many fields as
			// the tree is deep.
			LabelRenderer nodeRenderer = new LabelRenderer(m_fields.get(i-1));
			nodeRenderer.setMaxTextWidth(30);
			nodeRenderer.setRoundedCorner(m_treeRadius, m_treeRadius);

			rendererFactory.add(new InGroupPredicate(GROUP_TREE_NODES_LEVEL + Integer.toString(i)), nodeRenderer);
		}

		// Edge renderer
		EdgeRenderer edgeRenderer = new EdgeRenderer();
		edgeRenderer.setHorizontalAlignment1(Constants.RIGHT);
		edgeRenderer.setHorizontalAlignment2(Constants.LEFT);
		rendererFactory.add(new InGroupPredicate(GROUP_TREE_EDGES), edgeRenderer);

		// Level label renderer
		AxisRenderer axisRenderer = new AxisRenderer(Constants.CENTER, Constants.FAR_TOP);
		rendererFactory.add(new InGroupPredicate(GROUP_LEVEL_LABELS), axisRenderer);

		// Renderer for leaves of the image tree
		m_imageRenderer = new TreeMapImageRenderer(null, imageField, this);
		// The image renderer takes this browser as its observer, so imageUpdate triggers a redraw
		// once a thumbnail drawn through it has loaded.
		m_imageRenderer.setMaxImageDimensions(m_imageTreeMaxImageDim, m_imageTreeMaxImageDim);
		m_imageRenderer.setImagePosition(Constants.CENTER);
		m_imageRenderer.setVerticalImageAlignment(Constants.CENTER);
		m_imageRenderer.setHorizontalImageAlignment(Constants.CENTER);

		// This rule is added before the general image tree rule, and the factory uses the first
		// rule that matches. Selected, unfiltered leaves therefore get the image renderer, while
		// other selected nodes get the plain rectangle.
		rendererFactory.add(new AndPredicate(
				new InGroupPredicate(GROUP_IMAGETREE_LEAVES)
				, new AndPredicate(
						new InGroupPredicate(GROUP_IMAGETREE_NODES_SELECTED)
						, new NotPredicate(new InGroupPredicate(GROUP_IMAGETREE_NODES_FILTERED_OUT)))), m_imageRenderer);

		// Renderer for all nodes of the image tree
		TreeMapNodeRenderer nodeRenderer = new TreeMapNodeRenderer();

		// Unselected image tree nodes match neither rule and fall back to the factory's default
		// renderer.
		rendererFactory.add(new AndPredicate(
				new InGroupPredicate(GROUP_IMAGETREE_NODES)
				, new InGroupPredicate(GROUP_IMAGETREE_NODES_SELECTED)), nodeRenderer);

		return rendererFactory;
	}

	/**
	 * Intializes the tree layout action.
	 */
	private ActionList initTreeLayoutAction() {

		ActionList layoutList = new ActionList();

		// Node-link tree
		m_treeLayout = new ImprovedNodeLinkTreeLayout(GROUP_TREE);
		((ImprovedNodeLinkTreeLayout)m_treeLayout).setOrientation(Constants.ORIENT_LEFT_RIGHT);

		// With the radius of 5 the margin is 15. The top gets twice that, 30, and the left, bottom
		// and right get 15.
		int margin = 3 * m_treeRadius;                      
		m_treeLayout.setMargin(2 * margin, margin, margin, margin);
		layoutList.add(m_treeLayout);

		// Level labels
		String[] levelLabels = new String[m_fields.size() + 1];
		levelLabels[0] = "All";
		for (int i = 0; i < m_fields.size(); i++) {
			String label = m_fields.get(i);
			// Labels longer than 6 characters keep only their first and last two characters:
			// "temperature" becomes "te..re". Position 0 is the root level, "All".
			if (label.length() > 6) 
				label = label.substring(0, 2) + ".." + label.substring(label.length() - 2, label.length());
			levelLabels[i+1] = label;		
		}

		AxisLabelLayout axisLayout = new AxisLabelLayout(GROUP_LEVEL_LABELS
				, Constants.X_AXIS
				, new ObjectRangeModel(levelLabels));

		// m_visualization must already hold the visualization this list belongs to; both callers
		// assign it before building the actions.
		axisLayout.setVisualization(m_visualization);

		axisLayout.setMargin(margin, margin, margin, margin);

		axisLayout.setSpacing(0.0);
		layoutList.add(axisLayout);

		// Sets up timer for level cut off highlight
		if (m_levelFocusTimer == null) {
			// The handler looks up the axis labels, which exist only after this layout list has
			// run, and the timer defers that lookup. It is created once and only while no such
			// timer is pending.
			m_levelFocusTimer = new Timer(LEVEL_FOCUS_DELAY, this);
			m_levelFocusTimer.start();
		}

		return layoutList;
	}

	/**
	 * Intializes the tree draw action.
	 */
	private ActionList initTreeDrawAction() {

		// Actions run in the order they are added, so for an item in several groups the later
		// action wins. Tag colors override the data colors, filtered-out colors override tags, and
		// hover strokes come last.
		ActionList drawList = new ActionList();
		drawList.add(new RepaintAction());

		/* Add action setting background of level indices */
		ColorAction levelLabelsStrokeColorAction = new ColorAction(GROUP_LEVEL_LABELS, VisualItem.STROKECOLOR, ColorLib.gray(224));
		drawList.add(levelLabelsStrokeColorAction);

		StrokeAction levelLabelsStrokeAction = new StrokeAction(GROUP_LEVEL_LABELS, new BasicStroke(1));
		drawList.add(levelLabelsStrokeAction);

		ColorAction levelLabelsTextColorAction = new ColorAction(GROUP_LEVEL_LABELS, VisualItem.TEXTCOLOR, ColorLib.gray(192));
		drawList.add(levelLabelsTextColorAction);

		FontAction levelLabelTextFontAction = new FontAction(GROUP_LEVEL_LABELS, new Font("SansSerif", Font.PLAIN, 10));
		drawList.add(levelLabelTextFontAction);    

		/* Add tree items action (nodes) */

		// title fill color on all items (by default white)
		ColorAction nodeFillColorAction = new ColorAction(GROUP_TREE_NODES, VisualItem.FILLCOLOR, ColorLib.rgb(255, 255, 255));
		drawList.add(nodeFillColorAction);

		// title stroke color on all items (by default gray)
		ColorAction nodeStrokeColorAction = new ColorAction(GROUP_TREE_NODES, VisualItem.STROKECOLOR, ColorLib.rgba(128, 128, 128, 192));
		drawList.add(nodeStrokeColorAction);

		// title text color on all items (by default black with transparency)
		ColorAction nodeTextColorAction = new ColorAction(GROUP_TREE_NODES, VisualItem.TEXTCOLOR, ColorLib.rgba(0, 0, 0, 192));
		drawList.add(nodeTextColorAction);

		// dashed stroke on all items (dash pattern: on, off)
		float[] dashPattern = {6.0f, 2.0f}; 
		StrokeAction nodeStrokeAction = new StrokeAction(GROUP_TREE_NODES, new BasicStroke(1.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1.0f, dashPattern, 0.0f));
		drawList.add(nodeStrokeAction);

		// title text font on all items 
		FontAction nodeTextFontAction = new FontAction(GROUP_TREE_NODES, new Font("SansSerif", Font.PLAIN, 10));
		drawList.add(nodeTextFontAction);

		// edge stroke color (by default gray)
		ColorAction edgeFillColorAction = new ColorAction(GROUP_TREE_EDGES, VisualItem.STROKECOLOR, ColorLib.gray(160));
		drawList.add(edgeFillColorAction);

		// Default shape for all nodes
		ShapeAction nodeShapeAction = new ShapeAction(GROUP_TREE_NODES);
		nodeShapeAction.setDefaultShape(Constants.SHAPE_ELLIPSE);
		drawList.add(nodeShapeAction);

		// ----------------------------------------------------------------------------
		// Color map options
		// ----------------------------------------------------------------------------

		for (int i = 1; i <= DataUtils.getMaximumDepth(m_tree); i++) {

			// The palette size follows the number of distinct values of the level's field, and
			// colors are assigned in ordinal order.
			ColumnMetadata metadata = m_table.getMetadata(m_fields.get(i-1));
			int[] paletteFill;

			if (m_colorMap == COLOR_MAP_COOL) {

				paletteFill = ImprovedColorLib.getYlGnBuPalette(metadata.getUniqueCount(), 48);
			}
			else if (m_colorMap == COLOR_MAP_WARM) {

				paletteFill = ImprovedColorLib.getYlOrRePalette(metadata.getUniqueCount(), 48);
			}
			else {

				paletteFill = ImprovedColorLib.getGrayscalePalette(metadata.getUniqueCount(), 48);
			}                 

			DataColorAction dataFillColorAction =
					new DataColorAction(GROUP_TREE_NODES_LEVEL + Integer.toString(i),
							m_fields.get(i-1),    
							Constants.ORDINAL,
							VisualItem.FILLCOLOR,	                                                            
							paletteFill);

			drawList.add(dataFillColorAction);
		}
		// ----------------------------------------------------------------------------

		// Label for cut off level
		ColorAction cutoffStrokeColorAction = new ColorAction(GROUP_LEVEL_LABELS_FOCUS, VisualItem.STROKECOLOR, s_selectCol);
		drawList.add(cutoffStrokeColorAction);

		ColorAction cutoffTextColorAction = new ColorAction(GROUP_LEVEL_LABELS_FOCUS, VisualItem.TEXTCOLOR, s_selectCol);
		drawList.add(cutoffTextColorAction);

		FontAction cutoffTextFontAction = new FontAction(GROUP_LEVEL_LABELS_FOCUS, new Font("SansSerif", Font.ITALIC, 11));
		drawList.add(cutoffTextFontAction);    

		// ----------------------------------------------------------------------------
		// Seen/selected options
		// ----------------------------------------------------------------------------

		// title border stroke for seen nodes
		StrokeAction nodeSeenStrokeAction = new StrokeAction(GROUP_TREE_NODES_SEEN, new BasicStroke(1));
		drawList.add(nodeSeenStrokeAction);

		ColorAction nodeSelectFillColorAction = new ColorAction(GROUP_TREE_NODES_SELECTED, VisualItem.FILLCOLOR, ColorLib.rgb(255, 255, 255));
		drawList.add(nodeSelectFillColorAction);

		StrokeAction nodeSelectStrokeWidthAction = new StrokeAction(GROUP_TREE_NODES_SELECTED, new BasicStroke(1.5f));
		drawList.add(nodeSelectStrokeWidthAction);

		// Title of all nodes in black
		ColorAction nodeSelectTextColorAction = new ColorAction(GROUP_TREE_NODES, VisualItem.TEXTCOLOR, ColorLib.rgb(0, 0, 0));
		// This covers all nodes, not just selected ones, and overrides the translucent text color
		// set above. The filtered-out text color further down overrides it again.
		drawList.add(nodeSelectTextColorAction);

		FontAction nodeSelectTextFontAction = new FontAction(GROUP_TREE_NODES_SELECTED, new Font("SansSerif", Font.ITALIC, 11));
		drawList.add(nodeSelectTextFontAction);

		// ----------------------------------------------------------------------------
		// Hover options
		// ----------------------------------------------------------------------------

		// band in the hover node
		ColorAction nodeHoverFillColorAction = new ColorAction(GROUP_TREE_NODES_HOVER, VisualItem.FILLCOLOR, ColorLib.rgb(255, 255, 255));
		drawList.add(nodeHoverFillColorAction);

		// ----------------------------------------------------------------------------
		// Tagging options
		// ----------------------------------------------------------------------------

		// band in the positive tagged node
		ColorAction nodeTagPosFillColorAction = new ColorAction(GROUP_TREE_NODES_TAG_POS, VisualItem.FILLCOLOR, s_tagPosCol);
		drawList.add(nodeTagPosFillColorAction);

		// title border stroke for positive tagged nodes
		StrokeAction nodeTagPosStrokeWidthAction = new StrokeAction(GROUP_TREE_NODES_TAG_POS, new BasicStroke(1.2f));
		drawList.add(nodeTagPosStrokeWidthAction);

		// band in the negative tagged node
		ColorAction nodeTagNegFillColorAction = new ColorAction(GROUP_TREE_NODES_TAG_NEG, VisualItem.FILLCOLOR, s_tagNegCol);
		drawList.add(nodeTagNegFillColorAction);

		// title border stroke for negative tagged nodes
		StrokeAction nodeTagNegStrokeWidthAction = new StrokeAction(GROUP_TREE_NODES_TAG_NEG, new BasicStroke(1.2f));
		drawList.add(nodeTagNegStrokeWidthAction);

		// stroke color of selected nodes
		ColorAction nodeSelectStrokeColorAction = new ColorAction(GROUP_TREE_NODES_SELECTED, VisualItem.STROKECOLOR, s_selectCol);
		drawList.add(nodeSelectStrokeColorAction);

		// ----------------------------------------------------------------------------
		// Filtering options
		// ----------------------------------------------------------------------------

		// Nodes out of the parameter filter or from the tagging filters
		ColorAction nodeFilteredOutFillColorAction = new ColorAction(GROUP_TREE_NODES_FILTERED_OUT, VisualItem.FILLCOLOR, ColorLib.rgba(224, 224, 224, 128));
		drawList.add(nodeFilteredOutFillColorAction);

		ColorAction nodeFilteredOutStrokeColorAction = new ColorAction(GROUP_TREE_NODES_FILTERED_OUT, VisualItem.STROKECOLOR, ColorLib.gray(224));
		drawList.add(nodeFilteredOutStrokeColorAction);

		ColorAction nodeFilteredOutTextColorAction = new ColorAction(GROUP_TREE_NODES_FILTERED_OUT, VisualItem.TEXTCOLOR, ColorLib.gray(224));
		drawList.add(nodeFilteredOutTextColorAction);    	       

		// Edges out of the parameter filter
		ColorAction edgeFilteredOutStrokeColorAction = new ColorAction(GROUP_TREE_EDGES_FILTERED_OUT, VisualItem.STROKECOLOR, ColorLib.gray(224));
		drawList.add(edgeFilteredOutStrokeColorAction);    	       

		// ----------------------------------------------------------------------------
		// Actions for nodes hover event
		// ----------------------------------------------------------------------------

		// Hoover node action
		ColorAction nodeHoverStrokeColorAction = new ColorAction(GROUP_TREE_NODES_HOVER, VisualItem.STROKECOLOR, s_hoverCol);
		drawList.add(nodeHoverStrokeColorAction);    	

		StrokeAction nodeHoverStrokeWidthAction = new StrokeAction(GROUP_TREE_NODES_HOVER, new BasicStroke(2.2f));
		drawList.add(nodeHoverStrokeWidthAction);

		FontAction nodeHoverTextFontAction = new FontAction(GROUP_TREE_NODES_HOVER, new Font("SansSerif", Font.BOLD, 11));
		drawList.add(nodeHoverTextFontAction);    

		return drawList;
	}

	/**
	 * Intializes the image tree layout action.
	 */
	private ActionList initImageTreeLayoutAction() {

		ActionList layoutList = new ActionList();

		// Nested image tree
		m_imageTreeLayout = new OrderedNestedTreeLayout(GROUP_IMAGETREE, 20.0, 6.0, GROUP_IMAGETREE_NODES_SELECTED);

		((OrderedNestedTreeLayout)m_imageTreeLayout).setLevelCutoff(m_levelCutoff);

		layoutList.add(m_imageTreeLayout);

		return layoutList;
	}

	/**
	 * Intializes the image tree draw action.
	 */
	private ActionList initImageTreeDrawAction() {

		ActionList drawList = new ActionList();
		drawList.add(new RepaintAction());

		/* Add tree items action (nodes) */

		//Fill color on all items (by default white)
		ColorAction fillColorAction = new ColorAction(GROUP_IMAGETREE_NODES, VisualItem.FILLCOLOR, ColorLib.rgb(255, 255, 255));
		drawList.add(fillColorAction);

		// Stroke color on all items (by default gray)
		ColorAction strokeColorAction = new ColorAction(GROUP_IMAGETREE_NODES, VisualItem.STROKECOLOR, ColorLib.rgb(128, 128, 128));
		drawList.add(strokeColorAction);

		// Stroke width on all items 
		StrokeAction nodeStrokeWidthAction = new StrokeAction(GROUP_IMAGETREE_NODES, new BasicStroke(1));
		drawList.add(nodeStrokeWidthAction);

		// Action to set the color of the nodes
		int maxDepth = DataUtils.getMaximumDepth(m_tree);
		for (int i = 1; i <= maxDepth; i++) {

			// Only the deepest level is colored from data; inner levels get fixed grays.
			if (i == maxDepth) {

				int uniqueCount = m_table.getMetadata(m_fields.get(i-1)).getUniqueCount();

				int[] palette;
				if (m_colorMap == COLOR_MAP_COOL) {

					palette = ImprovedColorLib.getYlGnBuPalette(uniqueCount, 48);
				}
				else if (m_colorMap == COLOR_MAP_WARM) {

					palette = ImprovedColorLib.getYlOrRePalette(uniqueCount, 48);
				}
				else {

					palette = ImprovedColorLib.getGrayscalePalette(uniqueCount, 48);
				}
				DataColorAction dataColorAction = new DataColorAction(GROUP_IMAGETREE_NODES_LEVEL + Integer.toString(i)
						, m_fields.get(i-1)                                                                      
						, Constants.ORDINAL
						, VisualItem.FILLCOLOR	                                                            
						, palette);	                                                                    
				drawList.add(dataColorAction);
			}
			else {

				// Lighter gray for deeper levels (between 191 and 255)
				double ratio = (double)(i + 1) / (double)maxDepth;
				// The gray rises with depth. With a depth of 4, levels 1, 2 and 3 get 223, 239 and
				// 255.
				int value = (int)(191 + ratio * 64);

				ColorAction colorAction = new ColorAction(GROUP_IMAGETREE_NODES_LEVEL + Integer.toString(i)
						, VisualItem.FILLCOLOR
						, ColorLib.gray(value)); 
				drawList.add(colorAction);
			}
		}

		// Fill of the hovered node
		ColorAction nodeHoverFillColorAction = new ColorAction(GROUP_IMAGETREE_NODES_HOVER, VisualItem.FILLCOLOR, ColorLib.rgb(255, 255, 255));
		drawList.add(nodeHoverFillColorAction);

		// ----------------------------------------------------------------------------
		// Tagging actions
		// ----------------------------------------------------------------------------

		ColorAction nodeTagPosFillColorAction = new ColorAction(GROUP_IMAGETREE_NODES_TAG_POS, VisualItem.FILLCOLOR, s_tagPosCol);
		drawList.add(nodeTagPosFillColorAction);

		// Title border stroke for positive tagged nodes
		StrokeAction nodeTagPosStrokeWidthAction = new StrokeAction(GROUP_IMAGETREE_NODES_TAG_POS, new BasicStroke(1.2f));
		drawList.add(nodeTagPosStrokeWidthAction);

		ColorAction nodeTagNegFillColorAction = new ColorAction(GROUP_IMAGETREE_NODES_TAG_NEG, VisualItem.FILLCOLOR, s_tagNegCol);
		drawList.add(nodeTagNegFillColorAction);

		// Title border stroke for negative tagged nodes
		StrokeAction nodeTagNegStrokeWidthAction = new StrokeAction(GROUP_IMAGETREE_NODES_TAG_NEG, new BasicStroke(1.2f));
		drawList.add(nodeTagNegStrokeWidthAction);

		// ----------------------------------------------------------------------------
		// Actions for filtered out nodes
		// ----------------------------------------------------------------------------

		// Nodes out of the parameter filter
		ColorAction nodeFilteredOutFillColorAction = new ColorAction(GROUP_IMAGETREE_NODES_FILTERED_OUT, VisualItem.FILLCOLOR, ColorLib.gray(240));
		drawList.add(nodeFilteredOutFillColorAction);

		ColorAction nodeFilteredOutStrokeColorAction = new ColorAction(GROUP_IMAGETREE_NODES_FILTERED_OUT, VisualItem.STROKECOLOR, ColorLib.gray(208));
		drawList.add(nodeFilteredOutStrokeColorAction); 

		// ----------------------------------------------------------------------------
		// Hover actions for leaf nodes
		// ----------------------------------------------------------------------------

		// Hoover node action
		ColorAction nodeHoverStrokeColorAction = new ColorAction(GROUP_IMAGETREE_NODES_HOVER, VisualItem.STROKECOLOR, s_hoverCol);
		drawList.add(nodeHoverStrokeColorAction);    	

		StrokeAction nodeHoverStrokeWidthAction = new StrokeAction(GROUP_IMAGETREE_NODES_HOVER, new BasicStroke(2.2f));
		drawList.add(nodeHoverStrokeWidthAction);

		return drawList;
	}

	/**
	 * Initializes the tree Display.
	 */
	private Display initTreeDisplay() {

		// Initialize the display
		Display display = new Display(m_visualization);
		display.setHighQuality(true);
		// The custom sorter draws hovered, tagged and selected nodes above the others.
		display.setItemSorter(new TreeBrowserItemSorter());

		// Interaction
		Control interactionControl = new ImprovedControlAdapter() {

			//Timer for highlighting after resizing the frame
			private Timer imageResizeTimer = null;

			//Delay for image resize event
			private final int IMAGE_RESIZE_DELAY = 200;

			public void itemEntered(VisualItem item, MouseEvent evt) {

				if (item.isInGroup(GROUP_TREE_NODES)) {

					m_treeDisplay.setCursor(new Cursor(Cursor.HAND_CURSOR));
					m_visualization.getGroup(GROUP_TREE_NODES_HOVER).addTuple(item);

					// Sets hover on the image tree item
					m_visualization.getGroup(GROUP_IMAGETREE_NODES_HOVER).addTuple(
							m_visualization.getVisualItem(GROUP_IMAGETREE, item.getSourceTuple()));

					// Hovering a node extends the hover to its whole subtree in both trees.
					updateDescendants((Node)item, GROUP_TREE_NODES, GROUP_TREE_NODES_HOVER);
					updateDescendants((Node)item, GROUP_IMAGETREE_NODES, GROUP_IMAGETREE_NODES_HOVER);

					// Builds the info text from the field values of the node and its ancestors
					String toolTipText = "";

					// Each ancestor's text is prepended. When ancestors arrive nearest first, the
					// text therefore reads from the top level down, as in "color = red; size =
					// 3.". Depth-0 ancestors carry no field and are skipped.
					int treeLevel = 0;
					Iterator<Node> ancestors = DataUtils.getAncestors(m_tree, (Node)item);

					while (ancestors.hasNext()) {

						Node ancestor = ancestors.next();
						treeLevel = m_tree.getDepth(ancestor.getRow());

						if (treeLevel > 0) {

							String textToAdd = m_fields.get(treeLevel - 1) + " = " 
									+ ancestor.get(m_fields.get(treeLevel - 1)).toString() + "; ";
							toolTipText = textToAdd + toolTipText;
						}
					}

					// Depth d shows field d-1; the root carries no field and adds nothing.
					treeLevel = m_tree.getDepth(item.getRow());
					if (treeLevel > 0)
						toolTipText += m_fields.get(treeLevel - 1) + " = " + item.get(m_fields.get(treeLevel - 1)).toString() + ".";

					m_treeInfoTextArea.setText(toolTipText);

					m_visualization.run(ACTION_TREE_DRAW);
					m_visualization.run(ACTION_IMAGETREE_DRAW);

				}

			}

			public void itemExited(VisualItem item, MouseEvent evt) {

				if (item.isInGroup(GROUP_TREE_NODES)) {

					m_treeDisplay.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					m_visualization.getGroup(GROUP_TREE_NODES_HOVER).removeTuple(item);

					// Removes hover from the image tree item
					m_visualization.getGroup(GROUP_IMAGETREE_NODES_HOVER).removeTuple(
							m_visualization.getVisualItem(GROUP_IMAGETREE, item.getSourceTuple()));

					updateDescendants((Node)item, GROUP_TREE_NODES, GROUP_TREE_NODES_HOVER);
					updateDescendants((Node)item, GROUP_IMAGETREE_NODES, GROUP_IMAGETREE_NODES_HOVER);

					m_treeInfoTextArea.setText("");

					m_visualization.run(ACTION_TREE_DRAW);
					m_visualization.run(ACTION_IMAGETREE_DRAW);
				}
			}

			public void itemPressed(VisualItem item, MouseEvent evt) {

				if (item.isInGroup(GROUP_TREE_NODES)) {

					// Gets item in the image tree
					VisualItem imageTreeItem = m_visualization.getVisualItem(GROUP_IMAGETREE_NODES, item.getSourceTuple());

					// Clicking toggles. Unlike selectNextSubtree, selecting here adds to the
					// existing selections and also marks the subtree as seen. Deselecting leaves
					// seen as it is.
					if (!item.isInGroup(GROUP_TREE_NODES_SELECTED)) {            	

						// Selects node on both tree and image tree
						m_visualization.getGroup(GROUP_TREE_NODES_SELECTED).addTuple(item);
						m_visualization.getGroup(GROUP_IMAGETREE_NODES_SELECTED).addTuple(imageTreeItem);

						addSubtreeToGroup((NodeItem)item, GROUP_TREE_NODES, GROUP_TREE_NODES_SELECTED, false);
						addSubtreeToGroup((NodeItem)imageTreeItem, GROUP_IMAGETREE_NODES, GROUP_IMAGETREE_NODES_SELECTED, false);               	

						// Updates seen group for all descendants
						addSubtreeToGroup((NodeItem)item, GROUP_TREE_NODES, GROUP_TREE_NODES_SEEN, false);
					}
					else {

						// Deselects node in both tree and image tree
						m_visualization.getGroup(GROUP_TREE_NODES_SELECTED).removeTuple(item);
						m_visualization.getGroup(GROUP_IMAGETREE_NODES_SELECTED).
						removeTuple(m_visualization.getVisualItem(GROUP_IMAGETREE_NODES, item.getSourceTuple()));

						removeSubtreeFromGroup((NodeItem)item, GROUP_TREE_NODES, GROUP_TREE_NODES_SELECTED);
						removeSubtreeFromGroup((NodeItem)imageTreeItem, GROUP_IMAGETREE_NODES, GROUP_IMAGETREE_NODES_SELECTED);
					}       	

					applyFiltering();
				}
			}

			public void actionPerformed(ActionEvent event) {

				/* If the image resize event has been triggered */
				if (event.getSource() == imageResizeTimer) {
					imageResizeTimer.stop();
					imageResizeTimer = null;

					setImageField(m_imageField);
				}

				m_visualization.run(ACTION_IMAGETREE_DRAW);
			}
		};
		display.addControlListener(interactionControl);

		// Resize event
		display.addComponentListener(new ComponentAdapter() {

			public void componentResized(ComponentEvent e) {

				if (m_treeLayout != null) {

					// The layout is fitted to the new display size before it is rerun.
					m_treeLayout.setLayoutBounds(m_treeDisplay.getBounds());
				}

				m_treeDisplay.damageReport();

				m_visualization.run(ACTION_TREE_LAYOUT);
				m_visualization.run(ACTION_TREE_DRAW);
			}


		});

		return display;
	}

	/**
	 * Initializes the image tree Display.
	 */
	private Display initImageTreeDisplay() {

		// Initialize the display
		Display display = new Display(m_visualization);
		display.setHighQuality(true);
		// Damage redraw disabled, the repaint command is called explicitely
		display.setDamageRedraw(false);
		// Children are drawn above their parents, so nested rectangles stay visible.
		display.setItemSorter(new TreeBrowserTreeDepthItemSorter());

		// Interaction
		Control interactionControl = new ImprovedControlAdapter() {

			//Timer for highlighting after resizing the frame
			private Timer imageResizeTimer = null;

			//Delay for image resize event
			private final int IMAGE_RESIZE_DELAY = 200;

			public void itemEntered(VisualItem item, MouseEvent evt) {

				if (item.isInGroup(GROUP_IMAGETREE_NODES)) {

					m_imageTreeDisplay.setCursor(new Cursor(Cursor.HAND_CURSOR));
					m_visualization.getGroup(GROUP_IMAGETREE_NODES_HOVER).addTuple(item);

					// Sets hover color to tree item
					m_visualization.getGroup(GROUP_TREE_NODES_HOVER).addTuple(
							m_visualization.getVisualItem(GROUP_TREE, item.getSourceTuple()));

					updateDescendants((Node)item, GROUP_TREE_NODES, GROUP_TREE_NODES_HOVER);
					updateDescendants((Node)item, GROUP_IMAGETREE_NODES, GROUP_IMAGETREE_NODES_HOVER);

					// Builds the info text from the field values of the node and its ancestors
					String toolTipText = "";

					int treeLevel = 0;
					Iterator<Node> ancestors = DataUtils.getAncestors(m_tree, (Node)item);

					while (ancestors.hasNext()) {

						Node ancestor = ancestors.next();
						treeLevel = m_tree.getDepth(ancestor.getRow());

						if (treeLevel > 0) {

							String textToAdd = m_fields.get(treeLevel - 1) + " = " 
									+ ancestor.get(m_fields.get(treeLevel - 1)).toString() + "; ";
							toolTipText = textToAdd + toolTipText;
						}
					}

					treeLevel = m_tree.getDepth(item.getRow());
					if (treeLevel > 0)
						toolTipText += m_fields.get(treeLevel - 1) + " = " + item.get(m_fields.get(treeLevel - 1)).toString() + ".";

					m_treeInfoTextArea.setText(toolTipText);

					// Adds images to the detail viewer
					if (item.isInGroup(GROUP_IMAGETREE_NODES_SELECTED) 
							&& item.isInGroup(GROUP_IMAGETREE_NODES_LEVEL + Integer.toString(DataUtils.getMaximumDepth(m_tree)))
							&& !item.isInGroup(GROUP_IMAGETREE_NODES_FILTERED_OUT)
							&& m_imageField != null) {

						// Reached only for selected, unfiltered leaves at the deepest level, and
						// only when an image field is set.
						if (m_imageTreeImageFrame == null) {

							// The first table row of the leaf supplies the image path.
							int rowIdx = ((int[])(item.get(DataUtils.TABLE_ROW_INDEX)))[0];

							Image image = m_detailImageFactory.getImage(m_table.getString(rowIdx, m_imageField));

							// With a reference image present, the detail image is blended with it
							// using the shared weight s_blendWeight.
							if (m_referenceImage != null) {

								image = ImageUtils.blend(image, m_referenceImage, s_blendWeight);
							}

							JLabel iconLabel = new JLabel();                
							iconLabel.setIcon(new ImageIcon(image));

							m_imagePanel.removeAll();
							m_imagePanel.add(iconLabel, BorderLayout.CENTER); 
							m_imagePanel.revalidate();
						}		
					}

					m_visualization.run(ACTION_IMAGETREE_DRAW);
					m_visualization.run(ACTION_TREE_DRAW);
				}
			}

			public void itemExited(VisualItem item, MouseEvent evt) {

				if (item.isInGroup(GROUP_IMAGETREE_NODES)) {

					m_imageTreeDisplay.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					m_visualization.getGroup(GROUP_IMAGETREE_NODES_HOVER).removeTuple(item);

					// Removes hover color from tree item
					m_visualization.getGroup(GROUP_TREE_NODES_HOVER).removeTuple(
							m_visualization.getVisualItem(GROUP_TREE, item.getSourceTuple()));

					updateDescendants((Node)item, GROUP_TREE_NODES, GROUP_TREE_NODES_HOVER);
					updateDescendants((Node)item, GROUP_IMAGETREE_NODES, GROUP_IMAGETREE_NODES_HOVER);

					m_treeInfoTextArea.setText("");

					// Returns to reference image
					if (m_referenceImage != null) {

						// On exit the panel returns to the reference image, or is emptied when
						// there is none.
						JLabel iconLabel = new JLabel();                
						iconLabel.setIcon(new ImageIcon(m_referenceImage));

						m_imagePanel.removeAll();
						m_imagePanel.add(iconLabel, BorderLayout.CENTER); 
						m_imagePanel.revalidate();
					}
					else {

						m_imagePanel.removeAll();
						m_imagePanel.revalidate();
					}

					m_visualization.run(ACTION_IMAGETREE_DRAW);
					m_visualization.run(ACTION_TREE_DRAW);
				}
			}

			public void itemPressed(VisualItem item, MouseEvent evt) {

				if (item.isInGroup(GROUP_IMAGETREE_NODES)) {

					// Gets item in the tree
					VisualItem treeItem = m_visualization.getVisualItem(GROUP_TREE_NODES, item.getSourceTuple());

					// Depending on mode tags items accordingly, if tagmode is reset it only resets any tags
					if (m_tagMode == TAG_POSITIVE) {

						// Positive and negative tags stay disjoint: tagging one way first removes
						// the other tag from the same subtree. Reset mode removes both. Tag state
						// is kept on both trees so that filters and colors agree.
						if (!item.isInGroup(GROUP_IMAGETREE_NODES_TAG_POS)) {

							// If item was in GROUP_TREE_NODES_TAG_NEG, remove it from there
							removeSubtreeFromGroup((NodeItem)treeItem, GROUP_TREE_NODES, GROUP_TREE_NODES_TAG_NEG);

							// Update all descendants
							addSubtreeToGroup((NodeItem)treeItem, GROUP_TREE_NODES, GROUP_TREE_NODES_TAG_POS, false);

							// If item was in GROUP_IMAGETREE_NODES_TAG_NEG, remove it from there
							removeSubtreeFromGroup((NodeItem)item, GROUP_IMAGETREE_NODES, GROUP_IMAGETREE_NODES_TAG_NEG);

							addSubtreeToGroup((NodeItem)item, GROUP_IMAGETREE_NODES, GROUP_IMAGETREE_NODES_TAG_POS, false);
						}
						else {

							removeSubtreeFromGroup((NodeItem)treeItem, GROUP_TREE_NODES, GROUP_TREE_NODES_TAG_POS);
							removeSubtreeFromGroup((NodeItem)item, GROUP_IMAGETREE_NODES, GROUP_IMAGETREE_NODES_TAG_POS);

						} 
					}
					else if (m_tagMode == TAG_NEGATIVE) {

						if (!item.isInGroup(GROUP_IMAGETREE_NODES_TAG_NEG)) {

							// If item was in GROUP_TREE_NODES_TAG_POS, remove it from there
							removeSubtreeFromGroup((NodeItem)treeItem, GROUP_TREE_NODES, GROUP_TREE_NODES_TAG_POS);

							// Update all descendants
							addSubtreeToGroup((NodeItem)treeItem, GROUP_TREE_NODES, GROUP_TREE_NODES_TAG_NEG, false); 

							// If item was in GROUP_IMAGETREE_NODES_TAG_POS, remove it from there
							removeSubtreeFromGroup((NodeItem)item, GROUP_IMAGETREE_NODES, GROUP_IMAGETREE_NODES_TAG_POS);

							addSubtreeToGroup((NodeItem)item, GROUP_IMAGETREE_NODES, GROUP_IMAGETREE_NODES_TAG_NEG, false); 
						}
						else {

							removeSubtreeFromGroup((NodeItem)treeItem, GROUP_TREE_NODES, GROUP_TREE_NODES_TAG_NEG);
							removeSubtreeFromGroup((NodeItem)item, GROUP_IMAGETREE_NODES, GROUP_IMAGETREE_NODES_TAG_NEG);
						}
					}
					else {

						removeSubtreeFromGroup((NodeItem)item, GROUP_IMAGETREE_NODES, GROUP_IMAGETREE_NODES_TAG_POS);
						removeSubtreeFromGroup((NodeItem)item, GROUP_IMAGETREE_NODES, GROUP_IMAGETREE_NODES_TAG_NEG);

						removeSubtreeFromGroup((NodeItem)treeItem, GROUP_TREE_NODES, GROUP_TREE_NODES_TAG_POS);
						removeSubtreeFromGroup((NodeItem)treeItem, GROUP_TREE_NODES, GROUP_TREE_NODES_TAG_NEG);
					}

					applyFiltering();	            	
				}
			}

			public void actionPerformed(ActionEvent event) {

				/* If the image resize event has been triggered, resize
				 * the image */
				if (event.getSource() == imageResizeTimer) {
					imageResizeTimer.stop();
					imageResizeTimer = null;

					setImageField(m_imageField);
				}

				m_visualization.run(ACTION_IMAGETREE_DRAW);
			}
		};
		display.addControlListener(interactionControl);

		// Resize event
		display.addComponentListener(new ImprovedComponentAdapter() {

			//Timer for highlighting after resizing the frame
			private Timer imageResizeTimer = null;

			//Delay for image resize event
			private final int IMAGE_RESIZE_DELAY = 200;

			public void componentResized(ComponentEvent e) {

				if (m_imageTreeLayout != null) {
					m_imageTreeLayout.setLayoutBounds(m_imageTreeDisplay.getBounds());
				}

				m_imageTreeDisplay.damageReport();

				m_visualization.run(ACTION_IMAGETREE_LAYOUT);

				/* If no timer has been set up, set up a new one */
				if (imageResizeTimer == null) {
					// Resize events are coalesced. The first one starts a 200 ms timer, and later
					// ones before it fires only rerun the layout. The thumbnails are therefore
					// refit once, about 200 ms after the first event.
					imageResizeTimer = new Timer(IMAGE_RESIZE_DELAY, this);
					imageResizeTimer.start();
				}
			}

			public void actionPerformed(ActionEvent event) {

				/* If the image resize event has been triggered, resize
				 * the image */
				if (event.getSource() == imageResizeTimer) {
					// Stopping the timer on its first tick and clearing the field makes it
					// one-shot, so the next resize can start a new one.
					imageResizeTimer.stop();
					imageResizeTimer = null;

					setImageField(m_imageField);
				}

				m_visualization.run(ACTION_IMAGETREE_DRAW);
			}

		});

		return display;
	}

	// ----------------------------------------------------------------------------
	// Filtering
	// ----------------------------------------------------------------------------

	/** Applies current filters. */
	private void applyFiltering() {

		// Tag based or parameter based filtering
		if (m_filterMode == FILTER_MODE_TAGS) {

			// Modes are compared by reference, and anything other than the tag mode uses the
			// parameter filters.
			applyTagFilters();
		}
		else {

			applyParamPredicates();
		}
	}

	// --------------------------------------------------
	// Tag filtering
	// --------------------------------------------------

	/** Applies all the predicates to both trees. */
	private void applyTagFilters() {

		// Apply filters for tree displays
		applyTagFiltersTree();
		applyTagFiltersImageTree();

		// Only do this for hidden items, no need to check the appearance in display when filters are gray out
		if (m_filterStyle == FILTER_STYLE_HIDE) {

			// Hides all tree items (nodes and edges) filtered out
			Iterator nodeItems = m_visualization.items(GROUP_TREE_NODES);
			// Gray-out needs nothing here, because the draw actions recolor the filtered-out
			// groups. Hiding has to be done on the items themselves. The next filter pass shows
			// them again, since it starts by making every tree item visible.
			while (nodeItems.hasNext()) { 

				VisualItem nodeItem = (VisualItem)nodeItems.next();
				if (nodeItem.isInGroup(GROUP_TREE_NODES_FILTERED_OUT)) {  

					nodeItem.setVisible(false);
					nodeItem.setExpanded(false);
				}
			}

			Iterator edgeItems = m_visualization.items(GROUP_TREE_EDGES);
			while (edgeItems.hasNext()) { 

				VisualItem edgeItem = (VisualItem)edgeItems.next();
				if (edgeItem.isInGroup(GROUP_TREE_EDGES_FILTERED_OUT)) {  

					edgeItem.setVisible(false);
				}
			}

			// Hides all image tree items filtered out
			nodeItems = m_visualization.items(GROUP_IMAGETREE_NODES);
			while (nodeItems.hasNext()) { 

				VisualItem nodeItem = (VisualItem)nodeItems.next();
				if (nodeItem.isInGroup(GROUP_IMAGETREE_NODES_FILTERED_OUT)) {  

					nodeItem.setVisible(false);
					nodeItem.setExpanded(false);
				}
			}
		}

		// Runs new layouts and draws
		m_visualization.run(ACTION_TREE_LAYOUT);
		m_visualization.run(ACTION_TREE_DRAW);

		m_visualization.run(ACTION_IMAGETREE_LAYOUT);

		// If timer is not set up, sets up a new one and triggers image redraw
		if (m_imageResizeTimer == null) {
			// Thumbnails are refit after the layout has changed the rectangles. A timer that is
			// already pending is kept.
			m_imageResizeTimer = new Timer(IMAGE_RESIZE_DELAY, this);
			m_imageResizeTimer.start();
		}
	}

	/** Applies all the predicates to the tree. */
	private void applyTagFiltersTree() {

		Iterator nodeItems = m_visualization.items(GROUP_TREE_NODES);
		while (nodeItems.hasNext()) {

			VisualItem nodeItem = (VisualItem)nodeItems.next();
			nodeItem.setExpanded(true);
			nodeItem.setVisible(true);

			// All nodes and edges start out filtered. The root is admitted next, so the tree keeps
			// its anchor even when every tag class is disabled. A node is then admitted when it
			// matches any of the three tag predicates, so the result is the union of the enabled
			// classes.
			m_visualization.getFocusGroup(GROUP_TREE_NODES_FILTERED_OUT).addTuple(nodeItem);
		}

		Iterator edgeItems = m_visualization.items(GROUP_TREE_EDGES);
		while (edgeItems.hasNext()) {

			VisualItem edgeItem = (VisualItem)edgeItems.next();
			edgeItem.setExpanded(true);
			edgeItem.setVisible(true);

			m_visualization.getFocusGroup(GROUP_TREE_EDGES_FILTERED_OUT).addTuple(edgeItem);
		}

		// Filters root
		m_visualization.getFocusGroup(GROUP_TREE_NODES_FILTERED_OUT).removeTuple(m_visualization.getVisualItem(GROUP_TREE_NODES, m_tree.getRoot()));

		// Filters based on predicate
		for (int i = 0; i < m_tagPredicates.length; i++) {

			nodeItems = m_visualization.items(GROUP_TREE_NODES, m_tagPredicates[i]);
			while (nodeItems.hasNext()) {

				m_visualization.getFocusGroup(GROUP_TREE_NODES_FILTERED_OUT).removeTuple((VisualItem)nodeItems.next());
			}
		}          

		// Edges updated
		edgeItems = m_visualization.items(GROUP_TREE_EDGES);
		while (edgeItems.hasNext()) {

			EdgeItem edgeItem = (EdgeItem)edgeItems.next(); 
			// An edge is admitted only when both of its ends are admitted. With either end
			// filtered it keeps the filtered-out look.
			if (!edgeItem.getSourceItem().isInGroup(GROUP_TREE_NODES_FILTERED_OUT)
					&& !edgeItem.getTargetItem().isInGroup(GROUP_TREE_NODES_FILTERED_OUT)) {

				m_visualization.getFocusGroup(GROUP_TREE_EDGES_FILTERED_OUT).removeTuple(edgeItem);
			}
		}
	}

	/** Applies all the predicates to the image tree. */
	private void applyTagFiltersImageTree() {

		Iterator nodeItems = m_visualization.items(GROUP_IMAGETREE_NODES);
		while (nodeItems.hasNext()) {

			VisualItem nodeItem = (VisualItem)nodeItems.next();
			// Image tree visibility follows selection only; filtering never shows an unselected
			// node.
			if (nodeItem.isInGroup(GROUP_IMAGETREE_NODES_SELECTED)) {
				nodeItem.setExpanded(true);
				nodeItem.setVisible(true);
			}
			else {
				nodeItem.setExpanded(false);
				nodeItem.setVisible(false);
			}            
			m_visualization.getFocusGroup(GROUP_IMAGETREE_NODES_FILTERED_OUT).addTuple(nodeItem);
		}

		// Filters based on predicate
		for (int i = 0; i < m_tagPredicates.length; i++) {

			// Tag membership lives on the tree items, so the predicates are evaluated there. Each
			// match is mapped to the image tree item with the same source tuple.
			nodeItems = m_visualization.items(GROUP_TREE_NODES, m_tagPredicates[i]);
			while (nodeItems.hasNext()) {

				VisualItem treeItem = (VisualItem)nodeItems.next();
				VisualItem imageTreeItem = m_visualization.getVisualItem(GROUP_IMAGETREE_NODES, treeItem.getSourceTuple());            
				m_visualization.getFocusGroup(GROUP_IMAGETREE_NODES_FILTERED_OUT).removeTuple(imageTreeItem);	                
			}
		}          
	}

	// --------------------------------------------------

	/** Applies parameter predicates. */
	private void applyParamPredicates() {

		applyParamPredicatesTree();
		applyParamPredicatesImageTree();

		// Only do this for hidden items, no need to check the appearance in display when filters are gray out
		if (m_filterStyle == FILTER_STYLE_HIDE) {

			// Hides all tree items (nodes and edges) filtered out
			Iterator nodeItems = m_visualization.items(GROUP_TREE_NODES);
			while (nodeItems.hasNext()) { 

				VisualItem nodeItem = (VisualItem)nodeItems.next();
				if (nodeItem.isInGroup(GROUP_TREE_NODES_FILTERED_OUT)) {  

					nodeItem.setVisible(false);
					nodeItem.setExpanded(false);
				}
			}

			Iterator edgeItems = m_visualization.items(GROUP_TREE_EDGES);
			while (edgeItems.hasNext()) { 

				VisualItem edgeItem = (VisualItem)edgeItems.next();
				if (edgeItem.isInGroup(GROUP_TREE_EDGES_FILTERED_OUT)) {  

					edgeItem.setVisible(false);
				}
			}

			// Hides all image tree items filtered out
			nodeItems = m_visualization.items(GROUP_IMAGETREE_NODES);
			while (nodeItems.hasNext()) { 

				VisualItem nodeItem = (VisualItem)nodeItems.next();
				if (nodeItem.isInGroup(GROUP_IMAGETREE_NODES_FILTERED_OUT)) {  

					nodeItem.setVisible(false);
					nodeItem.setExpanded(false);
				}
			}
		}

		// Runs new layouts and draws
		m_visualization.run(ACTION_TREE_LAYOUT);
		m_visualization.run(ACTION_TREE_DRAW);

		m_visualization.run(ACTION_IMAGETREE_LAYOUT);

		// If timer is not set up, sets up a new one and triggers image redraw
		if (m_imageResizeTimer == null) {
			m_imageResizeTimer = new Timer(IMAGE_RESIZE_DELAY, this);
			m_imageResizeTimer.start();
		}
	}

	/** Applies predicates for the fields to the tree. */
	private void applyParamPredicatesTree() {

		Iterator nodeItems = m_visualization.items(GROUP_TREE_NODES);

		// Reset all visual items
		while (nodeItems.hasNext()) {

			VisualItem nodeItem = (VisualItem)nodeItems.next();
			nodeItem.setExpanded(true);
			nodeItem.setVisible(true);

			// Every node and every edge to a parent starts out filtered. The loops below remove
			// only what passes, so anything not explicitly admitted stays out. The root is then
			// admitted unconditionally, which gives level 1 an unfiltered parent to test against.
			m_visualization.getFocusGroup(GROUP_TREE_NODES_FILTERED_OUT).addTuple(nodeItem);

			// Not for the root
			if (nodeItem.getSourceTuple() != m_tree.getRoot()) {

				VisualItem parentItem = m_visualization.getVisualItem(GROUP_TREE_NODES, m_tree.getParent((Node)nodeItem.getSourceTuple()));
				VisualItem edgeItem = m_visualization.getVisualItem(GROUP_TREE_EDGES,
						m_tree.getEdge((Node)parentItem.getSourceTuple(), (Node)nodeItem.getSourceTuple()));
				edgeItem.setVisible(true);

				m_visualization.getFocusGroup(GROUP_TREE_EDGES_FILTERED_OUT).addTuple(edgeItem);
			}
		}

		// Filters root
		m_visualization.getFocusGroup(GROUP_TREE_NODES_FILTERED_OUT).removeTuple(m_visualization.getVisualItem(GROUP_TREE_NODES, m_tree.getRoot()));

		// Predicate to parent filter
		for (int i = 0; i < m_fields.size(); i++) {

			// Levels are processed top-down, with level i+1 tested against field i. A node passes
			// only if its own predicate holds and its parent has already passed. A failing node
			// therefore keeps its whole subtree filtered out, since no descendant can find an
			// unfiltered parent.
			nodeItems = m_visualization.items(GROUP_TREE_NODES_LEVEL + Integer.toString(i + 1), m_fieldPredicates.get(m_fields.get(i)));
			while (nodeItems.hasNext()) {

				VisualItem nodeItem = (VisualItem)nodeItems.next();
				VisualItem parentItem = m_visualization.getVisualItem(GROUP_TREE_NODES, m_tree.getParent((Node)nodeItem.getSourceTuple()));

				if (!parentItem.isInGroup(GROUP_TREE_NODES_FILTERED_OUT)) {

					m_visualization.getFocusGroup(GROUP_TREE_NODES_FILTERED_OUT).removeTuple(nodeItem);
					// The edge tuple is looked up through the tree group, which resolves it to its
					// visual item in the tree's edge group.
					m_visualization.getFocusGroup(GROUP_TREE_EDGES_FILTERED_OUT).removeTuple(m_visualization.getVisualItem(GROUP_TREE, 
							m_tree.getEdge((Node)parentItem.getSourceTuple(), (Node)nodeItem.getSourceTuple())));	                
				}
			}
		}
	}

	/** Applies predicates for the fields to the image tree. */
	private void applyParamPredicatesImageTree() {

		// Clears previous predicate focus group
		m_visualization.getFocusGroup(GROUP_IMAGETREE_NODES_FILTERED_OUT).clear();

		// Sets visual properties back to initial settings
		Iterator nodeItems = m_visualization.items(GROUP_IMAGETREE_NODES);

		// Reset all visual items
		while (nodeItems.hasNext()) {

			VisualItem nodeItem = (VisualItem)nodeItems.next();

			// Only selected items are shown
			if (nodeItem.isInGroup(GROUP_IMAGETREE_NODES_SELECTED)) {
				nodeItem.setExpanded(true);
				nodeItem.setVisible(true);
			}
			else {
				nodeItem.setExpanded(false);
				nodeItem.setVisible(false);
			}
		}

		// Predicate to parent filter
		for (int i = 0; i < m_fields.size(); i++) {

			// The image tree works the other way round. Its filtered-out group starts empty and
			// failing nodes are added to it. The second pass adds passing nodes whose parent is
			// already in the group. Because levels run top-down, an exclusion reaches every
			// descendant.
			nodeItems = m_visualization.items(GROUP_IMAGETREE_NODES_LEVEL + Integer.toString(i + 1), new NotPredicate(m_fieldPredicates.get(m_fields.get(i))));
			while (nodeItems.hasNext()) {

				VisualItem nodeItem = (VisualItem)nodeItems.next();   
				m_visualization.getFocusGroup(GROUP_IMAGETREE_NODES_FILTERED_OUT).addTuple(nodeItem);
			}

			nodeItems = m_visualization.items(GROUP_IMAGETREE_NODES_LEVEL + Integer.toString(i + 1)
					, m_fieldPredicates.get(m_fields.get(i)));

			while (nodeItems.hasNext()) {

				VisualItem nodeItem = (VisualItem)nodeItems.next();
				VisualItem parentItem = m_visualization.getVisualItem(GROUP_IMAGETREE_NODES, m_tree.getParent((Node)nodeItem.getSourceTuple()));

				if (parentItem.isInGroup(GROUP_IMAGETREE_NODES_FILTERED_OUT)) {

					// Add node itself if its parent has been filtered out anyway
					m_visualization.getFocusGroup(GROUP_IMAGETREE_NODES_FILTERED_OUT).addTuple(nodeItem);
				}
			}
		}
	}

	// ----------------------------------------------------------------------------
	// Utilities
	// ----------------------------------------------------------------------------

	/**
	 * Gets the next subtree at the given level.
	 * 
	 * @param treeLevel The level to look in.
	 * @param group The group to look in.
	 * @param focusGroup The group to look for the first unchecked item.
	 * 
	 * @return The next subtree or null if no subtree found.
	 */
	@SuppressWarnings("unchecked")
	private NodeItem getNextSubtree(int treeLevel, String group, String focusGroup) {

		// The level is scanned in order, and foundItem is cleared at every focused item. At the
		// end it holds the first unfocused item after the last focused one. With A B C D and B
		// focused the result is C. With D focused nothing follows it, so the search wraps to the
		// first unfocused item, A. With every item focused it falls back to the first item.
		// Filtered-out and invisible items are skipped, and null is returned when the level has
		// none left.
		NodeItem firstItem = null;
		NodeItem firstNotItem = null;
		NodeItem foundItem = null;

		Iterator<Node> levelItems = DataUtils.getLevel(m_tree, treeLevel);
		while (levelItems.hasNext()) {

			NodeItem levelItem = (NodeItem)m_visualization.getVisualItem(group, levelItems.next());

			// Both filtered-out groups are tested because the item may belong to either tree, and
			// an item can only be a member of its own tree's group.
			if (!levelItem.isInGroup(GROUP_TREE_NODES_FILTERED_OUT)
					&& !levelItem.isInGroup(GROUP_IMAGETREE_NODES_FILTERED_OUT)
					&& levelItem.isVisible()) {

				if (firstItem == null) {
					firstItem = levelItem;
				}

				if (levelItem.isInGroup(focusGroup)) {
					foundItem = null;
				}
				else {
					if (firstNotItem == null) {
						firstNotItem = levelItem;
					}

					if (foundItem == null) {
						foundItem = levelItem;
					}
				}
			}
		}

		if (foundItem == null) {

			if (firstNotItem != null) {             
				foundItem = firstNotItem;
			}
			else {
				foundItem = firstItem;
			}
		}

		return foundItem;
	}

	/**
	 * Gets the previous subtree at the given level.
	 * 
	 * @param treeLevel The level to look in.
	 * @param group The group to look in.
	 * @param focusGroup The group to look for the last checked item.
	 * 
	 * @return The prev subtree or null if no subtree found.
	 */
	@SuppressWarnings("unchecked")
	private NodeItem getPrevSubtree(int treeLevel, String group, String focusGroup) {

		// This keeps the last unfocused item seen before the first focused one. Once a focused
		// item appears, found stays true and later unfocused items no longer count. With A B C D
		// and C focused the result is B. With A focused nothing precedes it, so the last visible
		// item, D, is used. With nothing focused the result is also the last visible item. Null is
		// returned when the level has no visible, unfiltered item.
		NodeItem lastItem = null;
		NodeItem lastNotItem = null;
		NodeItem foundItem = null;

		Iterator<Node> levelItems = DataUtils.getLevel(m_tree, treeLevel);
		boolean found = false;
		while (levelItems.hasNext()) {

			NodeItem levelItem = (NodeItem)m_visualization.getVisualItem(group, levelItems.next());

			if (!levelItem.isInGroup(GROUP_TREE_NODES_FILTERED_OUT)
					&& !levelItem.isInGroup(GROUP_IMAGETREE_NODES_FILTERED_OUT)
					&& levelItem.isVisible()) {

				if (!levelItem.isInGroup(focusGroup) && !found) {
					lastNotItem = levelItem;
				}
				else
					found = true;

				lastItem = levelItem;
			}
		}

		if (lastNotItem != null) 
			foundItem = lastNotItem;
		else
			foundItem = lastItem;

		return foundItem;
	}

	/**
	 * Adds an item subtree to a group.
	 * 
	 * @param subTree The root of the subtree.
	 * @param group The group.
	 * @param focusGroup The group to be added.
	 * @param removeOthers Whether the current focus group should be purged.
	 */
	private void addSubtreeToGroup(NodeItem subTree, String group, String focusGroup, boolean removeOthers) {

		// clearAll on a selected group also hides every image tree node, so an exclusive selection
		// starts from an empty image tree.
		if (removeOthers)
			clearAll(focusGroup);

		m_visualization.getGroup(focusGroup).addTuple(subTree);

		// If its the image tree, makes sure nodes are visible
		if (group == GROUP_IMAGETREE_NODES && focusGroup == GROUP_IMAGETREE_NODES_SELECTED) {

			// Group names are compared by reference, so the constants must be passed. Only image
			// tree selection changes visibility; every other group just copies membership down to
			// descendants and recomputes ancestors.
			subTree.setVisible(true);
			updateDescendantsSelection(subTree, group, focusGroup);
			updateAncestorsSelection(subTree, group, focusGroup);
		}
		else {

			updateDescendants(subTree, group, focusGroup);
			updateAncestors(subTree, group, focusGroup);
		}
	}

	/**
	 * Removes an item subtree from a group and its ancestors/descendants.
	 * 
	 * @param subTree The root of the subtree.
	 * @param group The group.
	 * @param focusGroup The group to be removed from.
	 */
	private void removeSubtreeFromGroup(NodeItem subTree, String group, String focusGroup) {

		m_visualization.getGroup(focusGroup).removeTuple(subTree);

		// If its the image tree, makes sure nodes are hidden
		if (group == GROUP_IMAGETREE_NODES && focusGroup == GROUP_IMAGETREE_NODES_SELECTED) {

			// Mirrors the add case: the subtree root and its descendants are hidden, and ancestors
			// that are no longer fully selected are hidden too.
			subTree.setVisible(false);
			updateDescendantsSelection(subTree, group, focusGroup);
			updateAncestorsSelection(subTree, group, focusGroup);
		}
		else {

			updateDescendants(subTree, group, focusGroup);
			updateAncestors(subTree, group, focusGroup);
		}	
	}

	/**
	 * Update ancestors based on the state of their children.
	 * 
	 * @param node The descendant node to be checked.
	 * @param group The group for checking.
	 * @param focusGroup The group of marked nodes.
	 */
	@SuppressWarnings("unchecked")
	private void updateAncestors(Node node, String group, String focusGroup) {

		Iterator<Node> ancestors = DataUtils.getAncestors(m_tree, node);

		// Update ancestors
		while (ancestors.hasNext()) {

			Node ancestor = ancestors.next();
			// An ancestor is in the group only when every child is. A parent with three children,
			// two of them tagged, is not tagged. A failing ancestor is removed, so a removal
			// propagates upward as well.
			boolean childrenInGroup = true;

			Iterator<Node> children = DataUtils.getChildren(m_tree, ancestor);
			while (children.hasNext() && childrenInGroup) {

				Node child = children.next();

				if (!m_visualization.getVisualItem(group, child).isInGroup(focusGroup))
					childrenInGroup = false;
			}

			if (childrenInGroup)
				m_visualization.getGroup(focusGroup).addTuple(m_visualization.getVisualItem(group, ancestor));
			else
				m_visualization.getGroup(focusGroup).removeTuple(m_visualization.getVisualItem(group, ancestor));
		}
	}

	/**
	 * Update ancestors based on the state of their children.
	 * 
	 * @param node The descendant node to be checked.
	 * @param group The group for checking.
	 * @param focusGroup The group of marked nodes.
	 */
	@SuppressWarnings("unchecked")
	private void updateAncestorsSelection(Node node, String group, String focusGroup) {

		Iterator<Node> ancestors = DataUtils.getAncestors(m_tree, node);

		// Update ancestors
		while (ancestors.hasNext()) {

			Node ancestor = ancestors.next();
			boolean childrenInGroup = true;

			Iterator<Node> children = DataUtils.getChildren(m_tree, ancestor);
			while (children.hasNext() && childrenInGroup) {

				Node child = children.next();

				if (!m_visualization.getVisualItem(group, child).isInGroup(focusGroup))
					childrenInGroup = false;
			}

			// If group is "imagetree.nodes.selected", the ancestor is shown when all its children
			// are selected and hidden otherwise
			if (childrenInGroup) {
				m_visualization.getGroup(focusGroup).addTuple(m_visualization.getVisualItem(group, ancestor));

				if (focusGroup == GROUP_IMAGETREE_NODES_SELECTED) {
					m_visualization.getVisualItem(group, ancestor).setExpanded(true);
					m_visualization.getVisualItem(group, ancestor).setVisible(true);
				}
			}
			else {
				m_visualization.getGroup(focusGroup).removeTuple(m_visualization.getVisualItem(group, ancestor));

				// A collapsed ancestor keeps its visibility; filtering collapses and hides items
				// together.
				if (focusGroup == GROUP_IMAGETREE_NODES_SELECTED 
						&& m_visualization.getVisualItem(group, ancestor).isExpanded()) {
					m_visualization.getVisualItem(group, ancestor).setVisible(false);
				}
			}
		}
	}

	/**
	 * Update descendants based on the state of their parent.
	 * 
	 * @param node The ancestor node to be checked.
	 * @param group The group for checking.
	 * @param focusGroup The group of marked nodes.
	 */
	@SuppressWarnings("unchecked")
	private void updateDescendants(Node node, String group, String focusGroup) {

		Iterator<Node> descendants = DataUtils.getDescendants(m_tree, node);

		// Every descendant copies the node's membership, whichever way it goes.
		if (m_visualization.getVisualItem(group, node).isInGroup(focusGroup)) {
			while (descendants.hasNext()) {
				Node descendant = descendants.next();
				m_visualization.getGroup(focusGroup).addTuple(m_visualization.getVisualItem(group, descendant));
			}
		}
		else {
			while (descendants.hasNext()) {
				Node descendant = descendants.next();
				m_visualization.getGroup(focusGroup).removeTuple(m_visualization.getVisualItem(group, descendant));
			}
		}
	}

	/**
	 * Update descendants based on the state of their parent.
	 * 
	 * @param node The ancestor node to be checked.
	 * @param group The group for checking.
	 * @param focusGroup The group of marked nodes.
	 */
	@SuppressWarnings("unchecked")
	private void updateDescendantsSelection(Node node, String group, String focusGroup) {

		Iterator<Node> descendants = DataUtils.getDescendants(m_tree, node);

		if (m_visualization.getVisualItem(group, node).isInGroup(focusGroup)) {
			while (descendants.hasNext()) {
				Node descendant = descendants.next();
				m_visualization.getGroup(focusGroup).addTuple(m_visualization.getVisualItem(group, descendant));

				// Collapsed descendants stay hidden when selected. On deselection every descendant
				// is hidden.
				if (m_visualization.getVisualItem(group, descendant).isExpanded()) {
					m_visualization.getVisualItem(group, descendant).setVisible(true);
				}
			}
		}
		else {
			while (descendants.hasNext()) {

				Node descendant = descendants.next();
				m_visualization.getGroup(focusGroup).removeTuple(m_visualization.getVisualItem(group, descendant));
				m_visualization.getVisualItem(group, descendant).setVisible(false);
			}
		}
	}

	/**
	 * Clears all items from the given group from both the tree and the image tree.
	 * 
	 * @param focusGroup Group to be cleaned.
	 */
	private void clearAll(String focusGroup) {

		for (int i = 0; i < m_tree.getNodeCount(); i++) {

			Node node = m_tree.getNode(i);

			// The node's items in both trees are removed, so one call clears a group whichever
			// tree it belongs to. For either selected group, every image tree node is also hidden,
			// even when tree selection is the one being cleared.
			m_visualization.getGroup(focusGroup).removeTuple(
					m_visualization.getVisualItem(GROUP_TREE_NODES, node));

			m_visualization.getGroup(focusGroup).removeTuple(
					m_visualization.getVisualItem(GROUP_IMAGETREE_NODES, node));      

			// If its selected group, sets nodes invisible as well
			if (focusGroup == GROUP_TREE_NODES_SELECTED || focusGroup == GROUP_IMAGETREE_NODES_SELECTED)
				m_visualization.getVisualItem(GROUP_IMAGETREE_NODES, node).setVisible(false);
		}          
	}

	// ----------------------------------------------------------------------------
	// Interfaces
	// ----------------------------------------------------------------------------

	/** Redraws the image tree once an image has been fully loaded. 
	 */
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) { 

		// Redraws only once the whole image has arrived. Returning true asks AWT to keep sending
		// updates.
		if ((infoflags & ImageObserver.ALLBITS) != 0) {

			m_visualization.run(ACTION_IMAGETREE_DRAW);
		}
		return true;
	}

	public void actionPerformed(ActionEvent event) {

		// Image resizing for thumbnails
		if (event.getSource() == m_imageResizeTimer) {

			// Swing timers repeat by default. Stopping on the first tick and clearing the field
			// turns each one into a single delayed call, and a later request creates a fresh
			// timer.
			m_imageResizeTimer.stop();
			m_imageResizeTimer = null;

			setImageField(m_imageField);
			m_visualization.run(ACTION_IMAGETREE_DRAW);
		}
		// Label for level cut off
		else if (event.getSource() == m_levelFocusTimer) {

			// Highlights the label at index m_levelCutoff once the axis labels from the first
			// layout exist.
			m_levelFocusTimer.stop();
			m_levelFocusTimer = null;

			// Highlight label for cut off level in the tree        
			// Remove previous focus labels
			TupleSet levelLabels = m_visualization.getGroup(GROUP_LEVEL_LABELS);
			if (levelLabels != null) {

				Iterator<Tuple> levels = levelLabels.tuples();
				int count = 0;
				while (levels.hasNext()) {

					Tuple level = levels.next();
					if (count == m_levelCutoff) {
						m_visualization.getGroup(GROUP_LEVEL_LABELS_FOCUS).addTuple(level);        			 
					}
					else {
						m_visualization.getGroup(GROUP_LEVEL_LABELS_FOCUS).removeTuple(level);
					}

					count++;
				}          
			}

			m_visualization.run(ACTION_TREE_DRAW);
		}
	}

	// ----------------------------------------------------------------------------
	// Classes
	// ----------------------------------------------------------------------------

	/** Renderer that draws a node as its bounding rectangle. */
    public static class TreeMapNodeRenderer extends AbstractShapeRenderer {

        private Rectangle2D m_bounds = new Rectangle2D.Double();
        
        public TreeMapNodeRenderer() {

            // Bounds are set by the layout, so the renderer must not recompute them from its
            // shape.
            m_manageBounds = false;
        }
        
        protected Shape getRawShape(VisualItem item) {

            // One rectangle is reused for every item, so the returned shape is valid only until
            // the next call.
            m_bounds.setRect(item.getBounds());
            return m_bounds;
        }
    }    

	/** Extends item sorted of tree so hover, selected and tagged items are drawn above. */
	public static class TreeBrowserItemSorter extends ItemSorter {

		public TreeBrowserItemSorter() {}

		/*
		 * @see prefuse.visual.sort.ItemSorter#score(prefuse.visual.VisualItem)
		 */
		public int score(VisualItem item) {

			// Bonuses are exclusive and the first match wins: hover +3, tagged +2, selected +1,
			// focused label 0, filtered out -1, other labels -2. Higher scores are drawn later, on
			// top. A hovered node that is filtered out still gets +3.
			int score = super.score(item);
		    
	        // hovered nodes
		    if (item.isInGroup(GROUP_TREE_NODES_HOVER)) {
	            score += 3;
		    }
		    else if (item.isInGroup(GROUP_TREE_NODES_TAG_POS)
		    		|| item.isInGroup(GROUP_TREE_NODES_TAG_NEG)){
	            score += 2;
	        } 		    
	        else if (item.isInGroup(GROUP_TREE_NODES_SELECTED)) {
	            score += 1;
	        }
	        else if (item.isInGroup(GROUP_LEVEL_LABELS_FOCUS)) {
	        }	           
	        // the rest of the tree
	        else if (item.isInGroup(GROUP_TREE_NODES_FILTERED_OUT)) {
	            score -= 1;
	        }
	        else if (item.isInGroup(GROUP_LEVEL_LABELS)) {
	            score -= 2;
	        }	           

	        return score;
		}
	} // End of class TreeBrowserItemSorter

	/** Extends item sorted of tree depth so hover items are drawn above and filtered out items below. */
	public static class TreeBrowserTreeDepthItemSorter extends TreeDepthItemSorter {

		public TreeBrowserTreeDepthItemSorter() {

			super(true);
		}

		/*
		 * @see prefuse.visual.sort.ItemSorter#score(prefuse.visual.VisualItem)
		 */	
		public int score(VisualItem item) {

        	int score = super.score(item);

        	// Filtered-out takes precedence over hover, so a hovered filtered item still gets -1.
        	if (item.isInGroup(GROUP_IMAGETREE_NODES_FILTERED_OUT)) {

        		score -= 1;
        	}
        	else if (item.isInGroup(GROUP_IMAGETREE_NODES_HOVER)) {
        		score += 1;
        	}

        	return score;
		}
	} 	

	/** Renderer that draws a centered image on the area of a node. 
	 */
    public static class TreeMapImageRenderer extends LabelRenderer {
        
        private Rectangle2D m_bounds = new Rectangle2D.Double();
        AffineTransform m_transform = new AffineTransform();
        ImageObserver m_imageObserver = null; 
        
        public TreeMapImageRenderer(String textField, String imageField, ImageObserver observer) {

            super(textField, imageField);
            // As in TreeMapNodeRenderer, the layout owns the item bounds.
            m_manageBounds = false;
            m_imageObserver = observer;
        }
        
        /**
         * @see prefuse.render.AbstractShapeRenderer#getRawShape(prefuse.visual.VisualItem)
         */
        protected Shape getRawShape(VisualItem item) {
       
            m_bounds.setRect(item.getBounds());
            return m_bounds;
        }
        
        /**
         * @see prefuse.render.AbstractShapeRenderer#render(java.awt.Graphics2D,
         *      prefuse.visual.VisualItem)
         */
        public void render(Graphics2D g, VisualItem item) {
            RectangularShape shape = (RectangularShape)getShape(item);
            if ( shape == null ) return;
            
            // fill the shape, if requested
            int type = getRenderType(item);
            if ( type == RENDER_TYPE_FILL || type == RENDER_TYPE_DRAW_AND_FILL ) {
                GraphicsLib.paint(g, item, shape, getStroke(item), RENDER_TYPE_FILL);
            }
            
            // get the image and text pointers
            String text = m_text;
            Image img = getImage(item);
            if ( text == null && img == null )
                return;
            
            // compute the text and image positions
            double size = item.getSize();
            // Below a scale of 1.5, and at size 1, the image is drawn at integer coordinates with
            // the observer. Otherwise it goes through a transform scaled by the item size.
            boolean useInt = 1.5 > Math.max(g.getTransform().getScaleX(),
                                            g.getTransform().getScaleY());
            double x = shape.getMinX() + size*m_horizBorder;
            double y = shape.getMinY() + size*m_vertBorder;
            if ( img != null ) {
                double w = size*img.getWidth(null);
                double h = size*img.getHeight(null);
                double ix = x, iy = y;
                switch ( m_imagePos ) {
                case Constants.LEFT:
                    x += w + size*m_imageMargin;
                    break;
                case Constants.RIGHT:
                    ix = shape.getMaxX() - size*m_horizBorder - w;
                    break;
                case Constants.CENTER:
                    x += w/2 + size*m_imageMargin;
                    break;
                case Constants.BOTTOM:
                    iy = shape.getMaxY() - size*m_vertBorder - h;
                    break;
                case Constants.TOP:
                    y += h + size*m_imageMargin;
                    break;
                default:
                    throw new IllegalStateException(
                            "Unrecognized image alignment setting.");
                }
                switch ( m_imagePos ) {
                    case Constants.LEFT:
                    case Constants.RIGHT:
                        switch ( m_vImageAlign ) {
                            case Constants.CENTER:
                                iy = shape.getCenterY() - h/2;
                                break;
                            case Constants.BOTTOM:
                                iy = shape.getMaxY() - size*m_vertBorder - h;
                                break;
                        }
                        break;
                    case Constants.CENTER:
                        switch ( m_hImageAlign ) {
                            case Constants.RIGHT:
                                ix = shape.getMaxX() - size*m_horizBorder - w;
                                break;
                            case Constants.CENTER:
                                // Centered position with centered alignment centers the image both
                                // ways. A 40 x 30 image in a 100 x 80 rectangle at (0, 0) is drawn
                                // at (30, 25).
                                ix = shape.getCenterX() - w/2;
                                iy = shape.getCenterY() - h/2;
                                break;
                        }
                        break;
                    case Constants.TOP:
                    case Constants.BOTTOM:
                        switch ( m_hImageAlign ) {
                            case Constants.RIGHT:
                                ix = shape.getMaxX() - size*m_horizBorder - w;
                                break;
                            case Constants.CENTER:
                                ix = shape.getCenterX() - w/2;
                                break;
                        }
                        break;
                }

                if ( useInt && size == 1.0 )
                    g.drawImage(img, (int)ix, (int)iy, m_imageObserver);
                else {
                    m_transform.setTransform(size, 0, 0, size, ix, iy);
                    // No observer is passed on this path, so imageUpdate is not called for images
                    // drawn here.
                    g.drawImage(img, m_transform, null);
                }
            }
            
            // draw the text
            int textColor = item.getTextColor();
            if ( text != null && ColorLib.alpha(textColor) > 0 )  {
                g.setPaint(ColorLib.getColor(textColor));
                g.setFont(m_font);
                FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(m_font);
                
                // compute available width and height
                double tw, th;
                switch ( m_imagePos ) {
                case Constants.TOP:
                case Constants.BOTTOM:
                    tw = shape.getWidth()-2*size*m_horizBorder;
                    break;
                default:
                    tw = m_textDim.width;
                }
                switch ( m_imagePos ) {
                case Constants.LEFT:
                case Constants.RIGHT:
                    th = shape.getHeight()-2*size*m_vertBorder;
                    break;
                default:
                    th = m_textDim.height;
                }
                
                y += fm.getAscent(); // get the first line of text
                switch ( m_vTextAlign ) {
                    case Constants.TOP:
                        break; // nothing to do
                    case Constants.CENTER:
                        y += (th - m_textDim.height)/2;
                        break;
                    case Constants.BOTTOM:
                        y += th - m_textDim.height;
                        break;
                    default:
                        break;
                }
                
                // handle multi-line text, split at the delimiter
                int lh = fm.getHeight();
                // Text is split at m_delim, and each drawn line moves y down by the font height.
                int start = 0, end = text.indexOf(m_delim);
                for ( ; end >= 0;
                      start=end+1, end=text.indexOf(m_delim, start), y+=lh )
                {
                    drawString(g, fm, text.substring(start, end),
                               useInt, x, y, tw);
                }
                drawString(g, fm, text.substring(start), useInt, x, y, tw);
            }
            
            // draw border
            if ( type == RENDER_TYPE_DRAW || type == RENDER_TYPE_DRAW_AND_FILL ) {
                GraphicsLib.paint(g, item, shape, getStroke(item), RENDER_TYPE_DRAW);
            }
        }
        
        private final void drawString(Graphics2D g, FontMetrics fm, String text,
                                      boolean useInt, double x, double y, double w)
        {
            double tx;
            switch ( m_hTextAlign ) {
                case Constants.LEFT:
                    tx = x;
                    break;
                case Constants.RIGHT:
                    tx = (x + w) - fm.stringWidth(text);
                    break;
                case Constants.CENTER:
                    // With w = 100 and a text 40 px wide, the text starts at x + 30.
                    tx = (x + (w - fm.stringWidth(text))/2);
                    break;
                default:
                    throw new IllegalStateException(
                        "Unrecognized text alignment setting.");
            }
            if ( useInt )
                g.drawString(text, (int)tx, (int)y);
            else
                g.drawString(text, (float)tx, (float)y);
        }
        
    } // End of class TreeMapImageRenderer

} // End of TreeBrowser
