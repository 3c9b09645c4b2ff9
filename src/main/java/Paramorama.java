/*
 * Builds and runs the main Swing window, which loads a tab-separated data table and hands it to a
 * TreeBrowser that draws the tree and image views. Menu, button, slider and list events become
 * calls on that browser. The constructor builds the menu bar and the nested split panes once. Each
 * successful data load fills the parameter list, rebuilds the per-parameter range sliders, creates
 * a new TreeBrowser from the current radio-button choices, and enables controls that were disabled
 * until then. m_variableFields, the list model and the parallel slider and label arrays share one
 * order, which the up and down buttons keep in step; m_treeBrowser stays null until a load
 * succeeds, so most handlers check it first.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import prefuse.data.Table;
import prefuse.data.column.ColumnMetadata;
import prefuse.data.io.DelimitedTextTableReader;
import prefuse.util.ui.UILib;

/**
 * Main user interface for Paramorama.
 */
public class Paramorama extends JFrame implements ActionListener,
		ChangeListener, ListSelectionListener, WindowListener {
	// UI COMPONENTS
	private static int MIN_FRAME_WIDTH = 800;
	/**
	 * Together with the width above, this gives the initial window size of 800 by 600. The width
	 * also places the main divider at 2 * (800 / 3) = 532 and the image/widgets divider at 800 / 3
	 * = 266, and it sets the smallest size of the detached image dialog. The height puts both
	 * left-hand vertical dividers at 600 - 100 = 500.
	 */
	private static int MIN_FRAME_HEIGHT = 600;
	/**
	 * Width in pixels of the rigid spacer placed in column 0 of each GridBag panel, so that
	 * controls sit indented under their section label.
	 */
	private static int INDENT_DISTANCE = 20;
	/**
	 * Parameter names longer than this many characters are shortened before they label a range
	 * slider row.
	 */
	private static int MAX_FULL_LABEL_LENGTH = 20;
	/**
	 * Ordinal value labels are cut to this many characters plus "..". A shortened parameter name
	 * keeps this many characters plus two from each end.
	 */
	private static int MAX_HALF_LABEL_LENGTH = 10;
	/**
	 * reorderRangeSliderPanel compares its direction argument with == against these two constants,
	 * so callers must pass the constants themselves and not equal strings built elsewhere.
	 */
	private static String DIRECTION_UP = "up";
	private static String DIRECTION_DOWN = "down";

	// Menu bar components
	private JMenuBar m_menuBar = null;

	// File menu components
	private JMenu m_fileMenu = null;
	/**
	 * Bound to Ctrl+O; the first action that produces a table and a TreeBrowser.
	 */
	private JMenuItem m_loadDataFileMenuItem = null;
	/**
	 * Stays disabled until a data file has loaded, because a reference image is handed to the
	 * TreeBrowser.
	 */
	private JMenuItem m_loadRefImageMenuItem = null;
	private JMenuItem m_exitMenuItem = null;

	// Window menu components
	private JMenu m_windowMenu = null;
	/**
	 * These two exclusive items choose where m_rgtTopScrollPane lives: inside m_rgtSplitPane or
	 * inside the detached m_imageFrame dialog.
	 */
	private JRadioButtonMenuItem m_showPanelMenuItem = null;
	private JRadioButtonMenuItem m_showFrameMenuItem = null;

	// Help menu components
	private JMenu m_helpMenu = null;
	private JMenuItem m_aboutMenuItem = null;

	// User interface components
	private JSplitPane m_topSplitPane = null;
	/**
	 * Left half of the main split: the left visualization column and the column that holds the
	 * second visualization and the info text.
	 */
	private JSplitPane m_lftSplitPane = null;
	private JSplitPane m_lftLftSplitPane = null;
	/**
	 * Passed to each new TreeBrowser, which fills it; it uses a vertical BoxLayout.
	 */
	private JPanel m_lftVisPanel = null;
	private JPanel m_lftBotPanel = null;
	private JSplitPane m_rgtLftSplitPane = null;
	/**
	 * Second visualization panel, also passed to the TreeBrowser.
	 */
	private JPanel m_rgtVisPanel = null;
	/**
	 * Read-only, word-wrapped text area that the TreeBrowser writes tree information into.
	 */
	private JTextArea m_treeInfoTextArea = null;
	private JSplitPane m_rgtSplitPane = null;
	/**
	 * Scroll pane that the Window menu and the dialog close handler move between m_rgtSplitPane
	 * and m_imageFrame. A Swing component has one parent, so it is always removed from one before
	 * it is added to the other.
	 */
	private JScrollPane m_rgtTopScrollPane = null;
	/**
	 * Panel inside m_rgtTopScrollPane that is given to the TreeBrowser as its last constructor
	 * argument.
	 */
	private JPanel m_rgtTopPanel = null;
	/**
	 * Holds the selection, parameter, filter and visualization sections in one column and scrolls
	 * vertically.
	 */
	private JImprovedPanel m_widgetPanel = null;

	// Detail panel components
	private JSlider m_imageTreeLevelCutoffSlider = null;

	// Selection panel components
	private JButton m_selectPrevButton = null;
	/**
	 * The "^" and "v" buttons step the selection to the previous or next subtree at the level read
	 * from m_selectLevelSlider.
	 */
	private JButton m_selectNextButton = null;
	private JButton m_selectClearButton = null;
	private JButton m_seenClearButton = null;
	/**
	 * Its value is read only when a prev or next button is pressed, which is why stateChanged
	 * ignores events from it.
	 */
	private JSlider m_selectLevelSlider = null;
	/**
	 * Exclusive tag mode choice. The selection is both sent on click and read again when a new
	 * TreeBrowser is built, so a new browser starts in the mode shown.
	 */
	private JRadioButton m_tagPosButton = null;
	private JRadioButton m_tagNegButton = null;
	private JRadioButton m_tagResetButton = null;
	private JButton m_tagResetPosButton = null;
	private JButton m_tagResetNegButton = null;
	private JButton m_tagResetAllButton = null;

	// Parameter panel components
	private JImprovedList m_paramList = null;
	/**
	 * Enabled whenever the parameter list has a selection; the bounds for moving are checked in
	 * actionPerformed.
	 */
	private JButton m_paramUpButton = null;
	private JButton m_paramDownButton = null;
	
	// Filter panel components
	private JRadioButton m_filterTagsButton = null;
	private JRadioButton m_filterParamsButton = null;
	private JCheckBox m_filterTagsPosCheckBox = null;
	private JCheckBox m_filterTagsNegCheckBox = null;
	private JCheckBox m_filterTagsUntaggedCheckBox = null;
	/**
	 * Hidden and empty until the first load. updateRangeSliderPanel rebuilds it for every loaded
	 * table.
	 */
	private JPanel m_rangeSliderPanel = null;
	/**
	 * m_rangeLabels, m_rangeSliders, m_lowRangeLabels and m_highRangeLabels are parallel arrays.
	 * Entry i belongs to m_variableFields.get(i). All four are null until a table has loaded.
	 */
	private JLabel[] m_rangeLabels = null;
	private JImprovedRangeSlider[] m_rangeSliders = null;
	private JLabel[] m_lowRangeLabels = null;
	private JLabel[] m_highRangeLabels = null;
	/**
	 * Exclusive filter style choice, read at load time and sent as "filter_gray_out" or
	 * "filter_hide".
	 */
	private JRadioButton m_filterGrayOutButton = null;
	private JRadioButton m_filterHideButton = null;

	// Visualization panel components
	private JSlider m_blendSlider = null;
	/**
	 * Exclusive color map choice. Monochrome is selected at start, matching the "color_map_mono"
	 * default used at load.
	 */
	private JRadioButton m_colorMapCoolButton = null;
	private JRadioButton m_colorMapWarmButton = null;
	private JRadioButton m_colorMapMonoButton = null;

	/**
	 * Null while the reference image scroll pane is shown in the main window; non-null only while
	 * it is detached into its own dialog.
	 */
	private JDialog m_imageFrame = null;

	// DATA OBJECTS
	private ArrayList<String> m_variableFields = null;
	/**
	 * Replaced only after a file has been read and processed, so a failed or cancelled load leaves
	 * the previous table in use.
	 */
	private Table m_table = null;
	/**
	 * Null until the first successful load; each later load replaces it with a new browser over
	 * the new table.
	 */
	private TreeBrowser m_treeBrowser = null;

	// CONSTRUCTOR
	public Paramorama() {
		// Construct the parent frame's user interface
		super("Paramorama");
		// The look and feel is set before any component is created so every component picks it up.
		UILib.setPlatformLookAndFeel();
		// The menu bar and component tree must exist before the frame is sized and shown.
		createMenuBar();
		createUI();
		setSize(MIN_FRAME_WIDTH, MIN_FRAME_HEIGHT);
		// Closing the main window ends the program; the detached image dialog has its own close
		// handling.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// A null reference centres the window on the screen.
		setLocationRelativeTo(null);
		setVisible(true);
	}

	// USER INTERFACE
	/**
	 * Creates the menu bar and menu items.
	 */
	private void createMenuBar() {
		// Construct the menu bar
		m_menuBar = new JMenuBar();
		setJMenuBar(m_menuBar);

		// Construct the file menu items
		m_fileMenu = new JMenu("File");
		m_menuBar.add(m_fileMenu);
		// Every menu item registers this frame as its ActionListener; actionPerformed tells them
		// apart by event source.
		m_loadDataFileMenuItem = new JMenuItem("Open data file");
		m_loadDataFileMenuItem.setAccelerator(KeyStroke.getKeyStroke(
				KeyEvent.VK_O, KeyEvent.CTRL_MASK));
		m_loadDataFileMenuItem.addActionListener(this);
		m_fileMenu.add(m_loadDataFileMenuItem);
		m_loadRefImageMenuItem = new JMenuItem("Open reference image");
		m_loadRefImageMenuItem.setAccelerator(KeyStroke.getKeyStroke(
				KeyEvent.VK_I, KeyEvent.CTRL_MASK));
		m_loadRefImageMenuItem.addActionListener(this);
		// Enabled by the data load branch of actionPerformed.
		m_loadRefImageMenuItem.setEnabled(false);
		m_fileMenu.add(m_loadRefImageMenuItem);
		m_fileMenu.addSeparator();
		m_exitMenuItem = new JMenuItem("Exit");
		m_exitMenuItem.addActionListener(this);
		m_fileMenu.add(m_exitMenuItem);

		// Construct the window menu items
		m_windowMenu = new JMenu("Window");
		// The whole Window menu stays disabled until data is loaded, so the image pane cannot be
		// detached before it has content.
		m_windowMenu.setEnabled(false);
		m_menuBar.add(m_windowMenu);
		m_showPanelMenuItem = new JRadioButtonMenuItem(
				"Show reference image in main UI");
		// The panel option starts selected because m_rgtTopScrollPane is first placed inside
		// m_rgtSplitPane.
		m_showPanelMenuItem.setSelected(true);
		m_showPanelMenuItem.addActionListener(this);
		m_windowMenu.add(m_showPanelMenuItem);
		m_showFrameMenuItem = new JRadioButtonMenuItem(
				"Show reference image in separate frame");
		m_showFrameMenuItem.setSelected(false);
		m_showFrameMenuItem.addActionListener(this);
		m_windowMenu.add(m_showFrameMenuItem);
		// The ButtonGroup makes the two radio items mutually exclusive. windowClosing re-selects
		// the panel item so the group matches where the pane ends up.
		ButtonGroup item_group = new ButtonGroup();
		item_group.add(m_showPanelMenuItem);
		item_group.add(m_showFrameMenuItem);

		// Construct the help menu items
		m_helpMenu = new JMenu("Help");
		m_menuBar.add(m_helpMenu);
		// Shows a fixed credits message; it does not depend on loaded data.
		m_aboutMenuItem = new JMenuItem("About");
		m_aboutMenuItem.addActionListener(this);
		m_helpMenu.add(m_aboutMenuItem);
	}

	/**
	 * Creates the split panes and adds the visualization panels, the tree
	 * info panel, the reference image panel and the widgets panel.
	 */
	private void createUI() {

		// Outermost horizontal split: visualizations on the left, reference image and widgets on
		// the right.
		m_topSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		// 2 * (800 / 3) uses integer division: 800 / 3 = 266, so the divider starts at 532 px.
		m_topSplitPane.setDividerLocation(2 * (MIN_FRAME_WIDTH / 3));
		// A resize weight of 1.0 gives all extra width from window resizing to the left side, so
		// the widget column keeps its width.
		m_topSplitPane.setResizeWeight(1.0f);
		this.getContentPane().add(m_topSplitPane, BorderLayout.CENTER);

		m_lftSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		// The first visualization column starts 250 px wide; weight 0.0 below sends extra width to
		// the second column.
		m_lftSplitPane.setDividerLocation(250);
		m_lftSplitPane.setResizeWeight(0.0f);
		m_topSplitPane.add(m_lftSplitPane, 0);

		m_lftLftSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		// 600 - 100 = 500 px from the top. Weight 1.0 gives extra height to the upper panel.
		m_lftLftSplitPane.setDividerLocation(MIN_FRAME_HEIGHT - 100);
		m_lftLftSplitPane.setResizeWeight(1.0f);
		m_lftSplitPane.add(m_lftLftSplitPane, 0);

		m_lftVisPanel = new JPanel();
		m_lftVisPanel.setLayout(new BoxLayout(m_lftVisPanel, BoxLayout.Y_AXIS));
		m_lftLftSplitPane.add(m_lftVisPanel, 0);

		// Second visualization column: visualization on top, tree info text below, split the same
		// way as the left column.
		m_rgtLftSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		m_rgtLftSplitPane.setDividerLocation(MIN_FRAME_HEIGHT - 100);
		m_rgtLftSplitPane.setResizeWeight(1.0f);
		m_lftSplitPane.add(m_rgtLftSplitPane, 1);

		m_rgtVisPanel = new JPanel();
		m_rgtVisPanel.setLayout(new BoxLayout(m_rgtVisPanel, BoxLayout.Y_AXIS));
		m_rgtLftSplitPane.add(m_rgtVisPanel, 0);

		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
		// The text area sits in a scroll pane so long tree descriptions scroll instead of growing
		// the split pane.
		JScrollPane infoScrollPane = new JScrollPane();
		infoPanel.add(infoScrollPane);
		m_treeInfoTextArea = new JTextArea();
		m_treeInfoTextArea.setEditable(false);
		m_treeInfoTextArea.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
		m_treeInfoTextArea.setLineWrap(true);
		m_treeInfoTextArea.setWrapStyleWord(true);
		// Autoscrolls lets dragging inside the text area scroll its viewport.
		m_treeInfoTextArea.setAutoscrolls(true);
		infoScrollPane.getViewport().add(m_treeInfoTextArea);
		m_rgtLftSplitPane.add(infoPanel, 1);

		// Right side of the main split: the reference image pane on top and the widgets below.
		m_rgtSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		// This is a vertical split, so 800 / 3 = 266 is a distance from the top. The width
		// constant is reused here and in the two Window menu handlers that restore the pane.
		m_rgtSplitPane.setDividerLocation((MIN_FRAME_WIDTH / 3));
		m_rgtSplitPane.setResizeWeight(0.0f);
		m_topSplitPane.add(m_rgtSplitPane, 1);

		m_rgtTopScrollPane = new JScrollPane();
		m_rgtTopPanel = new JPanel();
		// The vertical glue above m_rgtTopPanel takes the spare height when the viewport is taller
		// than the panel, pushing the panel to the bottom of the box.
		Box vbox = Box.createVerticalBox();
		vbox.add(Box.createVerticalGlue());
		vbox.add(m_rgtTopPanel);
		m_rgtTopScrollPane.getViewport().add(vbox);
		m_rgtSplitPane.add(m_rgtTopScrollPane, 0);

		// The widgets are built here, so every field they assign exists before any event can
		// arrive.
		m_widgetPanel = createWidgetsPanel();
		JScrollPane widgScrollPane = new JScrollPane();
		widgScrollPane
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		widgScrollPane.setWheelScrollingEnabled(true);
		widgScrollPane.getViewport().add(m_widgetPanel);
		m_rgtSplitPane.add(widgScrollPane, 1);
	}

	/**
	 * Creates the selection, parameter, filter and visualization panels.
	 */
	private JImprovedPanel createWidgetsPanel() {
		// Construct a new widgets panel
		JImprovedPanel widgetsPanel = new JImprovedPanel();
		widgetsPanel
				.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		widgetsPanel
				.setLayout(new GridBagLayout());
		// One constraints object is reused for every child. Each block sets all of its fields
		// again, so no value leaks from the previous child.
		GridBagConstraints constraints = new GridBagConstraints();
		// A 5 px bottom inset separates each section from the next.
		constraints.insets = new Insets(0, 0, 5, 0);

		// Row 0: Add the selection panel
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.anchor = GridBagConstraints.NORTH;
		// Horizontal fill with weightx 1.0 stretches each section to the full column width.
		// weighty 0.0 keeps each section at its preferred height.
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		widgetsPanel.add(createSelectionPanel(), constraints);

		// Row 1: Add the parameter panel
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		widgetsPanel.add(createParameterPanel(), constraints);

		// Row 2: Add the filter panel
		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		widgetsPanel.add(createFilterPanel(), constraints);

		// Row 3: Add the visualization panel
		constraints.gridx = 0;
		constraints.gridy = 3;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		widgetsPanel.add(createVisualPanel(), constraints);

		// Add the vertical glue
		constraints.gridx = 0;
		constraints.gridy = 3;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.fill = GridBagConstraints.VERTICAL;
		constraints.weightx = 0.0;
		// Glue with weighty 1.0 absorbs the extra vertical space, so the sections stay packed at
		// the top when the scroll viewport is taller than they are.
		constraints.weighty = 1.0;
		widgetsPanel.add(Box.createVerticalGlue(), constraints);

		return widgetsPanel;
	}

	/**
	 * Creates the selection panel.
	 */
	private JPanel createSelectionPanel() {
		// Construct a new selection panel
		JPanel selectPanel = new JPanel();
		selectPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(" Selection "), BorderFactory
						.createEmptyBorder(0, 5, 0, 5)));
		// The section uses three columns: column 0 is the indent spacer, and columns 1 and 2 hold
		// the controls. Labels span all three.
		selectPanel.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(0, 0, 5, 0);

		// Row 0: "Detail view cutoff level:" label
		constraints.gridx = 0;
		constraints.gridy = 0;
		// gridwidth 3 makes the section label span the indent column and both control columns.
		constraints.gridwidth = 3;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		selectPanel.add(new JLabel("Detail view cutoff level:"), constraints);

		// Row 1: INDENT_DISTANCE pixel indent, slider component
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		selectPanel.add(Box.createRigidArea(new Dimension(INDENT_DISTANCE, 0)),
				constraints);

		// The range 0..1 is only a starting value. A data load resets the maximum to the tree
		// depth and the value to 0.
		m_imageTreeLevelCutoffSlider = new JSlider(JSlider.HORIZONTAL, 0, 1, 0);
		m_imageTreeLevelCutoffSlider.setMajorTickSpacing(1);
		m_imageTreeLevelCutoffSlider.setSnapToTicks(true);
		m_imageTreeLevelCutoffSlider.setPaintTicks(true);
		m_imageTreeLevelCutoffSlider.setPaintLabels(true);
		m_imageTreeLevelCutoffSlider.addChangeListener(this);
		// Disabled until a TreeBrowser exists; stateChanged also checks for a browser before using
		// the value.
		m_imageTreeLevelCutoffSlider.setEnabled(false);
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		selectPanel.add(m_imageTreeLevelCutoffSlider, constraints);

		// Row 2: Vertical spacing
		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		// A 5 px tall rigid area gives a fixed gap between the cutoff group and the selection
		// group.
		selectPanel.add(Box.createRigidArea(new Dimension(0, 5)), constraints);

		// Row 3: "Select (global view):" label
		constraints.gridx = 0;
		constraints.gridy = 3;
		constraints.gridwidth = 3;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		selectPanel.add(new JLabel("Select (global view):"), constraints);

		// Row 4: INDENT_DISTANCE pixel indent, two button components
		constraints.gridx = 0;
		constraints.gridy = 4;
		constraints.gridwidth = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		selectPanel.add(Box.createRigidArea(new Dimension(INDENT_DISTANCE, 0)),
				constraints);

		// Sends selectPrevSubtree with the current subtree selection level; disabled until data is
		// loaded.
		m_selectPrevButton = new JButton("^");
		m_selectPrevButton.addActionListener(this);
		m_selectPrevButton.setEnabled(false);
		constraints.gridx = 1;
		constraints.gridy = 4;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		selectPanel.add(m_selectPrevButton, constraints);

		// Sends selectNextSubtree with the same level read from m_selectLevelSlider.
		m_selectNextButton = new JButton("v");
		m_selectNextButton.addActionListener(this);
		m_selectNextButton.setEnabled(false);
		constraints.gridx = 2;
		constraints.gridy = 4;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		selectPanel.add(m_selectNextButton, constraints);

		// Clears every selection in the current TreeBrowser.
		m_selectClearButton = new JButton("Clear all selections");
		m_selectClearButton.addActionListener(this);
		m_selectClearButton.setEnabled(false);
		constraints.gridx = 1;
		constraints.gridy = 5;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		selectPanel.add(m_selectClearButton, constraints);

		// Clears the seen state kept by the TreeBrowser.
		m_seenClearButton = new JButton("Reset all as unseen");
		m_seenClearButton.addActionListener(this);
		m_seenClearButton.setEnabled(false);
		constraints.gridx = 1;
		constraints.gridy = 6;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		selectPanel.add(m_seenClearButton, constraints);

		// Row 7: "Subtree selection level:" label
		constraints.gridx = 1;
		constraints.gridy = 7;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		selectPanel.add(new JLabel("Subtree selection level:"), constraints);

		// Row 8: INDENT_DISTANCE pixel indent
		constraints.gridx = 0;
		constraints.gridy = 8;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		selectPanel.add(Box.createRigidArea(new Dimension(INDENT_DISTANCE, 0)),
				constraints);

		// Row 9: Subtree selection level slider
		m_selectLevelSlider = new JSlider(JSlider.HORIZONTAL, 0, 1, 0);
		m_selectLevelSlider.setMajorTickSpacing(1);
		m_selectLevelSlider.setSnapToTicks(true);
		m_selectLevelSlider.setPaintTicks(true);
		m_selectLevelSlider.setPaintLabels(true);
		m_selectLevelSlider.addChangeListener(this);
		m_selectLevelSlider.setEnabled(false);
		constraints.gridx = 1;
		constraints.gridy = 9;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		selectPanel.add(m_selectLevelSlider, constraints);

		// Row 10: Vertical spacing
		constraints.gridx = 0;
		constraints.gridy = 10;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		selectPanel.add(Box.createRigidArea(new Dimension(0, 5)), constraints);

		// Row 11: "Tag (detail view):" label
		constraints.gridx = 0;
		constraints.gridy = 11;
		constraints.gridwidth = 3;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		selectPanel.add(new JLabel("Tag (detail view):"), constraints);

		// Row 12: INDENT_DISTANCE pixel indent, two buttons
		constraints.gridx = 0;
		constraints.gridy = 12;
		constraints.gridwidth = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		selectPanel.add(Box.createRigidArea(new Dimension(INDENT_DISTANCE, 0)),
				constraints);

		m_tagPosButton = new JRadioButton("Positive");
		// Positive is the initial tag mode, matching the "tag_positive" default used when a
		// TreeBrowser is built.
		m_tagPosButton.setSelected(true);
		m_tagPosButton.addActionListener(this);
		constraints.gridx = 1;
		constraints.gridy = 12;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		selectPanel.add(m_tagPosButton, constraints);

		m_tagNegButton = new JRadioButton("Negative");
		m_tagNegButton.setSelected(false);
		m_tagNegButton.addActionListener(this);
		constraints.gridx = 2;
		constraints.gridy = 12;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		selectPanel.add(m_tagNegButton, constraints);

		// Spans both control columns on its own row below the positive and negative options.
		m_tagResetButton = new JRadioButton("Untag");
		m_tagResetButton.setSelected(false);
		m_tagResetButton.addActionListener(this);
		constraints.gridx = 1;
		constraints.gridy = 13;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		selectPanel.add(m_tagResetButton, constraints);

		// The three tag mode buttons are exclusive, so exactly one of the three strings is sent on
		// each click.
		ButtonGroup tagButtonGroup = new ButtonGroup();
		tagButtonGroup.add(m_tagPosButton);
		tagButtonGroup.add(m_tagNegButton);
		tagButtonGroup.add(m_tagResetButton);

		// Reset buttons act on tags already set and stay disabled until a browser exists.
		m_tagResetPosButton = new JButton("Reset pos");
		m_tagResetPosButton.addActionListener(this);
		m_tagResetPosButton.setEnabled(false);
		constraints.gridx = 1;
		constraints.gridy = 14;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		selectPanel.add(m_tagResetPosButton, constraints);

		m_tagResetNegButton = new JButton("Reset neg");
		m_tagResetNegButton.addActionListener(this);
		m_tagResetNegButton.setEnabled(false);
		constraints.gridx = 2;
		constraints.gridy = 14;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		selectPanel.add(m_tagResetNegButton, constraints);

		m_tagResetAllButton = new JButton("Reset all as untagged");
		m_tagResetAllButton.addActionListener(this);
		m_tagResetAllButton.setEnabled(false);
		constraints.gridx = 1;
		constraints.gridy = 15;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		selectPanel.add(m_tagResetAllButton, constraints);

		return selectPanel;
	}

	/**
	 * Creates the parameter panel.
	 */
	private JPanel createParameterPanel() {
		// Construct a new parameter panel
		JPanel parameterPanel = new JPanel();
		parameterPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(" Parameters "),
				BorderFactory.createEmptyBorder(0, 5, 0, 5)));
		// Same three-column grid as the selection section: indent spacer, then two control
		// columns.
		parameterPanel.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(0, 0, 5, 0);

		// Row 0: "Order in hierarchy:" label
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 3;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		parameterPanel.add(new JLabel("Order in hierarchy:"), constraints);

		// Row 1: INDENT_DISTANCE pixel indent and parameters list
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		parameterPanel.add(Box.createRigidArea(new Dimension(INDENT_DISTANCE,
				0)), constraints);

		// A minimum height of 100 px keeps several list rows visible even when the GridBag gives
		// the row little room.
		JScrollPane paramListScrollPane = new JScrollPane();
		paramListScrollPane.setMinimumSize(new Dimension(0, 100));
		// The list's selection drives the enabled state of the up and down buttons through
		// valueChanged.
		m_paramList = new JImprovedList();
		m_paramList.addListSelectionListener(this);
		paramListScrollPane.getViewport().add(m_paramList);
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.gridwidth = 2;
		// BOTH fill lets the scroll pane take the full width of the two control columns.
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		parameterPanel.add(paramListScrollPane, constraints);

		// Row 2: Two button components
		m_paramUpButton = new JButton("^");
		m_paramUpButton.addActionListener(this);
		m_paramUpButton.setEnabled(false);
		constraints.gridx = 1;
		constraints.gridy = 2;
		constraints.gridwidth = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		parameterPanel.add(m_paramUpButton, constraints);

		// Moves the selected parameter one place down. The handler requires an index below the
		// last list position.
		m_paramDownButton = new JButton("v");
		m_paramDownButton.addActionListener(this);
		m_paramDownButton.setEnabled(false);
		constraints.gridx = 2;
		constraints.gridy = 2;
		constraints.gridwidth = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		parameterPanel.add(m_paramDownButton, constraints);

		return parameterPanel;
	}

	/**
	 * Creates the filter panel.
	 */
	private JPanel createFilterPanel() {
		// Construct a new filtering panel
		JPanel filterPanel = new JPanel();
		filterPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(" Filters "), BorderFactory
						.createEmptyBorder(0, 5, 0, 5)));
		filterPanel.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(0, 0, 5, 0);

		// Row 0: "Filter based on:" label
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		filterPanel.add(new JLabel("Filter based on:"), constraints);

		// Row 1: INDENT_DISTANCE pixel indent, two button components
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		filterPanel.add(Box.createRigidArea(new Dimension(INDENT_DISTANCE, 0)),
				constraints);

		// Tags is the initial filter mode, so the range slider rows are built disabled in effect
		// once updateFilterPanel runs after a load.
		m_filterTagsButton = new JRadioButton("Tags");
		m_filterTagsButton.setSelected(true);
		m_filterTagsButton.addActionListener(this);
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		filterPanel.add(m_filterTagsButton, constraints);

		m_filterParamsButton = new JRadioButton("Parameters");
		m_filterParamsButton.setSelected(false);
		m_filterParamsButton.addActionListener(this);
		constraints.gridx = 2;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		filterPanel.add(m_filterParamsButton, constraints);

		// Exclusive filter mode choice; each click also calls updateFilterPanel to swap which
		// filter controls are enabled.
		ButtonGroup filterModeButtonGroup = new ButtonGroup();
		filterModeButtonGroup.add(m_filterTagsButton);
		filterModeButtonGroup.add(m_filterParamsButton);

		// Row 2: Vertical spacing
		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		filterPanel.add(Box.createRigidArea(new Dimension(0, 5)), constraints);

		// Row 3: "Tag filters:" label
		constraints.gridx = 0;
		constraints.gridy = 3;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		filterPanel.add(new JLabel("Tag filters:"), constraints);

		// Row 4: INDENT_DISTANCE pixel indent, two check box components
		constraints.gridx = 0;
		constraints.gridy = 4;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		filterPanel.add(Box.createRigidArea(new Dimension(INDENT_DISTANCE, 0)),
				constraints);

		m_filterTagsPosCheckBox = new JCheckBox("Positive");
		// All three tag filters start selected and disabled. updateFilterPanel enables them once a
		// browser exists and tag mode is chosen.
		m_filterTagsPosCheckBox.setSelected(true);
		m_filterTagsPosCheckBox.addActionListener(this);
		m_filterTagsPosCheckBox.setEnabled(false);
		constraints.gridx = 1;
		constraints.gridy = 4;
		constraints.gridwidth = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		filterPanel.add(m_filterTagsPosCheckBox, constraints);

		m_filterTagsNegCheckBox = new JCheckBox("Negative");
		m_filterTagsNegCheckBox.setSelected(true);
		m_filterTagsNegCheckBox.addActionListener(this);
		m_filterTagsNegCheckBox.setEnabled(false);
		constraints.gridx = 2;
		constraints.gridy = 4;
		constraints.gridwidth = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		filterPanel.add(m_filterTagsNegCheckBox, constraints);

		m_filterTagsUntaggedCheckBox = new JCheckBox("Untagged");
		m_filterTagsUntaggedCheckBox.setSelected(true);
		// Each tag check box sends all three current states together, so the browser always gets
		// the full combination.
		m_filterTagsUntaggedCheckBox.addActionListener(this);
		m_filterTagsUntaggedCheckBox.setEnabled(false);
		constraints.gridx = 1;
		constraints.gridy = 5;
		constraints.gridwidth = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		filterPanel.add(m_filterTagsUntaggedCheckBox, constraints);

		// Row 8: Range slider panel
		m_rangeSliderPanel = createRangeSliderPanel();
		m_rangeSliderPanel.setVisible(false);
		constraints.gridx = 0;
		constraints.gridy = 8;
		constraints.gridwidth = 3;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		filterPanel.add(m_rangeSliderPanel, constraints);

		// Row 9: "Apply:" label
		constraints.gridx = 0;
		constraints.gridy = 9;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		filterPanel.add(new JLabel("Apply:"), constraints);

		// Row 10: INDENT_DISTANCE pixel indent, two button components
		constraints.gridx = 0;
		constraints.gridy = 10;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		filterPanel.add(Box.createRigidArea(new Dimension(INDENT_DISTANCE, 0)),
				constraints);

		// Gray out is the initial style, matching the "filter_gray_out" default used at load.
		m_filterGrayOutButton = new JRadioButton("Gray out");
		m_filterGrayOutButton.setSelected(true);
		m_filterGrayOutButton.addActionListener(this);
		constraints.gridx = 1;
		constraints.gridy = 10;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		filterPanel.add(m_filterGrayOutButton, constraints);

		m_filterHideButton = new JRadioButton("Hide");
		m_filterHideButton.addActionListener(this);
		constraints.gridx = 2;
		constraints.gridy = 10;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		filterPanel.add(m_filterHideButton, constraints);

		// The two filter style buttons are exclusive.
		ButtonGroup filterButtonGroup = new ButtonGroup();
		filterButtonGroup.add(m_filterGrayOutButton);
		filterButtonGroup.add(m_filterHideButton);

		return filterPanel;
	}

	/**
	 * Creates the range slider panel.
	 */
	private JPanel createRangeSliderPanel() {
		// Construct a new range slider panel
		JPanel sliderPanel = new JPanel();
		// The panel starts with no children; its layout and contents are set later by
		// updateRangeSliderPanel.
		return sliderPanel;
	}

	/**
	 * Creates the visualization panel.
	 */
	private JPanel createVisualPanel() {
		// Construct a new visualization panel
		JPanel visualPanel = new JPanel();
		visualPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(" Visualization "),
				BorderFactory.createEmptyBorder(0, 5, 0, 5)));
		// Same three-column grid as the other sections.
		visualPanel.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(0, 0, 5, 0);

		// Row 0: "Image blending:" label
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		visualPanel.add(new JLabel("Image blending:"), constraints);

		// Row 1: INDENT_DISTANCE pixel indent, image blend slider component
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		visualPanel.add(Box.createRigidArea(new Dimension(INDENT_DISTANCE, 0)),
				constraints);

		// Range 0..100 starting at 50. Snapping to the 5-step minor ticks limits the blend weight
		// sent to multiples of 0.05. This slider is enabled from the start and its handler does
		// not wait for a browser.
		m_blendSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 50);
		m_blendSlider.setMajorTickSpacing(25);
		m_blendSlider.setMinorTickSpacing(5);
		m_blendSlider.setSnapToTicks(true);
		m_blendSlider.setPaintTicks(true);
		m_blendSlider.setPaintLabels(true);
		m_blendSlider.addChangeListener(this);
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		visualPanel.add(m_blendSlider, constraints);

		// Row 2: Vertical spacing
		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		visualPanel.add(Box.createRigidArea(new Dimension(0, 5)), constraints);

		// Row 3: "Color map:" label
		constraints.gridx = 0;
		constraints.gridy = 3;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		visualPanel.add(new JLabel("Color map:"), constraints);

		// Row 4: INDENT_DISTANCE pixel indent, two button components
		constraints.gridx = 0;
		constraints.gridy = 4;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		visualPanel.add(Box.createRigidArea(new Dimension(INDENT_DISTANCE, 0)),
				constraints);

		m_colorMapCoolButton = new JRadioButton("Cool");
		m_colorMapCoolButton.setSelected(false);
		m_colorMapCoolButton.addActionListener(this);
		constraints.gridx = 1;
		constraints.gridy = 4;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		visualPanel.add(m_colorMapCoolButton, constraints);

		m_colorMapWarmButton = new JRadioButton("Warm");
		m_colorMapWarmButton.setSelected(false);
		m_colorMapWarmButton.addActionListener(this);
		constraints.gridx = 2;
		constraints.gridy = 4;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		visualPanel.add(m_colorMapWarmButton, constraints);

		m_colorMapMonoButton = new JRadioButton("Monochrome");
		// Monochrome starts selected, matching the "color_map_mono" default used at load.
		m_colorMapMonoButton.setSelected(true);
		m_colorMapMonoButton.addActionListener(this);
		constraints.gridx = 1;
		constraints.gridy = 5;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		visualPanel.add(m_colorMapMonoButton, constraints);

		// The three color map buttons are exclusive.
		ButtonGroup colorMapButtonGroup = new ButtonGroup();
		colorMapButtonGroup.add(m_colorMapCoolButton);
		colorMapButtonGroup.add(m_colorMapWarmButton);
		colorMapButtonGroup.add(m_colorMapMonoButton);

		return visualPanel;
	}

	/**
	 * Updates the data-dependent components of the widgets panel (eg. parameter
	 * variables list, data type-specific filters).
	 */
	private void updateWidgetsPanel() {
		// If there is no table or list, update nothing
		if (m_table == null || m_variableFields == null)
			return;

		// Update the parameters panel
		String[] paramList = new String[m_variableFields.size()];
		// The list's setListData takes an array here, so the field names are copied into one of
		// the same length in the same order.
		for (int i = 0; i < m_variableFields.size(); i++) {
			paramList[i] = m_variableFields.get(i);
		}

		m_paramList.setListData(paramList);
		// revalidate asks Swing to lay the list out again now that its contents have changed.
		m_paramList.revalidate();
		// The range sliders are rebuilt for the same field list so their indexes match the list.
		updateRangeSliderPanel();
	}

	/**
	 * Enables the tag filters or the parameter range sliders depending on the
	 * selected filter mode.
	 */
	private void updateFilterPanel() {
		// If there is no visualization, update nothing
		if (m_treeBrowser == null)
			return;

		// Enable tag filters and range sliders depending on filter mode
		if (m_filterTagsButton.isSelected()) {
			// In tag mode the three tag check boxes become active and every parameter row is
			// disabled.
			m_filterTagsPosCheckBox.setEnabled(true);
			m_filterTagsNegCheckBox.setEnabled(true);
			m_filterTagsUntaggedCheckBox.setEnabled(true);

			// The arrays are null before the first updateRangeSliderPanel, so there are no rows to
			// change then.
			if (m_rangeSliders != null) {
				for (int i = 0; i < m_rangeSliders.length; i++) {
					m_rangeLabels[i].setEnabled(false);
					m_rangeSliders[i].setEnabled(false);
					m_lowRangeLabels[i].setEnabled(false);
					m_highRangeLabels[i].setEnabled(false);
				}
			} else
				return;
		} else {
			// In parameter mode the tag check boxes are disabled and every range row becomes
			// active.
			m_filterTagsPosCheckBox.setEnabled(false);
			m_filterTagsNegCheckBox.setEnabled(false);
			m_filterTagsUntaggedCheckBox.setEnabled(false);

			if (m_rangeSliders != null) {
				for (int i = 0; i < m_rangeSliders.length; i++) {
					m_rangeLabels[i].setEnabled(true);
					m_rangeSliders[i].setEnabled(true);
					m_lowRangeLabels[i].setEnabled(true);
					m_highRangeLabels[i].setEnabled(true);
				}
			} else
				return;
		}
	}

	/**
	 * Updates the parameter range slider panel.
	 */
	private void updateRangeSliderPanel() {
		// If there is no table, update nothing
		if (m_table == null)
			return;

		// Re-initialise the range label, range slider and ordinal label arrays
		m_rangeLabels = new JLabel[m_variableFields.size()];
		// All four arrays are sized to the field count and replace any from an earlier load.
		// Sliders start enabled; the updateFilterPanel call that follows a load then applies the
		// current filter mode.
		m_rangeSliders = new JImprovedRangeSlider[m_variableFields.size()];
		m_lowRangeLabels = new JLabel[m_variableFields.size()];
		m_highRangeLabels = new JLabel[m_variableFields.size()];

		// Rebuild the range slider panel
		m_rangeSliderPanel.removeAll();
		// A fresh GridBagLayout is set on each rebuild. Rows 0 and 1 hold the spacer and heading,
		// and parameter rows start at row 2.
		m_rangeSliderPanel.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(0, 0, 5, 0);

		// Vertical spacing and "Parameter filters:" label
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 3;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		m_rangeSliderPanel.add(Box.createRigidArea(new Dimension(0, 5)),
				constraints);

		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 3;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		m_rangeSliderPanel.add(new JLabel("Parameter filters:"), constraints);

		// Add a range slider for each variable column field and three rows of
		// components (one label, one slider and two ordinal)
		for (int i = 0; i < m_variableFields.size(); i++) {
			// Each slider step is one distinct value of the column. A column with 5 distinct
			// values gets a slider from 0 to 4 with both thumbs at the ends, and ordinals maps a
			// thumb position to its value.
			ColumnMetadata itemMeta = m_table.getMetadata(m_variableFields
					.get(i));
			Object[] ordinals = itemMeta.getOrdinalArray();
			int low = 0;
			int high = itemMeta.getUniqueCount() - 1;

			// Create a condensed label for the row
			String label = m_variableFields.get(i);
			// A name longer than 20 characters keeps its first 12 and last 12 characters around "
			// .. ". A 40-character name becomes 12 + 4 + 12 = 28 characters.
			if (label.length() > MAX_FULL_LABEL_LENGTH) {
				label = label.substring(0, MAX_HALF_LABEL_LENGTH + 2)
						+ " .. "
						+ label.substring(label.length()
								- MAX_HALF_LABEL_LENGTH - 2, label.length());
			}

			// i*3: Add the label as well as a INDENT_DISTANCE pixel indent
			constraints.gridx = 0;
			// Parameter i uses three grid rows: 3i+2 for its name, 3i+3 for its slider and 3i+4
			// for its low and high value labels. For i = 1 these are rows 5, 6 and 7.
			constraints.gridy = i * 3 + 2;
			constraints.gridwidth = 1;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 0.0;
			constraints.weighty = 0.0;
			m_rangeSliderPanel.add(Box.createRigidArea(new Dimension(
					INDENT_DISTANCE, 0)), constraints);

			// The name label takes both control columns above its slider.
			JLabel rangeLabel = new JLabel(label);
			constraints.gridx = 1;
			constraints.gridy = i * 3 + 2;
			constraints.gridwidth = 2;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 0.0;
			constraints.weighty = 0.0;
			m_rangeSliderPanel.add(rangeLabel, constraints);
			m_rangeLabels[i] = rangeLabel;

			// i*3+1: Add the slider component
			constraints.gridx = 0;
			constraints.gridy = i * 3 + 3;
			constraints.gridwidth = 1;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 0.0;
			constraints.weighty = 0.0;
			m_rangeSliderPanel.add(Box.createRigidArea(new Dimension(
					INDENT_DISTANCE, 0)), constraints);

			// Both thumbs start at the ends of the range, so a new slider lets every value of its
			// parameter pass.
			JImprovedRangeSlider rangeSlider = new JImprovedRangeSlider(low,
					high, low, high, JImprovedRangeSlider.HORIZONTAL);
			// The 16 by 16 minimum size keeps the slider from collapsing when the column is
			// narrow.
			rangeSlider.setMinimumSize(new Dimension(16, 16));
			// Change events from these sliders reach stateChanged, which finds the row by
			// comparing the source with each array entry.
			rangeSlider.addChangeListener(this);
			constraints.gridx = 1;
			constraints.gridy = i * 3 + 3;
			constraints.gridwidth = 2;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 1.0;
			constraints.weighty = 0.0;
			m_rangeSliderPanel.add(rangeSlider, constraints);
			m_rangeSliders[i] = rangeSlider;

			// i*3+2: Add the ordinal label components
			String labelLow = ordinals[low].toString();
			// A value label longer than 10 characters keeps its first 10 characters plus "..". For
			// example, "temperature" (11 characters) becomes "temperatur..".
			if (labelLow.length() > MAX_HALF_LABEL_LENGTH) {
				labelLow = labelLow.substring(0, MAX_HALF_LABEL_LENGTH) + "..";
			}

			// The low value sits under the left end of the slider in column 1.
			JLabel ordLabelLow = new JLabel(labelLow);
			constraints.gridx = 1;
			constraints.gridy = i * 3 + 4;
			constraints.gridwidth = 1;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.fill = GridBagConstraints.NONE;
			constraints.weightx = 0.0;
			constraints.weighty = 0.0;
			m_rangeSliderPanel.add(ordLabelLow, constraints);
			m_lowRangeLabels[i] = ordLabelLow;

			String labelHigh = ordinals[high].toString();
			if (labelHigh.length() > MAX_HALF_LABEL_LENGTH) {
				labelHigh = labelHigh.substring(0, MAX_HALF_LABEL_LENGTH)
						+ "..";
			}

			JLabel ordLabelHigh = new JLabel(labelHigh);
			constraints.gridx = 2;
			constraints.gridy = i * 3 + 4;
			constraints.gridwidth = 1;
			// EAST anchor with weightx 1.0 pushes the high value label to the right edge, under
			// the slider's right end.
			constraints.anchor = GridBagConstraints.EAST;
			constraints.fill = GridBagConstraints.NONE;
			constraints.weightx = 1.0;
			constraints.weighty = 0.0;
			m_rangeSliderPanel.add(ordLabelHigh, constraints);
			m_highRangeLabels[i] = ordLabelHigh;
		}

		// The panel is shown only after its first rebuild, since it was hidden when created.
		m_rangeSliderPanel.setVisible(true);
		m_rangeSliderPanel.revalidate();
	}

	/**
	 * Reorders the slider panel when a parameter filter is moved up or down.
	 * 
	 * @param idx
	 *            the row of the slider panel being reordered
	 * @param direction
	 *            the direction of the reordering move
	 */
	private void reorderRangeSliderPanel(int idx, String direction) {
		// Check that the reorder is valid
		boolean valid = false;

		// Swap the object arrays
		if (direction == DIRECTION_UP) {
			// Moving up swaps row idx with row idx - 1. idx must be at least 1 so row 0 is never
			// swapped with a nonexistent row above it.
			if (idx > 0 && idx < m_rangeSliders.length) {
				// Only sliders and their two value labels are swapped here. The name labels are
				// rebuilt below from m_variableFields, which the caller has already reordered.
				JImprovedRangeSlider tempRangeSlider = m_rangeSliders[idx];
				m_rangeSliders[idx] = m_rangeSliders[idx - 1];
				m_rangeSliders[idx - 1] = tempRangeSlider;

				JLabel tempLblLow = m_lowRangeLabels[idx];
				m_lowRangeLabels[idx] = m_lowRangeLabels[idx - 1];
				m_lowRangeLabels[idx - 1] = tempLblLow;

				JLabel tempLblHigh = m_highRangeLabels[idx];
				m_highRangeLabels[idx] = m_highRangeLabels[idx - 1];
				m_highRangeLabels[idx - 1] = tempLblHigh;

				valid = true;
			}
		} else if (direction == DIRECTION_DOWN) {
			// Moving down swaps row idx with row idx + 1. The last row is excluded so idx + 1
			// stays inside the arrays.
			if (idx >= 0 && idx < m_rangeSliders.length - 1) {
				JImprovedRangeSlider tempRangeSlider = m_rangeSliders[idx];
				m_rangeSliders[idx] = m_rangeSliders[idx + 1];
				m_rangeSliders[idx + 1] = tempRangeSlider;

				JLabel tempLblLow = m_lowRangeLabels[idx];
				m_lowRangeLabels[idx] = m_lowRangeLabels[idx + 1];
				m_lowRangeLabels[idx + 1] = tempLblLow;

				JLabel tempLblHigh = m_highRangeLabels[idx];
				m_highRangeLabels[idx] = m_highRangeLabels[idx + 1];
				m_highRangeLabels[idx + 1] = tempLblHigh;

				valid = true;
			}
		}

		// If the move is valid, redraw the set of range sliders
		if (valid) {
			// Rebuild the range slider panel
			m_rangeSliderPanel.removeAll();
			m_rangeSliderPanel.setLayout(new GridBagLayout());
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.insets = new Insets(0, 0, 5, 0);

			// Vertical spacing and "Parameter filters:" label
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.gridwidth = 3;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 1.0;
			constraints.weighty = 0.0;
			m_rangeSliderPanel.add(Box.createRigidArea(new Dimension(0, 5)),
					constraints);

			constraints.gridx = 0;
			constraints.gridy = 1;
			constraints.gridwidth = 3;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 1.0;
			constraints.weighty = 0.0;
			m_rangeSliderPanel.add(new JLabel("Parameter filters:"),
					constraints);

			// Add a range slider for each variable column field and three rows
			// of components (one label, one slider and two ordinal)
			for (int i = 0; i < m_variableFields.size(); i++) {
				// Create a condensed label for the row
				String label = m_variableFields.get(i);
				// Names are shortened the same way as in updateRangeSliderPanel, so a moved row
				// keeps the same label text.
				if (label.length() > MAX_FULL_LABEL_LENGTH) {
					label = label.substring(0, MAX_HALF_LABEL_LENGTH + 2)
							+ " .. "
							+ label.substring(label.length()
									- MAX_HALF_LABEL_LENGTH - 2, label.length());
				}

				// i*3: Add the label as well as a INDENT_DISTANCE pixel indent
				constraints.gridx = 0;
				constraints.gridy = i * 3 + 2;
				constraints.gridwidth = 1;
				constraints.anchor = GridBagConstraints.WEST;
				constraints.fill = GridBagConstraints.HORIZONTAL;
				constraints.weightx = 0.0;
				constraints.weighty = 0.0;
				m_rangeSliderPanel.add(Box.createRigidArea(new Dimension(
						INDENT_DISTANCE, 0)), constraints);

				// The new label takes the enabled state of its (already swapped) slider.
				JLabel rangeLabel = new JLabel(label);
				// Without this, a fresh label would show as enabled even when updateFilterPanel
				// has disabled its row for tag mode.
				rangeLabel.setEnabled(m_rangeSliders[i].isEnabled());
				constraints.gridx = 1;
				constraints.gridy = i * 3 + 2;
				constraints.gridwidth = 2;
				constraints.anchor = GridBagConstraints.WEST;
				constraints.fill = GridBagConstraints.HORIZONTAL;
				constraints.weightx = 0.0;
				constraints.weighty = 0.0;
				m_rangeSliderPanel.add(rangeLabel, constraints);
				m_rangeLabels[i] = rangeLabel;

				// i*3+1: Add the slider component
				constraints.gridx = 0;
				constraints.gridy = i * 3 + 3;
				constraints.gridwidth = 1;
				constraints.anchor = GridBagConstraints.WEST;
				constraints.fill = GridBagConstraints.HORIZONTAL;
				constraints.weightx = 0.0;
				constraints.weighty = 0.0;
				m_rangeSliderPanel.add(Box.createRigidArea(new Dimension(
						INDENT_DISTANCE, 0)), constraints);

				constraints.gridx = 1;
				constraints.gridy = i * 3 + 3;
				constraints.gridwidth = 2;
				constraints.anchor = GridBagConstraints.WEST;
				constraints.fill = GridBagConstraints.HORIZONTAL;
				constraints.weightx = 1.0;
				constraints.weighty = 0.0;
				// The existing slider objects are re-added, so their thumb positions and change
				// listener carry over to the new row.
				m_rangeSliderPanel.add(m_rangeSliders[i], constraints);

				// i*3+2: Add the ordinal label components
				constraints.gridx = 1;
				constraints.gridy = i * 3 + 4;
				constraints.gridwidth = 1;
				constraints.anchor = GridBagConstraints.WEST;
				constraints.fill = GridBagConstraints.NONE;
				constraints.weightx = 0.0;
				constraints.weighty = 0.0;
				// The existing low and high labels move with their slider and keep the values last
				// written by stateChanged.
				m_rangeSliderPanel.add(m_lowRangeLabels[i], constraints);

				constraints.gridx = 2;
				constraints.gridy = i * 3 + 4;
				constraints.gridwidth = 1;
				constraints.anchor = GridBagConstraints.EAST;
				constraints.fill = GridBagConstraints.NONE;
				constraints.weightx = 1.0;
				constraints.weighty = 0.0;
				m_rangeSliderPanel.add(m_highRangeLabels[i], constraints);
			}

			m_rangeSliderPanel.setVisible(true);
			m_rangeSliderPanel.revalidate();
		}
	}

	/**
	 * Loads a data file.
	 */
	private boolean loadData() {
		// Bring up a dialog box that allows the user to select the file to load
		JFileChooser chooser = new JFileChooser();
		// The filter only narrows the chooser's listing to .tsv files; the reader below decides
		// whether the chosen file parses.
		chooser.setDialogTitle("Load data file");
		chooser.setFileFilter(new FileNameExtensionFilter(
				"Tab separated values files", "tsv"));

		// If the user chooses a file, then load it and display it
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			// Any exception from reading or processing is caught below, and the method returns
			// false without touching the current state.
			try {
				// Load the new file into a table, which replaces the current one once it is read
				Table table = (new DelimitedTextTableReader("\t"))
						.readTable(chooser.getSelectedFile());
				// The chooser's current directory plus a separator, for example "/data/run/" on
				// Unix, is prepended to the image fields so image paths are looked up next to the
				// data file.
				String tablePath = chooser.getCurrentDirectory()
						.getAbsolutePath() + File.separator;
				// Both DataUtils steps run on the new table before it is stored, so m_table never
				// holds a table that has not been processed.
				DataUtils.prependPathToImageFields(table, tablePath);
				DataUtils.replaceArrayColumns(table);
				// The table is stored only after both processing steps have finished without
				// throwing.
				m_table = table;

				// Update the window title
				this.setTitle(chooser.getSelectedFile().getName()
						+ " - Paramorama");
			} catch (Exception exc) {
				// After any failure the current table, tree view and window title are kept, and
				// the caller is told that nothing new was read.
				exc.printStackTrace();
				// Returning false keeps the action handler from building a new TreeBrowser after a
				// failed read.
				return false;
			}
		} else
			return false;

		// Report that a new table was read
		return true;
	}

	/**
	 * Loads a reference image.
	 */
	private void loadRefImage() {
		// Bring up a dialog box that allows the user to select the file to load
		JFileChooser chooser = new JFileChooser();
		// Only .jpg and .jpeg files are listed in the chooser.
		chooser.setDialogTitle("Load reference image");
		chooser.setFileFilter(new FileNameExtensionFilter("JPEG files", "jpg",
				"jpeg"));

		// If the user chooses a file, then load it and display it
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			try {
				// The chosen file is handed to the current TreeBrowser, if there is one. Errors
				// are printed and otherwise ignored.
				File file = chooser.getSelectedFile();

				// The menu item is enabled only after a load, but this check still keeps a null
				// browser from being used.
				if (m_treeBrowser != null) {
					m_treeBrowser.setReferenceImage(file);
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	// EVENT HANDLERS
	/**
	 * Event handler for menu and widget buttons.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		// Every ActionEvent is routed by comparing its source with each stored component, so each
		// branch handles exactly one control.
		if (event.getSource() == m_loadDataFileMenuItem) {
			// loadData returns true only when a new table was read; a cancelled or failed read
			// keeps the current table and view.
			if (loadData()) {
				// The non-image variable fields from the new table replace the previous list and
				// set the hierarchy order, starting from the order DataUtils returns.
				m_variableFields = DataUtils.getNonImageVariableFieldNames(m_table);
				// The parameter list and range sliders are rebuilt before the browser is created;
				// the sliders get their enabled state later from updateFilterPanel.
				updateWidgetsPanel();

				// Load the data in the visualization panel
				String imageField = null;
				ArrayList<String> imageFields = DataUtils
						.getImageFieldNames(m_table);
				// Only the first image column is shown. A table with no image columns passes a
				// null image field to the browser.
				if (imageFields.size() > 0) {
					imageField = imageFields.get(0);
				}

				// Each mode string is read from the radio buttons' current state, so a new browser
				// starts in the modes the controls show rather than in fixed defaults.
				String tagMode = "tag_positive";
				if (m_tagNegButton.isSelected())
					tagMode = "tag_negative";
				else if (m_tagResetButton.isSelected())
					tagMode = "tag_reset";

				String filterMode = "filter_mode_tags";
				if (m_filterParamsButton.isSelected())
					filterMode = "filter_mode_params";

				String filterStyle = "filter_gray_out";
				if (m_filterHideButton.isSelected())
					filterStyle = "filter_hide";
				
				String colorMap = "color_map_mono";
				if (m_colorMapCoolButton.isSelected())
					colorMap = "color_map_cool";
				else if (m_colorMapWarmButton.isSelected())
					colorMap = "color_map_warm";

				// Creating a new browser replaces any earlier one. The four panels and the text
				// area passed here are the same components on every load.
				m_treeBrowser = new TreeBrowser(m_table, m_variableFields,
						imageField, tagMode, filterMode, filterStyle,
						colorMap, m_lftVisPanel, m_treeInfoTextArea,
						m_rgtVisPanel, m_rgtTopPanel);

				// Enable and disable user interface components
				m_loadRefImageMenuItem.setEnabled(true);
				// Controls that need a browser are enabled only here, once it exists.
				m_windowMenu.setEnabled(true);
				m_selectPrevButton.setEnabled(true);
				m_selectNextButton.setEnabled(true);
				m_selectClearButton.setEnabled(true);
				m_seenClearButton.setEnabled(true);
				m_tagResetPosButton.setEnabled(true);
				m_tagResetNegButton.setEnabled(true);
				m_tagResetAllButton.setEnabled(true);
				// The three tag check boxes are set back to selected, as they were when first
				// created.
				m_filterTagsPosCheckBox.setSelected(true);
				m_filterTagsNegCheckBox.setSelected(true);
				m_filterTagsUntaggedCheckBox.setSelected(true);
				// m_treeBrowser is non-null now, so updateFilterPanel enables either the tag check
				// boxes or the range rows.
				updateFilterPanel();

				// Set the appropriate slider values for disparate views
				int maxDepth = m_treeBrowser.getTreeDepth();

				// Set the detail view cutoff slider
				m_imageTreeLevelCutoffSlider.setMaximum(maxDepth);
				// The cutoff slider covers 0 to the tree depth and restarts at 0 on each load.
				m_imageTreeLevelCutoffSlider.setValue(0);
				m_imageTreeLevelCutoffSlider.setEnabled(true);
				m_imageTreeLevelCutoffSlider.revalidate();

				// Set the selection level slider
				m_selectLevelSlider.setMinimum(1);
				// The selection level slider covers 1 to the depth and starts one below the top.
				// With depth 4 it ranges 1 to 4 and starts at 3.
				m_selectLevelSlider.setMaximum(maxDepth);
				m_selectLevelSlider.setValue(maxDepth - 1);
				m_selectLevelSlider.setEnabled(true);
				m_selectLevelSlider.revalidate();
			}
		} else if (event.getSource() == m_loadRefImageMenuItem) {
			// Opens the image chooser; the item is disabled until data has loaded.
			loadRefImage();
		} else if (event.getSource() == m_exitMenuItem) {
			// Ends the program at once; nothing is saved first.
			System.exit(0);
		} else if (event.getSource() == m_showPanelMenuItem) {
			// Only acts when the pane is detached. The pane is taken out of the dialog before it
			// is added back to the split pane, since a component can have only one parent.
			if (m_imageFrame != null) {
				m_imageFrame.remove(m_rgtTopScrollPane);
				m_imageFrame.dispose();
				m_imageFrame = null;

				// The split pane's top slot was left empty when the pane was detached, so it goes
				// back there with the 266 px divider.
				m_rgtSplitPane.add(m_rgtTopScrollPane);
				m_rgtSplitPane.setDividerLocation(MIN_FRAME_WIDTH / 3);
			}
		} else if (event.getSource() == m_showFrameMenuItem) {
			// Only acts when the pane is not already detached, so repeated clicks do not open a
			// second dialog.
			if (m_imageFrame == null) {
				m_rgtSplitPane.remove(m_rgtTopScrollPane);

				m_imageFrame = new JDialog();
				// This frame listens to the dialog so that windowClosing can put the pane back
				// when the dialog is closed.
				m_imageFrame.addWindowListener(this);
				m_imageFrame.getContentPane().add(m_rgtTopScrollPane);
				// pack sizes the dialog to the pane's preferred size before it is placed at the
				// mouse pointer.
				m_imageFrame.pack();

				m_imageFrame
						.setLocation(MouseInfo.getPointerInfo().getLocation());
				// Always on top keeps the image dialog above the main window while the user works
				// there.
				m_imageFrame.setAlwaysOnTop(true);
				m_imageFrame.setVisible(true);
				// If pack produced a dialog narrower than 800 / 3 = 266 px, it is resized to 266
				// by 266.
				if (m_imageFrame.getWidth() < MIN_FRAME_WIDTH / 3) {
					m_imageFrame.setSize(MIN_FRAME_WIDTH / 3,
							MIN_FRAME_WIDTH / 3);
				}
			}
		} else if (event.getSource() == m_aboutMenuItem) {
			// Shows a modal information message over this frame.
			JOptionPane
					.showMessageDialog(
							this,
							"Paramorama was developed by:\n\tJ. Doe, PhD\n\tExample Institute\n\tdeveloper@institute.example",
							"About Paramorama",
							JOptionPane.INFORMATION_MESSAGE);
		} else if (event.getSource() == m_selectPrevButton) {
			// The level is read from the slider at the moment of the click and is not cached.
			if (m_treeBrowser != null) {
				int selectLevel = m_selectLevelSlider.getValue();
				m_treeBrowser.selectPrevSubtree(selectLevel);
			}
		} else if (event.getSource() == m_selectNextButton) {
			if (m_treeBrowser != null) {
				int selectLevel = m_selectLevelSlider.getValue();
				m_treeBrowser.selectNextSubtree(selectLevel);
			}
		} else if (event.getSource() == m_selectClearButton) {
			if (m_treeBrowser != null) {
				m_treeBrowser.clearAllSelections();
			}
		} else if (event.getSource() == m_seenClearButton) {
			if (m_treeBrowser != null) {
				m_treeBrowser.clearAllSeen();
			}
		} else if (event.getSource() == m_tagPosButton) {
			// Tag mode clicks go to the browser immediately. Before a load they only change the
			// button, which the load branch reads later.
			if (m_treeBrowser != null) {
				m_treeBrowser.setTagMode("tag_positive");
			}
		} else if (event.getSource() == m_tagNegButton) {
			if (m_treeBrowser != null) {
				m_treeBrowser.setTagMode("tag_negative");
			}
		} else if (event.getSource() == m_tagResetButton) {
			if (m_treeBrowser != null) {
				m_treeBrowser.setTagMode("tag_reset");
			}
		} else if (event.getSource() == m_tagResetPosButton) {
			if (m_treeBrowser != null) {
				// Clears only the positive tags in the current browser.
				m_treeBrowser.clearPositiveTags();
			}
		} else if (event.getSource() == m_tagResetNegButton) {
			if (m_treeBrowser != null) {
				// Clears only the negative tags in the current browser.
				m_treeBrowser.clearNegativeTags();
			}
		} else if (event.getSource() == m_tagResetAllButton) {
			if (m_treeBrowser != null) {
				// Clears every tag, positive and negative, in the current browser.
				m_treeBrowser.clearAllTags();
			}
		} else if (event.getSource() == m_paramUpButton) {
			// Up move: for selected index 2, fields 2 and 1 swap, the list selects index 1, and
			// reorderRangeSliderPanel(2, up) swaps slider rows 2 and 1 to match.
			if (m_paramList != null) {
				int selectIdx = m_paramList.getSelectedIndex();
				if (selectIdx > 0) {
					String temp = m_variableFields.get(selectIdx);
					m_variableFields.set(selectIdx,
							m_variableFields.get(selectIdx - 1));
					m_variableFields.set(selectIdx - 1, temp);

					// The list is reloaded from the reordered fields. Re-selecting the moved item
					// lets repeated clicks keep moving the same parameter.
					m_paramList.setListData(m_variableFields.toArray());
					m_paramList.setSelectedIndex(selectIdx - 1);
					// The browser receives the reordered list so its hierarchy follows the new
					// order.
					m_treeBrowser.setFields(m_variableFields);
					// The original index is passed because the up case swaps idx with idx - 1.
					reorderRangeSliderPanel(selectIdx, DIRECTION_UP);
				}
			}
		} else if (event.getSource() == m_paramDownButton) {
			if (m_paramList != null) {
				int selectIdx = m_paramList.getSelectedIndex();
				ListModel listModel = m_paramList.getModel();
				// The upper bound comes from the list model's size, so the last entry cannot move
				// down.
				if (selectIdx < listModel.getSize() - 1) {
					String temp = m_variableFields.get(selectIdx);
					m_variableFields.set(selectIdx,
							m_variableFields.get(selectIdx + 1));
					m_variableFields.set(selectIdx + 1, temp);

					m_paramList.setListData(m_variableFields.toArray());
					m_paramList.setSelectedIndex(selectIdx + 1);
					// The browser is updated only if it exists; the slider rows are reordered
					// either way.
					if (m_treeBrowser != null)
						m_treeBrowser.setFields(m_variableFields);
					// The down case swaps idx with idx + 1, which is the row the list item moved
					// to.
					reorderRangeSliderPanel(selectIdx, DIRECTION_DOWN);
				}
			}
		} else if (event.getSource() == m_filterTagsButton) {
			// The enabled state of the filter controls is switched first, then the browser gets
			// the new mode.
			updateFilterPanel();
			if (m_treeBrowser != null) {
				m_treeBrowser.setFilterMode("filter_mode_tags");
			}
		} else if (event.getSource() == m_filterParamsButton) {
			updateFilterPanel();
			if (m_treeBrowser != null) {
				m_treeBrowser.setFilterMode("filter_mode_params");
			}
		} else if (event.getSource() == m_filterTagsPosCheckBox) {
			// All three check box states are sent, whichever box changed.
			if (m_treeBrowser != null) {
				m_treeBrowser.setTagsFilter(m_filterTagsPosCheckBox
						.isSelected(), m_filterTagsNegCheckBox.isSelected(),
						m_filterTagsUntaggedCheckBox.isSelected());
			}
		} else if (event.getSource() == m_filterTagsNegCheckBox) {
			if (m_treeBrowser != null) {
				m_treeBrowser.setTagsFilter(m_filterTagsPosCheckBox
						.isSelected(), m_filterTagsNegCheckBox.isSelected(),
						m_filterTagsUntaggedCheckBox.isSelected());
			}
		} else if (event.getSource() == m_filterTagsUntaggedCheckBox) {
			if (m_treeBrowser != null) {
				m_treeBrowser.setTagsFilter(m_filterTagsPosCheckBox
						.isSelected(), m_filterTagsNegCheckBox.isSelected(),
						m_filterTagsUntaggedCheckBox.isSelected());
			}
		} else if (event.getSource() == m_filterGrayOutButton) {
			// The style changes how filtered items are drawn: grayed out or hidden.
			if (m_treeBrowser != null) {
				m_treeBrowser.setFilterStyle("filter_gray_out");
			}
		} else if (event.getSource() == m_filterHideButton) {
			if (m_treeBrowser != null) {
				m_treeBrowser.setFilterStyle("filter_hide");
			}
		} else if (event.getSource() == m_colorMapCoolButton) {
			if (m_treeBrowser != null) {
				// Each color map button sends its own fixed string to the browser.
				m_treeBrowser.setColorMap("color_map_cool");
			}
		} else if (event.getSource() == m_colorMapWarmButton) {
			if (m_treeBrowser != null) {
				m_treeBrowser.setColorMap("color_map_warm");
			}
		} else if (event.getSource() == m_colorMapMonoButton) {
			if (m_treeBrowser != null) {
				m_treeBrowser.setColorMap("color_map_mono");
			}
		}
	}

	/**
	 * Handler for slider widgets.
	 */
	@Override
	public void stateChanged(ChangeEvent event) {
		// Slider events are routed by source. The blend and cutoff sliders come first, and events
		// from m_selectLevelSlider are skipped.
		if (event.getSource() == m_blendSlider) {
			double value = m_blendSlider.getValue();
			double maxValue = m_blendSlider.getMaximum();
			// The weight is the slider value divided by its maximum, in 0.0..1.0; 50 of 100 gives
			// 0.5. The call is static on TreeBrowser and runs even before any data is loaded.
			TreeBrowser.setBlendWeight(value / maxValue);
		} else if (event.getSource() == m_imageTreeLevelCutoffSlider) {
			if (m_treeBrowser != null) {
				int value = m_imageTreeLevelCutoffSlider.getValue();
				// The cutoff level is sent each time the slider moves, once a browser exists.
				m_treeBrowser.setImageTreeLevelCutoff(value);
			}
		} else if (event.getSource() != m_selectLevelSlider) {
			// Check if one of the range sliders has been updated and if so
			// update it
			int sliderIdx = -1;
			// The search stops at the first slider that matches the event source; sliderIdx stays
			// -1 if none matches.
			for (int i = 0; i < m_rangeSliders.length && sliderIdx == -1; i++) {
				if (event.getSource() == m_rangeSliders[i])
					sliderIdx = i;
			}

			// Because the slider array and m_variableFields are reordered together, index
			// sliderIdx names the parameter this slider filters.
			if (sliderIdx >= 0) {
				// Get ordinal value labels
				ColumnMetadata itemMeta = m_table.getMetadata(m_variableFields
						.get(sliderIdx));
				Object[] ordinals = itemMeta.getOrdinalArray();

				// Retrieve the new minimum and maximum ranges, update the
				// ordinal labels and send the filter to the tree view
				int low = m_rangeSliders[sliderIdx].getLowValue();
				// The thumb positions are indexes into the column's ordinal values, not the values
				// themselves.
				int high = m_rangeSliders[sliderIdx].getHighValue();

				// The low and high values are shortened with the same 10-character rule used when
				// the row was built.
				String labelLow = ordinals[low].toString();
				if (labelLow.length() > MAX_HALF_LABEL_LENGTH) {
					labelLow = labelLow.substring(0, MAX_HALF_LABEL_LENGTH)
							+ "..";
				}

				String labelHigh = ordinals[high].toString();
				if (labelHigh.length() > MAX_HALF_LABEL_LENGTH) {
					labelHigh = labelHigh.substring(0, MAX_HALF_LABEL_LENGTH)
							+ "..";
				}

				// The labels under the slider show the current bounds before the filter is sent.
				m_lowRangeLabels[sliderIdx].setText(labelLow);
				m_highRangeLabels[sliderIdx].setText(labelHigh);
				// The browser receives the parameter name and the index bounds low and high.
				m_treeBrowser.setParamFilter(m_variableFields.get(sliderIdx),
						low, high);
			}
		}
	}

	/**
	 * Handler for the selected parameter list item.
	 */
	@Override
	public void valueChanged(ListSelectionEvent event) {
		// Both buttons are enabled whenever any item is selected. Whether a move is possible at
		// the first or last position is decided in actionPerformed.
		if (event.getSource() == m_paramList) {
			int[] idxList = m_paramList.getSelectedIndices();
			if (idxList.length > 0) {
				m_paramUpButton.setEnabled(true);
				m_paramDownButton.setEnabled(true);
			} else {
				m_paramUpButton.setEnabled(false);
				m_paramDownButton.setEnabled(false);
			}
		}
	}

	/**
	 * Window activation event handler.
	 */
	@Override
	public void windowActivated(WindowEvent event) {
		// do nothing
	}

	/**
	 * Window closed event handler.
	 */
	@Override
	public void windowClosed(WindowEvent event) {
		// do nothing
	}

	/**
	 * Invoked when a window is in the process of being closed.
	 */
	@Override
	public void windowClosing(WindowEvent event) {
		// Remove the reference image frame
		if (event.getSource() == m_imageFrame) {
			// Runs when the detached dialog is closed from its title bar. The pane goes back into
			// the main window just as with the Window menu item.
			m_imageFrame.remove(m_rgtTopScrollPane);
			m_imageFrame.dispose();
			m_imageFrame = null;

			m_rgtSplitPane.add(m_rgtTopScrollPane);
			m_rgtSplitPane.setDividerLocation(MIN_FRAME_WIDTH / 3);

			// Re-selecting the panel item keeps the Window menu's radio group in step with where
			// the pane now is.
			m_showPanelMenuItem.setSelected(true);
		}
	}

	/**
	 * Window deactivated event handler.
	 */
	@Override
	public void windowDeactivated(WindowEvent event) {
		// do nothing
	}

	/**
	 * Window deiconified event handler.
	 */
	@Override
	public void windowDeiconified(WindowEvent event) {
		// do nothing
	}

	/**
	 * Window iconified event handler.
	 */
	@Override
	public void windowIconified(WindowEvent event) {
		// do nothing
	}

	/**
	 * Window opened event handler.
	 */
	@Override
	public void windowOpened(WindowEvent event) {
		// do nothing
	}

	// MAIN
	/**
	 * Main entry-point.
	 */
	public static void main(String[] args) {
		// Building the frame is enough to start the program; the constructor makes it visible.
		new Paramorama();
	}
};
