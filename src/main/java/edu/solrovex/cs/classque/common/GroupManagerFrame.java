package edu.solrovex.cs.classque.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * An object which allows one to manage the grouping of students
 *
 */
public class GroupManagerFrame extends JFrame implements ClassqueValues, ClassqueSwingValues,
    ActionListener, MyJMenuButtonListener
{
    // selection values when clicking in group area
    private static final int UNASSIGNED_SELECTION = -1;
    private static final int LEADER_SELECTION = -2;
    private static final int NO_SELECTION = -3;


    // colors
    private static final Color selectedColor = Color.red;
    private static final Color leaderColor = Color.green;

    // sort types
    private static final int SORT_BY_NAME = 0;
    private static final int SORT_BY_GROUP = 1;




    /**
     * The primary panel with all the parts
     */
    private JPanel primary;


    /**
     * The main area with the two lists
     */
    private JPanel mainArea;


    /**
     * The panel with the groups list
     */
    private MyMinimumSizePanel groupListPanel;


    /**
     * The panel with the students list
     */
    private MyMinimumSizePanel studentListPanel;


    /**
     * The base group name for the info
     */
    private JTextField groupNameArea;


    /**
     * The number of groups to create
     */
    private JTextField numberOfGroupsArea;


    /**
     * The minimum size of a group
     */
    private JTextField minSizeArea;


    /**
     * The preferred group size
     */
    private JTextField preferredSizeArea;


    /**
     * The maximum group size
     */
    private JTextField maxSizeArea;


    /**
     * The group info to start off with
     */
    private GroupInfo info;


    /**
     * The buttons to redistribute the students
     */
    private JButton distributeByNumberButton;
    private JButton distributeBySizeButton;


    /**
     * The values for the group size when redistributed
     */
    private int minGroupSize = 2;
    private int preferredGroupSize = 3;
    private int maxGroupSize = 4;


    /**
     * The standard background color
     */
    private Color standardBackground;


    /**
     * The current selected group number
     */
    private int selectedGroupNumber = NO_SELECTION;


    /**
     * The creator of this frame
     */
    private GroupManagerCallback callback;


    /**
     * The two panels for creating the groups
     */
    private JPanel createByNumberPanel;
    private JPanel createBySizePanel;


    /**
     * The menu items to toggle the creation of the panels
     */
    private JMenuItem distributeBySizeMenu;
    private JMenuItem distributeByNumberMenu;


    /**
     * Menu items for sorting
     */
    private JMenuItem sortByNameMenu;
    private JMenuItem sortByGroupMenu;


    /**
     * Menu items for 'remove students'
     */
    private JMenuItem removeStudentsMenu;


    /**
     * The 'create shares' menu item
     */
    private JMenuItem createSharesMenu;


    /**
     * The help button
     */
    private MyJMenuButton helpMenu;


    /**
     * The current sort type
     */
    private int sortType = SORT_BY_NAME;


    /**
     * Constructor
     *
     * @param name the name of the group stuff
     * @param callback the caller of this object (may be null)
     */
    public GroupManagerFrame(String name, GroupManagerCallback callback) {
	super("Group Manager for " + name);
	ClassqueSwingUtility.setStandardFrameIcon(this);
	this.callback = callback;
	info = new GroupInfo(name);
	setupLayout();
    }




    /**
     * Sets up the layout
     */
    private void setupLayout() {
	final Border primaryBorder = ClassqueSwingUtility.makeTripleBorder(3, standardBackground,
	    1, standardLineBorderColor, 3);
	final Border mainBorder    = ClassqueSwingUtility.makeTripleBorder(2, standardBackground,
	    1, standardLineBorderColor, 2);

	final Border emptyBorder   = BorderFactory.createEmptyBorder(2, 4, 2, 4);

	standardBackground = getBackground();


	// primary layout
	primary = new JPanel();
	getContentPane().add(primary);
	primary.setLayout(new BoxLayout(primary, BoxLayout.Y_AXIS));
	primary.setBorder(primaryBorder);


	// panel at top, first row: base name of groups
	final JPanel groupNamePanel = ClassqueSwingUtility.makeHorizontalBoxMinHeightPanel();
	groupNamePanel.add(new JLabel("Group Base Name: "));
	groupNamePanel.setBorder(mainBorder);

	// set up menu with delete stuff
	setupMenuBar();

	groupNameArea = new JTextField(10);
	groupNameArea.setText(info.getGroupName());
	groupNameArea.addActionListener(this);
	groupNamePanel.add(groupNameArea);
	primary.add(groupNamePanel);




	// The main area
	mainArea = new JPanel();
	mainArea.setLayout(new BorderLayout());
	mainArea.setBorder(mainBorder);
	primary.add(mainArea);



	// students list panel: left
	final JPanel studentPanel = ClassqueSwingUtility.makeVerticalBoxPanel();
	studentListPanel = new MyMinimumSizePanel();
	JScrollPane pane = new WideScrollPane(studentListPanel);
	studentPanel.add(pane);
	mainArea.add(studentPanel, BorderLayout.WEST);


	// Group list panel: right
	final JPanel groupPanel = ClassqueSwingUtility.makeVerticalBoxPanel();
	groupListPanel = new MyMinimumSizePanel();
	pane = new WideScrollPane(groupListPanel);
	groupPanel.add(pane);

	// put the same height on them
	groupListPanel.setEvenHeightPanel(studentListPanel);
	studentListPanel.setEvenHeightPanel(groupListPanel);


	// add group list panel + glue
	final JPanel groupPanelHolder = ClassqueSwingUtility.makeVerticalBoxPanel();
	groupPanelHolder.add(groupPanel);
	groupPanelHolder.add(Box.createVerticalGlue());

	mainArea.add(groupPanelHolder, BorderLayout.EAST);


	// middle part: size stuff
	createBySizePanel = ClassqueSwingUtility.makeHorizontalBoxMinHeightPanel();

	distributeBySizeButton = new MyJButton("Distribute by Size");
	distributeBySizeButton.addActionListener(this);
	createBySizePanel.add(distributeBySizeButton);
	createBySizePanel.add(Box.createHorizontalGlue());
	createBySizePanel.add(Box.createHorizontalStrut(20));

	minSizeArea = makeMinTextFieldPanel(createBySizePanel, "min: ", 3);
	minSizeArea.addActionListener(this);
	createBySizePanel.add(Box.createHorizontalStrut(10));

	preferredSizeArea = makeMinTextFieldPanel(createBySizePanel, "pref: ", 3);
	preferredSizeArea.addActionListener(this);
	createBySizePanel.add(Box.createHorizontalStrut(10));

	maxSizeArea = makeMinTextFieldPanel(createBySizePanel, "max: ", 3);
	maxSizeArea.addActionListener(this);

	primary.add(createBySizePanel);

	// The size panel starts hidden and the number panel visible; the Distribute menu switches
	// between them.
	createBySizePanel.setVisible(false);
	createBySizePanel.setBorder(emptyBorder);



	// bottom: number stuff
	createByNumberPanel = ClassqueSwingUtility.makeHorizontalBoxMinHeightPanel();

	distributeByNumberButton = new MyJButton("Distribute by Number");
	distributeByNumberButton.addActionListener(this);
	createByNumberPanel.add(distributeByNumberButton);
	createByNumberPanel.add(Box.createHorizontalGlue());

	createByNumberPanel.setBorder(emptyBorder);

	numberOfGroupsArea = makeMinTextFieldPanel(createByNumberPanel, "number of groups: ", 5);
	numberOfGroupsArea.addActionListener(this);

	primary.add(createByNumberPanel);



	// This must run after every text field exists, since setValues writes to all four; called
	// earlier it would hit a null field. The two fill calls then build the lists before pack sizes
	// the frame.
	setValues();
	fillGroupsPanel();
	fillStudentsPanel();



	pack();
    }



    /**
     * Set up the menu bar
     */
    private void setupMenuBar() {
	final JMenuBar menuBar = new JMenuBar();



	// Other action menu: remove students, create shares
	final JMenu actionMenu = new JMenu("Action");

	removeStudentsMenu = new JMenuItem("Remove Students");
	removeStudentsMenu.addActionListener(this);
	actionMenu.add(removeStudentsMenu);


	createSharesMenu = new JMenuItem("Create Shares");
	createSharesMenu.addActionListener(this);
	actionMenu.add(createSharesMenu);


	menuBar.add(actionMenu);



	// sort menu: one of sort by name, sort by group
	final JMenu sortMenu = new JMenu("Sort by");

	sortByNameMenu = new JMenuItem("Sort by name");
	sortByNameMenu.addActionListener(this);
	sortMenu.add(sortByNameMenu);

	sortByGroupMenu = new JMenuItem("Sort by group");
	sortByGroupMenu.addActionListener(this);
	sortMenu.add(sortByGroupMenu);


	menuBar.add(sortMenu);



	// distribute menu: how will the positions be split up?
	final JMenu distributeMenu = new JMenu("Distribute by");

	distributeBySizeMenu = new JMenuItem("Distribute by Size");
	distributeBySizeMenu.addActionListener(this);
	distributeMenu.add(distributeBySizeMenu);


	distributeByNumberMenu = new JMenuItem("Distribute by Number");
	distributeByNumberMenu.addActionListener(this);
	distributeMenu.add(distributeByNumberMenu);

	menuBar.add(distributeMenu);



	// help menu
	menuBar.add(Box.createHorizontalGlue());

	helpMenu = new MyJMenuButton("Help", this, menuBar);
	menuBar.add(helpMenu);



	setJMenuBar(menuBar);
    }



    /**
     * Adds a student to the list
     *
     * @param studentName the name of the student
     */
    public void addStudent(String studentName) {
	// This only updates info; the lists are not rebuilt until reset is called.
	info.addStudent(studentName);
    }


    /**
     * Set the group info based on the widget variables
     *
     * @return false if something is amiss
     */
    private boolean setNumberOfGroupsFromWidget() {
	final int num;
	try {
	    num = Integer.parseInt(numberOfGroupsArea.getText());
	    // A count of zero or less, or unparsable text, restores every widget to the stored values
	    // and aborts the distribution.
	    if (num <= 0) {
		setValues();
		return false;
	    }
	}
	catch (Exception e) {
	    setValues();
	    return false;
	}

	// info is forced and the window rebuilt only when the count really changes.
	if (num != info.getNumberOfGroups()) {
	    info.forceNumberOfGroups(num);
	    reset();
	    numberOfGroupsArea.setText("" + info.getNumberOfGroups());
	}

	return true;
    }


    /**
     * Sets the values based on the widgets
     *
     * @return false if there is a problem
     */
    private boolean setValuesFromWidgets() {
	final int min;
	final int pref;
	final int max;
	try {
	    min = Integer.parseInt(minSizeArea.getText());
	    pref = Integer.parseInt(preferredSizeArea.getText());
	    max = Integer.parseInt(maxSizeArea.getText());
	    // Sizes must satisfy 0 <= min <= pref <= max, for example 2, 3, 4; any other combination
	    // restores the last accepted values.
	    if (min < 0 || min > pref || pref > max) {
		// bad value
		setValues();
		return false;
	    }
	}
	catch (NumberFormatException e) {
	    // bad value
	    setValues();
	    return false;
	}

	// The new sizes are stored only after all three parse and pass the ordering check, so a
	// partial update never happens.
	minGroupSize = min;
	preferredGroupSize = pref;
	maxGroupSize = max;
	setValues();

	return true;
    }



    /**
     * Sets the widget values based on the private values
     */
    private void setValues() {
	numberOfGroupsArea.setText("" + info.getNumberOfGroups());
	minSizeArea.setText("" + minGroupSize);
	preferredSizeArea.setText("" + preferredGroupSize);
	maxSizeArea.setText("" + maxGroupSize);
    }



    /**
     * Resets the window
     */
    public void reset() {
	// Group membership and leaders are fixed in info before the panels are rebuilt, so the lists
	// show the adjusted state. pack then resizes the frame to the new row count.
	info.fixStudentGroups();
	info.fixGroupLeaders();
	fillGroupsPanel();
	fillStudentsPanel();
	pack();
	repaint();
    }



    /**
     * Create a panel, add a label and a text field to it, and add it
     * to a parent panel
     *
     * @param parent the parent to add this new panel to
     * @param label the label string
     * @param size the size of the text field
     * @return the new text field
     */
    private JTextField makeMinTextFieldPanel(JPanel parent, String label, int size) {
	final JPanel panel = new MyMinimumSizePanel();
	panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
	panel.add(new JLabel(label));
	final JTextField field = new MyTextField(size);
	panel.add(field);
	parent.add(panel);
	return field;
    }




    /**
     * Fill in the students information panel
     */
    private void fillStudentsPanel() {
	final int size = info.getNumberOfStudents();
	studentListPanel.removeAll();


	final GridBagLayout gridBag = new GridBagLayout();
	final GridBagConstraints c  = new GridBagConstraints();

	c.insets.left = 3;
	c.insets.right = 3;
	c.insets.top = 0;
	c.insets.bottom = 0;
	c.weightx = 0;
	c.fill = GridBagConstraints.HORIZONTAL;

	studentListPanel.setLayout(gridBag);


	// the first label ("students") and the column headers
	c.gridx = 0;
	c.gridy = 0;
	c.gridwidth = 2;
	final JLabel sLabel = new JLabel("Students", SwingConstants.CENTER);

	gridBag.setConstraints(sLabel, c);
	studentListPanel.add(sLabel);

	c.gridwidth = 1;
	c.gridx = 0; c.gridy++;
	final JLabel grpLabel = new JLabel("Group");

	gridBag.setConstraints(grpLabel, c);
	studentListPanel.add(grpLabel);

	c.gridx = 1;
	c.weightx = 1;
	final JLabel nLabel = new JLabel("Name");

	gridBag.setConstraints(nLabel, c);
	studentListPanel.add(nLabel);
	c.weightx = 0;



	final int[] order;
	if (sortType == SORT_BY_NAME) {
	    order = sortByName();
	}
	else if (sortType == SORT_BY_GROUP) {
	    order = sortByGroup();
	}
	else {
	    order = sortNone();
	}

	// create the student rows, placed by their sorted position
	final int initY = c.gridy + 1;
	final int finalY = c.gridy + 1 + size;
	for (int i=0; i<size; i++) {
	    // group label
	    final int groupNumber = info.getStudentGroup(i);
	    final JLabel groupLabel = new JLabel("" + groupToString(groupNumber),
		SwingConstants.RIGHT);
	    // order[i] is the sorted row offset for student i, so students are added in index order
	    // but shown in sorted order.
	    c.gridx = 0; c.gridy = initY + order[i];
	    c.weightx = 0;
	    c.weighty = 0;
	    gridBag.setConstraints(groupLabel, c);
	    studentListPanel.add(groupLabel);

	    // name label
	    final JLabel nameLabel = new JLabel(info.getStudentName(i));
	    nameLabel.addMouseListener(new NameLabelMouseListener(i));

	    // In the selected group, its leader is drawn green and the other members red.
	    if (groupNumber == selectedGroupNumber) {
		if (info.isGroupLeader(i)) {
		    nameLabel.setForeground(leaderColor);
		}
		else {
		    nameLabel.setForeground(selectedColor);
		}
	    }

	    // With the leader selection, every leader in any group is drawn green.
	    if (selectedGroupNumber == LEADER_SELECTION && info.isGroupLeader(i)) {
		nameLabel.setForeground(leaderColor);
	    }

	    c.gridx = 1;
	    c.weightx = 1;
	    gridBag.setConstraints(nameLabel, c);
	    studentListPanel.add(nameLabel);
	    c.weightx = 0;
	}

	// and gobble the last row
	c.gridx = 0; c.gridy = finalY;
	c.weighty = 1;
	final JLabel fLabel = new JLabel(" ");
	gridBag.setConstraints(fLabel, c);
	studentListPanel.add(fLabel);

    }




    /**
     * Keeps the students in their original order
     */
    private int[] sortNone() {
	// The identity order, where each student keeps its own index as its row offset.
	final int[] order = new int[info.getNumberOfStudents()];
	for (int i=0; i<order.length; i++) {
	    order[i] = i;
	}
	return order;
    }



    /**
     * Sort by name
     */
    private int[] sortByName() {
	final int[] order = new int[info.getNumberOfStudents()];
	for (int i=0; i<order.length; i++) {
	    order[i] = i;
	}
	selectionSortName(order);

	// order[k] is the student at sorted rank k; the inverse maps each student to its rank, which
	// is what fillStudentsPanel uses as a row offset. For names C, A, B, order is [1, 2, 0] and
	// inverse is [2, 0, 1], so student 0 lands two rows below the first student row.
	final int[] inverse = new int[order.length];
	for (int i=0; i<order.length; i++) {
	    inverse[order[i]] = i;
	}

	return inverse;
    }
    /**
     * Selection sort over student indices, n squared comparisons; only the index array is
     * permuted, and the student data is left in place.
     */
    private void selectionSortName(int[] list) {
	for (int index=0; index<list.length-1; index++) {
	    int min = findMinPositionName(list, index);
	    final int temp = list[min];
	    list[min] = list[index];
	    list[index] = temp;
	}
    }
    private int findMinPositionName(int[] list, int start) {
	int min = start;
	for (int scan=start+1; scan<list.length; scan++) {
	    // String.compareTo orders by character value, so uppercase names sort before lowercase
	    // ones. The strict comparison keeps the earliest of equal names as the minimum.
	    if (info.getStudentName(list[min]).compareTo(info.getStudentName(list[scan])) > 0) {
		min = scan;
	    }
	}
	return min;
    }



    /**
     * Sort by group name
     */
    private int[] sortByGroup() {
	final int[] order = new int[info.getNumberOfStudents()];
	for (int i=0; i<order.length; i++) {
	    order[i] = i;
	}
	selectionSortGroup(order);

	final int[] inverse = new int[order.length];
	for (int i=0; i<order.length; i++) {
	    inverse[order[i]] = i;
	}

	return inverse;
    }
    private void selectionSortGroup(int[] list) {
	for (int index=0; index<list.length-1; index++) {
	    int min = findMinPositionGroup(list, index);
	    final int temp = list[min];
	    list[min] = list[index];
	    list[index] = temp;
	}
    }
    private int findMinPositionGroup(int[] list, int start) {
	int min = start;
	for (int scan=start+1; scan<list.length; scan++) {
	    if (info.compareGroups(list[min], list[scan]) > 0) {
		min = scan;
	    }
	}
	return min;
    }




    /**
     * Convert int to string for group presentation purposes
     *
     * @param n the number
     * @return the (unassigned) number group
     */
    private String groupToString(int n) {
	// Negative numbers mean no group and show as blank; others are shown one-based, so group 0
	// reads "1".
	if (n < 0) {
	    return "";
	}
	return "" + (n+1);
    }


    /**
     * Fills in the groups information panel
     */
    private void fillGroupsPanel() {
	final int size = info.getNumberOfGroups();
	groupListPanel.removeAll();


	final GridBagLayout gridBag = new GridBagLayout();
	final GridBagConstraints c  = new GridBagConstraints();

	c.insets.left = 3;
	c.insets.right = 3;
	c.insets.top = 0;
	c.insets.bottom = 0;
	c.weightx = 0;
	c.fill = GridBagConstraints.HORIZONTAL;

	groupListPanel.setLayout(gridBag);


	// the first label ("groups") and the column headers
	c.gridx = 0;
	c.gridy = 0;
	c.gridwidth = 3;

	final JLabel gLabel = new JLabel("Groups", SwingConstants.CENTER);
	// Clicking the title or the Name header clears the selection.
	gLabel.addMouseListener(new GroupNameMouseListener(NO_SELECTION));

	gridBag.setConstraints(gLabel, c);
	groupListPanel.add(gLabel);


	c.gridwidth = 1;
	c.gridx = 0; c.gridy++;

	final JLabel numLabel = new JLabel("Num");
	gridBag.setConstraints(numLabel, c);
	groupListPanel.add(numLabel);

	c.gridx = 1;
	final JLabel sLabel = new JLabel("Size");
	gridBag.setConstraints(sLabel, c);
	groupListPanel.add(sLabel);

	c.gridx = 2;
	c.weightx = 1;
	final JLabel nLabel = new JLabel("Name");
	nLabel.addMouseListener(new GroupNameMouseListener(NO_SELECTION));

	gridBag.setConstraints(nLabel, c);
	groupListPanel.add(nLabel);
	c.weightx = 0;


	// the group labels
	for (int i=0; i<size; i++) {
	    final JLabel whichLabel = new JLabel("" + (i+1), SwingConstants.RIGHT);
	    c.gridx = 0; c.gridy++; 
	    c.weightx = 0;
	    c.weighty = 0;
	    gridBag.setConstraints(whichLabel, c);
	    groupListPanel.add(whichLabel);

	    final JLabel sizeLabel = new JLabel("" + info.getGroupSize(i), SwingConstants.RIGHT);
	    // In leader mode, a green size marks a group that still has no leader.
	    if (selectedGroupNumber == LEADER_SELECTION && !info.hasGroupLeader(i)) {
		sizeLabel.setForeground(leaderColor);
	    }
	    c.gridx = 1;
	    gridBag.setConstraints(sizeLabel, c);
	    groupListPanel.add(sizeLabel);

	    final JLabel nameLabel = new JLabel(info.getGroupName(i));
	    nameLabel.addMouseListener(new GroupNameMouseListener(i));
	    if (i == selectedGroupNumber) {
		nameLabel.setForeground(selectedColor);
	    }
	    c.gridx = 2;
	    c.weightx = 1;
	    gridBag.setConstraints(nameLabel, c);
	    groupListPanel.add(nameLabel);
	    c.weightx = 0;
	}


	// unassigned
	JLabel whichLabel = new JLabel("");
	c.gridx = 0; c.gridy++;
	c.weightx = 0;
	c.weighty = 0;
	gridBag.setConstraints(whichLabel, c);
	groupListPanel.add(whichLabel);

	JLabel sizeLabel = new JLabel("" + info.getUnassignedSize(), SwingConstants.RIGHT);
	c.gridx = 1;
	gridBag.setConstraints(sizeLabel, c);
	groupListPanel.add(sizeLabel);

	JLabel nameLabel = new JLabel("unassigned");
	if (selectedGroupNumber == UNASSIGNED_SELECTION) {
	    nameLabel.setForeground(selectedColor);
	}
	nameLabel.addMouseListener(new GroupNameMouseListener(UNASSIGNED_SELECTION));
	c.gridx = 2;
	c.weightx = 1;
	gridBag.setConstraints(nameLabel, c);
	groupListPanel.add(nameLabel);
	c.weightx = 0;



	// the leaders
	whichLabel = new JLabel("");
	c.gridx = 0; c.gridy++;
	c.weightx = 0;
	c.weighty = 0;
	gridBag.setConstraints(whichLabel, c);
	groupListPanel.add(whichLabel);

	sizeLabel = new JLabel("" + info.getLeaderCount(), SwingConstants.RIGHT);
	c.gridx = 1;
	gridBag.setConstraints(sizeLabel, c);
	groupListPanel.add(sizeLabel);

	nameLabel = new JLabel("group leaders");
	if (selectedGroupNumber == LEADER_SELECTION) {
	    nameLabel.setForeground(leaderColor);
	}
	nameLabel.addMouseListener(new GroupNameMouseListener(LEADER_SELECTION));
	c.gridx = 2;
	c.weightx = 1;
	gridBag.setConstraints(nameLabel, c);
	groupListPanel.add(nameLabel);
	c.weightx = 0;



	// and gobble the last row
	c.gridx = 0; c.gridy++;
	c.weighty = 1;
	final JLabel fLabel = new JLabel(" ");
	gridBag.setConstraints(fLabel, c);
	groupListPanel.add(fLabel);
    }



    /**
     * Button listener
     */
    public void actionPerformed(ActionEvent event) {
	// Each widget is a distinct source, so at most one of the following branches runs per event.
	final Object source = event.getSource();
	if (source == groupNameArea) {
	    String s = groupNameArea.getText();
	    // Blank input puts back the current name, and an unchanged name skips the rebuild.
	    s = s.trim();
	    if (s.length() == 0) {
		groupNameArea.setText(info.getGroupName());
		return;
	    }
	    if (s.equals(info.getGroupName())) {
		return;
	    }
	    info.setGroupName(s);
	    // The per-group names are rebuilt from the new base name before the title and lists are
	    // refreshed.
	    info.resetGroupNames();
	    setTitle("Group Manager for " + s);
	    reset();
	}


	if (source == numberOfGroupsArea) {
	    // The selection switches to group leaders before the text is parsed, so it changes even
	    // when the input is rejected.
	    selectedGroupNumber = LEADER_SELECTION;
	    final String s = numberOfGroupsArea.getText();
	    final int val;
	    try {
		val = Integer.parseInt(s);
		// Zero is accepted here, unlike setNumberOfGroupsFromWidget, which rejects anything below
		// one.
		if (val < 0) {
		    // nope (zeroes are okay)
		    numberOfGroupsArea.setText("" + info.getNumberOfGroups());
		    return;
		}
		// it's good
		info.forceNumberOfGroups(val);
		reset();
		// The field is rewritten from info afterwards, so it shows the count that info holds
		// rather than the typed text.
		numberOfGroupsArea.setText("" + info.getNumberOfGroups());
	    }
	    catch (NumberFormatException e) {
		// incorrect number, quit and reset value
		numberOfGroupsArea.setText("" + info.getNumberOfGroups());
		return;
	    }
	}


	if (source == distributeByNumberButton) {
	    // redistribute by number
	    if (!setNumberOfGroupsFromWidget()) {
		return;
	    }
	    // The group count was just stored in info, and the students are then spread across that
	    // many groups.
	    info.distributeByGroupSize();
	    reset();
	}

	if (source == distributeBySizeButton) {
	    // redistribute by size, first set all the values
	    if (!setValuesFromWidgets()) {
		// incorrect sizes
		return;
	    }
	    setValues();
	    // The three sizes were checked and stored by setValuesFromWidgets just above.
	    info.distributeBySize(minGroupSize, preferredGroupSize, maxGroupSize);
	    reset();
	}

	if (source == removeStudentsMenu) {
	    info.clear();
	    reset();
	}

	if (source == createSharesMenu) {
	    // create shares
	    if (callback == null) {
		return;
	    }
	    final String command = callback.getCreateSharesCommand(info);
	    // A command starting with "Error" stops the action before createShares is called.
	    if (command.startsWith("Error")) {
		return;
	    }
	    callback.createShares(this, command, info);
	}


	if (source == minSizeArea || source == preferredSizeArea || source == maxSizeArea) {
	    fixGroupSizes();
	}

	// The two distribute menu items keep exactly one of the two creation panels visible.
	if (source == distributeBySizeMenu) {
	    createByNumberPanel.setVisible(false);
	    createBySizePanel.setVisible(true);
	}

	if (source == distributeByNumberMenu) {
	    createByNumberPanel.setVisible(true);
	    createBySizePanel.setVisible(false);
	}

	if (source == sortByNameMenu) {
	    sortType = SORT_BY_NAME;
	    reset();
	}

	if (source == sortByGroupMenu) {
	    sortType = SORT_BY_GROUP;
	    reset();
	}
    }



    /**
     * One of the sizes was messed with, make
     * sure it's okay
     */
    private void fixGroupSizes() {
	try {
	    final int min = Integer.parseInt(minSizeArea.getText());
	    final int pref = Integer.parseInt(preferredSizeArea.getText());
	    final int max = Integer.parseInt(maxSizeArea.getText());
	    // Same rule as setValuesFromWidgets. Bad text falls through to setValues below, which puts
	    // back the last accepted values.
	    if (min < 0 || min > pref || pref > max) {
		// some nonsense
		// restore
		setValues();
		return;
	    }
	    // fix
	    minGroupSize = min;
	    preferredGroupSize = pref;
	    maxGroupSize = max;
	}
	catch (NumberFormatException e) {
	    // forget it
	}
	setValues();
    }



    /**
     * Listener for a click on group names
     */
    private class GroupNameMouseListener implements MouseListener {
	int whichGroup;

	public GroupNameMouseListener(int whichGroup) {
	    this.whichGroup = whichGroup;
	}

	public void mouseClicked(MouseEvent event){}
	public void mouseEntered(MouseEvent event) {}
	public void mouseExited(MouseEvent event) {}
	public void mousePressed(MouseEvent event) {
	    // The action happens on press, not click, and the whole window is rebuilt so the colours
	    // follow the new selection.
	    selectedGroupNumber = whichGroup;
	    reset();
	}
	public void mouseReleased(MouseEvent event) {}
    }


    /**
     * Listener from one of the students names
     */
    private class NameLabelMouseListener extends MouseAdapter {
	int which;

	public NameLabelMouseListener(int which) {
	    this.which = which;
	}

	public void mousePressed(MouseEvent event) {
	    // A student press depends on the current selection: set a leader, unassign, or move to the
	    // selected group. With nothing selected it does nothing.
	    if (selectedGroupNumber == LEADER_SELECTION) {
		info.setAsGroupLeader(which);
		reset();
	    } else if (selectedGroupNumber == UNASSIGNED_SELECTION) {
		// -1 marks the student as not in any group
		info.setStudentGroup(which, -1);
		reset();
	    }
	    else if (selectedGroupNumber != NO_SELECTION && selectedGroupNumber >= 0) {
		info.setStudentGroup(which, selectedGroupNumber);
		reset();
	    }
	}
    }


    /**
     * Text field whose background color is white if the value
     * was set, otherwise it's cyan (edited but not yet set)
     */
    private class MyTextField extends JTextField implements DocumentListener {
	/**
	 * The two backgrounds
	 */
	private final Color normColor = Color.white;
	private final Color tempColor = Color.cyan;

	public MyTextField(int n) {
	    super(n);
	    // Any edit turns the field cyan until a value is committed through setText.
	    getDocument().addDocumentListener(this);
	}

	public void setText(String s) {
	    super.setText(s);
	    // super.setText fires document events that turn the field cyan; setting white afterwards
	    // marks the value as committed. So setValues leaves every field white.
	    setBackground(normColor);
	}

	public void changedUpdate(DocumentEvent event) {
	    setBackground(tempColor);
	}

	public void insertUpdate(DocumentEvent event) {
	    setBackground(tempColor);
	}

	public void removeUpdate(DocumentEvent event) {
	    setBackground(tempColor);
	}
    }





    /**
     * Scroll pane that prefers to be a bit wider
     */
    private class WideScrollPane extends JScrollPane {
	/**
	 * The view of the scroll pane
	 */
	private Component view;


	/**
	 * Constructor with a view
	 *
	 * @param view the view
	 */
	public WideScrollPane(Component view) {
	    super(view);
	    this.view = view;
	}


	/**
	 * Slightly larger preferred size
	 */
	public Dimension getPreferredSize() {
	    // Takes the view's preferred size and adds room around it: 30 pixels of width and 5 of
	    // height.
	    Dimension dim = view.getPreferredSize();
	    dim.width += 30;
	    dim.height += 5;
	    return dim;
	}


	/**
	 * Maximum is the preferred size
	 */
	public Dimension getMaximumSize() {
	    // The maximum equals the preferred size, so box layouts do not stretch the pane beyond it.
	    return getPreferredSize();
	}
    }




    public void jMenuButtonAction(String command, Object source) {
    }

}
