/*
 * Provides the teacher's window for writing a text message, choosing recipients on a seat map or
 * from two name lists, and sending it through a StudentSender. Names come in through
 * fillFromStudentSeatingInfo and addUser and go into a sorted name list, from which studentList is
 * rebuilt. Seat mode instead reads selection straight from the SeatPanel objects of a
 * SeatingPanelFixed. The stateNew flag and currentMessageNumber switch the window between writing
 * a new message and viewing a stored one, which update() loads after Prev/Next asks the sender for
 * it. Delivery, acknowledgement and reply reports arrive through setSent, setAck and setResponse,
 * and each is dropped unless it carries the shown message number.
 */
package edu.solrovex.cs.classque.teacher;

import edu.solrovex.cs.classque.common.ClassqueSwingUtility;
import edu.solrovex.cs.classque.common.ClassqueSwingValues;
import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.MyDualLabel;
import edu.solrovex.cs.classque.common.MyFixedSizePanel;
import edu.solrovex.cs.classque.common.MyJButton;
import edu.solrovex.cs.classque.common.MyMinimumHeightPanel;
import edu.solrovex.cs.classque.common.MyMinimumSizePanel;
import edu.solrovex.cs.classque.common.SeatPositionInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * Receives every button and radio click through actionPerformed, and seat clicks through mouseUp,
 * which the seating panel calls because this frame is passed to it as its MouseReleaseCallback.
 */
public class MessageFrame extends JFrame 
  implements ClassqueValues, 
	     ClassqueSwingValues,
	     MouseReleaseCallback,
	     ActionListener
{

  /**
   * These codes are also indexes into STATUS_STRINGS, so their order must match it:
   * STATUS_NOT_SENT shows as "pending" and STATUS_REPLY as "replied". They are also handed to
   * SeatPanel.setSelectedState.
   */
  private static final int STATUS_NEW = 0;
  private static final int STATUS_NOT_SENT = 1;
  private static final int STATUS_SENT = 2;
  private static final int STATUS_REPLY = 3;

  /**
   * Sorting compares displayName with String.compareTo, which is case-sensitive, so "Zoe" sorts
   * before "bob" because upper-case letters come first.
   */
  private static class StudentName 
    implements Comparable<StudentName>  
  {
    public final String username;
    public final String displayName;

    public StudentName(String username, String displayName) {
      this.username = username;
      this.displayName = displayName;
    }
    public int compareTo(StudentName other) {
      return displayName.compareTo(other.displayName);
    }
  }

  private static final String[] STATUS_STRINGS = { "new", "pending", "sent", "replied" };

  /**
   * Values for the type field, which decides whether selection, sending and status updates go
   * through the seat panels or through studentList.
   */
  private static int TYPE_BY_SEAT = 0;
  private static int TYPE_BY_USERNAME = 1;

  /**
   * Stays null until addUser or fillFromStudentSeatingInfo first runs, and fillStudentList does
   * nothing while it is null. Entries are unique by username.
   */
  private ArrayList<StudentName> allUsernames = null;

  private JTextArea textArea;
  private JButton sendButton;
  private JButton clearButton;
  private JButton allButton;
  private JButton noneButton;

  /**
   * leftSeats[i][j] is the panel for seat number leftNums[i][j], and the same holds for rightSeats
   * and rightNums; panelFromSeatNumNumber relies on this.
   */
  private SeatPanel[][] leftSeats;
  private SeatPanel[][] rightSeats;
  /**
   * Flat list of every seat panel, used for the whole-map loops and for finding a panel by login.
   */
  private SeatPanel[] allSeats;
  private int[][] leftNums;
  private int[][] rightNums;

  private LoginInfo info;
  private StudentSender sender;
  /**
   * Set by clear() and reset by the two new-message send paths. While it is set, setAck reports do
   * not deselect seats.
   */
  private boolean inhibitAcks = false;

  private JRadioButton typeBySeatButton;
  private JRadioButton typeByNameButton;

  private int type = TYPE_BY_SEAT;
  
  private JPanel seatingHolder;
  private SeatingPanel seating;

  private JPanel notSelectedStudentsPanel;
  private JPanel selectedStudentsPanel;
  private JPanel usernamePanel;


  /**
   * One entry per known student, rebuilt in display-name order from allUsernames. It holds
   * name-mode selection, delivery status and reply text.
   */
  private ArrayList<StudentMessageInfo> studentList;

  private JButton previousMessageButton;
  private JButton nextMessageButton;
  private JButton newMessageButton;
  private JButton fileMessageButton;
  private JButton saveMessageButton;

  private JRadioButton ackRadioButton;
  private JRadioButton replyRadioButton;
  private JLabel headingLabel;

  /**
   * -1 means no stored message is shown. send() uses the old-message path only when this is
   * positive, and every status report is matched against it.
   */
  private int currentMessageNumber = -1;
  private boolean useReply = false;
  /**
   * True while a new message is being written. False while a stored message loaded by update() is
   * being viewed.
   */
  private boolean stateNew;

  /**
   * Kept so that the inner ReplyDialog can name this frame as its owner and measure its position,
   * since inside the dialog "this" is the dialog itself.
   */
  private JFrame thisFrame;

  /**
   * At most one reply dialog is kept on screen; each new one first disposes this one.
   */
  private Dialog lastDialog = null;

  /**
   * Order matters here. fillStudentList runs before any names exist, so it returns at once.
   * enableByState must come after setup, because it uses the buttons, heading and text area that
   * setup creates.
   */
  public MessageFrame(int w, int h,
                      int[][] leftNums,
                      int[][] rightNums,
                      LoginInfo info,
		      StudentSender sender)
  {
    super("Send Message To Students");
    ClassqueSwingUtility.setStandardFrameIcon(this);
    this.leftNums = leftNums;
    this.rightNums = rightNums;
    this.info = info;
    this.sender = sender;
    thisFrame = this;
    stateNew = true;
    studentList = new ArrayList<StudentMessageInfo>();
    fillStudentList();
    setup(w, h);
    enableByState();
  }

  /**
   * A null list leaves the current seat layout unchanged. Otherwise the scales and positions are
   * passed straight to the seating panel.
   */
  public void setSeatingPositions(double wScale, double hScale, ArrayList<SeatPositionInfo> positions) {
    if (positions == null) return;
    seating.setSeatPositions(wScale, hScale, positions);
  }

  /**
   * Replaces the whole name list: it is cleared first, and duplicate logins keep only their first
   * full name. Rebuilding studentList then drops every earlier name-mode selection and status.
   */
  public synchronized void fillFromStudentSeatingInfo(ArrayList<StudentSeatingInfo> list) {
    if (allUsernames == null) 
      allUsernames = new ArrayList<StudentName>();
    allUsernames.clear();
    for (int i=0; i<list.size(); i++) {
      addUserIfNew(list.get(i).login, list.get(i).getFullName());
    }
    fillStudentList();
    enableByState();
    pack();
  }

  /**
   * Linear search by username; a later entry with the same login is ignored rather than renaming
   * the student.
   */
  private void addUserIfNew(String username, String displayName) {
    for (int i=0; i<allUsernames.size(); i++) {
      if (allUsernames.get(i).username.equals(username))
        return;
    }
    allUsernames.add(new StudentName(username, displayName));
  }

  /**
   * Syncs the Ack/Reply radio buttons with useReply, then locks or unlocks the editor. Composing
   * enables New-off, Ack/Reply, Clear and editing. Viewing disables them and shows "Message n".
   */
  private void enableByState() {
    if (useReply) replyRadioButton.setSelected(true);
    else ackRadioButton.setSelected(true);
    if (stateNew) {
      newMessageButton.setEnabled(false);
      ackRadioButton.setEnabled(true);
      replyRadioButton.setEnabled(true);
      clearButton.setEnabled(true);
      headingLabel.setText("New Message");
      textArea.setEditable(true);
      // Resetting to -1 makes the next send() take the new-message path.
      currentMessageNumber = -1;
    } else {
      newMessageButton.setEnabled(true);
      ackRadioButton.setEnabled(false);
      replyRadioButton.setEnabled(false);
      headingLabel.setText("Message "+currentMessageNumber);
      clearButton.setEnabled(false);
      textArea.setEditable(false);
    }
  }

  /**
   * Null or empty usernames and already known logins are ignored. A new student's display name is
   * the username itself, until fillFromStudentSeatingInfo supplies a full name.
   */
  public synchronized void addUser(String username) {
    if (username == null) return;
    if (username.length() == 0) return;
    if (allUsernames == null) 
      allUsernames = new ArrayList<StudentName>();
    for (int i=0; i<allUsernames.size(); i++) {
      if (allUsernames.get(i).username.equals(username)) return;
    }
    allUsernames.add(new StudentName(username, username));
  }

  /**
   * Every rebuilt entry starts unselected with status STATUS_NEW, so calling this wipes all
   * name-mode selections and reply state.
   */
  private void fillStudentList() {
    if (allUsernames == null) return;
    Collections.sort(allUsernames);
    studentList.clear();
    for (int i=0; i<allUsernames.size(); i++) {
      StudentMessageInfo info =
		new StudentMessageInfo(allUsernames.get(i));
      studentList.add(info);
    }
  }

  /**
   * The panels are rebuilt only when trySetSelected accepts the change, so a refused deselection
   * leaves the display as it was.
   */
  private void setStudentSelected(String username, boolean selected) {
    for (int i=0; i<studentList.size(); i++) {
      if (studentList.get(i).username.equals(username)) {
	if (studentList.get(i).trySetSelected(selected)) fillSeatingHolder();
	return;
      }
    }
  }

  /**
   * Returns null for a login that is not in studentList.
   */
  private StudentMessageInfo findStudent(String username) {
    for (int i=0; i<studentList.size(); i++) {
      if (studentList.get(i).username.equals(username)) {
	return studentList.get(i);
      }
    }
    return null;
  }

  /**
   * Builds the window top to bottom: heading, navigation buttons, the seat/name area,
   * select-all/none with the mode switch, the message editor, and the Clear / Ack-Reply / Send
   * row. Both w and h go only to the seating panel.
   */
  private void setup(int w, int h) {
    Border textBorder = ClassqueSwingUtility.makeDualBorder(1, 1, 1, 1, standardLineBorderColor, 
		1, 1, 1, 1, standardBackground);
    Border buttonPanelBorder = ClassqueSwingUtility.makeTripleBorder(2, standardBackground, 
			1, standardLineBorderColor, 4);
    JPanel primary = new JPanel();
    primary.setLayout(new BoxLayout(primary, BoxLayout.Y_AXIS));

    // create the seat layout display

    seatingHolder = new JPanel();
    seatingHolder.setLayout(new BoxLayout(seatingHolder, BoxLayout.X_AXIS));
    seatingHolder.add(Box.createHorizontalGlue());

    // The seat arrays are taken once here, so later seat lookups all refer to the panels inside
    // this seating panel.
    seating = new SeatingPanelFixed(w, h, leftNums, rightNums, this, info);
    leftSeats = seating.getLeftSeats();
    rightSeats = seating.getRightSeats();
    allSeats = seating.getAllSeats();
    seatingHolder.add(seating);
    seatingHolder.add(Box.createHorizontalGlue());

    notSelectedStudentsPanel = new JPanel();
    notSelectedStudentsPanel.setLayout(new BoxLayout(notSelectedStudentsPanel, BoxLayout.Y_AXIS));
    selectedStudentsPanel = new JPanel();
    selectedStudentsPanel.setLayout(new BoxLayout(selectedStudentsPanel, BoxLayout.Y_AXIS));

    usernamePanel = new JPanel();
    usernamePanel.setLayout(new BoxLayout(usernamePanel, BoxLayout.Y_AXIS));
    usernamePanel.setPreferredSize(new Dimension(100, 200));

    JPanel headingPanel = new JPanel();
    headingPanel.setLayout(new BoxLayout(headingPanel, BoxLayout.X_AXIS));
    headingLabel = new JLabel("");
    headingLabel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    headingPanel.add(Box.createHorizontalGlue());
    headingPanel.add(headingLabel);
    headingPanel.add(Box.createHorizontalGlue());

    JPanel navigationPanel = new MyMinimumHeightPanel();
    navigationPanel.setBorder(buttonPanelBorder);
    navigationPanel.setLayout(new BoxLayout(navigationPanel, BoxLayout.X_AXIS));
    previousMessageButton = new MyJButton("Prev");
    nextMessageButton = new MyJButton("Next");
    newMessageButton = new MyJButton("New");
    fileMessageButton = new MyJButton("Load");
    saveMessageButton = new MyJButton("Save");
    previousMessageButton.addActionListener(this);
    nextMessageButton.addActionListener(this);
    newMessageButton.addActionListener(this);
    fileMessageButton.addActionListener(this);
    saveMessageButton.addActionListener(this);
    navigationPanel.add(Box.createHorizontalStrut(10));
    navigationPanel.add(previousMessageButton);
    navigationPanel.add(Box.createHorizontalGlue());
    navigationPanel.add(newMessageButton);
    navigationPanel.add(Box.createHorizontalGlue());
    navigationPanel.add(fileMessageButton);
    navigationPanel.add(Box.createHorizontalGlue());
    navigationPanel.add(saveMessageButton);
    navigationPanel.add(Box.createHorizontalGlue());
    navigationPanel.add(nextMessageButton);
    navigationPanel.add(Box.createHorizontalStrut(10));
    
    primary.add(headingPanel);
    primary.add(navigationPanel);
    primary.add(seatingHolder);

    JPanel usernameTopPanel = new JPanel();
    usernameTopPanel.setLayout(new BoxLayout(usernameTopPanel, BoxLayout.X_AXIS));
    usernameTopPanel.add(Box.createHorizontalStrut(10));
    usernameTopPanel.add(new JLabel("click to add"));
    usernameTopPanel.add(Box.createHorizontalGlue());
    usernameTopPanel.add(new JLabel("click to remove"));
    usernameTopPanel.add(Box.createHorizontalStrut(10));
    usernamePanel.add(usernameTopPanel);

    JPanel usernameBottomPanel = new JPanel();
    usernameBottomPanel.setLayout(new BoxLayout(usernameBottomPanel, BoxLayout.X_AXIS));
    usernamePanel.add(usernameBottomPanel);
    JScrollPane pane = new JScrollPane(notSelectedStudentsPanel);
    pane.setBorder(BorderFactory.createTitledBorder("Students"));
    usernameBottomPanel.add(Box.createHorizontalStrut(3));
    usernameBottomPanel.add(pane);
    usernameBottomPanel.add(Box.createHorizontalGlue());
    pane = new JScrollPane(selectedStudentsPanel);
    pane.setBorder(BorderFactory.createTitledBorder("Receive List"));
    usernameBottomPanel.add(pane);
    usernameBottomPanel.add(Box.createHorizontalStrut(3));

    // a panel with the buttons to control how to use the seat layout

    JPanel sendTypePanel = new MyMinimumHeightPanel();
    sendTypePanel.setBorder(buttonPanelBorder);
    sendTypePanel.setLayout(new BoxLayout(sendTypePanel, BoxLayout.X_AXIS));

    sendTypePanel.add(Box.createHorizontalStrut(10));

    JPanel tempPanel = new MyMinimumSizePanel();
    allButton = new MyJButton("<html>Select<br>&nbsp;&nbsp;&nbsp;All");
    tempPanel.add(allButton);
    allButton.addActionListener(this);
    sendTypePanel.add(tempPanel);

    sendTypePanel.add(Box.createHorizontalStrut(10));

    noneButton = new MyJButton("<html>Select<br>&nbsp;None");
    tempPanel = new MyMinimumSizePanel();
    noneButton.addActionListener(this);
    tempPanel.add(noneButton);
    sendTypePanel.add(tempPanel);
    sendTypePanel.add(Box.createHorizontalGlue());

    JPanel typePanel = new JPanel();
    typePanel.setLayout(new BoxLayout(typePanel, BoxLayout.Y_AXIS));
    typeBySeatButton = new JRadioButton("By Seat");
    typeBySeatButton.setSelected(true);
    typeByNameButton = new JRadioButton("By Name");
    typeByNameButton.setSelected(false);

    ButtonGroup group = new ButtonGroup();
    group.add(typeBySeatButton);
    group.add(typeByNameButton);
    typeBySeatButton.addActionListener(this);
    typeByNameButton.addActionListener(this);

    typePanel.add(typeBySeatButton);
    typePanel.add(typeByNameButton);

    sendTypePanel.add(Box.createHorizontalStrut(10));
    sendTypePanel.add(typePanel);
    sendTypePanel.add(Box.createHorizontalStrut(10));

    primary.add(sendTypePanel);

    // the panel where the message is typed

    textArea = new JTextArea(4, 30);
    // The text area sits in a one-cell GridLayout panel inside the scroll pane so that it fills
    // the titled box.
    JPanel textPanel = new JPanel();
    textPanel.setLayout(new GridLayout(1,1));
    pane = new JScrollPane(textPanel);
    textPanel.add(textArea);
    textPanel.setBorder(BorderFactory.createTitledBorder(textBorder, "Enter Message"));

    primary.add(pane);

    // the clear, send, panel

    JPanel sendPanel = new MyMinimumHeightPanel();
    sendPanel.setLayout(new BoxLayout(sendPanel, BoxLayout.X_AXIS));

    clearButton = new MyJButton("Clear");
    clearButton.addActionListener(this);

    JPanel ackReplyPanel = new JPanel();
    ackReplyPanel.setLayout(new BoxLayout(ackReplyPanel, BoxLayout.X_AXIS));
    ackRadioButton = new JRadioButton("Ack");
    ackRadioButton.addActionListener(this);
    ackReplyPanel.add(ackRadioButton);
    ackReplyPanel.add(Box.createHorizontalStrut(10));
    replyRadioButton = new JRadioButton("Reply");
    replyRadioButton.addActionListener(this);
    ackReplyPanel.add(replyRadioButton);
    // A separate ButtonGroup makes Ack and Reply mutually exclusive without affecting the By Seat
    // / By Name pair.
    group = new ButtonGroup();
    group.add(ackRadioButton);
    group.add(replyRadioButton);

    sendPanel.add(Box.createHorizontalStrut(10));
    sendPanel.add(clearButton);
    sendPanel.add(Box.createHorizontalGlue());
    sendPanel.add(ackReplyPanel);
    sendPanel.add(Box.createHorizontalGlue());

    sendButton = new MyJButton("Send");
    sendButton.addActionListener(this);

    sendPanel.add(sendButton);
    sendPanel.add(Box.createHorizontalStrut(10));
    
    // finalize the primary panel

    primary.add(Box.createVerticalStrut(10));
    primary.add(sendPanel);
    primary.add(Box.createVerticalStrut(10));

    getContentPane().add(primary);
    // Places the seating panel into the holder according to the starting type and packs the frame.
    fillSeatingHolder();
  }

  /**
   * Swaps the middle area between the seat map and the two name lists. It also sets the matching
   * mode radio button, so the button follows type even when type was changed in code.
   */
  private void fillSeatingHolder() {
    seatingHolder.removeAll();
    if (type == TYPE_BY_SEAT) {
      seatingHolder.add(Box.createHorizontalGlue());
      seatingHolder.add(seating);
      seatingHolder.add(Box.createHorizontalGlue());
      typeBySeatButton.setSelected(true);
    } else if (type == TYPE_BY_USERNAME) {
      seatingHolder.add(usernamePanel);
      fillStudentsPanels();
      typeByNameButton.setSelected(true);
    }
    // Repacks because the two views differ in size.
    pack();
  }

  /**
   * Rebuilds both name lists from studentList. Each label gets a listener that remembers which
   * list it was in, so a click asks for the opposite selection.
   */
  private void fillStudentsPanels() {
    notSelectedStudentsPanel.removeAll();
    selectedStudentsPanel.removeAll();
    // A fixed 150-wide spacer is the first child of each list; this is why the loops in setSent
    // and setResponse skip components that are not MyDualLabel.
    notSelectedStudentsPanel.add(new MyFixedSizePanel(150,0));
    selectedStudentsPanel.add(new MyFixedSizePanel(150,0));
    for (int i=0; i<studentList.size(); i++) {
      String displayName = studentList.get(i).displayName;
      String username = studentList.get(i).username;
      JLabel lab = new JLabel(" "+username);
      if (studentList.get(i).getSelected()) {
	MyDualLabel panel = new MyDualLabel(" "+displayName, studentList.get(i).getStatusString()+" ");
	// The component name holds the username, which setSent and setResponse compare against to find
	// this row.
	panel.setName(username);
	panel.addMouseListener(new SelectedUserListener(username, panel, true));
	String reply = studentList.get(i).getReply();
	if (reply != null && reply.length() > 0) 
	  panel.setClickMessage(reply);
	selectedStudentsPanel.add(panel);
      } else {
	// Unselected names are placed in an X-axis panel with trailing glue so that they line up on
	// the left.
	JPanel pan = new JPanel();
	pan.setLayout(new BoxLayout(pan, BoxLayout.X_AXIS));
	lab = new JLabel(" "+displayName);
	pan.add(lab);
	pan.add(Box.createHorizontalGlue());
	lab.addMouseListener(new SelectedUserListener(username, null, false));
	notSelectedStudentsPanel.add(pan);
      }
    }
  }
  
  private int countStudentsSelected() {
    int count = 0;
    for (int i=0; i<studentList.size(); i++) {
      if (studentList.get(i).getSelected()) ++count;
    }
    return count;
  }
  
  private int countStudentsNew() {
    int count = 0;
    for (int i=0; i<studentList.size(); i++) {
      if (studentList.get(i).getNew()) ++count;
    }
    return count;
  }
  

  /**
   * Loads a stored message. tokens holds the reply flag, the encoded text, then four tokens per
   * recipient: login, send time, reply time, reply text. For example,
   * ["true","Hi","ann","120","-1",""] has size 6, and 6 % 4 == 2, so it is accepted. The first two
   * tokens are removed from the caller's list.
   */
  public void update(int messageSerialNumber, ArrayList<String> tokens) {
    // The number is stored even when the token list is rejected just below.
    this.currentMessageNumber = messageSerialNumber;
    if (tokens.size() % 4 != 2) return;
    useReply = Boolean.parseBoolean(tokens.get(0));
    tokens.remove(0);
    String text = tokens.get(0);
    textArea.setText(ClassqueUtility.decodeAnnotation(text));
    tokens.remove(0);
    // Adds any recipient login not yet known, with its login as display name, so that the
    // name-mode rebuild below can find it.
    for (int i=0; i<tokens.size(); i+=4)
      addUser(tokens.get(i));
    // Seat mode returns early, so the name list keeps its current state.
    if (type == TYPE_BY_SEAT) {
      updateBySeat(tokens);
      return;
    }
    // Rebuilds studentList from the full name list, which leaves every student unselected and new
    // before the message's recipients are marked.
    studentList.clear();
    fillStudentList();
    for (int i=0; i<tokens.size(); i+=4) {
      StudentMessageInfo info = findStudent(tokens.get(i));
      if (info != null) {
        info.setSelected(true);
        info.setStatusFromTimes(tokens.get(i+1), tokens.get(i+2));
        info.setReply(tokens.get(i+3));
      }
    }
    fillStudentsPanels();
    stateNew = false;
    enableByState();
    validate();
  }

  /**
   * Seat-mode version of update. Every seat is reset to STATUS_NEW with no response. Each
   * recipient found by login is then marked sent, or replied with its text. Logins with no seat
   * are skipped.
   */
  private void updateBySeat(ArrayList<String> tokens) {
    for (int i=0; i<allSeats.length; i++) {
      allSeats[i].setSelectedState(STATUS_NEW);
      allSeats[i].setResponse("");
    }
    for (int i=0; i<tokens.size(); i+=4) {
      String username = tokens.get(i);
      SeatPanel panel = findPanelFromLogin(username);
      if (panel == null) continue;
      String replyTime = tokens.get(i+2);
      // A reply time of "-1" means no reply yet. Unlike name mode, a missing send time is not
      // shown separately, so an unsent recipient also appears as sent.
      if (replyTime.equals("-1")) {
        panel.setSelectedState(STATUS_SENT);
      } else {
        panel.setSelectedState(STATUS_REPLY);
        panel.setResponse(tokens.get(i+3));
      }
    }
    stateNew = false;
    enableByState();
  }

  /**
   * Calling equals on the login rather than on the seat value means a seat whose login is null
   * never matches.
   */
  private SeatPanel findPanelFromLogin(String login) {
    for (int i=0; i<allSeats.length; i++) {
      if (login.equals(allSeats[i].getLogin())) return allSeats[i];
    }
    return null;
  }

  /**
   * Empties the editor and sets inhibitAcks, so acknowledgements for the current message no longer
   * deselect seats until a new message is sent.
   */
  public void clear() {
    inhibitAcks = true;
    textArea.setText("");
  }

  /**
   * In seat mode every panel is asked to select itself. In name mode selecting always succeeds,
   * and the lists are then rebuilt.
   */
  public void all() {
    if (type == TYPE_BY_SEAT) {
      for (int i=0; i<allSeats.length; i++)
	allSeats[i].setSelected(true);
      return;
    }
    for (int i=0; i<studentList.size(); i++) 
      studentList.get(i).trySetSelected(true);
    fillSeatingHolder();
  }

  /**
   * Unlike none(), seat mode here resets every seat to STATUS_NEW, which also drops sent and
   * replied marks. Name mode behaves exactly like none().
   */
  public void forceNone() {
    if (type == TYPE_BY_SEAT) {
      for (int i=0; i<allSeats.length; i++)
	allSeats[i].setSelectedState(STATUS_NEW);
      return;
    }
    none();
  }

  /**
   * Name-mode deselection goes through trySetSelected, so students who already have a non-new
   * status stay selected.
   */
  public void none() {
    if (type == TYPE_BY_SEAT) {
      for (int i=0; i<allSeats.length; i++)
	allSeats[i].setSelected(false);
      return;
    }
    for (int i=0; i<studentList.size(); i++) 
       studentList.get(i).trySetSelected(false);
    fillSeatingHolder();
  }

  private int countSelected() {
    int count = 0;
    for (int i=0; i<allSeats.length; i++) {
      if (allSeats[i].isSelected()) ++count;
    }
    return count;
  }

  /**
   * Chooses one of four paths from the mode and from whether a stored message is shown. A positive
   * currentMessageNumber resends that stored message by number; otherwise the editor text is sent
   * as a new message.
   */
  public void send() {
    if (type == TYPE_BY_SEAT && currentMessageNumber > 0) {
      sendBySeatOld();
    } else if (type == TYPE_BY_SEAT) {
      sendBySeat();
    } else if (currentMessageNumber > 0) {
      sendByUserOld();
    } else {
      sendByUser();
    }
  }

  /**
   * Resends the shown message only to students who are selected and still STATUS_NEW, that is,
   * names added after it was loaded. For example, loaded recipient "ann" plus newly clicked "bob"
   * gives "bob,".
   */
  public void sendByUserOld() {
    String selectedStudents = "";
    for (int i=0; i<studentList.size(); i++) {
      if (studentList.get(i).getNew()) 
	selectedStudents += studentList.get(i).username+",";
    }
    // Nothing is sent when no new recipient was added.
    if (selectedStudents.length() == 0) return;
    sender.sendOldMessage(selectedStudents, currentMessageNumber);
  }

  /**
   * New message by name. It needs non-empty text and at least one selected student, and logins are
   * joined with a trailing comma, e.g. "ann,bob,".
   */
  private void sendByUser() {
    // Clearing the flag here lets acknowledgements deselect seats again once a new message has
    // gone out.
    inhibitAcks = false;
    if (textArea.getText().length() == 0) return;
    if (countStudentsSelected() == 0) return;
    String selectedStudents = "";
    for (int i=0; i<studentList.size(); i++) {
      if (studentList.get(i).getSelected()) 
	selectedStudents += studentList.get(i).username+",";
    }
    if (selectedStudents.length() == 0) return;
    sender.sendNewMessage(selectedStudents, textArea.getText(), useReply);
  }

  /**
   * Seat-mode counterpart of sendByUser: it sends the text to the logins of all selected seats,
   * joined with a trailing comma.
   */
  private void sendBySeat() {
    inhibitAcks = false;
    if (textArea.getText().length() == 0) return;
    if (countSelected() == 0) return;
    String studentList = "";
    for (int i=0; i<allSeats.length; i++) {
      if (allSeats[i].isSelected())
        studentList += allSeats[i].getLogin()+",";
    }
    sender.sendNewMessage(studentList, textArea.getText(), useReply);
  }

  /**
   * Resends the shown message number to every seat currently selected. An empty selection sends
   * nothing.
   */
  private void sendBySeatOld() {
    String selectedStudents = "";
    for (int i=0; i<allSeats.length; i++) {
      if (allSeats[i].isSelected()) 
	selectedStudents += allSeats[i].getLogin()+",";
    }
    if (selectedStudents.length() == 0) return;
    sender.sendOldMessage(selectedStudents, currentMessageNumber);
  }

  /**
   * Called by the seating panel with the released component. Only a connected seat reacts: its
   * selection toggles, and if it holds a reply, that reply opens in a popup.
   */
  public void mouseUp(Object comp) {
    for (int i=0; i<allSeats.length; i++) {
      if (comp == allSeats[i] && allSeats[i].getConnected()) {
	allSeats[i].toggleSelected();
	String response = allSeats[i].getResponse();
	if (response != null && response.length() > 0) {
	  makeDialog(allSeats[i], response);
	}
      }
    }
  }

  /**
   * The reply is decoded and turned into HTML, and the "<html>" prefix makes the JLabel render it
   * as HTML. The popup is placed with getAbsolutePosition using the seat panel's width, height and
   * the panel itself.
   */
  private void makeDialog(SeatPanel panel, String response) {
    String username = panel.getLogin();
    if (response == null) return;
    if (response.length() == 0) return;
    response = "<html>" + ClassqueUtility.decodeAndConvertToHTML(response);
    Rectangle bounds = panel.getBounds();
    Point p = ClassqueSwingUtility.getAbsolutePosition(bounds.width, bounds.height, panel);
    disposeLastDialog();
    lastDialog = new ReplyDialog(response, "Repsonse of " + username, p.x, p.y);
  }

  /**
   * Finds a seat panel by seat number, searching the left block before the right one. It returns
   * null when neither table contains the number.
   */
  public SeatPanel panelFromSeatNumNumber(int seat) {
    for (int i=0; i<leftNums.length; i++) {
      for (int j=0; j<leftNums[i].length; j++) {
        if (seat == leftNums[i][j]) return leftSeats[i][j];
      }
    }
    for (int i=0; i<rightNums.length; i++) {
      for (int j=0; j<rightNums[i].length; j++) {
        if (seat == rightNums[i][j]) return rightSeats[i][j];
      }
    }
    return null;
  }

  /**
   * Acknowledgement handling only deselects the seat; its status mark is left as it is.
   */
  private void setAck(int seatNum) {
    SeatPanel which = panelFromSeatNumNumber(seatNum);
    if (which == null) return;
    which.setSelected(false);
  }

  /**
   * Ignored while acks are inhibited or when the report belongs to a message other than the one
   * shown.
   */
  public void setAck(int sn, int seatNum) {
    if (inhibitAcks) return;
    if (sn != currentMessageNumber) return;
    setAck(seatNum);
  }

  /**
   * Records a reply for the shown message. Seat mode marks the seat. Name mode updates the row on
   * screen: it sets the status text to "replied" and stores a non-empty reply as the row's click
   * message.
   */
  public void setResponse(int sn, String username, int seatNum, String response) {
    if (sn != currentMessageNumber) return;
    if (type == TYPE_BY_SEAT) {
      setResponseBySeat(username, seatNum, response);
      return;
    }
    Component[] selectedComponentList = selectedStudentsPanel.getComponents();
    for (int i=0; i<selectedComponentList.length; i++) {
      if (selectedComponentList[i] instanceof MyDualLabel) {
        MyDualLabel myLabel = (MyDualLabel)(selectedComponentList[i]);
        // Component names are trimmed before comparing with the username.
        if (myLabel.getName().trim().equals(username)) {
          if (response.length() > 0) 
	    myLabel.setClickMessage(response);
          myLabel.setRightText(STATUS_STRINGS[STATUS_REPLY] + " ");
          return;
        }
      }
    }
  }

  private void setResponseBySeat(String username, int seatNum, String response) {
    SeatPanel panel = findPanelFromLogin(username);
    if (panel == null) return;
    panel.setSelectedState(STATUS_REPLY);
    panel.setResponse(response);
  }

  /**
   * Marks a recipient of the shown message as "sent", on its seat or on its row in the receive
   * list. Reports for other message numbers are dropped.
   */
  public void setSent(int sn, String username) {
    if (sn != currentMessageNumber) return;
    if (type == TYPE_BY_SEAT) {
      setSentBySeat(username);
      return;
    }
    Component[] selectedComponentList = selectedStudentsPanel.getComponents();
    for (int i=0; i<selectedComponentList.length; i++) {
      // the list also holds a spacer panel
      if (!(selectedComponentList[i] instanceof MyDualLabel)) continue;
      MyDualLabel myLabel = (MyDualLabel)(selectedComponentList[i]);
      if (myLabel.getName().trim().equals(username)) {
        myLabel.setRightText(STATUS_STRINGS[STATUS_SENT] + " ");
        return;
      }
    }
  }

  private void setSentBySeat(String username) {
    SeatPanel panel = findPanelFromLogin(username);
    if (panel == null) return;
    panel.setSelectedState(STATUS_SENT);
  }

  /**
   * Switching mode always starts a fresh message: seats are reset, the editor is cleared (which
   * also inhibits acks), and the view is swapped before the controls are re-enabled for writing.
   */
  private void setTypeBySeat() {
    type = TYPE_BY_SEAT;
    stateNew = true;
    forceNone();
    clear();
    fillSeatingHolder();
    enableByState();
  }

  private void setTypeByName() {
    type = TYPE_BY_USERNAME;
    stateNew = true;
    forceNone();
    clear();
    fillSeatingHolder();
    enableByState();
  }

  /**
   * Asks the sender for the message one step after the current number; previousMessage uses -1.
   * When no message is shown the current number is -1.
   */
  private void nextMessage() {
    sender.getMessageUpdate(currentMessageNumber, 1);
  }

  private void previousMessage() {
    sender.getMessageUpdate(currentMessageNumber, -1);
  }

  /**
   * Starts a new message. It clears the text and rebuilds studentList with everyone unselected and
   * new; seat mode also resets every seat, and name mode redraws the lists.
   */
  private void newMessage() {
    textArea.setText("");
    studentList.clear();
    if (type == TYPE_BY_SEAT) {
      for (int i=0; i<allSeats.length; i++)
	allSeats[i].setSelectedState(STATUS_NEW);
      fillStudentList();
    } else {
      fillStudentList();
      fillStudentsPanels();
    }
    stateNew = true;
    enableByState();
  }

  /**
   * Sends every valid entry of a message file and collects errors for the rest. Each entry is two
   * lines: "C text" (acknowledge) or "Q text" (reply), then logins separated by commas. For
   * example, "Q Done?" then "ann, bob" sends "Done?" to "ann,bob," with reply on.
   */
  private void sendMessagesFromFileContents(String s, String filename) {
    // Using both line-break characters as delimiters means blank lines and CRLF pairs produce no
    // tokens, so line numbers in error messages count non-blank lines only.
    StringTokenizer stk = new StringTokenizer(s, "\n\r");
    boolean reply;
    String errors = "";
    int lineCount = 0;
    int messageCount = 0;
    int badMessages = 0;
    // Two lines are read at a time, and a final unpaired line is ignored.
    while (stk.countTokens() > 1) {
      lineCount++;
      String line1 = stk.nextToken().trim();
      String line2 = stk.nextToken();
      // The trailing blank is required: "Cabc" is reported as needing a blank, not as a bad start.
      if (line1.startsWith("C ")) reply = false;
      else if (line1.startsWith("Q ")) reply = true;
      else {
        if (line1.startsWith("C") || line1.startsWith("Q"))
          errors += "" + lineCount + " need blank after C or Q: " + line1 + "\n";
        else errors += "" + lineCount + " does not start with C or Q: " + line1 + "\n";
        badMessages++;
        // The second increment accounts for the skipped user line, so the next entry's first line
        // gets the right number.
        lineCount++;
        continue;
      }
      String question = line1.substring(2).trim();
      if (question.length() == 0) {
        errors += "" + lineCount + " has empty question: " + line1 + "\n";
        badMessages++;
        lineCount++;
        continue;
      }
      // From here lineCount is the user line's number, which is the number reported for user
      // errors.
      lineCount++;
      StringTokenizer userTokenizer = new StringTokenizer(line2, ",");
      boolean userError = false;
      String user;
      String userList = "";
      // StringTokenizer skips empty fields, so "ann,,bob" is accepted; only whitespace-only fields
      // such as "ann, ,bob" count as empty users.
      while (userTokenizer.hasMoreTokens()) {
        user = userTokenizer.nextToken().trim();
        if (user.length() == 0) {
          errors += "" + lineCount + " one or more empty users: " + line2 + "\n";
          userError = true;
          badMessages++;
          break;
        }
	userList += user+",";
      }
      if (!userError) {
        messageCount++;
	sendMessage(question, reply, userList);
      }
    }
    // The error window appears only when some entry failed. Its entry count is valid plus bad
    // entries; valid entries have already been sent.
    if (errors.length() > 0) {
      showFileMessageErrors(filename, errors, messageCount+badMessages, badMessages, fileMessageButton);
    }
  }

  private void sendMessage(String question, boolean useReply, String studentList) {
    sender.sendNewMessage(studentList, question, useReply);
  }  

  /**
   * The chooser opens in the working directory. Cancelling returns without reading anything.
   */
  private void promptForFile() {
    JFileChooser chooser = new JFileChooser(new File("."));
    int returnValue = chooser.showOpenDialog(fileMessageButton);
    if (returnValue != JFileChooser.APPROVE_OPTION) return;
    File file = chooser.getSelectedFile();
    String filename = file.toString();
    String contents = ClassqueUtility.readFileTryResource(filename);
    sendMessagesFromFileContents(contents, filename);
  }

  /**
   * Checks happen before the chooser opens: empty text or no selected student in studentList ends
   * the action. The selected logins are joined with a trailing comma.
   */
  private void promptForSaveFile() {
    JFileChooser chooser = new JFileChooser(new File("."));
    if (textArea.getText().length() == 0) return;
    if (countStudentsSelected() == 0) return;
    String selectedStudents = "";
    for (int i=0; i<studentList.size(); i++) {
      if (studentList.get(i).getSelected()) 
	selectedStudents += studentList.get(i).username+",";
    }
    if (selectedStudents.length() == 0) return;
    int returnValue = chooser.showOpenDialog(fileMessageButton);
    if (returnValue != JFileChooser.APPROVE_OPTION) return;
    File file = chooser.getSelectedFile();
    String filename = file.toString();
    appendCurrentToFile(filename, selectedStudents, textArea.getText(), useReply);
  }

  private void appendCurrentToFile(String filename, String selectedStudents, String text, boolean useReply) {
    String s = "C ";
    if (useReply) s = "Q ";
    s += text.replace('\n', '`') + "\n";
    s += selectedStudents+"\n";
  }

  /**
   * Each source matches at most one of these checks. The Ack and Reply buttons just set useReply
   * and re-sync the controls.
   */
  public void actionPerformed(ActionEvent event) {
    Object button = event.getSource();
    if (button == clearButton) clear();
    if (button == sendButton) send();
    if (button == allButton) all();
    if (button == noneButton) none();
    if (button == typeBySeatButton) setTypeBySeat();
    if (button == typeByNameButton) setTypeByName();
    if (button == previousMessageButton) previousMessage();
    if (button == nextMessageButton) nextMessage();
    if (button == newMessageButton) newMessage();
    if (button == fileMessageButton) promptForFile();
    if (button == saveMessageButton) promptForSaveFile();
    if (button == ackRadioButton) {
      useReply = false;
      enableByState();
    }
    if (button == replyRadioButton) {
      useReply = true;
      enableByState();
    }
  }

  /**
   * lastDialog is not cleared here; callers replace it straight after.
   */
  private void disposeLastDialog() {
    if (lastDialog != null) {
      lastDialog.setVisible(false);
      lastDialog.dispose();
    }
  }

  /**
   * Shows the file errors in their own window with counts, placed at the component's on-screen
   * location when one is given.
   */
  private void showFileMessageErrors(String filename, String errors, int entryCount, int errorCount, Component component) {
    JFrame frame = new JFrame("Errors in Message File");
    ClassqueSwingUtility.setStandardFrameIcon(frame);
    frame.setLayout(new BorderLayout());
    JButton quitButton = new JButton("Dismiss");
    quitButton.addActionListener(new FrameDeleteListener(frame));
    frame.add("South", quitButton);
    JLabel label = new JLabel(" file: "+filename);
    JPanel topPanel = new JPanel();
    topPanel.setLayout(new GridLayout(2, 1));
    topPanel.add(label);
    JPanel infoPanel = new JPanel();
    topPanel.add(infoPanel);
    infoPanel.setLayout(new GridLayout(1, 2));
    JLabel errorLabel = new JLabel(" Errors: "+errorCount);
    infoPanel.add(errorLabel);
    JLabel okLabel = new JLabel("Entries: "+entryCount+" ", SwingConstants.RIGHT);
    infoPanel.add(okLabel);
    frame.add("North", topPanel);
    // The text area is one row per error, up to 30 rows; any more lines scroll.
    int size = errorCount;
    if (size > 30) size = 30;
    JTextArea area = new JTextArea(size, 40);
    JScrollPane pane = new JScrollPane(area);
    frame.add("Center", pane);
    // Removing the final newline keeps an empty last line out of the area.
    String s = errors;
    if (s.endsWith("\n"))
      s = s.substring(0, s.length()-1);
    area.setText(s);
    frame.pack();
    if (component != null) {
      frame.setLocation(ClassqueSwingUtility.getAbsoluteLocation(component));
    }
    frame.setVisible(true);
  }

  /**
   * Hides and disposes the window it was built for; used by the error window's Dismiss button.
   */
  private class FrameDeleteListener
    implements ActionListener 
  {
    private JFrame frame;
    public FrameDeleteListener(JFrame targetFrame)
    { frame = targetFrame; }
    public void actionPerformed(ActionEvent e) {
      frame.setVisible(false);
      frame.dispose();
    }
  }
  
  /**
   * Name-mode record of one student: whether the student is on the receive list, the delivery
   * status for the shown message, and any reply text.
   */
  private class StudentMessageInfo {
    public final String username;
    public final String displayName;
    private boolean selected;
    private int status = STATUS_NEW;
    private String reply = null;

    public StudentMessageInfo(StudentName name) {
      username = name.username;
      displayName = name.displayName;
      selected = false;
    }
    public void setSelected(boolean value) { 
      selected = value; 
    }
    /**
     * Selecting always succeeds. Deselecting is refused, and false returned, once the status is
     * not STATUS_NEW, so recipients of a loaded message cannot be dropped.
     */
    public boolean trySetSelected(boolean value) {
      if ((!value) && (status != STATUS_NEW)) return false;
      selected = value;
      return true;
    }
    public boolean getSelected() { return selected; }
    /**
     * True only for a selected student still in STATUS_NEW. sendByUserOld uses this to find
     * recipients added after loading.
     */
    public boolean getNew() {
      if (!selected) return false;
      if (status != STATUS_NEW) return false;
      return true;
    }
    /**
     * "-1" marks a missing time. Both missing gives "pending", a missing reply gives "sent", and
     * anything else gives "replied".
     */
    public void setStatusFromTimes(String sendTime, String replyTime) {
      if (sendTime.equals("-1") && replyTime.equals("-1")) { status = STATUS_NOT_SENT; return; }
      if (replyTime.equals("-1")) { status = STATUS_SENT; return; }
      status = STATUS_REPLY;
      return;
    }
    public String getStatusString() {
      return STATUS_STRINGS[status];
    }
    public void setReply(String r) { reply = r; }
    public String getReply() { return reply; }
  }

  /**
   * selected records which list the label was in when built. The panel is null for the unselected
   * list, so those clicks only change selection.
   */
  private class SelectedUserListener implements MouseListener {
    private String username;
    private boolean selected;
    private MyDualLabel panel;
    public SelectedUserListener(String username, MyDualLabel panel, boolean selected) {
      this.username = username;
      this.selected = selected;
      this.panel = panel;
    }
    /**
     * Clicking a replied row first tries to deselect it, which trySetSelected refuses, and then
     * opens the reply popup. The rebuild inside setStudentSelected replaces the clicked row, but
     * this listener still holds its own label.
     */
    public void mouseClicked(MouseEvent event) {
      setStudentSelected(username, !selected);
      if (panel == null) return;
      if (panel != null && panel.getClickMessage().length() > 0) {
	String message = panel.getClickMessage();
        Point p = ClassqueSwingUtility.getAbsolutePosition(event.getX(), event.getY(), panel);
        disposeLastDialog();
        lastDialog = new ReplyDialog(message, "Repsonse of " + username, p.x, p.y);
      }
    }
    public void mouseEntered(MouseEvent event) { }
    public void mouseExited(MouseEvent event) { }
    public void mousePressed(MouseEvent event) { }
    public void mouseReleased(MouseEvent event) { }
  }

  /**
   * Borderless popup owned by the main frame, showing a heading, the message and a Dismiss button.
   * It opens at the given screen point and closes itself on Dismiss.
   */
  private class ReplyDialog extends Dialog
      implements ActionListener
  {
    public ReplyDialog(String message, String heading, int x, int y) {
      super(thisFrame);
      setUndecorated(true);
      setLayout(new GridLayout(1, 1));
  
      JPanel mainPanel = new JPanel();
      mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
      add(mainPanel);

      JButton button = new MyJButton("Dismiss");
      button.addActionListener(this);
  
      JLabel headingLabel = new JLabel(heading);
      mainPanel.add(headingLabel);

      JLabel label = new JLabel(message);
      mainPanel.add(label);
  
      mainPanel.add(button);
  
      Border outsideBorder = ClassqueSwingUtility.makeDualBorder(1, 1, 1, 1, standardLineBorderColor, 
	  			2, 2, 2, 2, standardBackground);
      Border insideBorder = ClassqueSwingUtility.makeTripleBorder(2, standardBackground, 
  			1, standardLineBorderColor, 2);
      label.setBorder(insideBorder);
      mainPanel.setBorder(outsideBorder);
      pack();
      setLocation(x, y);
      setVisible(true);
      // After showing, the pointer is moved onto the Dismiss button. The button's centre is passed
      // relative to the main frame's screen location.
      Point p = ClassqueSwingUtility.getAbsoluteCenterLocation(button);
      Point q = ClassqueSwingUtility.getAbsoluteLocation(thisFrame);
      ClassqueSwingUtility.moveMouseLater(p.x-q.x, p.y-q.y);
    }
    /**
     * Clearing lastDialog stops disposeLastDialog from disposing this dialog a second time.
     */
    public void actionPerformed(ActionEvent event) {
      setVisible(false);
      dispose();
      lastDialog = null;
    }
  }

}
