/*
 * Shows the shared DebugTrace list as an HTML table in a read-only editor pane and rebuilds it
 * only when Refresh, Clear or a filter move or edit asks for it. Detail menu flags pick the
 * columns and stack-trace fields that update() writes. An ordered list of TraceFilter rules,
 * edited in a separate grid frame, decides which entries are shown. When a callback is given, a
 * Remote menu sends trace-type, clear and per-student requests through it. A static registry of
 * open frames lets setStudentList rebuild every frame's Students panel.
 */
package edu.solrovex.cs.classque.common;

import edu.solrovex.cs.classque.common.query.Query;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Frame that displays the debug trace, with detail options and filters.
 */
public class TraceFrame extends JFrame
		implements ClassqueValues, ClassqueSwingValues, ActionListener, FloatingDialogCallback,
			MyJMenuButtonListener, HyperlinkListener {

	/**
	 * Prefix of the href on each Export link; hyperlinkUpdate strips it and reads
	 * "entryIndex:frameIndex" from the rest.
	 */
	private static final String EXPORT_LINK_STRING = "EEE:;";

	/**
	 * The File, Clear and Detail handlers compare a clicked item's current text against these
	 * labels, so a label must not be changed without its matching comparison.
	 */
	private static final String MENU_FILE_SAVE_STRING = "Save";
	private static final String MENU_FILE_CLEAR_ALL_STRING = "All";
	private static final String MENU_FILE_CLEAR_STRING = "Clear";

	private static final String MENU_FILE_CLEAR_SERVER_STRING = "Server";
	private static final String MENU_FILE_CLEAR_TEACHER_STRING = "All Teachers";
	private static final String MENU_FILE_CLEAR_STUDENT_STRING = "All Students";

	private static final int MENU_DETAIL_MESSAGE_INDEX = 0;
	private static final String MENU_DETAIL_SHOW_MESSAGE_STRING = "Show Message";
	private static final String MENU_DETAIL_HIDE_MESSAGE_STRING = "Hide Message";

	private static final int MENU_DETAIL_PRIMARY_KEY_INDEX = 1;
	private static final String MENU_DETAIL_SHOW_PRIMARY_KEY_STRING = "Show Primary Key";
	private static final String MENU_DETAIL_HIDE_PRIMARY_KEY_STRING = "Hide Primary Key";

	private static final int MENU_DETAIL_SECONDARY_KEY_INDEX = 2;
	private static final String MENU_DETAIL_SHOW_SECONDARY_KEY_STRING = "Show Secondary Key";
	private static final String MENU_DETAIL_HIDE_SECONDARY_KEY_STRING = "Hide Secondary Key";

	private static final int MENU_DETAIL_TIME_INDEX = 3;
	private static final String MENU_DETAIL_SHOW_TIME_STRING = "Show Time";
	private static final String MENU_DETAIL_HIDE_TIME_STRING = "Hide Time";

	private static final int MENU_DETAIL_THREAD_INDEX = 4;
	private static final String MENU_DETAIL_SHOW_THREAD_STRING = "Show Thread";
	private static final String MENU_DETAIL_HIDE_THREAD_STRING = "Hide Thread";

	// skipping item 5 because that's a separator

	private static final int MENU_DETAIL_TRACE_INDEX = 6;
	private static final String MENU_DETAIL_SHOW_TRACE_STRING = "Show Trace";
	private static final String MENU_DETAIL_HIDE_TRACE_STRING = "Hide Trace";

	private static final int MENU_DETAIL_TRACE_ALL_INDEX = 7;
	private static final String MENU_DETAIL_SHOW_TRACE_ALL_STRING = "     Full Trace";
	private static final String MENU_DETAIL_HIDE_TRACE_ALL_STRING = "     Partial Trace";

	private static final int MENU_DETAIL_TRACE_SUMMARY_INDEX = 8;
	private static final String MENU_DETAIL_SHOW_TRACE_SUMMARY_STRING = "     Show Trace Summary";
	private static final String MENU_DETAIL_HIDE_TRACE_SUMMARY_STRING = "     Hide Trace Summary";

	private static final int MENU_DETAIL_CLASS_INDEX = 9;
	private static final String MENU_DETAIL_SHOW_CLASS_STRING = "     Show Class";
	private static final String MENU_DETAIL_HIDE_CLASS_STRING = "     Hide Class";

	private static final int MENU_DETAIL_FILE_INDEX = 10;
	private static final String MENU_DETAIL_SHOW_FILE_STRING = "     Show File";
	private static final String MENU_DETAIL_HIDE_FILE_STRING = "     Hide File";

	private static final int MENU_DETAIL_LINE_NUMBER_INDEX = 11;
	private static final String MENU_DETAIL_SHOW_LINE_NUMBER_STRING = "     Show Line Number";
	private static final String MENU_DETAIL_HIDE_LINE_NUMBER_STRING = "     Hide Line Number";

	private static final int MENU_DETAIL_METHOD_INDEX = 12;
	private static final String MENU_DETAIL_SHOW_METHOD_STRING = "     Show Method";
	private static final String MENU_DETAIL_HIDE_METHOD_STRING = "     Hide Method";

	private static final int MENU_DETAIL_TRACE_EXPORT_INDEX = 13;
	private static final String MENU_DETAIL_SHOW_TRACE_EXPORT_STRING = "     Show Export";
	private static final String MENU_DETAIL_HIDE_TRACE_EXPORT_STRING = "     Hide Export";

	/**
	 * Pseudo-choices added after the known names in the thread and key pop-ups: "all" clears the
	 * field to null and "custom" opens a text entry.
	 */
	private static final String ALL_STRING = "all";
	private static final String CUSTOM_STRING = "custom";

	private static final String MENU_DETAIL_DISMISS_STRING = "Dismiss";

	/**
	 * Rewritten in full by update() and set non-editable, so the Export links can fire hyperlink
	 * events.
	 */
	private JEditorPane area;
	private JButton newFilterButton;

	/**
	 * Ordered rules; filterEntry uses the first one that matches, so list position is meaningful
	 * and the up/down buttons change results.
	 */
	private ArrayList<TraceFilter> filters;

	private JFrame filtersFrame = null;
	private JPanel filtersPanel;

	/**
	 * One shared pop-up reference; every filter-row listener closes it first, so at most one
	 * choice pop-up is open at a time.
	 */
	private FloatingDialog lastFloatingDialog = null;

	/**
	 * Per-row buttons, rebuilt with the filters list on every fillFiltersFrame call so index i
	 * always refers to filters.get(i).
	 */
	private JButton[] upButtons;
	private JButton[] downButtons;

	private JButton[] key1Buttons;
	private JButton[] key2Buttons;
	private JButton[] threadButtons;

	private GridBagLayout filterLayout;
	private GridBagConstraints filterConstraints;

	private JMenu detailMenu;

	private boolean showMessage = true;
	private boolean showPrimaryKey = true;
	private boolean showSecondaryKey = true;
	private boolean showTrace = true;
	private boolean showTraceSummary = false;
	private boolean showTraceClass = false;
	private boolean showTraceFile = true;
	private boolean showTraceLineNumber = true;
	private boolean showTraceMethod = true;
	private boolean showTime = true;
	private boolean showThread = true;

	private boolean showTraceExport = true;

	/**
	 * When false, stack frames with no file name are left out of the trace rows.
	 */
	private boolean showTraceAll = false;

	private JMenu studentMenu;
	private JMenu teacherMenu;

	/**
	 * One box per name in the static students list, rebuilt by makeStudentMenu; a box's text is
	 * the name sent to the callback.
	 */
	private ArrayList<JCheckBox> studentCheckboxes;

	private JCheckBox studentTraceOffCheckbox;
	private JCheckBox studentTraceMessageCheckbox;
	private JCheckBox studentTraceThreadCheckbox;
	private JCheckBox studentTraceFullCheckbox;

	private JCheckBox studentShowTraceCheckbox;

	private JButton studentOkButton;
	private JButton studentCancelButton;

	/**
	 * Hidden menu that the student OK and Cancel handlers click to dismiss the open Students
	 * panel.
	 */
	private JMenu fakeMenu;

	private MyJMenuButton filtersMenu;

	/**
	 * Distinct names gathered from the whole trace list, including entries hidden by filters, each
	 * time update() runs; they feed the thread and key pop-ups.
	 */
	private ArrayList<String> threadNames;
	private ArrayList<String> key1Names;
	private ArrayList<String> key2Names;

	private MyJMenuButton refreshMenu;
	private MyJMenuButton listRefreshMenu;

	/**
	 * Null disables the Remote menu, Refresh Lists and the Students panel, and every callback call
	 * sits behind one of those controls.
	 */
	private TraceFrameCallback callback = null;
	
	// A list of student names for the students menu
	private static ArrayList<String> students = new ArrayList<String>();
	/**
	 * Every constructed frame registers here and dispose() removes it; access goes through the
	 * synchronized static methods.
	 */
	private static ArrayList<TraceFrame> instances = new ArrayList<TraceFrame>();

	/**
	 * Creates a trace frame.
	 * 
	 * @param x
	 *            the x position of the frame
	 * @param y
	 *            the y position of the frame
	 * @param callback
	 *            the callback for remote trace operations, or null for none
	 */
	public TraceFrame(int x, int y, TraceFrameCallback callback) {
		// The constructor does not fill the Students panel, so it stays empty until setStudentList
		// is called.
		super("Trace Frame");

		ClassqueSwingUtility.setStandardFrameIcon(this);

		this.callback = callback;

		filters = new ArrayList<TraceFilter>();

		threadNames = new ArrayList<String>();
		key1Names = new ArrayList<String>();
		key2Names = new ArrayList<String>();

		studentCheckboxes = new ArrayList<JCheckBox>();

		// The menu bar is built before the layout, because setupLayout makes the frame visible.
		setJMenuBar(setupMenubar());

		setupLayout();
		
		ClassqueSwingUtility.setFrameLocation(this, x, y);
		
		// Registration comes last, so setStudentList only reaches frames whose menus already
		// exist.
		addInstance(this);
	}
	
	/**
	 * Synchronized on the class, like setStudentList, so the registry is not changed while student
	 * panels are being rebuilt.
	 */
	public static synchronized void addInstance(TraceFrame frame) {
		instances.add(frame);
	}
	
	public static synchronized void removeInstance(TraceFrame frame) {
		instances.remove(frame);
	}
	
	/**
	 * This sets the list of student names.  If called while there is a menu built,
	 * it will destroy it and regenerate the menu.  
	 */
	public static synchronized void setStudentList( ArrayList<String> tokens ) {
		// Copies the tokens instead of keeping the caller's list, then rebuilds the panel in every
		// registered frame while still holding the class lock.
		students.clear();
		for( int i=0; i<tokens.size(); i++ ) {
			students.add(tokens.get(i));
		}
		setStudentPanels();
	}
	
	/**
	 * Called only from setStudentList, so it runs under the class lock that guards instances.
	 */
	private static void setStudentPanels() {
		for( int i=0; i<instances.size(); i++ ) {
			instances.get(i).makeStudentMenu();
		}
	}
	/**
	 * Unregisters before the Swing dispose, so a later setStudentList no longer rebuilds this
	 * frame's menu.
	 */
	@Override
	public void dispose() {
		removeInstance(this);
		super.dispose();
	}

	/**
	 * Builds a fresh panel each call with the student name list on the left and the trace-type,
	 * Show Trace, OK and Cancel controls on the right, and replaces the menu contents with it.
	 */
	private void makeStudentMenu() {
		// Without a callback no Students menu exists, so there is nothing to rebuild.
		if (studentMenu == null) {
			return;
		}
		Border simpleLineBorder = ClassqueSwingUtility.makeTripleBorder(4, standardBackground, 1,
				standardLineBorderColor, 4);

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		JPanel sPanel = new JPanel();
		sPanel.setLayout(new BoxLayout(sPanel, BoxLayout.Y_AXIS));


		JPanel aPanel = ClassqueSwingUtility.makeVerticalBoxPanel();
		
		studentTraceOffCheckbox = new JCheckBox("Trace Off");
		studentTraceOffCheckbox.addActionListener(this);
		aPanel.add(studentTraceOffCheckbox);

		studentTraceMessageCheckbox = new JCheckBox("Trace Message");
		studentTraceMessageCheckbox.addActionListener(this);
		aPanel.add(studentTraceMessageCheckbox);

		studentTraceThreadCheckbox = new JCheckBox("Trace Thread");
		studentTraceThreadCheckbox.addActionListener(this);
		aPanel.add(studentTraceThreadCheckbox);

		studentTraceFullCheckbox = new JCheckBox("Trace Full");
		studentTraceFullCheckbox.addActionListener(this);
		aPanel.add(studentTraceFullCheckbox);

		aPanel.add(Box.createVerticalStrut(10));

		studentShowTraceCheckbox = new JCheckBox("Show Trace");
		studentShowTraceCheckbox.addActionListener(this);
		aPanel.add(studentShowTraceCheckbox);

		aPanel.add(Box.createVerticalStrut(10));

		studentOkButton = new MyJButton("OK");
		studentOkButton.addActionListener(this);
		aPanel.add(studentOkButton);

		aPanel.add(Box.createVerticalStrut(10));
		studentCancelButton = new MyJButton("Cancel");
		studentCancelButton.addActionListener(this);
		aPanel.add(studentCancelButton);

		// Old boxes are dropped, so any selections made before the rebuild are lost.
		studentCheckboxes.clear();
		for (int j = 0; j < students.size(); j++) {
			JCheckBox cbox = new JCheckBox(students.get(j));
			sPanel.add(cbox);
			studentCheckboxes.add(cbox);
		}

		JScrollPane sPane = new JScrollPane(sPanel);

		JPanel ssPanel = new MyScrollPanelHolder(150, 30);
		ssPanel.setLayout(new GridLayout(1, 1));

		aPanel.setBorder(simpleLineBorder);

		ssPanel.add(sPane);

		JPanel stPanel = ClassqueSwingUtility.makeVerticalBoxPanel();

		stPanel.add(ssPanel);
		stPanel.add(Box.createVerticalGlue());

		panel.add(stPanel);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(aPanel);

		// Removing first keeps a rebuild from stacking a second panel in the menu.
		studentMenu.removeAll();
		studentMenu.add(panel);
	}

	/**
	 * Each JMenuItemWithType carries a type number (0 File, 1 Detail, 8 Remote Clear, 3/5/6/7
	 * Remote Trace Type) that MenuActionListener uses to route the click.
	 */
	private JMenuBar setupMenubar() {
		JMenu remoteMenu = null;
		JMenu remoteTypeMenu = null;
		JMenu remoteClearMenu = null;

		ActionListener listener = new MenuActionListener();
		JMenuBar menuBar = new JMenuBar();

		JMenu fileMenu = new JMenu("File");
		menuBar.add(fileMenu);

		JMenu traceMenu = new JMenu("Trace Type");
		menuBar.add(traceMenu);

		// The Remote menu and its Students and Teachers submenus exist only with a callback, so
		// studentMenu stays null otherwise.
		if (callback != null) {
			remoteMenu = new JMenu("Remote");
			menuBar.add(remoteMenu);

			remoteTypeMenu = new JMenu("Trace Type");
			remoteMenu.add(remoteTypeMenu);

			remoteClearMenu = new JMenu("Clear");
			remoteMenu.add(remoteClearMenu);

			studentMenu = new JMenu("Students");
			remoteMenu.add(studentMenu);
			teacherMenu = new JMenu("Teachers");
			remoteMenu.add(teacherMenu);
		}

		detailMenu = new JMenu("Detail");
		menuBar.add(detailMenu);

		// MyJMenuButton entries report to jMenuButtonAction, which tells them apart by source
		// object.
		filtersMenu = new MyJMenuButton("Filters", this, menuBar);
		menuBar.add(filtersMenu);
		// The glue pushes the hidden Fake menu and the Refresh buttons to the right end of the
		// bar.
		menuBar.add(Box.createHorizontalGlue());
		fakeMenu = new JMenu("Fake");
		menuBar.add(fakeMenu);
		fakeMenu.setVisible(false);

		if (callback != null) {
			listRefreshMenu = new MyJMenuButton("Refresh Lists", this, menuBar);
			menuBar.add(listRefreshMenu);
		}

		refreshMenu = new MyJMenuButton("Refresh", this, menuBar);
		menuBar.add(refreshMenu);

		addMenuItem(fileMenu, MENU_FILE_SAVE_STRING, 0, listener);
		addMenuItem(fileMenu, MENU_FILE_CLEAR_STRING, 0, listener);

		if (callback != null) {
			// Items of type 8 reach MenuActionListener but match none of its branches.
			addMenuItem(remoteClearMenu, MENU_FILE_CLEAR_ALL_STRING, 8, listener);
			addMenuItem(remoteClearMenu, MENU_FILE_CLEAR_SERVER_STRING, 8, listener);
			addMenuItem(remoteClearMenu, MENU_FILE_CLEAR_TEACHER_STRING, 8, listener);
			addMenuItem(remoteClearMenu, MENU_FILE_CLEAR_STUDENT_STRING, 8, listener);
			// The submenu titles reuse the Clear labels, and the type number (3, 5, 6 or 7) is
			// what tells the callback which target the level applies to.
			setupTraceTypeMenu(remoteTypeMenu, 3, MENU_FILE_CLEAR_ALL_STRING, listener);
			setupTraceTypeMenu(remoteTypeMenu, 5, MENU_FILE_CLEAR_SERVER_STRING, listener);
			setupTraceTypeMenu(remoteTypeMenu, 6, MENU_FILE_CLEAR_TEACHER_STRING, listener);
			setupTraceTypeMenu(remoteTypeMenu, 7, MENU_FILE_CLEAR_STUDENT_STRING, listener);
		}

		addMenuItem(detailMenu, MENU_DETAIL_SHOW_MESSAGE_STRING, 1, listener);
		addMenuItem(detailMenu, MENU_DETAIL_SHOW_PRIMARY_KEY_STRING, 1, listener);
		addMenuItem(detailMenu, MENU_DETAIL_SHOW_SECONDARY_KEY_STRING, 1, listener);
		addMenuItem(detailMenu, MENU_DETAIL_SHOW_TIME_STRING, 1, listener);
		addMenuItem(detailMenu, MENU_DETAIL_SHOW_THREAD_STRING, 1, listener);
		detailMenu.addSeparator();
		addMenuItem(detailMenu, MENU_DETAIL_SHOW_TRACE_STRING, 1, listener);
		addMenuItem(detailMenu, MENU_DETAIL_SHOW_TRACE_ALL_STRING, 1, listener);
		addMenuItem(detailMenu, MENU_DETAIL_SHOW_TRACE_SUMMARY_STRING, 1, listener);
		addMenuItem(detailMenu, MENU_DETAIL_SHOW_CLASS_STRING, 1, listener);
		addMenuItem(detailMenu, MENU_DETAIL_SHOW_FILE_STRING, 1, listener);
		addMenuItem(detailMenu, MENU_DETAIL_SHOW_LINE_NUMBER_STRING, 1, listener);
		addMenuItem(detailMenu, MENU_DETAIL_SHOW_METHOD_STRING, 1, listener);
		addMenuItem(detailMenu, MENU_DETAIL_SHOW_TRACE_EXPORT_STRING, 1, listener);
		detailMenu.addSeparator();
		addMenuItem(detailMenu, MENU_DETAIL_DISMISS_STRING, 1, listener);
		// Must run after every Detail item is added, since it fetches items by fixed index.
		fixMenuBar();
		return (menuBar);
	}

	/**
	 * Four level items with the same type; the listener tells the level apart by the item text
	 * alone.
	 */
	private void setupTraceTypeMenu(JMenu parentMenu, int type, String title, ActionListener listener) {
		JMenu menu = new JMenu(title);
		parentMenu.add(menu);
		addMenuItem(menu, "Trace Off", type, listener);
		addMenuItem(menu, "Trace Message", type, listener);
		addMenuItem(menu, "Trace Thread", type, listener);
		addMenuItem(menu, "Trace Full", type, listener);
	}

	/**
	 * Sets each Detail item's label to the opposite of its flag, so clicking it names the change
	 * to make. Example: showTime true gives "Hide Time", and clicking that sets showTime false.
	 */
	private void fixMenuBar() {
		JMenuItem item = detailMenu.getItem(MENU_DETAIL_MESSAGE_INDEX);
		if (showMessage) {
			item.setText(MENU_DETAIL_HIDE_MESSAGE_STRING);
		} else {
			item.setText(MENU_DETAIL_SHOW_MESSAGE_STRING);
		}

		item = detailMenu.getItem(MENU_DETAIL_PRIMARY_KEY_INDEX);
		if (showPrimaryKey) {
			item.setText(MENU_DETAIL_HIDE_PRIMARY_KEY_STRING);
		} else {
			item.setText(MENU_DETAIL_SHOW_PRIMARY_KEY_STRING);
		}

		item = detailMenu.getItem(MENU_DETAIL_SECONDARY_KEY_INDEX);
		if (showSecondaryKey) {
			item.setText(MENU_DETAIL_HIDE_SECONDARY_KEY_STRING);
		} else {
			item.setText(MENU_DETAIL_SHOW_SECONDARY_KEY_STRING);
		}

		item = detailMenu.getItem(MENU_DETAIL_TIME_INDEX);
		if (showTime) {
			item.setText(MENU_DETAIL_HIDE_TIME_STRING);
		} else {
			item.setText(MENU_DETAIL_SHOW_TIME_STRING);
		}

		item = detailMenu.getItem(MENU_DETAIL_THREAD_INDEX);
		if (showThread) {
			item.setText(MENU_DETAIL_HIDE_THREAD_STRING);
		} else {
			item.setText(MENU_DETAIL_SHOW_THREAD_STRING);
		}

		item = detailMenu.getItem(MENU_DETAIL_TRACE_INDEX);
		if (showTrace) {
			item.setText(MENU_DETAIL_HIDE_TRACE_STRING);
		} else {
			item.setText(MENU_DETAIL_SHOW_TRACE_STRING);
		}

		item = detailMenu.getItem(MENU_DETAIL_TRACE_SUMMARY_INDEX);
		if (showTraceSummary) {
			item.setText(MENU_DETAIL_HIDE_TRACE_SUMMARY_STRING);
		} else {
			item.setText(MENU_DETAIL_SHOW_TRACE_SUMMARY_STRING);
		}
		// The trace sub-options (indices 7 to 13) are visible only while showTrace is on.
		item.setVisible(showTrace);

		item = detailMenu.getItem(MENU_DETAIL_CLASS_INDEX);
		if (showTraceClass) {
			item.setText(MENU_DETAIL_HIDE_CLASS_STRING);
		} else {
			item.setText(MENU_DETAIL_SHOW_CLASS_STRING);
		}
		item.setVisible(showTrace);

		item = detailMenu.getItem(MENU_DETAIL_FILE_INDEX);
		if (showTraceFile) {
			item.setText(MENU_DETAIL_HIDE_FILE_STRING);
		} else {
			item.setText(MENU_DETAIL_SHOW_FILE_STRING);
		}
		item.setVisible(showTrace);

		item = detailMenu.getItem(MENU_DETAIL_LINE_NUMBER_INDEX);
		if (showTraceLineNumber) {
			item.setText(MENU_DETAIL_HIDE_LINE_NUMBER_STRING);
		} else {
			item.setText(MENU_DETAIL_SHOW_LINE_NUMBER_STRING);
		}
		item.setVisible(showTrace);

		item = detailMenu.getItem(MENU_DETAIL_METHOD_INDEX);
		if (showTraceMethod) {
			item.setText(MENU_DETAIL_HIDE_METHOD_STRING);
		} else {
			item.setText(MENU_DETAIL_SHOW_METHOD_STRING);
		}
		item.setVisible(showTrace);

		item = detailMenu.getItem(MENU_DETAIL_TRACE_EXPORT_INDEX);
		if (showTraceExport) {
			item.setText(MENU_DETAIL_HIDE_TRACE_EXPORT_STRING);
		} else {
			item.setText(MENU_DETAIL_SHOW_TRACE_EXPORT_STRING);
		}
		item.setVisible(showTrace);

		item = detailMenu.getItem(MENU_DETAIL_TRACE_ALL_INDEX);
		if (showTraceAll) {
			item.setText(MENU_DETAIL_HIDE_TRACE_ALL_STRING);
		} else {
			item.setText(MENU_DETAIL_SHOW_TRACE_ALL_STRING);
		}
		item.setVisible(showTrace);
	}
	
	/**
	 * Every item gets the single MenuActionListener, and the stored type is how that listener
	 * dispatches.
	 */
	private void addMenuItem(JMenu parent, String label, int type, ActionListener listener) {
		JMenuItem item = new JMenuItemWithType(label, type);
		item.addActionListener(listener);
		parent.add(item);
	}

	/**
	 * The editor pane fills the whole frame inside a scroll pane; the table goes into it through
	 * update().
	 */
	private void setupLayout() {
		JPanel primary = new JPanel();
		primary.setLayout(new GridLayout(1, 1));
		setLayout(new BorderLayout());
		add(primary, BorderLayout.CENTER);
		area = new JEditorPane("text/html", "");
		area.addHyperlinkListener(this);
		JScrollPane pane = new JScrollPane(area);
		// A JEditorPane fires hyperlink events only when it is not editable, which the Export
		// links rely on.
		area.setEditable(false);
		primary.add(pane);

		// pack is overridden right away by a fixed 800x400 size, and the frame is shown before the
		// constructor sets its location.
		pack();
		setSize(800, 400);
		setVisible(true);
	}

	/**
	 * Writes DebugTrace.getFullDescriptor(), not the filtered HTML, so filters and detail flags do
	 * not affect the saved file.
	 */
	private void saveInFile() {
		JFileChooser chooser = new JFileChooser(new File("."));
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			ClassqueUtility.writeFile(chooser.getSelectedFile().toString(), DebugTrace.getFullDescriptor());
		}
	}

	/**
	 * Queued with invokeLater so it runs after the current event, including the filter frame's
	 * repack. Robot failures such as a headless display are ignored and the pointer simply stays
	 * put.
	 */
	private void moveToPosition(final int x, final int y) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					Robot r = new Robot();
					r.mouseMove(x, y);
				} catch (Exception e) {

				}
			}
		});
	}

	/**
	 * Resets the student panel after OK or Cancel so the next opening starts with nothing
	 * selected.
	 */
	private void clearStudentCheckboxes() {
		studentShowTraceCheckbox.setSelected(false);
		studentTraceOffCheckbox.setSelected(false);
		studentTraceMessageCheckbox.setSelected(false);
		studentTraceThreadCheckbox.setSelected(false);
		studentTraceFullCheckbox.setSelected(false);

		for (int i = 0; i < studentCheckboxes.size(); i++) {
			studentCheckboxes.get(i).setSelected(false);
		}
	}

	private void showCheckboxes() {
		System.out.println("Checkboxes");
		System.out.println("  show trace:    " + studentShowTraceCheckbox.isSelected());
		System.out.println("  trace off:     " + studentTraceOffCheckbox.isSelected());
		System.out.println("  trace message: " + studentTraceMessageCheckbox.isSelected());
		System.out.println("  trace thread:  " + studentTraceThreadCheckbox.isSelected());
		System.out.println("  trace full:    " + studentTraceFullCheckbox.isSelected());

		for (int i = 0; i < studentCheckboxes.size(); i++) {
			System.out.println("      student " + i + ": " + studentCheckboxes.get(i).isSelected());
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();

		// Order of checks: New Filter, the per-row up and down buttons, student OK and Cancel,
		// then the four mutually exclusive trace-level boxes; each match returns.
		if (source == newFilterButton) {
			newFilter();
			return;
		}

		// The arrays are null until the filter frame is first filled, hence the guard.
		if (upButtons != null) {
			for (int i = 0; i < upButtons.length; i++) {
				if (event.getSource() == upButtons[i]) {
					if (i > 0) {
						TraceFilter tempFilter = filters.get(i);
						filters.set(i, filters.get(i - 1));
						filters.set(i - 1, tempFilter);
						fillFiltersFrame();
					}
					return;
				}
			}
		}

		if (downButtons != null) {
			for (int i = 0; i < downButtons.length; i++) {
				if (event.getSource() == downButtons[i]) {
					// Uses upButtons.length, which always equals downButtons.length because both
					// are built together in fillFiltersFrame. The last row cannot move down: with
					// 3 filters, i=2 fails 2 < 2.
					if (i < upButtons.length - 1) {
						TraceFilter tempFilter = filters.get(i);
						filters.set(i, filters.get(i + 1));
						filters.set(i + 1, tempFilter);
						fillFiltersFrame();

					}
					return;
				}
			}
		}
		
		// Requests for students whose box is ticked: first show their traces if Show Trace is
		// ticked, then set their level if one level box is ticked.
		if( event.getSource() == studentOkButton ) {
			// Closes the Students panel before any callbacks run.
			fakeMenu.doClick();
			if( studentShowTraceCheckbox.isSelected() ) {
				for( int i=0; i<studentCheckboxes.size(); i++ ) {
					if( studentCheckboxes.get(i).isSelected() ) {
						callback.showStudentTrace(studentCheckboxes.get(i).getText());
					}				
				}
			}
			// The four level boxes exclude each other, so at most one applies. It maps Off,
			// Message, Thread and Full to 0 to 3. -1 means none is ticked, and then no level is
			// sent.
			int type = -1;
			if( studentTraceOffCheckbox.isSelected() ) {
				type = 0;
			} else if( studentTraceMessageCheckbox.isSelected() ) {
				type = 1;
			} else if( studentTraceThreadCheckbox.isSelected() ) {
				type = 2;
			} else if( studentTraceFullCheckbox.isSelected() ) {
				type = 3;
			}
			if( type != -1 ) {
				for( int i=0; i<studentCheckboxes.size(); i++ ) {
					if( studentCheckboxes.get(i).isSelected() ) {
						callback.setStudentTraceType(type, studentCheckboxes.get(i).getText());
					}				
				}
			}
			// Runs whether or not any request was sent, so selections never carry over.
			clearStudentCheckboxes();
			return;
		}
		
		if( event.getSource() == studentCancelButton ) {
			fakeMenu.doClick();
			clearStudentCheckboxes();
			return;
		}
		
		
		// Ticking any level box clears the other three; unticking leaves all four clear, which OK
		// then treats as "no level change".
		if( event.getSource() == studentTraceOffCheckbox ) {
			if( studentTraceOffCheckbox.isSelected() ) {
				studentTraceMessageCheckbox.setSelected(false);
				studentTraceThreadCheckbox.setSelected(false);
				studentTraceFullCheckbox.setSelected(false);
			}
			return;
		}

		if( event.getSource() == studentTraceMessageCheckbox ) {
			if( studentTraceMessageCheckbox.isSelected() ) {
				studentTraceOffCheckbox.setSelected(false);
				studentTraceThreadCheckbox.setSelected(false);
				studentTraceFullCheckbox.setSelected(false);
			}
			return;
		}

		if( event.getSource() == studentTraceThreadCheckbox ) {
			if( studentTraceThreadCheckbox.isSelected() ) {
				studentTraceOffCheckbox.setSelected(false);
				studentTraceMessageCheckbox.setSelected(false);
				studentTraceFullCheckbox.setSelected(false);
			}
			return;
		}

		if( event.getSource() == studentTraceFullCheckbox ) {
			if( studentTraceFullCheckbox.isSelected() ) {
				studentTraceOffCheckbox.setSelected(false);
				studentTraceMessageCheckbox.setSelected(false);
				studentTraceThreadCheckbox.setSelected(false);
			}
			return;
		}


	}

	/**
	 * Built once by filters(); the GridBag layout and constraints are kept in fields and reused by
	 * every refill.
	 */
	private void makeFiltersFrame() {
		filtersFrame = new JFrame("Trace Filters");

		
		ClassqueSwingUtility.setStandardFrameIcon(filtersFrame);

		filterLayout = new GridBagLayout();
		filterConstraints = new GridBagConstraints();

		filtersPanel = new JPanel();
		filtersPanel.setLayout(filterLayout);

		filtersFrame.setLayout(new BorderLayout());
		filtersFrame.add(filtersPanel, BorderLayout.CENTER);

		JPanel buttonPanel = ClassqueSwingUtility.makeHorizontalBoxPanel();

		filterConstraints.weightx = 1;
		filterConstraints.weighty = 1;
		filterConstraints.fill = GridBagConstraints.BOTH;
		newFilterButton = new MyJButton("New Filter");
		newFilterButton.addActionListener(this);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(newFilterButton);
		filtersFrame.add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * Tears down and rebuilds the whole grid from the filters list, so every row's listeners are
	 * recreated with indices that match the list after each add, remove, move or edit.
	 */
	private void fillFiltersFrame() {
		filtersPanel.removeAll();

		// A 300-pixel-wide filler spanning six columns at row 1 keeps the grid from collapsing
		// when there are few or no filters.
		JPanel strut = new MyFixedWidthPanel(300);

		filterConstraints.gridx = 1;
		filterConstraints.gridy = 1;
		filterConstraints.weightx = 0;
		filterConstraints.weighty = 0;
		filterConstraints.gridwidth = 6;
		filterConstraints.fill = GridBagConstraints.HORIZONTAL;

		filterLayout.setConstraints(strut, filterConstraints);
		filterConstraints.gridwidth = 1;
		filtersPanel.add(strut);

		filterConstraints.weightx = 1;
		filterConstraints.weighty = 1;
		filterConstraints.fill = GridBagConstraints.BOTH;
		// The arrays are sized before the rows are made, because makeFilterPanel stores into them
		// by row index.
		upButtons = new JButton[filters.size()];
		downButtons = new JButton[filters.size()];
		key1Buttons = new JButton[filters.size()];
		key2Buttons = new JButton[filters.size()];
		threadButtons = new JButton[filters.size()];

		makeFilterHeading();

		// Filter i goes on grid row i+2, below the heading on row 1.
		for (int i = 0; i < filters.size(); i++) {
			makeFilterPanel(i, filters.get(i));
		}
		fixUpDownButtons();

		filtersFrame.pack();
	}

	/**
	 * Null means an unset field and shows as "all", matching how the pop-ups store "all" as null.
	 */
	private String stringToName(String s) {
		if (s == null) {
			return (ALL_STRING);
		}
		return (s);
	}

	/**
	 * Six labels on row 1, columns 1 to 6. The Move label sits over the up buttons, and the down
	 * buttons take column 7 to its right.
	 */
	private void makeFilterHeading() {
		JLabel label;

		filterConstraints.gridx = 1;
		filterConstraints.gridy = 1;

		label = new JLabel(" Thread ");
		filterLayout.setConstraints(label, filterConstraints);
		filterConstraints.gridx++;
		filtersPanel.add(label);

		label = new JLabel(" Key 1 ");
		filterLayout.setConstraints(label, filterConstraints);
		filterConstraints.gridx++;
		filtersPanel.add(label);

		label = new JLabel(" Key 2 ");
		filterLayout.setConstraints(label, filterConstraints);
		filterConstraints.gridx++;
		filtersPanel.add(label);

		label = new JLabel(" Type ");
		filterLayout.setConstraints(label, filterConstraints);
		filterConstraints.gridx++;
		filtersPanel.add(label);

		label = new JLabel(" Remove ");
		filterLayout.setConstraints(label, filterConstraints);
		filterConstraints.gridx++;
		filtersPanel.add(label);

		label = new JLabel(" Move ");
		filterLayout.setConstraints(label, filterConstraints);
		filterConstraints.gridx++;
		filtersPanel.add(label);
	}

	/**
	 * Lays out one filter as seven buttons across columns 1 to 7 of row which+2: thread, key 1,
	 * key 2, include/exclude, remove, up, down.
	 */
	private void makeFilterPanel(int which, TraceFilter filter) {
		JButton button;

		filterConstraints.gridx = 1;
		// Row 1 is the heading, so filter 0 is on row 2.
		filterConstraints.gridy = which + 2;

		button = new MyJButton(stringToName(filter.thread));
		filterLayout.setConstraints(button, filterConstraints);
		filterConstraints.gridx++;
		button.addActionListener(new ThreadActionListener(which, button));
		threadButtons[which] = button;
		filtersPanel.add(button);

		button = new MyJButton(stringToName(filter.key1));
		button.addActionListener(new KeyActionListener(which, 1, button));
		filterLayout.setConstraints(button, filterConstraints);
		filterConstraints.gridx++;
		key1Buttons[which] = button;
		filtersPanel.add(button);

		button = new MyJButton(stringToName(filter.key2));
		button.addActionListener(new KeyActionListener(which, 2, button));
		filterLayout.setConstraints(button, filterConstraints);
		filterConstraints.gridx++;
		key2Buttons[which] = button;
		filtersPanel.add(button);

		// The label shows the current mode, and IncludeActionListener flips both the filter and
		// this text.
		button = new MyJButton("include");
		if (!filter.include) {
			button.setText("exclude");
		}
		filterLayout.setConstraints(button, filterConstraints);
		filterConstraints.gridx++;
		button.addActionListener(new IncludeActionListener(which, button));
		filtersPanel.add(button);

		button = new MyJButton("remove");
		button.addActionListener(new RemoveActionListener(which));
		filterLayout.setConstraints(button, filterConstraints);
		filterConstraints.gridx++;
		filtersPanel.add(button);

		upButtons[which] = new MyJButton("up");
		upButtons[which].addActionListener(this);
		filterLayout.setConstraints(upButtons[which], filterConstraints);
		filterConstraints.gridx++;
		filtersPanel.add(upButtons[which]);

		downButtons[which] = new MyJButton("down");
		downButtons[which].addActionListener(this);
		filterLayout.setConstraints(downButtons[which], filterConstraints);
		filterConstraints.gridx++;
		filtersPanel.add(downButtons[which]);
	}

	/**
	 * With one filter both its buttons are disabled; with three, row 0 loses up and row 2 loses
	 * down.
	 */
	private void fixUpDownButtons() {
		for (int i = 0; i < upButtons.length; i++) {
			upButtons[i].setEnabled(i != 0);
			downButtons[i].setEnabled(i != upButtons.length - 1);
		}
	}

	/**
	 * Borderless one-field pop-up placed over a button; pressing Enter in the field sends an
	 * ActionEvent whose source is the JTextField to the given listener.
	 */
	private class KeyDialog extends JDialog {
		public KeyDialog(int x, int y, String initial, ActionListener listener) {
			super(filtersFrame, "This is a test");
			setUndecorated(true);
			setLayout(new GridLayout(1, 1));
			JPanel panel = ClassqueSwingUtility.makeHorizontalBoxPanel();

			panel.add(new JLabel(" Key: "));

			JTextField field = new JTextField(30);
			panel.add(field);
			add(panel);
			field.addActionListener(listener);
			setLocation(x, y);
			pack();
			setVisible(true);
		}
	}

	/**
	 * Each thread button gets its own listener. The listener serves the button click, the pop-up
	 * result (as FloatingDialogCallback) and the custom text field, and the stored row index is
	 * used in all three.
	 */
	private class ThreadActionListener implements ActionListener, FloatingDialogCallback {
		private int which;
		private JButton threadButton;
		private String[] threads;
		private JDialog dialog;

		public ThreadActionListener(int which, JButton newThreadButton) {
			this.which = which;
			threadButton = newThreadButton;
		}

		// Handles both the thread button and the custom-name text field
		public void actionPerformed(ActionEvent e) {
			// Closes any pop-up left open by another row or column before doing anything else.
			if (lastFloatingDialog != null) {
				lastFloatingDialog.setVisible(false);
				lastFloatingDialog.dispose();
			}
			if (e.getSource() == threadButton) {
				Point p = ClassqueSwingUtility.getAbsoluteBottomPosition(threadButton);

				// Two extra slots hold "all" and "custom" after the known names. Example: names
				// [main, worker] give [main, worker, all, custom].
				threads = new String[threadNames.size() + 2];

				for (int i = 0; i < threadNames.size(); i++) {
					threads[i] = threadNames.get(i);
				}
				threads[threads.length - 2] = ALL_STRING;
				threads[threads.length - 1] = CUSTOM_STRING;

				// The pop-up reports the choice back to floatingDialogResult on this same
				// listener.
				lastFloatingDialog = new FloatingDialog(0, filtersFrame, p.x, p.y, true, true, threads, this);
			} else if (e.getSource() instanceof JTextField) {
				JTextField field = (JTextField) e.getSource();
				// Blank or all-space input keeps the old value, but the entry dialog still closes.
				if (field.getText().trim().length() > 0) {
					filters.set(which, filters.get(which).changeThread(field.getText()));
					fillFiltersFrame();
				}
				dialog.dispose();
			}
		}

		/**
		 * "custom" opens a text entry instead of changing the filter; any other choice replaces
		 * the row's filter and redraws the grid.
		 */
		@Override
		public void floatingDialogResult(int id, int n, String s) {
			if (CUSTOM_STRING.equals(s)) {
				Point p = ClassqueSwingUtility.getAbsoluteLocation(threadButton);
				dialog = new KeyDialog(p.x, p.y, threadButton.getText(), this);
				return;
			}
			// A choice equal to "all", even a real thread of that name, is stored as null.
			if (ALL_STRING.equals(s)) {
				s = null;
			}
			filters.set(which, filters.get(which).changeThread(s));
			fillFiltersFrame();
		}
	}

	/**
	 * Works like ThreadActionListener but edits key 1 or key 2 of the row's filter, chosen by the
	 * key field.
	 */
	private class KeyActionListener implements ActionListener, FloatingDialogCallback {
		private int which;
		private int key;
		private JButton button;
		private JDialog dialog;

		private ArrayList<String> keyNames;

		private String[] keys;

		public KeyActionListener(int which, int key, JButton button) {
			this.which = which;
			this.button = button;
			this.key = key;
		}

		// Handles both the key button and the custom-name text field
		public void actionPerformed(ActionEvent e) {
			if (lastFloatingDialog != null) {
				lastFloatingDialog.setVisible(false);
				lastFloatingDialog.dispose();
			}
			if (e.getSource() == button) {
				Point p = ClassqueSwingUtility.getAbsoluteBottomPosition(button);
				// Any key value other than 1 uses the key-2 names, and changeKey gets the same
				// number.
				if (key == 1) {
					keyNames = key1Names;
				} else {
					keyNames = key2Names;
				}
				keys = new String[keyNames.size() + 2];
				for (int i = 0; i < keyNames.size(); i++) {
					keys[i] = keyNames.get(i);
				}
				keys[keys.length - 2] = ALL_STRING;
				keys[keys.length - 1] = CUSTOM_STRING;

				lastFloatingDialog = new FloatingDialog(0, filtersFrame, p.x, p.y, true, true, keys, this);
			} else if (e.getSource() instanceof JTextField) {
				JTextField field = (JTextField) e.getSource();
				if (field.getText().trim().length() > 0) {
					filters.set(which, filters.get(which).changeKey(key, field.getText()));
					fillFiltersFrame();
				}
				dialog.dispose();
			}
		}

		@Override
		public void floatingDialogResult(int id, int n, String s) {
			if (CUSTOM_STRING.equals(s)) {
				Point p = ClassqueSwingUtility.getAbsoluteLocation(button);
				dialog = new KeyDialog(p.x, p.y, button.getText(), this);
				return;
			}
			if (ALL_STRING.equals(s)) {
				s = null;
			}
			filters.set(which, filters.get(which).changeKey(key, s));
			fillFiltersFrame();
		}
	}

	/**
	 * Toggles include/exclude by building a new TraceFilter with the same thread and keys; only
	 * the button text is updated, with no grid rebuild.
	 */
	private class IncludeActionListener implements ActionListener {
		private int which;
		private JButton button;

		public IncludeActionListener(int which, JButton button) {
			this.which = which;
			this.button = button;
		}

		public void actionPerformed(ActionEvent e) {
			if (lastFloatingDialog != null) {
				lastFloatingDialog.setVisible(false);
				lastFloatingDialog.dispose();
			}
			// The flag is read before the old filter is replaced, so the new filter gets the
			// inverse of the current setting.
			boolean newInclude = !filters.get(which).include;
			TraceFilter oldFilter = filters.get(which);
			TraceFilter newFilter = new TraceFilter(oldFilter.thread, oldFilter.key1, oldFilter.key2, newInclude);
			filters.set(which, newFilter);
			if (newInclude) {
				button.setText("include");
			} else {
				button.setText("exclude");
			}
		}
	}

	/**
	 * Removes the row at the index captured when the grid was built; the refill that follows
	 * recreates every listener with shifted indices.
	 */
	private class RemoveActionListener implements ActionListener {
		private int which;

		public RemoveActionListener(int which) {
			this.which = which;
		}

		public void actionPerformed(ActionEvent e) {
			if (lastFloatingDialog != null) {
				lastFloatingDialog.setVisible(false);
				lastFloatingDialog.dispose();
			}
			// Safe to index here only because each change triggers a grid rebuild, keeping "which"
			// in step with the list.
			filters.remove(which);
			fillFiltersFrame();
		}
	}

	/**
	 * Appends a catch-all include filter (all fields null), redraws, then moves the pointer to the
	 * New Filter button's centre. Example: a button at (100,200) sized 80x24 gives (140,212).
	 */
	private void newFilter() {
		filters.add(new TraceFilter(null, null, null, true));
		fillFiltersFrame();
		Point p = ClassqueSwingUtility.getAbsoluteLocation(newFilterButton);
		Rectangle bounds = newFilterButton.getBounds();
		moveToPosition(p.x+bounds.width/2, p.y+bounds.height/2);
	}

	/**
	 * Creates the frame lazily on first use and refreshes its rows every time, but places it under
	 * the trace frame only when it is not already showing, so a moved frame stays where the user
	 * put it.
	 */
	private void filters() {
		if (filtersFrame == null) {
			makeFiltersFrame();
		}
		fillFiltersFrame();
		if (!filtersFrame.isVisible()) {
			Rectangle bounds = getBounds();
			ClassqueSwingUtility.setFrameLocation(filtersFrame, bounds.x, bounds.y + bounds.height);
			filtersFrame.setVisible(true);
		}
	}

	/**
	 * Shared by every JMenuItemWithType; dispatches on the item's type number first and its
	 * current text second.
	 */
	private class MenuActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent arg0) {
			Object source = arg0.getSource();
			// Only typed items carry a menu type; other sources are ignored.
			if (!(source instanceof JMenuItemWithType)) {
				return;
			}

			JMenuItemWithType item = (JMenuItemWithType) source;
			int menuType = item.getMenuType();

			String text = item.getText();

			// Item type 0 is File, 1 is Detail and 2 is Filters; 3 and 5 to 7 are Remote -> Trace
			// Type, whose item gives the level; 8, Remote -> Clear, is ignored here.
			if (menuType == 0) {
				handleFileMenu(text);
			} else if (menuType == 1) {
				handleDetailMenu(text);
			} else if (menuType == 2) {
				handleFilterMenu(text);
			} else if (menuType == TRACE_ALL_MENU_TYPE
					|| (menuType >= TRACE_SERVER_MENU_TYPE && menuType <= TRACE_ALL_STUDENTS_MENU_TYPE)) {
				// The menu type is passed through as the target. Text equal to the full, thread or
				// message label picks that level, and any other text maps to TRACE_TYPE_NONE.
				callback.setTraceType(menuType, text.equals(MENU_DEBUG_TRACE_TYPE_FULL_STRING) ? DebugTrace.TRACE_TYPE_FULL
						: text.equals(MENU_DEBUG_TRACE_TYPE_THREAD_STRING) ? DebugTrace.TRACE_TYPE_THREAD
						: text.equals(MENU_DEBUG_TRACE_TYPE_MESSAGE_STRING) ? DebugTrace.TRACE_TYPE_MESSAGE : DebugTrace.TRACE_TYPE_NONE);
			}
		}

		/**
		 * Clear empties the shared DebugTrace list and redraws at once, so the title falls back to
		 * the base text.
		 */
		private void handleFileMenu(String text) {
			if (text.equals(MENU_FILE_SAVE_STRING)) {
				saveInFile();
			} else if (text.equals(MENU_FILE_CLEAR_STRING)) {
				DebugTrace.clear();
				update();
			}
		}

		/**
		 * Exactly one flag changes per click, chosen by the item's current Show or Hide label;
		 * then the labels are recomputed.
		 */
		private void handleDetailMenu(String text) {
			if (text.equals(MENU_DETAIL_SHOW_MESSAGE_STRING)) {
				showMessage = true;
			} else if (text.equals(MENU_DETAIL_HIDE_MESSAGE_STRING)) {
				showMessage = false;
			} else if (text.equals(MENU_DETAIL_SHOW_PRIMARY_KEY_STRING)) {
				showPrimaryKey = true;
			} else if (text.equals(MENU_DETAIL_HIDE_PRIMARY_KEY_STRING)) {
				showPrimaryKey = false;
			} else if (text.equals(MENU_DETAIL_SHOW_SECONDARY_KEY_STRING)) {
				showSecondaryKey = true;
			} else if (text.equals(MENU_DETAIL_HIDE_SECONDARY_KEY_STRING)) {
				showSecondaryKey = false;
			} else if (text.equals(MENU_DETAIL_SHOW_TRACE_STRING)) {
				showTrace = true;
			} else if (text.equals(MENU_DETAIL_HIDE_TRACE_STRING)) {
				showTrace = false;
			} else if (text.equals(MENU_DETAIL_SHOW_TIME_STRING)) {
				showTime = true;
			} else if (text.equals(MENU_DETAIL_HIDE_TIME_STRING)) {
				showTime = false;
			} else if (text.equals(MENU_DETAIL_SHOW_THREAD_STRING)) {
				showThread = true;
			} else if (text.equals(MENU_DETAIL_HIDE_THREAD_STRING)) {
				showThread = false;
			} else if (text.equals(MENU_DETAIL_SHOW_TRACE_SUMMARY_STRING)) {
				showTraceSummary = true;
			} else if (text.equals(MENU_DETAIL_HIDE_TRACE_SUMMARY_STRING)) {
				showTraceSummary = false;
			} else if (text.equals(MENU_DETAIL_SHOW_CLASS_STRING)) {
				showTraceClass = true;
			} else if (text.equals(MENU_DETAIL_HIDE_CLASS_STRING)) {
				showTraceClass = false;
			} else if (text.equals(MENU_DETAIL_SHOW_FILE_STRING)) {
				showTraceFile = true;
			} else if (text.equals(MENU_DETAIL_HIDE_FILE_STRING)) {
				showTraceFile = false;
			} else if (text.equals(MENU_DETAIL_SHOW_LINE_NUMBER_STRING)) {
				showTraceLineNumber = true;
			} else if (text.equals(MENU_DETAIL_HIDE_LINE_NUMBER_STRING)) {
				showTraceLineNumber = false;
			} else if (text.equals(MENU_DETAIL_SHOW_METHOD_STRING)) {
				showTraceMethod = true;
			} else if (text.equals(MENU_DETAIL_HIDE_METHOD_STRING)) {
				showTraceMethod = false;
			} else if (text.equals(MENU_DETAIL_SHOW_TRACE_ALL_STRING)) {
				showTraceAll = true;
			} else if (text.equals(MENU_DETAIL_HIDE_TRACE_ALL_STRING)) {
				showTraceAll = false;
			} else if (text.equals(MENU_DETAIL_SHOW_TRACE_EXPORT_STRING)) {
				showTraceExport = true;
			} else if (text.equals(MENU_DETAIL_HIDE_TRACE_EXPORT_STRING)) {
				showTraceExport = false;
			} else if (text.equals(MENU_DETAIL_DISMISS_STRING)) {
				// Dismiss skips the relabel and the reopen, leaving the menu closed.
				return;
			}
			// The Detail flags take effect in the table only on the next update(); this call only
			// relabels the menu.
			fixMenuBar();
			// Clicks the Detail menu programmatically after relabelling, reopening it with the new
			// Show/Hide texts.
			detailMenu.doClick();
		}

		private void handleFilterMenu(String text) {
		}
	}

	/**
	 * Menu item tagged with the int that MenuActionListener uses for routing.
	 */
	private class JMenuItemWithType extends JMenuItem {
		private int menuType;

		public JMenuItemWithType(String s, int menuType) {
			super(s);
			this.menuType = menuType;
		}

		public int getMenuType() {
			return (menuType);
		}
	}

	/**
	 * Linear-scan set that keeps first-seen order and skips null; fine for the short thread and
	 * key name lists.
	 */
	private void addToList(ArrayList<String> list, String s) {
		if (s == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			if (s.equals(list.get(i))) {
				return;
			}
		}
		list.add(s);
	}

	/**
	 * With no filters every entry shows. Otherwise the first matching filter decides, and an entry
	 * matching none gets the opposite of the first filter's mode. Example: filters [include
	 * key1=A, exclude thread=t] show A entries; others follow the t rule, and entries matching
	 * neither are hidden, since !include is false.
	 */
	private boolean filterEntry(DebugTrace.DebugTraceElement entry) {
		if (filters.size() == 0) {
			return (true);
		}
		for (int i = 0; i < filters.size(); i++) {
			if (filters.get(i).match(entry)) {
				return (filters.get(i).include);
			}
		}
		// A list that starts with an include rule works as an allow-list, and one that starts with
		// an exclude rule works as a deny-list.
		return (!filters.get(0).include);
	}

	/**
	 * Rebuilds the whole HTML table from the current DebugTrace list, refreshes the pop-up name
	 * lists, and sets a title that counts shown entries.
	 */
	private void update() {
		ArrayList<DebugTrace.DebugTraceElement> list = DebugTrace.getTraceList();

		String space = "&nbsp;";
		String start = "<td>";
		String end = "</td>";

		StringBuilder sb = new StringBuilder();

		sb.append("<html><table border=1>");

		// cols counts the visible top-level columns for the trace row's COLSPAN; with all five
		// hidden it stays 1 so the span is still valid.
		int cols = 0;
		if (showTime) {
			cols++;
		}
		if (showThread) {
			cols++;
		}
		if (showPrimaryKey) {
			cols++;
		}
		if (showSecondaryKey) {
			cols++;
		}
		if (showMessage) {
			cols++;
		}
		if (cols == 0) {
			cols = 1;
		}

		// Names are collected before filtering, so the pop-ups list names for hidden entries too.
		threadNames.clear();
		key1Names.clear();
		key2Names.clear();
		int count = 0;
		for (int i = 0; i < list.size(); i++) {
			DebugTrace.DebugTraceElement entry = list.get(i);
			addToList(threadNames, entry.getThreadName());
			addToList(key1Names, entry.getKey1Name());
			addToList(key2Names, entry.getKey2Name());
			// i stays the index into the full list, not the count of shown rows, which keeps the
			// Export links pointing at the right entry.
			if (filterEntry(list.get(i))) {
				count++;
				sb.append("<tr>");

				if (showTime) {
					sb.append(start + space + entry.getTimeString() + space + end);
				}
				if (showThread) {
					sb.append(start + space + entry.getThreadName() + space + end);
				}
				if (showPrimaryKey) {
					// Spaces become non-breaking so keys do not wrap across lines in a cell.
					sb.append(start + space + entry.primaryKey.replace(" ", "&nbsp;") + space + end);
				}
				if (showSecondaryKey) {
					sb.append(start + space + entry.secondaryKey.replace(" ", "&nbsp;") + space + end);
				}
				if (showMessage) {
					// Newlines become <br>, so multi-line messages keep their breaks in HTML.
					sb.append(start + space + entry.message.replace("\n", "<br>") + space + end);
				}
				sb.append("</tr>\n");

				if (showTrace) {
					StackTraceElement[] trace = entry.getTrace();
					if (trace != null) {
						sb.append("<tr><td COLSPAN=" + cols + ">");
						sb.append("<table border=0>");
						sb.append("<tr>" + start + "<tt>" + space + space + space + space + space + "</tt>" + end
								+ start);
						sb.append("<table border=1>");
						// Starts at frame 2, so the first two frames of each stored trace are
						// never shown or exported.
						for (int j = 2; j < trace.length; j++) {
							// In partial mode, frames whose file name is null or blank are
							// dropped; Full Trace keeps them.
							if (showTraceAll || getString(trace[j].getFileName()).trim().length() != 0) {
								sb.append("<tr>");
								if (showTraceClass) {
									sb.append(start + space + getString(trace[j].getClassName()) + space + end);
								}
								if (showTraceFile) {
									sb.append(start + space + getString(trace[j].getFileName()) + space + end);
								}
								if (showTraceLineNumber) {
									sb.append(start + space + getString(trace[j].getLineNumber()) + space + end);
								}
								if (showTraceMethod) {
									sb.append(start + space + getString(trace[j].getMethodName()) + space + end);
								}
								if (showTraceSummary) {
									sb.append(start + space + trace[j].toString() + space + end);
								}
								if (showTraceExport) {
									// The href carries the entry index and the frame index.
									// Example: entry 4, frame 7 gives the prefix followed by
									// "4:7".
									String eLink = "<b><a href=\"" + EXPORT_LINK_STRING + i + ":" + j
											+ "\">Export</a></b>";
									sb.append("<td NOWRAP>" + space + eLink + space + end);
								}
								sb.append("</tr>");
							}
						}
						sb.append("</tr></table>");
						sb.append("</table>");
						sb.append(end + "</tr>\n");
					}
				}
			}
		}
		sb.append("</table>");

		area.setText(sb.toString());

		// Example titles: 0 entries gives the base title, 10 all shown gives ": 10", and 4 of 10
		// gives ": 4 out of 10".
		if (list.size() == 0) {
			setTitle(baseFrameTitle);
		} else if (list.size() == count) {
			setTitle(baseFrameTitle + ": " + count);
		} else {
			setTitle(baseFrameTitle + ": " + count + " out of " + list.size());
		}
	}

	/**
	 * Null stack-trace fields print as empty cells.
	 */
	private String getString(String s) {
		if (s == null) {
			return ("");
		}
		return (s);
	}

	/**
	 * StackTraceElement reports a negative line number when none is known, so those show as an
	 * empty cell.
	 */
	private String getString(int n) {
		if (n < 0) {
			return ("");
		}
		return ("" + n);
	}

	private void showQueries() {
		Query.debugQueries();
	}

	/**
	 * Answers a pop-up for which this frame is the callback; only the "Queries" choice does
	 * anything, and s must not be null.
	 */
	public void floatingDialogResult(int id, int n, String s) {
		if (s.equals("Queries")) {
			showQueries();
		}
	}

	/**
	 * Dispatch for the menu-bar buttons; Refresh Lists is a no-op without a callback, and callback
	 * is checked here as well.
	 */
	public void jMenuButtonAction(String s, Object source) {
		if (source == refreshMenu) {
			update();
		} else if (source == filtersMenu) {
			filters();
		} else if (source == listRefreshMenu && callback != null) {
			callback.getTraceLists();
		}
	}
	
    /**
     * Base text for the titles that update() sets.
     */
    private String  baseFrameTitle     = "Filter Frame"; 

	/**
	 * Handles only activated links with the export prefix: it looks up that stack frame in the
	 * current trace list and prints it to standard output.
	 */
	@Override
	public void hyperlinkUpdate(HyperlinkEvent event) {
		if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			String s = event.getDescription();
			if (s.startsWith(EXPORT_LINK_STRING)) {
				// The prefix is removed before searching for ":", because the prefix itself
				// contains a colon.
				s = s.substring(EXPORT_LINK_STRING.length());
				try {
					// No colon or a non-number throws, and the empty catch ignores the click.
					int ind = s.indexOf(":");
					int which = Integer.parseInt(s.substring(0, ind));
					int entry = Integer.parseInt(s.substring(ind + 1));
					ArrayList<DebugTrace.DebugTraceElement> list = DebugTrace.getTraceList();

					// The indices are applied to the list as it is now; if it changed since the
					// last update(), the link may resolve to another frame or fail and be ignored.
					StackTraceElement element = list.get(which).getTrace()[entry];
					s = element.toString();
					System.out.println(s);
				} catch (Exception e) {			}
			}
			
		}
	}
}
