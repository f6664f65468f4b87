/*
 * Runs the teacher side of a classroom question session: it reads the class list and the prepared
 * query files into menus and a seating chart, then talks to a server by sending
 * backquote-separated command lines through writeLine. With a simulated server the lines go
 * straight to that object in the same JVM; otherwise setupConnection opens one socket, and its
 * reader thread hands each received line to handleNetworkInput. That method moves the line to the
 * event thread. There handleNetworkInputGUI tries the session lines, then sign-in and seat lines,
 * then the setup lines of a new query, then the window lines, and last the statistics lines of the
 * current query. The static settings are read by the constructor, so they must be set before a
 * teacher is built. The statistics window is rebuilt from the setup lines gathered between
 * TOTEACHERNEWQUERY and SETUPTEACHERNEWQUEURYDONE.
 */
package edu.solrovex.cs.classque.teacher;

import edu.solrovex.cs.classque.common.CRServer;
import edu.solrovex.cs.classque.common.CRTeacher;
import edu.solrovex.cs.classque.common.ClassqueDebug;
import edu.solrovex.cs.classque.common.ClassqueEncryption;
import edu.solrovex.cs.classque.common.ClassqueSwingUtility;
import edu.solrovex.cs.classque.common.ClassqueSwingValues;
import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.DebugFrame;
import edu.solrovex.cs.classque.common.DebugLog;
import edu.solrovex.cs.classque.common.DebugTrace;
import edu.solrovex.cs.classque.common.GroupInfo;
import edu.solrovex.cs.classque.common.GroupManagerCallback;
import edu.solrovex.cs.classque.common.GroupManagerFrame;
import edu.solrovex.cs.classque.common.NetworkInputHandler;
import edu.solrovex.cs.classque.common.PlaybackInfoReceiver;
import edu.solrovex.cs.classque.common.PreparedQueryList;
import edu.solrovex.cs.classque.common.ProgressPanel;
import edu.solrovex.cs.classque.common.ReportMessages;
import edu.solrovex.cs.classque.common.SeatPositionInfo;
import edu.solrovex.cs.classque.common.ServerStateLog;
import edu.solrovex.cs.classque.common.ShareFrame;
import edu.solrovex.cs.classque.common.ShareFrameCallback;
import edu.solrovex.cs.classque.common.ShareFrameMultiple;
import edu.solrovex.cs.classque.common.ShareMultipleCallback;
import edu.solrovex.cs.classque.common.SocketConnection;
import edu.solrovex.cs.classque.common.StudentInfo;
import edu.solrovex.cs.classque.common.StudentResponseDescriptor;
import edu.solrovex.cs.classque.common.TeacherInfo;
import edu.solrovex.cs.classque.common.ThreeStrings;
import edu.solrovex.cs.classque.common.TraceFrame;
import edu.solrovex.cs.classque.common.TraceFrameCallback;
import edu.solrovex.cs.classque.common.TransmissionInfo;
import edu.solrovex.cs.classque.common.TwoStrings;
import edu.solrovex.cs.classque.common.query.Query;
import edu.solrovex.cs.classque.common.query.QueryDescriptor;
import edu.solrovex.cs.classque.masterserver.MasterServerRequest;
import edu.solrovex.cs.classque.masterserver.MasterServerResultHandler;
import edu.solrovex.cs.classque.masterserver.MasterServerResumeHandler;
import edu.solrovex.cs.classque.masterserver.ResumeFromServerFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The teacher program. Settings are static and set before construction, as for StudentClient.
 * The main window holds the prepared queries and the seating chart, and a statistics window shows
 * the answers to the current query. With a simulated server everything runs in one JVM, otherwise
 * one socket goes to the server's teacher port.
 */
public class TeacherClient implements ClassqueValues, ClassqueSwingValues, CRTeacher,
    NetworkInputHandler, LoginInfo, ActionListener,
    StudentSender, LinkCallback, IntLabelCallback, ShareFrameCallback, ShareMultipleCallback,
    GroupManagerCallback, TraceFrameCallback,
    PlaybackInfoReceiver, MasterServerResumeHandler, MasterServerResultHandler {

  /**
   * The index of a name is the detail number sent in TEACHERRESPONSEDETAIL. A detail number from
   * the server is applied only when it falls in 0 to 2.
   */
  private static final String[] DETAIL_NAMES = {"Summary", "Names", "Answers"};

  /**
   * When this is set, writeLine hands each line to it, setupConnection opens no socket and the
   * constructor asks for no password. It is static, so it must be set before the teacher is built.
   */
  private static CRServer simulatedServer = null;
  /**
   * The place where the main frame opens. The statistics dialog opens at the same height, just
   * right of the frame.
   */
  private static int framePosX = 0;
  private static int framePosY = 0;
  // SeatingPanelFixed needs at least one left row; this is the layout without a "left" setting.
  private static int[][] leftSeats = {{1, 2, 3, 4, 5}, {6, 7, 8, 9, 10}};
  /**
   * Null means a chart with no right block. sendSettings then sends no TEACHERSEATRIGHT line.
   */
  private static int[][] rightSeats = null;
  /**
   * The size given to each seat of the main seating panel and of the message window. It is also
   * sent to the server in TEACHERSEATSIZE.
   */
  private static int seatWidth = SEAT_SIZE;
  private static int seatHeight = SEAT_SIZE;
  /**
   * Static, so every teacher built after a change sees the change. setupFrame passes copies to its
   * panels, so later changes leave a built teacher's chart as it is.
   */
  private static ArrayList<SeatPositionInfo> seatPositions = new ArrayList<SeatPositionInfo>();
  /**
   * Subtracted from the seat number of sign-in, sign-out, answer and message-reply lines before
   * the seat is looked up. For example, with offset 100, seat 105 from the server is seat 5 on the
   * chart.
   */
  private static int seatOffset = 0;
  private static String defaultEmailDomain = null;
  private static String emailSender = null;
  /**
   * Read only in studentSignin.
   */
  private static boolean uniqueStudentList = false;
  /**
   * Passed with usernameFile to ClassqueUtility.getUsername, but only when no username is given to
   * the constructor.
   */
  private static String usernameEnv = null;
  private static String usernameFile = null;
  private static boolean showStatsToolbar = false;
  private static boolean anonymousResponse = false;
  /**
   * The font size of the statistics labels, colour boxes and answer area. setInitialFontSize keeps
   * the old size when given zero or less.
   */
  private static int initialFontSize = 14;
  private static int statsWidth = 450;
  private static int statsHeight = 350;
  private static String initialQueryFile = null;
  /**
   * Zero gives one connection attempt with no retry.
   */
  private static int connectionWaitTime = 0;
  /**
   * With masterPort, used only by the simulation menu, to resume a log from the master server or
   * to save one there.
   */
  private static String masterServer = DEFAULT_SERVER_NAME;
  private static int masterPort = DEFAULT_MASTER_PORT;
  // The state log a resume from the master server takes up; its log goes on once the resume is done.
  private static String resumeFilename = null;

  private String username;
  private String password;
  private int port;
  private String serverName;
  private String course;
  private boolean fromPlayback;
  /**
   * Changes the window title and the share owner name, which becomes "assistant" plus the id.
   */
  private boolean assistant = false;
  /**
   * Stays -1 until TOTEACHERHANDSHAKECOMPLETE carries the server's id. It is used in the share
   * owner name and in TEACHERREMOVEMYSHARE.
   */
  private int teacherId = -1;
  private Socket socket;
  private SocketConnection connection = null;
  /**
   * Set only after a socket connection is made. With a simulated server it stays false, because
   * writeLine does not need it there.
   */
  private boolean connected = false;
  /**
   * Once a login is refused, this keeps connectionLost from replacing the refusal message in the
   * status line.
   */
  private boolean loginFailed = false;

  /**
   * Filled from the students file and grown by the server's class list. Lookups walk it and return
   * the first login that matches.
   */
  private ArrayList<StudentInfo> classList;
  /**
   * One entry for each login this teacher has heard of: first the class list, then students who
   * sign in or appear in message lists. Entries are never removed.
   */
  private ArrayList<StudentSeatingInfo> seatingInfos = new ArrayList<StudentSeatingInfo>();
  /**
   * One entry, made of three tokens, for each TOTEACHERBADSTUDENTVERSION line.
   */
  private ArrayList<ThreeStrings> badStudentList = new ArrayList<ThreeStrings>();
  /**
   * Kept in the same order as the items of queryChoice, so the Ask button can use the selected
   * index directly.
   */
  private ArrayList<QueryDescriptor> preparedQueries = new ArrayList<QueryDescriptor>();

  private JFrame frame;
  private JLabel statusLabel;
  private ProgressPanel progressPanel = null;
  /**
   * Owns the real seats. Seats are found by number through getAllSeats.
   */
  private SeatingPanelFixed seatingPanel;
  /**
   * Its items are added in the order of preparedQueries, with the query name or, when the name is
   * empty, the prompt.
   */
  private JComboBox<String> queryChoice;
  private JButton askButton;
  private JButton answersButton;
  private JButton statsButton;
  private JButton picturesButton;
  private JFrame picturesFrame;
  private JCheckBox toolbarBox;
  private JDialog statsDialog;
  private JPanel statsToolbar;
  /**
   * Its listener is taken off while a server line sets the selection, so that change is not sent
   * back to the server.
   */
  private JComboBox<String> detailChoice;
  private JCheckBox anonymousBox;
  private JPanel statsPanel;
  // Menu items that send one command about the query the statistics window shows.
  private static final String[][] SHOWN_QUERY_COMMANDS = {
    {"Previous Query", "TEACHERQUESTIONPREVIOUS"},
    {"Next Query", "TEACHERQUESTIONNEXT"},
    {"Update Query", "TEACHERUPDATEQUESTION"},
    {"Revise Query...", "TEACHERGETREVISEQUERY"},
    {"Start Discussion", "TEACHERSTARTDISCUSSION"},
    {"Seats With Signed Out Students", "TEACHERINFOALL"},
    {"Previous Question", "TEACHERSURVEYPREVIOUS"},
    {"Next Question", "TEACHERSURVEYNEXT"},
    {"Refresh Question", "TEACHERREFRESHUPDATE"},
    {"Update Answers", "TEACHERREQUESTUPDATE"},
  };
  // Each survey of the query files: its surveystart entry, then its queries and barriers.
  private ArrayList<ArrayList<QueryDescriptor>> surveys = new ArrayList<ArrayList<QueryDescriptor>>();
  /**
   * The survey being filled while query files are read, and null outside one. It is not reset
   * between the two files readQueries reads.
   */
  private ArrayList<QueryDescriptor> openSurvey = null;
  private JLabel surveyLabel;
  /**
   * The survey status shown in the menu bar. Every value comes from the server's survey lines.
   */
  private String surveyName = "";
  private int surveySize = 0;
  private int surveyQuestion = 1;
  private int unreleasedBarriers = 0;
  /**
   * Shown when TOTEACHERQUERYLISTEND arrives, after the entry lines have refilled savedQueries.
   */
  private JDialog savedDialog;
  private DefaultListModel<QueryDescriptor> savedQueries = new DefaultListModel<QueryDescriptor>();
  private JList<QueryDescriptor> savedList;
  private JDialog historyDialog;
  /**
   * Kept parallel to history: the line at index i describes the answer at history.get(i). Export
   * and marking use the selected index of the list for this reason.
   */
  private DefaultListModel<String> historyLines = new DefaultListModel<String>();
  private JList<String> historyList;
  private ArrayList<StudentResponseDescriptor> history = new ArrayList<StudentResponseDescriptor>();
  /**
   * A one-shot flag. While it is set, the next review-answer line marks that answer as
   * inappropriate instead of opening the review window.
   */
  private boolean markInappropriate = false;
  // Share create, share join, review create, review see, review evaluate, as the flags are sent.
  private boolean[] studentFlags = new boolean[5];
  /**
   * A check item with no action command, so its text "Allow Help" reaches sessionAction before
   * openWindow would treat it as a check item.
   */
  private JCheckBoxMenuItem allowHelpItem;
  private JDialog helpDialog;
  /**
   * Each entry is "login: state". The help buttons send the part before the first colon.
   */
  private DefaultListModel<String> helpRequests = new DefaultListModel<String>();
  private JList<String> helpList;
  /**
   * Null until Student Passwords is first chosen. Password lines that arrive while it is null are
   * dropped.
   */
  private JTextArea passwordsArea;

  /**
   * -1 until the first statistics panel is built. Per-query lines with any other serial number are
   * dropped, so lines of an older query change nothing.
   */
  private int currentSerialNumber = -1;
  /**
   * Follows the server's TOTEACHERDISABLEANSWERS. The button asks for the opposite, and its text
   * changes only when the reply arrives.
   */
  private boolean answersDisabled = false;
  /**
   * Holds TOTEACHERNEWQUERY and the setup lines that follow it, until SETUPTEACHERNEWQUEURYDONE
   * builds the panel from them.
   */
  private ArrayList<TransmissionInfo> pendingSetup = new ArrayList<TransmissionInfo>();
  // The setup components in the order the server numbers them in TOTEACHERSTATISTICSLABEL.
  private ArrayList<JComponent> statsComponents = new ArrayList<JComponent>();
  /**
   * Null when the current query has no answer area. Text appended then is dropped.
   */
  private MyJEditorPane statsArea = null;
  private JButton messagesButton;
  private JButton reviewsButton;
  private JButton sharesButton;
  private JButton tracesButton;
  private JPopupMenu reviewsMenu;
  private JPopupMenu sharesMenu;
  private JMenuItem newShareItem;
  private JMenuItem watchSharesItem;
  private JMenuItem groupsItem;
  // Built with the main seating panel, so its seats mirror the main ones.
  private MessageFrame messageFrame;
  /**
   * Each share window of this teacher. Server lines find a window by its serial number, or by
   * owner and share name.
   */
  private ArrayList<ShareFrame> shareFrames = new ArrayList<ShareFrame>();
  /**
   * Created the first time Watch Shares is chosen.
   */
  private ShareFrameMultiple shareFrameMultiple = null;
  /**
   * Replaced by a new window each time the server sends the list of connected students.
   */
  private GroupManagerFrame groupManagerFrame = null;
  private TraceFrame traceFrame = null;
  /**
   * The query name from the prompt setup line. It is sent with TEACHERREVIEW after a review.
   */
  private String currentQueryName = "";
  // The answer under review, from TOTEACHERSTUDENTANSWERFORREVIEW.
  private JFrame reviewFrame = null;
  private JTextArea reviewAnswerArea;
  private JTextArea reviewTextArea;
  private JLabel reviewGradeLabel;
  private JComboBox<String> reviewCorrectionChoice;
  private JButton reviewSendButton;
  /**
   * The serial number of the review-answer line, sent back in TEACHERREVIEWSEND.
   */
  private int reviewId;
  /**
   * The current query when the review opened. The grade and correction go to that query even after
   * another query has started.
   */
  private int reviewQuerySn;
  private int reviewGrade;
  private String reviewLogin;

  /**
   * Builds the whole teacher. It finds the username, reads the files, builds the windows and then
   * connects. It returns early, with no window or connection, when no username can be found.
   */
  public TeacherClient(String username, int port, String serverName, String course,
      String password, boolean fromPlayback) {
    this.port = port;
    this.serverName = serverName;
    this.course = course;
    this.fromPlayback = fromPlayback;
    // No username given: try the configured file and environment variable first, then ask.
    if (username == null) {
      username = ClassqueUtility.getUsername(usernameFile, usernameEnv);
    }
    if (username == null) {
      username = JOptionPane.showInputDialog(null, "Teacher username:");
    }
    // A cancelled or blank answer ends construction here.
    if (username == null || username.trim().length() == 0) {
      ClassqueUtility.showMessage("Cannot determine username");
      return;
    }
    this.username = username.trim();
    // Only a real server checks a password, so a simulation never asks for one.
    if (password == null && simulatedServer == null) {
      password = promptForPassword();
    }
    this.password = password;
    ClassqueDebug.logLineTeacher("Started teacher " + this.username);
    // The class list must be read before setupFrame, because the pictures frame looks up each
    // seat's student in it.
    readClassList();
    // The initial file is read first, so its queries come first in the Ask list.
    readQueries(initialQueryFile);
    readQueries(ClassqueUtility.preparedQueriesFilename);
    // The frame must exist before setupConnection, which writes to its status label.
    setupFrame();
    setupConnection();
  }

  /**
   * Must be called before a teacher is built, because the constructor and setupConnection test it.
   */
  public static void setSimulatedServer(CRServer cr) {
    simulatedServer = cr;
  }

  /**
   * Only the next teacher built uses the new place, because setupFrame reads it once.
   */
  public static void setFramePosition(int x, int y) {
    framePosX = x;
    framePosY = y;
  }

  /**
   * Shifts the place where the next teacher's frame opens; nothing already built moves.
   */
  public static void addToFramePositionY(int dy) {
    framePosY = framePosY + dy;
  }

  public static void adjustFramePosition(int dx, int dy) {
    framePosX = framePosX + dx;
    framePosY = framePosY + dy;
  }

  /**
   * Each inner array is one row of seat numbers. The layout is also sent to the server in
   * TEACHERSEATLEFT.
   */
  public static void setLeftSeats(int[][] seats) {
    leftSeats = seats;
  }

  public static void setRightSeats(int[][] seats) {
    rightSeats = seats;
  }

  /**
   * Read by setupFrame and sendSettings only.
   */
  public static void setDefaultSeatSize(int w, int h) {
    seatWidth = w;
    seatHeight = h;
  }

  /**
   * A null position, from a line that does not parse, is ignored.
   */
  public static void setSeatPositionInfo(SeatPositionInfo info) {
    if (info != null) {
      seatPositions.add(info);
    }
  }

  public static void clearSeatPositionInfo() {
    seatPositions.clear();
  }

  /**
   * Starts a new list, so a teacher built earlier keeps the positions it was given.
   */
  public static void resetSeatPositionInfo() {
    seatPositions = new ArrayList<SeatPositionInfo>();
  }

  /**
   * The offset is taken off the seat numbers the server reports before they are found on the
   * chart.
   */
  public static void setSeatOffset(int offset) {
    seatOffset = offset;
  }

  public static void setDefaultEmailDomain(String domain) {
    defaultEmailDomain = domain;
  }

  public static void setEmailSender(String sender) {
    emailSender = sender;
  }

  /**
   * With a unique list a student who signs in at another seat is shown at the new seat only.
   */
  public static void setUniqueStudentList(boolean flag) {
    uniqueStudentList = flag;
  }

  public static void setUsernameEnv(String str) {
    usernameEnv = str;
  }

  public static void setUsernameFile(String str) {
    usernameFile = str;
  }

  public static void showInitialStatsToolbar(boolean flag) {
    showStatsToolbar = flag;
  }

  /**
   * Anonymous answers are shown without the login of the student who gave them.
   */
  public static void setDefaultAnonymousResponse(boolean flag) {
    anonymousResponse = flag;
  }

  /**
   * Zero or a negative size keeps the current value.
   */
  public static void setInitialFontSize(int size) {
    if (size > 0) {
      initialFontSize = size;
    }
  }

  public static void setStatsDialogSize(int w, int h) {
    // Both sizes must be positive, or neither changes.
    if (w > 0 && h > 0) {
      statsWidth = w;
      statsHeight = h;
    }
  }

  /**
   * The queries of this file come first in the list of prepared queries.
   */
  public static void setInitialQueryFile(String filename) {
    initialQueryFile = filename;
  }

  /**
   * Seconds to keep trying to reach a server that is not up yet.
   */
  public static void setConnectionWaitTime(int seconds) {
    connectionWaitTime = seconds;
  }

  public static void setMasterServer(String server) {
    masterServer = server;
  }

  public static void setMasterPort(int p) {
    masterPort = p;
  }

  /**
   * Null when the constructor found no username.
   */
  public String getUsername() {
    return username;
  }

  public boolean getConnected() {
    return connected;
  }

  /**
   * Also reached from the server's TOTEACHERASSISTANT line. The title is refreshed only once the
   * frame exists.
   */
  public void setAsAssistant() {
    assistant = true;
    if (frame != null) {
      frame.setTitle(makeTitle());
    }
  }

  /**
   * After a resume the new teacher takes the name and id of the teacher it replaces.
   */
  public void renameThisTeacher(TeacherInfo t) {
    // The simulated server is renamed first, because it still knows this teacher by the old
    // username.
    if (simulatedServer != null) {
      simulatedServer.renameTeacher(username, t.username, t.id, t.assistantFlag);
    }
    username = t.username;
    teacherId = t.id;
    frame.setTitle(makeTitle());
  }

  /**
   * A student who signed out before a resume is shown as signed out at the seat.
   */
  public void setInitialStudentInfo(String login, int seatNum) {
    // findSeatingInfo makes an entry for a login it has not seen. No seat offset is applied, so
    // seatNum must already be a chart number.
    StudentSeatingInfo s = findSeatingInfo(login);
    s.signinSeat = seatNum;
    s.currentFlag = false;
    SeatPanel sp = findSeat(seatNum);
    if (sp != null) {
      sp.setLogin(login, findStudentInfoFromLogin(login));
      sp.setStudentLoggedOut();
    }
  }

  /**
   * Null for a login not in the class list.
   */
  public StudentInfo findStudentInfoFromLogin(String login) {
    for (int i = 0; i < classList.size(); i++) {
      if (classList.get(i).login.equals(login)) {
        return classList.get(i);
      }
    }
    return null;
  }

  public ArrayList<ThreeStrings> getBadStudentList() {
    return badStudentList;
  }

  /**
   * Looks up the assigned seat from the class list, not the seat where a student signed in. With
   * more than one match, the first entry wins.
   */
  public String loginFromSeatNumber(int n) {
    for (int i = 0; i < seatingInfos.size(); i++) {
      if (seatingInfos.get(i).assignedSeat == n) {
        return seatingInfos.get(i).login;
      }
    }
    return null;
  }

  /**
   * True only for a student marked current whose sign-in seat is this seat.
   */
  public boolean checkStudentConnected(int seatNumber) {
    for (int i = 0; i < seatingInfos.size(); i++) {
      if (seatingInfos.get(i).currentFlag && seatingInfos.get(i).signinSeat == seatNumber) {
        return true;
      }
    }
    return false;
  }

  /**
   * For example, "ClassQue Teacher ann, CS 1713".
   */
  private String makeTitle() {
    return "ClassQue " + (assistant ? "Assistant " : "Teacher ") + username + ", " + course;
  }

  /**
   * A cancelled dialog gives an empty password rather than null. Authentication still goes ahead
   * and is answered by the server.
   */
  private String promptForPassword() {
    JPasswordField field = new JPasswordField(20);
    int result = JOptionPane.showConfirmDialog(null, field, "Password for " + username,
        JOptionPane.OK_CANCEL_OPTION);
    if (result != JOptionPane.OK_OPTION) {
      return "";
    }
    return new String(field.getPassword());
  }

  /**
   * A missing or unreadable students file gives an empty class list instead of null. Each student
   * then gets a seating entry that holds the assigned seat and is marked as being in the initial
   * list.
   */
  private void readClassList() {
    classList = ClassqueSwingUtility.parseStudentList(
        ClassqueUtility.readFileTryResource(ClassqueUtility.studentsFilename));
    if (classList == null) {
      classList = new ArrayList<StudentInfo>();
    }
    for (int i = 0; i < classList.size(); i++) {
      StudentInfo info = classList.get(i);
      StudentSeatingInfo s = new StudentSeatingInfo(info.login);
      s.last = info.lastName;
      s.first = info.firstName;
      s.assignedSeat = info.seatNumber;
      s.inInitialListFlag = true;
      seatingInfos.add(s);
    }
  }

  /**
   * Only the kinds of query that can be asked on their own (types 0 to 4) are offered. The
   * entries of a survey go to the survey.
   */
  private void readQueries(String filename) {
    // No file configured, or a file that cannot be read, adds nothing.
    if (filename == null) {
      return;
    }
    String s = ClassqueUtility.readFileTryResourceLast(filename);
    if (s == null) {
      return;
    }
    PreparedQueryList list = new PreparedQueryList(s);
    if (!list.getSuccess()) {
      // Errors are reported, but the entries that did parse are still used.
      list.showQueryListErrors(filename, null);
    }
    for (int i = 0; i < list.getList().size(); i++) {
      // Survey entries are taken first, so a query inside a survey is never offered on its own in
      // the Ask list.
      if (addToSurvey(list.getList().get(i))) {
        continue;
      }
      if (list.getList().get(i).getType() <= Query.QUERY_TYPE_INT) {
        preparedQueries.add(list.getList().get(i));
      }
    }
  }

  /**
   * Builds the main frame, the menus, the seating chart, the pictures frame and the statistics
   * dialog, in this order. Later steps use the seats and sizes of earlier ones.
   */
  private void setupFrame() {
    frame = new JFrame(makeTitle());
    ClassqueSwingUtility.setStandardFrameIcon(frame);
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    // Closing the main frame also closes every window this teacher opened, and then the
    // connection.
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosed(WindowEvent e) {
        statsDialog.dispose();
        picturesFrame.dispose();
        disposeWindows();
        closeConnection();
      }
    });
    frame.setLayout(new BorderLayout());

    JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
    queryChoice = new JComboBox<String>();
    // Items are added in list order, which keeps combo index i matching preparedQueries.get(i).
    for (int i = 0; i < preparedQueries.size(); i++) {
      QueryDescriptor qd = preparedQueries.get(i);
      queryChoice.addItem(qd.getName().length() > 0 ? qd.getName() : qd.getPrompt());
    }
    controls.add(queryChoice);
    askButton = makeButton("Ask", controls);
    answersButton = makeButton("Stop Answers", controls);
    statsButton = makeButton("Statistics", controls);
    picturesButton = makeButton("Pictures", controls);
    // The menu bar lists the surveys, so it must be built after readQueries has filled them.
    frame.setJMenuBar(makeMenuBar());
    toolbarBox = new JCheckBox("Statistics toolbar", showStatsToolbar);
    toolbarBox.addActionListener(this);
    controls.add(toolbarBox);
    messagesButton = makeButton("Messages", controls);
    reviewsButton = makeButton("Reviews", controls);
    sharesButton = makeButton("Shares", controls);
    tracesButton = makeButton("Traces", controls);
    // Check-item commands end with a backquote, so openWindow can append 1 or 0 to make the full
    // line.
    reviewsMenu = new JPopupMenu();
    makeCheckItem(reviewsMenu, "Show Reviews", "TEACHERSHOWREVIEW `");
    makeCheckItem(reviewsMenu, "Wrap Reviews", "TEACHERWRAPREVIEW `");
    makeCheckItem(reviewsMenu, "Show Evaluations", "TEACHERSHOWEVALUATIONS `");
    // Plain commands end with a space and are sent unchanged by openWindow.
    makeItem(reviewsMenu, "Update Reviews", "TEACHERFORCEREVIEW ");
    makeItem(reviewsMenu, "No Reviews", "TEACHERNOREVIEWS ");
    sharesMenu = new JPopupMenu();
    // These three items have no action command of their own. openWindow finds them by identity.
    newShareItem = makeItem(sharesMenu, "New Share Window", null);
    watchSharesItem = makeItem(sharesMenu, "Watch Shares", null);
    groupsItem = makeItem(sharesMenu, "Groups", null);
    makeItem(sharesMenu, "Current Shares", "TEACHERUPDATECURRENTSHARES ");
    makeItem(sharesMenu, "Submitted Shares", "TEACHERUPDATESUBMITTEDSHARES ");
    makeItem(sharesMenu, "Log All Shares", "TEACHERLOGALLSHARES ");
    makeItem(sharesMenu, "Remove All Share Users", "TEACHERREMOVEALLSHAREUSERS ");
    makeItem(sharesMenu, "No Shares", "TEACHERNOSHARES ");
    frame.add(controls, BorderLayout.NORTH);
    if (simulatedServer != null) {
      addSimulationMenu(frame.getJMenuBar());
    }

    // This teacher's panel owns the real seats, and its message window's seats mirror them.
    SeatingPanelFixed.reset();
    // reset is called just before this, so the message frame built next mirrors these seats.
    seatingPanel = new SeatingPanelFixed(seatWidth, seatHeight, leftSeats, rightSeats, null, this);
    messageFrame = new MessageFrame(seatWidth, seatHeight, leftSeats, rightSeats, this, this);
    frame.add(seatingPanel, BorderLayout.CENTER);
    statusLabel = new JLabel(" ");
    frame.add(statusLabel, BorderLayout.SOUTH);
    frame.setLocation(framePosX, framePosY);
    frame.pack();
    // Positions are fractions of the laid-out seat block, so they can only be set after pack.
    if (seatPositions.size() > 0) {
      // Copies are passed, so a later change to the static list does not reach these panels. The
      // frame is packed again to fit the moved seats.
      seatingPanel.setSeatPositions(1.0, 1.0, new ArrayList<SeatPositionInfo>(seatPositions));
      messageFrame.setSeatingPositions(1.0, 1.0, new ArrayList<SeatPositionInfo>(seatPositions));
      frame.pack();
    }
    frame.setVisible(true);
    // Built after the seats exist, because each picture is tied to a seat.
    setupPicturesFrame();

    statsDialog = new JDialog(frame, "Statistics: " + course);
    statsToolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));
    detailChoice = new JComboBox<String>(DETAIL_NAMES);
    detailChoice.addActionListener(this);
    statsToolbar.add(detailChoice);
    anonymousBox = new JCheckBox("Anonymous", anonymousResponse);
    anonymousBox.addActionListener(this);
    statsToolbar.add(anonymousBox);
    // The toolbar's first visibility comes from the static setting. The check box changes it
    // later.
    statsToolbar.setVisible(showStatsToolbar);
    statsDialog.add(statsToolbar, BorderLayout.NORTH);
    statsPanel = new JPanel(new BorderLayout());
    statsDialog.add(statsPanel, BorderLayout.CENTER);
    statsDialog.setSize(statsWidth, statsHeight);
    // Opens just right of the main frame, at its height.
    statsDialog.setLocation(framePosX + frame.getWidth(), framePosY);
    statsDialog.setVisible(true);
  }

  /**
   * The class's pictures laid out as the seats are. Each picture follows its seat, so it shows
   * who signs in there.
   */
  private void setupPicturesFrame() {
    // Builds one grid per seat block, in the same rows and columns as the chart.
    picturesFrame = new JFrame("Pictures: " + course);
    picturesFrame.setLayout(new FlowLayout(FlowLayout.LEFT));
    SeatPanel[][][] blocks = {seatingPanel.getLeftSeats(), seatingPanel.getRightSeats()};
    for (int b = 0; b < blocks.length; b++) {
      // An empty block, such as an absent right block, gets no grid.
      if (blocks[b].length == 0) {
        continue;
      }
      // The grid takes its column count from the first row.
      JPanel block = new JPanel(new java.awt.GridLayout(blocks[b].length, blocks[b][0].length));
      for (int i = 0; i < blocks[b].length; i++) {
        for (int j = 0; j < blocks[b][i].length; j++) {
          SeatPanel seat = blocks[b][i][j];
          SinglePicturePanel picture = new SinglePicturePanel(seat.getSeatNumber());
          // The picture starts with the student assigned to the seat, if any.
          String login = loginFromSeatNumber(seat.getSeatNumber());
          if (login != null) {
            picture.fillInfo(login, findStudentInfoFromLogin(login));
          }
          seat.setPicturePanel(picture);
          block.add(picture);
        }
      }
      picturesFrame.add(block);
    }
    picturesFrame.pack();
  }

  /**
   * Every button reports to actionPerformed. Buttons are told apart by identity or by their text.
   */
  private JButton makeButton(String text, JPanel panel) {
    JButton button = new JButton(text);
    button.addActionListener(this);
    panel.add(button);
    return button;
  }

  private void setStatus(String text, Color color) {
    statusLabel.setForeground(color);
    statusLabel.setText(text);
  }

  /**
   * Items made through addMenuItem have no action command, so Swing reports their text as the
   * command. sessionAction matches that text.
   */
  private JMenuBar makeMenuBar() {
    JMenuBar bar = new JMenuBar();
    JMenu menu = addMenu(bar, "Queries", new String[] {"Previous Query", "Next Query",
        "Update Query", "Saved Queries...", "Revise Query...", "Start Discussion",
        "Refresh Statistics", "Seats With Signed Out Students"});
    menu = addMenu(bar, "Survey", new String[0]);
    for (int i = 0; i < surveys.size(); i++) {
      // The command "Survey i" indexes surveys. For example, "Survey 1" starts the second survey
      // read.
      addMenuItem(menu, "Start " + surveys.get(i).get(0).getName()).setActionCommand("Survey " + i);
    }
    addMenuItems(menu, new String[] {"Previous Question", "Next Question", "Refresh Question",
        "Update Answers", "Release Barrier"});
    menu = addMenu(bar, "Students", new String[] {"Answer History...", "Student Permissions..."});
    allowHelpItem = new JCheckBoxMenuItem("Allow Help");
    allowHelpItem.addActionListener(this);
    menu.add(allowHelpItem);
    addMenuItems(menu, new String[] {"Help Requests...", "Student List Report",
        "Class List From Server", "Remove Student...", "Hide Student...", "Show Student...",
        "Hide All Students", "Show All Students", "Student Passwords", "Clear Password..."});
    // The server makes the added student's window itself, so only in one JVM.
    if (simulatedServer != null) {
      addMenuItem(menu, "Add Student...");
    }
    addMenu(bar, "Session", new String[] {"Server End Time", "Keep Server Alive...",
        "Send Report Configuration", "Credit Teachers' Reviews To Me",
        "Credit Assistants' Reviews To Me", "Greeting..."});
    bar.add(Box.createHorizontalGlue());
    surveyLabel = new JLabel(" ");
    bar.add(surveyLabel);

    // The three list dialogs are built here but stay hidden until showDialog. Their buttons' texts
    // are handled in sessionAction.
    savedList = new JList<QueryDescriptor>(savedQueries);
    savedDialog = makeListDialog("Saved Queries", savedList,
        new String[] {"Show Query", "Ask Again", "Continue Query"});
    historyList = new JList<String>(historyLines);
    historyDialog = makeListDialog("Answers", historyList,
        new String[] {"Export Answer", "Mark Inappropriate"});
    helpList = new JList<String>(helpRequests);
    helpDialog = makeListDialog("Help Requests", helpList,
        new String[] {"Help Pending", "Help Given"});
    return bar;
  }

  private JMenu addMenu(JMenuBar bar, String title, String[] items) {
    JMenu menu = new JMenu(title);
    addMenuItems(menu, items);
    bar.add(menu);
    return menu;
  }

  private void addMenuItems(JMenu menu, String[] items) {
    for (int i = 0; i < items.length; i++) {
      addMenuItem(menu, items[i]);
    }
  }

  /**
   * The text doubles as the command that sessionAction matches.
   */
  private JMenuItem addMenuItem(JMenu menu, String text) {
    return makeItem(menu.getPopupMenu(), text, null);
  }

  /**
   * Each button's text is its command, so the caller's button names must match cases in
   * sessionAction.
   */
  private JDialog makeListDialog(String title, JList<?> list, String[] buttons) {
    JDialog dialog = new JDialog(frame, title + ": " + course);
    dialog.add(new JScrollPane(list), BorderLayout.CENTER);
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    for (int i = 0; i < buttons.length; i++) {
      makeButton(buttons[i], panel);
    }
    dialog.add(panel, BorderLayout.SOUTH);
    dialog.setSize(450, 300);
    return dialog;
  }

  /**
   * Only a hidden dialog is moved, so a dialog the teacher placed somewhere stays there.
   */
  private void showDialog(JDialog dialog) {
    if (!dialog.isVisible()) {
      dialog.setLocationRelativeTo(frame);
      dialog.setVisible(true);
    }
  }

  /**
   * Shown at once, read-only and in a monospaced font. Callers keep the area if they fill it
   * later.
   */
  private JDialog makeTextDialog(String title, JTextArea area) {
    area.setFont(ClassqueSwingUtility.monospacedFont);
    area.setEditable(false);
    JDialog dialog = new JDialog(frame, title + ": " + course);
    dialog.add(new JScrollPane(area));
    dialog.setSize(600, 400);
    dialog.setLocationRelativeTo(frame);
    dialog.setVisible(true);
    return dialog;
  }

  /**
   * Asks for a line of text, with the control's name as the title; null when cancelled or empty.
   */
  private String ask(String title, String question, String initial) {
    // Returns the answer trimmed.
    Object s = JOptionPane.showInputDialog(frame, question, title, JOptionPane.QUESTION_MESSAGE,
        null, null, initial);
    if (s == null || s.toString().trim().length() == 0) {
      return null;
    }
    return s.toString().trim();
  }

  /**
   * Sends the command with the login asked for, and returns the login (null when none is given).
   */
  private String askLogin(String title, String question, String command, String after) {
    // Nothing is sent when the dialog is cancelled or left empty.
    String login = ask(title, question, "");
    if (login != null) {
      writeLine(command + login + after);
    }
    return login;
  }

  /**
   * The actions of the menus and of their dialogs; false for any other control.
   */
  private boolean sessionAction(String command) {
    // The shown-query items come first. For example, "Next Query" with current query 12 sends
    // "TEACHERQUESTIONNEXT `12". Before any query, -1 is sent.
    for (int i = 0; i < SHOWN_QUERY_COMMANDS.length; i++) {
      if (SHOWN_QUERY_COMMANDS[i][0].equals(command)) {
        writeLine(SHOWN_QUERY_COMMANDS[i][1] + " `" + currentSerialNumber);
        return true;
      }
    }
    switch (command) {
      // The reply lines fill savedQueries and then show the dialog.
      case "Saved Queries...":
        writeLine("TEACHERGETALLQUERIES ");
        break;
      case "Refresh Statistics":
        writeLine("TEACHERFORCEREFRESH ");
        writeLine("TEACHERUPDATE ");
        break;
      case "Show Query":
      case "Ask Again":
      case "Continue Query":
        QueryDescriptor qd = savedList.getSelectedValue();
        // No selection, or a saved entry that cannot be asked on its own, sends nothing.
        if (qd == null || qd.getType() > Query.QUERY_TYPE_INT) {
          break;
        }
        if (command.equals("Show Query")) {
          writeLine("TEACHERNAMEQUESTION `" + qd.getName());
        } else if (command.equals("Ask Again")) {
          // As for Ask: answers are allowed again before the query goes out.
          writeLine("TEACHERSTARTINGNEWQUERY ");
          writeLine("TEACHERRESETQUERYOLD `" + qd.getName());
        } else {
          writeLine("TEACHERCONTINUEQUERYOLD `" + qd.getName());
        }
        break;
      case "Release Barrier":
        writeLine("TEACHERRELEASEBARRIER ");
        break;
      case "Answer History...":
        askLogin("Answer History", "Answers of the student with login:",
            "TEACHERRESPONSEHISTOURYSTART `", "");
        break;
      case "Export Answer":
      case "Mark Inappropriate":
        // history and historyLines share indexes, so the selected line's index finds its
        // descriptor.
        int which = historyList.getSelectedIndex();
        if (which < 0) {
          break;
        }
        StudentResponseDescriptor r = history.get(which);
        // The serial number is the part of the query name after its last hyphen. For example,
        // "quiz-12" gives "12". A name with no hyphen is used whole, because lastIndexOf gives -1.
        String querySn = r.queryName.substring(r.queryName.lastIndexOf('-') + 1);
        if (command.equals("Export Answer")) {
          writeLine("TEACHEREXPORTANSWER `" + querySn + '`' + r.username);
        } else {
          // The server knows an answer by its serial number, which the review line carries.
          markInappropriate = true;
          writeLine("TEACHERGETSTDENTANSWERFORREVIEW `" + querySn + '`' + r.username);
        }
        break;
      case "Student Permissions...":
        setStudentPermissions();
        break;
      case "Allow Help":
        // The check item has already changed its state when the listener runs, so the new state is
        // sent.
        writeLine("TEACHERALLOWHELP `" + ClassqueUtility.booleanToInt(allowHelpItem.isSelected()));
        break;
      case "Help Requests...":
        writeLine("TEACHERGETHELPREQUESTLIST ");
        showDialog(helpDialog);
        break;
      case "Help Pending":
      case "Help Given":
        String entry = helpList.getSelectedValue();
        if (entry != null) {
          // The login is the part before the first colon of the entry, as handleSessionLine builds
          // it.
          writeLine("TEACHERSETHELPREQUESTTYPE `" + entry.substring(0, entry.indexOf(':')) + '`'
              + (command.equals("Help Given") ? HELP_REQUEST_REMOVE : HELP_REQUEST_PENDING));
        }
        break;
      case "Student List Report":
        StringBuilder sb = new StringBuilder();
        // The report is made locally from seatingInfos. Nothing is sent.
        StudentList.appendFullNameList(seatingInfos, sb, this);
        makeTextDialog("Student List", new JTextArea(sb.toString()));
        break;
      case "Class List From Server":
        writeLine("TEACHERGETORIGINALSTUDENTLIST ");
        break;
      case "Add Student...":
        String seatLogin = ask("Add Student", "Seat and login of the student (5 ann):", "");
        // "5 ann" sends seat "5" and login "ann". Input with no blank sends nothing.
        if (seatLogin != null && seatLogin.indexOf(' ') > 0) {
          writeLine("TEACHERADDSTUDENT `" + seatLogin.substring(0, seatLogin.indexOf(' ')) + '`'
              + seatLogin.substring(seatLogin.indexOf(' ') + 1).trim());
        }
        break;
      case "Remove Student...":
        // The last token is "true", as the item always sends.
        askLogin("Remove Student", "Login of the student to sign out:", "TEACHERREMOVESTUDENT `",
            "`true");
        break;
      case "Hide Student...":
      case "Show Student...":
        // Cutting three characters drops the dots, so "Hide Student..." gives the title "Hide
        // Student". The last token is "true" to show a window and "false" to hide it.
        askLogin(command.substring(0, command.length() - 3), "Login of the student whose window to "
            + (command.startsWith("Hide") ? "hide:" : "show:"), "TEACHERHIDESTUDENT `",
            "`" + command.startsWith("Show"));
        break;
      case "Hide All Students":
      case "Show All Students":
        writeLine("TEACHERSETSTUDENTVISIBITILITYALL `" + command.startsWith("Show"));
        break;
      case "Student Passwords":
        // A new dialog is made only when none is open. Otherwise the open one is cleared and
        // filled again from the reply.
        if (passwordsArea == null || !passwordsArea.isDisplayable()) {
          passwordsArea = new JTextArea();
          makeTextDialog("Student Passwords", passwordsArea);
        }
        passwordsArea.setText("");
        writeLine("TEACHERGETSTUDENTPASSWORDS ");
        break;
      case "Clear Password...":
        // The status reports the clear as soon as the line is sent. No reply is waited for.
        String login = askLogin("Clear Password", "Login of the student whose password to clear:",
            "TEACHERCLEARSTUDENTPASSWORD `", "");
        if (login != null) {
          setStatus("Password of " + login + " cleared", Color.black);
        }
        break;
      case "Server End Time":
        writeLine("TEACHERSERVERTERMINATEINFO ");
        break;
      case "Keep Server Alive...":
        // The answer is sent as typed. It is not checked to be a number.
        String minutes = ask("Keep Server Alive", "Minutes to add to the session:", "30");
        if (minutes != null) {
          writeLine("TEACHERKEEPSERVERALIVE `" + minutes);
        }
        break;
      case "Send Report Configuration":
        sendReportConfiguration();
        break;
      case "Credit Teachers' Reviews To Me":
        writeLine("TEACHERCONSOLIDATETEACHERS ");
        setStatus("The teachers' reviews are credited to " + username, Color.black);
        break;
      case "Credit Assistants' Reviews To Me":
        writeLine("TEACHERCONSOLIDATEASSISTANTS ");
        setStatus("The assistants' reviews are credited to " + username, Color.black);
        break;
      case "Greeting...":
        JTextArea area = new JTextArea(5, 40);
        if (JOptionPane.showConfirmDialog(frame, new JScrollPane(area), "Greeting",
            JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
          // Each line break of the greeting becomes a backquote, the line separator of the
          // protocol.
          writeLine("TEACHERGREETING `" + area.getText().replace('\n', '`'));
        }
        break;
      default:
        // Only the survey items are left. Any other control returns false, so actionPerformed goes
        // on testing it.
        if (!command.startsWith("Survey ")) {
          return false;
        }
        startSurvey(surveys.get(Integer.parseInt(command.substring("Survey ".length()))));
    }
    return true;
  }

  /**
   * A survey goes out as its start, each of its queries and barriers, and its end.
   */
  private void startSurvey(ArrayList<QueryDescriptor> survey) {
    // As for Ask, answers are allowed again first. Then entry 0 gives the survey's name, each
    // later entry goes out as its reset line, and the end line closes the survey.
    writeLine("TEACHERSTARTINGNEWQUERY ");
    writeLine("TEACHERSURVEYSTART `" + survey.get(0).getName());
    for (int i = 1; i < survey.size(); i++) {
      writeLine(survey.get(i).makeResetLine());
    }
    writeLine("TEACHERSURVEYEND ");
  }

  /**
   * A surveystart entry opens a survey, which takes the entries up to its surveyend; true when
   * the entry belongs to a survey.
   */
  private boolean addToSurvey(QueryDescriptor qd) {
    // For example, the entries start S, q1, barrier, q2, end S, q3 give one survey [start S, q1,
    // barrier, q2]. q3 stays a prepared query, and the end entry is kept nowhere.
    if (qd.getType() == Query.QUERY_TYPE_SURVEY_START) {
      openSurvey = new ArrayList<QueryDescriptor>();
      surveys.add(openSurvey);
    } else if (qd.getType() == Query.QUERY_TYPE_SURVEY_END) {
      openSurvey = null;
      return true;
    }
    if (openSurvey == null) {
      return false;
    }
    openSurvey.add(qd);
    return true;
  }

  /**
   * The boxes start from the flags the server last reported. Local flags change only when the
   * server answers with TOTEACHERSETFLAGS.
   */
  private void setStudentPermissions() {
    String[] names = {"Create shares", "Join shares", "Write reviews", "See reviews",
        "Evaluate reviews"};
    JPanel panel = new JPanel(new java.awt.GridLayout(0, 1));
    JCheckBox[] boxes = new JCheckBox[names.length];
    for (int i = 0; i < names.length; i++) {
      boxes[i] = new JCheckBox(names[i], studentFlags[i]);
      panel.add(boxes[i]);
    }
    if (JOptionPane.showConfirmDialog(frame, panel, "Student Permissions",
        JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
      return;
    }
    // The five values go out in box order: create, join, write, see, evaluate.
    StringBuilder sb = new StringBuilder("TEAHCERSETSTUDENTFLAGS ");
    for (int i = 0; i < boxes.length; i++) {
      sb.append('`').append(ClassqueUtility.booleanToInt(boxes[i].isSelected()));
    }
    writeLine(sb.toString());
  }

  /**
   * The report tools' configuration files of this teacher, the default one and the next one, go
   * to the server, which keeps them for the report tools.
   */
  private void sendReportConfiguration() {
    // Either file may be missing. Each file found goes in its own line, and the third token is
    // true only for the first file.
    String[] files = {ClassqueUtility.teacherReportConfigurationFilename,
        ClassqueUtility.teacherReportConfigurationFilenameNext};
    String sent = "";
    for (int i = 0; i < files.length; i++) {
      String contents = ClassqueUtility.readFileTryResource(files[i]);
      if (contents != null) {
        writeLine("TEACHERLOGREPORTCONFIGURATION `" + username + '`' + (i == 0) + '`'
            + contents.replace("\r", "").replace('\n', '`'));
        sent = sent + " " + files[i];
      }
    }
    setStatus(sent.length() > 0 ? "Report configuration sent:" + sent
        : "No report configuration file " + files[0] + " or " + files[1], Color.black);
  }

  /**
   * The lines of the class list file after its header, as the report tools read them back.
   */
  private static String originalStudentList() {
    // For example, "header\nann ...\nbob ..." gives "ann ...`bob ...". A missing file, or a file
    // with no line break, gives an empty list.
    String s = ClassqueUtility.readFileTryResource(ClassqueUtility.studentsFilename);
    if (s == null || s.indexOf('\n') < 0) {
      return "";
    }
    return s.substring(s.indexOf('\n') + 1).replace("\r", "").trim().replace('\n', '`');
  }

  /**
   * Example label: "Survey quiz: question 2 of 5, unreleased barriers: 1".
   */
  private void showSurvey() {
    surveyLabel.setText("Survey " + surveyName + ": question " + surveyQuestion + " of "
        + surveySize + ", unreleased barriers: " + unreleasedBarriers + " ");
  }

  /**
   * The lines about saved queries, surveys, students and the session; true when the line was
   * one of them.
   */
  private boolean handleSessionLine(TransmissionInfo info) {
    // Commands are compared with the trailing blank they carry in TransmissionInfo.
    String c = info.command;
    if (c.equals("TOTEACHERQUERYLISTSTART ")) {
      savedQueries.clear();
    } else if (c.equals("TOTEACHERQUERYLISTENTRY ")) {
      // An entry that does not parse is skipped.
      QueryDescriptor qd = QueryDescriptor.makeFromTokens(info.serialNumber, info.tokens);
      if (qd != null) {
        savedQueries.addElement(qd);
      }
    } else if (c.equals("TOTEACHERQUERYLISTEND ")) {
      showDialog(savedDialog);
    } else if (c.equals("TOTEACHERREVISEQUERY ")) {
      reviseQuery(info);
    } else if (c.equals("TOTEACHERFORCEREFRESH ")) {
      // The server asks for a refresh, and this answers with the current query's serial number.
      writeLine("TEACHERUPDATEQUESTION `" + currentSerialNumber);
    } else if (c.equals("TOTEACHERSURVEYSTART ")) {
      surveyName = info.getToken(0);
      surveyQuestion = 1;
      showSurvey();
    } else if (c.equals("TOTEACHERSURVEYSIZE ")) {
      // The survey's counts travel in the serial-number field.
      surveySize = info.serialNumber;
      showSurvey();
    } else if (c.equals("TOTEACHERSURVEYQUESTION ")) {
      surveyQuestion = info.serialNumber;
      showSurvey();
    } else if (c.equals("TOTEACHERUNRELEASEDBARRIER ")) {
      unreleasedBarriers = info.serialNumber;
      showSurvey();
    } else if (c.equals("TOTEACHERSURVEYEND ")) {
      surveyLabel.setText("Survey " + surveyName + " ended ");
    } else if (c.equals("TOTEACHERSURVEYFIRST ") || c.equals("TOTEACHERREFRESHFRAME ")) {
      // the statistics of the question come with their own lines
    } else if (c.equals("TOTEACHERRESPONSEHISTORYSTART ")) {
      history.clear();
      historyLines.clear();
    } else if (c.equals("TOTEACHERRESPONSEHISTORY ")) {
      StudentResponseDescriptor r = StudentResponseDescriptor.makeFromInfo(info);
      if (r != null) {
        history.add(r);
        // The history lines are HTML, so the answer box and the answer text can show their markup.
        historyLines.addElement("<html>" + r.queryName + " at " + r.getQueryStartTimeString()
            + ", +" + r.getRelativeTime() + "s: " + ClassqueSwingUtility.getResponseBox(r)
            + ClassqueSwingUtility.getResponseString(r, historyList));
      }
    } else if (c.equals("TOTEACHERRESPONSEHISTORYEND ")) {
      // Token 0 is the login whose history was sent.
      historyDialog.setTitle("Answers of " + info.getToken(0) + ": " + course);
      showDialog(historyDialog);
    } else if (c.equals("TOTEACHEREXPORTANSWER ")) {
      // Serial number 1 marks the answer as code, so exportAnswer turns its backquotes into line
      // breaks.
      exportAnswer(info.getToken(1), info.makeStringFromRemaining(2), info.serialNumber == 1);
    } else if (c.equals("TOTEACHERSTUDENTANSWERFORREVIEW ") && markInappropriate) {
      markInappropriate = false;
      // The line's serial number identifies the answer to mark.
      writeLine("TEACHERRESPONSEINAPPROPRIATE `" + info.serialNumber);
      setStatus("Marked inappropriate: " + info.getToken(2) + ": "
          + ClassqueUtility.decodeSeparators(info.getToken(4)), Color.black);
    } else if (c.equals("TOTEACHERSETFLAGS ")) {
      // The server sends evaluate before see.
      int[] order = {0, 1, 2, 4, 3};
      StringBuilder sb = new StringBuilder("Students may:");
      String[] names = {" create shares", " join shares", " write reviews", " see reviews",
          " evaluate reviews"};
      for (int i = 0; i < order.length; i++) {
        // For example, numbers 1 1 0 0 1 set create, join and see, because "see" is read from
        // number 4.
        studentFlags[i] = info.getNumber(order[i]) == 1;
        sb.append(studentFlags[i] ? names[i] : "");
      }
      setStatus(sb.toString(), Color.black);
    } else if (c.equals("TOTEACHERHELPLIST ")) {
      helpRequests.clear();
      // Tokens come in pairs of login and state. A last token without its partner is ignored.
      for (int i = 0; i + 1 < info.tokens.size(); i += 2) {
        helpRequests.addElement(info.getToken(i) + ": "
            + (info.getNumber(i + 1) == HELP_REQUEST_PENDING ? "help pending" : "asks for help"));
      }
      setStatus("Help requests: " + helpRequests.size(), Color.black);
    } else if (c.equals("TOTEACHERSTUDENTPASSWORD ")) {
      // The passwords dialog has never been opened, so there is nowhere to show the line.
      if (passwordsArea != null) {
        passwordsArea.append(info.getToken(0) + ": " + info.getToken(1) + "\n");
      }
    } else if (c.equals("TOTEACHERSETORIGINALSTUDENTLIST ")) {
      setOriginalStudentList(info);
    } else {
      return false;
    }
    return true;
  }

  /**
   * The prompt and the choice labels of a saved query can be changed; the server keeps its name.
   * TeacherMain makes query descriptors immutable, so the line is revised field by field: type,
   * name, prompt, annotation, the number of choices, then each label and its annotation.
   */
  private void reviseQuery(TransmissionInfo info) {
    // The tokens are copied, so the edits do not touch the received line.
    ArrayList<String> fields = new ArrayList<String>(info.tokens);
    int n = info.getNumber(4);
    // For n choices the line needs 5 + 2n fields. For example, n = 2 needs 9, with the labels at 5
    // and 7 and their annotations at 6 and 8.
    if (n < 0 || fields.size() < 5 + 2 * n) {
      return;
    }
    JPanel panel = new JPanel(new java.awt.GridLayout(0, 1));
    panel.add(new JLabel("Prompt and choices of " + fields.get(1)));
    JTextField[] texts = new JTextField[n + 1];
    for (int i = 0; i <= n; i++) {
      // Field 0 of the dialog edits the prompt, at index 2. Field i edits label i, at index 3 +
      // 2i.
      texts[i] = new JTextField(fields.get(i == 0 ? 2 : 3 + 2 * i), 40);
      panel.add(texts[i]);
    }
    if (JOptionPane.showConfirmDialog(frame, panel, "Revise Query",
        JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
      return;
    }
    for (int i = 0; i <= n; i++) {
      fields.set(i == 0 ? 2 : 3 + 2 * i, texts[i].getText());
    }
    // The whole field list is sent back with only the prompt and labels changed, so type, name and
    // annotations are returned as received.
    writeLine("TEACHERREVISEQUERY `" + String.join("`", fields));
  }

  /**
   * Code answers carry their line breaks as backquotes.
   */
  private void exportAnswer(String login, String answer, boolean code) {
    // Offers "login.txt" in the working folder as the default file.
    JFileChooser chooser = new JFileChooser();
    chooser.setSelectedFile(new java.io.File(login + ".txt").getAbsoluteFile());
    if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    String file = chooser.getSelectedFile().getPath();
    // Write failures show in red in the status line.
    if (ClassqueUtility.writeFile(file, code ? answer.replace('`', '\n') : answer)) {
      setStatus("Answer of " + login + " saved in " + file, Color.black);
    } else {
      setStatus("Cannot write " + file, Color.red);
    }
  }

  /**
   * Students of the list the server keeps who are not in this teacher's list join it.
   */
  private void setOriginalStudentList(TransmissionInfo info) {
    // Only logins new to classList are added. Each gets a seating entry, reused if the student had
    // already signed in, which holds the name and assigned seat.
    int added = 0;
    for (int i = 0; i < info.tokens.size(); i++) {
      StudentInfo s = StudentInfo.makeFromString(info.getToken(i));
      if (s != null && findStudentInfoFromLogin(s.login) == null) {
        classList.add(s);
        StudentSeatingInfo seating = findSeatingInfo(s.login);
        seating.last = s.lastName;
        seating.first = s.firstName;
        seating.assignedSeat = s.seatNumber;
        seating.inInitialListFlag = true;
        added++;
      }
    }
    setStatus("Class list from the server: " + added + " students added", Color.black);
  }

  /**
   * The tests run in order. Ask comes first, then every control whose command text sessionAction
   * knows, then the fixed buttons, then openWindow, and last the anonymous box.
   */
  public void actionPerformed(ActionEvent event) {
    Object source = event.getSource();
    // With no selected query, Ask does nothing.
    if (source == askButton) {
      int which = queryChoice.getSelectedIndex();
      if (which < 0) {
        return;
      }
      // Answers are allowed again before the query goes out, so students get it enabled.
      writeLine("TEACHERSTARTINGNEWQUERY ");
      // The combo index equals the preparedQueries index.
      writeLine(preparedQueries.get(which).makeResetLine());
    } else if (sessionAction(event.getActionCommand())) {
      // a control of the menus or of their dialogs
    } else if (source == answersButton) {
      // Sends the opposite of the state the server last reported.
      writeLine("TEACHERDISABLEANSWERS `" + ClassqueUtility.booleanToInt(!answersDisabled));
    } else if (source == statsButton) {
      statsDialog.setVisible(true);
    } else if (source == picturesButton) {
      picturesFrame.setVisible(true);
    } else if (source == toolbarBox) {
      statsToolbar.setVisible(toolbarBox.isSelected());
      // Showing or hiding the toolbar needs a new layout of the dialog.
      statsDialog.validate();
    } else if (source == detailChoice) {
      writeLine("TEACHERRESPONSEDETAIL `" + detailChoice.getSelectedIndex());
      // The layout depends on the detail, so the setup is fetched again before the statistics.
      writeLine("TEACHERFORCEREFRESH ");
      writeLine("TEACHERUPDATE ");
    } else if (openWindow(source)) {
      // a window of this teacher, or one of its menu lines
    } else if (source == anonymousBox) {
      // Anonymity is applied here when text lines arrive, so fetching the statistics again is
      // enough to redraw them.
      writeLine("TEACHERUPDATE ");
    }
  }

  /**
   * Synchronized with writeLine, so no line is sent while the connection is being replaced.
   */
  public synchronized void setupConnection() {
    connected = false;
    if (simulatedServer != null) {
      setStatus("Simulated connection: " + username, Color.black);
      // Registers with the simulated server, which then calls this object directly. connected
      // stays false.
      simulatedServer.setSimulatedTeacher(this, username);
      simulatedServer.setPlaybackInfoReceiver(this);
      return;
    }
    // For example, a wait of 5 seconds tries about once a second until 5 seconds have passed. A
    // wait of 0 makes exactly one attempt.
    long endTime = System.currentTimeMillis() + connectionWaitTime * 1000L;
    while (true) {
      try {
        socket = new Socket(serverName, port);
        break;
      } catch (IOException exc) {
        if (System.currentTimeMillis() >= endTime) {
          setStatus("Cannot connect to " + serverName + " port " + port, Color.red);
          return;
        }
      }
      try {
        // An interrupt gives up without changing the status.
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        return;
      }
    }
    // The connection's reader thread calls handleNetworkInput and connectionLost on this object.
    connection = new SocketConnection(socket, this);
    if (!connection.getConnected()) {
      connectionLost();
      return;
    }
    connected = true;
    // Signing in goes on when the server sends its password challenge.
    setStatus("Signing in to " + serverName + " port " + port, Color.black);
  }

  /**
   * The connection is closed outside this object's lock, since the connection's reader thread
   * reports a lost connection while holding the connection's lock.
   */
  private void closeConnection() {
    // Clearing the fields under the lock makes writeLine stop sending. clearHandler keeps the
    // closing connection from reporting back to this object.
    SocketConnection oldConnection;
    synchronized (this) {
      oldConnection = connection;
      connection = null;
      connected = false;
    }
    if (oldConnection != null) {
      oldConnection.clearHandler();
      // Closing the socket first ends the reader's readLine, which closing its stream waits for.
      try {
        socket.close();
      } catch (IOException e) {
      }
      oldConnection.closeConnection();
    }
  }

  /**
   * Synchronized, so lines from the event thread and other threads never interleave. Returns false
   * when there is no connection, and every caller here ignores that.
   */
  public synchronized boolean writeLine(String str) {
    DebugTrace.trace("teacher send", username, str);
    if (simulatedServer != null) {
      simulatedServer.receiveSimulatedTeacherLine(str, username);
      return true;
    }
    if (connection == null) {
      return false;
    }
    // Each command is sent as one line ending in a line break.
    connection.send(str + "\n");
    return true;
  }

  public synchronized boolean isConnected() {
    return connected;
  }

  /**
   * Called from the reader thread. The status label changes only on the event thread.
   */
  public synchronized void connectionLost() {
    connection = null;
    connected = false;
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        // A refused login keeps its own message.
        if (!loginFailed) {
          setStatus("Lost connection to the server", Color.red);
        }
      }
    });
  }

  /**
   * Runs on the reader thread: logs the line, then queues it for the event thread. All lines are
   * therefore handled in arrival order, and all GUI changes happen there.
   */
  public void handleNetworkInput(final String line) {
    DebugLog.log(DebugLog.TYPE_TO_TEACHER, username, line);
    ClassqueDebug.logLineTeacher(line);
    DebugTrace.trace("teacher receive", username, line);
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        handleNetworkInputGUI(line);
      }
    });
  }

  /**
   * The order of the tests matters. Lines from the session and window handlers, and the setup
   * lines, are taken whatever their serial number. Only the lines after handleWindowInput must
   * belong to the current query.
   */
  public void handleNetworkInputGUI(String line) {
    ClassqueUtility.debugOut("Teacher " + username + " got " + line);
    TransmissionInfo info = new TransmissionInfo(line);
    // A line that does not parse is dropped.
    if (info.command == null) {
      return;
    }
    if (handleSessionLine(info)) {
      return;
    }
    if (info.command.equals("TOTEACHERPASSWORD ")) {
      // Token 0 is the challenge to answer with the password.
      authenticate(info.getToken(0));
      return;
    }
    if (info.command.equals("TOTEACHERNOPASSWORD ")) {
      refuseLogin("No password given: not signed in");
      return;
    }
    if (info.command.equals("TOTEACHERWRONGPASSWORD ")) {
      refuseLogin("Wrong password: not signed in");
      return;
    }
    if (info.command.equals("TOTEACHERASSISTANT ")) {
      setAsAssistant();
      return;
    }
    if (info.command.equals("TOTEACHERHANDSHAKECOMPLETE ")) {
      // The handshake's serial number is this teacher's id.
      teacherId = info.serialNumber;
      setStatus("Signed in as " + username, Color.black);
      // A teacher started for playback sends no settings of its own.
      if (!fromPlayback) {
        sendSettings();
      }
      return;
    }
    if (info.command.equals("TOTEACHERSENDSTUDENTLIST")) {
      // One line for each class-list student, with login and full name.
      for (int i = 0; i < classList.size(); i++) {
        writeLine("TEACHERSTUDENTNAME `" + classList.get(i).login + '`'
            + classList.get(i).getFullName());
      }
      return;
    }
    if (info.command.equals("TOTEACHERINITIALCONNECT ")) {
      // The serial number is the server's seat number, and the login is token 1.
      studentSignin(info.serialNumber - seatOffset, info.getToken(1));
      return;
    }
    if (info.command.equals("TOTEACHERSTUDENTSIGNOUT ")) {
      studentSignout(info.serialNumber - seatOffset);
      return;
    }
    if (info.command.equals("TOTEACHERBADSTUDENTVERSION ")) {
      badStudentList.add(new ThreeStrings(info.getToken(0), info.getToken(1), info.getToken(2)));
      return;
    }
    if (info.command.equals("TOTEACHERPLAYBACKDONE ")) {
      playbackDone();
      return;
    }
    if (info.command.equals("TOTEACHERKILL ")) {
      // Disposing the frame runs the window-closed handler, which closes the other windows and the
      // connection.
      frame.dispose();
      return;
    }
    if (info.command.equals("TOTEACHERINFO ")) {
      setStatus(info.makeStringFromRemaining(0), Color.black);
      return;
    }
    if (info.command.equals("TOTEACHERDISABLEANSWERS ")) {
      // Any nonzero value means answers are stopped.
      answersDisabled = (info.serialNumber != 0);
      answersButton.setText(answersDisabled ? "Allow Answers" : "Stop Answers");
      return;
    }
    if (info.command.equals("TOTEACHERRESPONSEDETAIL ")) {
      if (info.serialNumber >= 0 && info.serialNumber < DETAIL_NAMES.length) {
        detailChoice.removeActionListener(this);
        detailChoice.setSelectedIndex(info.serialNumber);
        detailChoice.addActionListener(this);
      }
      return;
    }
    if (info.command.equals("TOTEACHERSTUDENTANSWER ")) {
      showStudentAnswer(info);
      return;
    }
    if (info.command.equals("TOTEACHERREPAINTPANEL ")) {
      seatingPanel.repaint();
      return;
    }
    if (info.command.equals("TOTEACHERNEWQUERY ")) {
      // A new query throws away any setup lines still pending.
      pendingSetup.clear();
      pendingSetup.add(info);
      return;
    }
    // Because && binds tighter than ||, this takes every SETUPTEACHERNEW line except the done
    // line, and also the prompt line.
    if (info.command.startsWith("SETUPTEACHERNEW") && !info.command.equals("SETUPTEACHERNEWQUEURYDONE ")
        || info.command.equals("SETUPTEACHERPROMPT ")) {
      pendingSetup.add(info);
      return;
    }
    if (info.command.equals("SETUPTEACHERNEWQUEURYDONE ")) {
      buildStatsPanel();
      return;
    }
    if (handleWindowInput(info)) {
      return;
    }
    // From here on, lines of any query but the current one are dropped.
    if (info.serialNumber != currentSerialNumber) {
      return;
    }
    if (info.command.equals("SETUPTEACHERSTART ")) {
      if (statsArea != null) {
        statsArea.clear(false);
      }
      return;
    }
    if (info.command.equals("TOTEACHERSTATISTICSLABEL ")) {
      // Number 1 indexes statsComponents, which lists only the components added after the prompt.
      // For example, pos 0 is the first choice label. A position out of range, or one that is not
      // a label, changes nothing.
      int pos = info.getNumber(1);
      if (pos >= 0 && pos < statsComponents.size() && statsComponents.get(pos) instanceof JLabel) {
        ((JLabel) statsComponents.get(pos)).setText(info.makeStringFromRemaining(2));
      }
      return;
    }
    if (info.command.equals("TOTEACHERSTATISTICSTEXTAREA ")) {
      String text = info.makeStringFromRemaining(3);
      // For example, "ann: 42" shows only "42" when anonymous, and a link "ann" before ": 42"
      // otherwise. "[3]: 42" keeps its link even when anonymous.
      int colon = text.indexOf(": ");
      // Grouped answers are labelled [k] and carry no login.
      if (anonymousBox.isSelected() && !text.startsWith("[") && colon >= 0) {
        text = text.substring(colon + 2);
      } else if (colon >= 0) {
        // The login or [k] links to its answer for review; a right click toggles its reviews.
        String who = text.substring(0, colon);
        appendStatsText("<a href=\"" + who + "\">" + ClassqueUtility.convertToHTMLSmart(who) + "</a>: "
            + ClassqueUtility.convertToHTMLSmart(text.substring(colon + 2))
            + (info.getNumber(1) == 1 ? " (reviewed, grade " + info.getToken(2) + ")" : ""));
        return;
      }
      appendStatsText(ClassqueUtility.convertToHTMLSmart(text));
      return;
    }
    if (info.command.equals("TOTEACHERSTATISTICSTEXTAREANOCONVERT ")) {
      // This text is appended as it comes, with no HTML conversion.
      appendStatsText(info.makeStringFromRemaining(1));
      return;
    }
    if (info.command.equals("SETUPTEACHERDONE ")) {
      if (statsArea != null) {
        // The appended text shows only when the done line arrives.
        statsArea.updateMyText();
      }
      statsPanel.revalidate();
      statsPanel.repaint();
      // Each change of the answers is also shown on the seats.
      writeLine("TEACHERINFO `" + currentSerialNumber);
      return;
    }
  }

  /**
   * The challenge is encrypted with a key made from the password, and sent back as hex. With no
   * challenge, or no key from the password, an empty response is sent and the server decides.
   */
  private void authenticate(String challenge) {
    String response = "";
    ClassqueEncryption encryption = ClassqueEncryption.makeEncryption(password);
    if (challenge != null && encryption != null) {
      response = ClassqueEncryption.arrayToHexString(encryption.encrypt(challenge));
    }
    writeLine("TEACHERAUTHENTICATE `" + username + "`-1`" + response);
  }

  /**
   * After a refusal the Ask and Stop Answers buttons stay disabled.
   */
  private void refuseLogin(String message) {
    loginFailed = true;
    setStatus(message, Color.red);
    askButton.setEnabled(false);
    answersButton.setEnabled(false);
  }

  /**
   * The settings the state log keeps for reports and for a resume.
   */
  private void sendSettings() {
    // Optional settings are sent only when configured. The seat layout, positions, offset, class
    // list and detail are always sent.
    if (defaultEmailDomain != null) {
      writeLine("TEACHERDEFAULTEMAILDOMAIN `" + defaultEmailDomain);
    }
    if (emailSender != null) {
      writeLine("TEACHEREMAILSENDER `" + emailSender);
    }
    writeLine("TEACHERSEATSIZE `" + seatWidth + '`' + seatHeight);
    writeLine("TEACHERSEATLEFT `" + seatsString(leftSeats));
    if (rightSeats != null) {
      writeLine("TEACHERSEATRIGHT `" + seatsString(rightSeats));
    }
    // The server's position list is cleared first, so the positions that follow replace any it
    // had.
    writeLine("TEACHERSEATPOSITIONSCLEAR ");
    for (int i = 0; i < seatPositions.size(); i++) {
      SeatPositionInfo p = seatPositions.get(i);
      writeLine("TEACHERSEATPOSITION `" + p.seatNumber + '`' + p.x + '`' + p.y);
    }
    writeLine("TEACHERSEATOFFSET `" + seatOffset);
    writeLine("TEACHERORIGINALSTUDENTLIST `" + originalStudentList());
    writeLine("TEACHERRESPONSEDETAIL `" + detailChoice.getSelectedIndex());
  }

  /**
   * The form ClassqueUtility.get2DimArray reads: rows split by commas, seats by blanks.
   */
  private static String seatsString(int[][] seats) {
    // For example, {{1, 2, 3}, {4, 5}} gives "1 2 3,4 5".
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < seats.length; i++) {
      if (i > 0) {
        sb.append(',');
      }
      for (int j = 0; j < seats[i].length; j++) {
        if (j > 0) {
          sb.append(' ');
        }
        sb.append(seats[i][j]);
      }
    }
    return sb.toString();
  }

  /**
   * Null for a number that is not on the chart, which callers check.
   */
  private SeatPanel findSeat(int seatNumber) {
    SeatPanel[] seats = seatingPanel.getAllSeats();
    for (int i = 0; i < seats.length; i++) {
      if (seats[i].getSeatNumber() == seatNumber) {
        return seats[i];
      }
    }
    return null;
  }

  /**
   * Students not in the class list are added to the seating list when they sign in.
   */
  private StudentSeatingInfo findSeatingInfo(String login) {
    for (int i = 0; i < seatingInfos.size(); i++) {
      if (seatingInfos.get(i).login.equals(login)) {
        return seatingInfos.get(i);
      }
    }
    StudentSeatingInfo s = new StudentSeatingInfo(login);
    seatingInfos.add(s);
    return s;
  }

  /**
   * A sign-in line without a login is ignored.
   */
  private void studentSignin(int seat, String login) {
    if (login == null) {
      return;
    }
    StudentSeatingInfo s = findSeatingInfo(login);
    // Only with a unique list, and only when the student moves to another seat, is the old seat
    // reset. For example, ann moving from seat 4 to seat 7 makes seat 4 show its assigned student
    // or "no student at this seat".
    if (uniqueStudentList && s.signinSeat != -1 && s.signinSeat != seat) {
      SeatPanel old = findSeat(s.signinSeat);
      if (old != null) {
        old.setBackground(-2);
        String assigned = loginFromSeatNumber(s.signinSeat);
        if (assigned != null) {
          old.setStudentExists(assigned);
        } else {
          old.setStudentDoesNotExist("no student at this seat");
        }
        old.repaint();
      }
    }
    s.signinSeat = seat;
    s.currentFlag = true;
    StudentInfo info = findStudentInfoFromLogin(login);
    if (info != null) {
      // The class-list entry also records the seat, when the login is in the class list.
      info.setSigninSeat(seat);
    }
    SeatPanel sp = findSeat(seat);
    if (sp != null) {
      sp.setLogin(login, info);
      sp.setBackground(-1);
    }
  }

  /**
   * Every current student recorded at this seat is marked signed out, even if there is more than
   * one.
   */
  private void studentSignout(int seat) {
    for (int i = 0; i < seatingInfos.size(); i++) {
      StudentSeatingInfo s = seatingInfos.get(i);
      if (s.currentFlag && s.signinSeat == seat) {
        s.currentFlag = false;
        StudentInfo info = findStudentInfoFromLogin(s.login);
        if (info != null) {
          info.clearSigninSeat();
        }
      }
    }
    SeatPanel sp = findSeat(seat);
    if (sp != null) {
      // Not connected any more, so a new query does not colour the seat again.
      sp.setBackgroundNoPaint(-2);
      sp.setStudentLoggedOut();
    }
  }

  /**
   * The answer is a choice index, -1 for none, or the checked indexes of a checkbox query.
   */
  private void showStudentAnswer(TransmissionInfo info) {
    // Only answers to the current query colour a seat.
    if (info.serialNumber != currentSerialNumber) {
      return;
    }
    // Number 1 is the server's seat number, and the offset is taken off. A seat not on the chart
    // is skipped.
    SeatPanel sp = findSeat(info.getNumber(1) - seatOffset);
    if (sp == null) {
      return;
    }
    int[] answers = ClassqueUtility.getIntListFromString(info.getToken(2));
    if (answers == null) {
      answers = new int[] {-1};
    }
    sp.setBackgroundNoPaint(answers);
  }

  /**
   * Does nothing when the current query has no answer area.
   */
  private void appendStatsText(String text) {
    if (statsArea != null) {
      statsArea.appendMyTextNoConvert(text, false);
    }
  }

  /**
   * Builds the statistics window from the setup lines of a new query: the prompt, a keyed label
   * per choice or a text area for the answers, and the total. The labels stay above the text
   * area, so the total shows however long the answers get.
   */
  private void buildStatsPanel() {
    // The old panel is cleared first. The prompt row is not added to statsComponents, so label
    // positions count only the components added after it.
    statsPanel.removeAll();
    JPanel labels = new JPanel();
    labels.setLayout(new BoxLayout(labels, BoxLayout.Y_AXIS));
    statsPanel.add(labels, BorderLayout.NORTH);
    statsComponents.clear();
    statsArea = null;
    for (int i = 0; i < pendingSetup.size(); i++) {
      TransmissionInfo t = pendingSetup.get(i);
      if (t.command.equals("TOTEACHERNEWQUERY ")) {
        // This sets the query whose statistics lines are accepted from now on.
        currentSerialNumber = t.serialNumber;
      } else if (t.command.equals("SETUPTEACHERPROMPT ")) {
        currentQueryName = t.getToken(2);
        addStatsRow(labels, EqualsJLabel.makeLabel(t.getToken(2) + ": " + t.getToken(1),
            initialFontSize));
      } else if (t.command.equals("SETUPTEACHERNEWKEYEDLABEL ")) {
        // The choice number picks a colour, wrapping round. With n colours, choice n gets the same
        // colour as choice 0.
        Color c = CHOICE_COLORS[t.getNumber(1) % CHOICE_COLORS.length];
        KeyedJLabel label = new KeyedJLabel(c, "", 0, initialFontSize);
        label.setText(t.makeStringFromRemaining(2));
        JPanel row = new JPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.add(new FixedColorPanel(initialFontSize, initialFontSize, c));
        row.add(label.getCountLabel());
        row.add(label);
        addStatsRow(labels, row);
        statsComponents.add(label);
      } else if (t.command.equals("SETUPTEACHERNEWTEXTAREA ")
          || t.command.equals("SETUPTEACHERNEWCODETEXTAREA ")) {
        statsArea = new MyJEditorPane(initialFontSize);
        // Read-only, so its review and evaluation links can be followed.
        statsArea.setEditable(false);
        statsArea.setLinkCallback(this);
        statsPanel.add(new EqualsJScrollPane(statsArea), BorderLayout.CENTER);
        statsComponents.add(statsArea);
      } else if (t.command.equals("SETUPTEACHERNEWLABEL ")) {
        EqualsJLabel label = EqualsJLabel.makeLabel(t.makeStringFromRemaining(1), initialFontSize);
        addStatsRow(labels, label);
        statsComponents.add(label);
      }
    }
    // Cleared, so the next query starts with no setup lines.
    pendingSetup.clear();
    statsPanel.revalidate();
    statsPanel.repaint();
    // The seats show the answers to the new query only.
    SeatPanel[] seats = seatingPanel.getAllSeats();
    // Every connected seat is reset.
    for (int i = 0; i < seats.length; i++) {
      if (seats[i].getConnected()) {
        seats[i].setBackground(-1);
      }
    }
  }

  /**
   * The glue pushes each row to the left edge.
   */
  private void addStatsRow(JPanel labels, JComponent component) {
    JPanel row = new JPanel();
    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
    row.add(component);
    row.add(Box.createHorizontalGlue());
    labels.add(row);
  }

  /**
   * A menu line with a command is sent as it is; a check item's command gets its state, 1 or 0,
   * and the statistics are fetched again to show the change.
   */
  private JMenuItem makeItem(JPopupMenu menu, String text, String command) {
    // A null command makes Swing report the item's text as its command.
    JMenuItem item = new JMenuItem(text);
    item.setActionCommand(command);
    item.addActionListener(this);
    menu.add(item);
    return item;
  }

  private void makeCheckItem(JPopupMenu menu, String text, String command) {
    JCheckBoxMenuItem item = new JCheckBoxMenuItem(text);
    item.setActionCommand(command);
    item.addActionListener(this);
    menu.add(item);
  }

  /**
   * Handles the check and command menu items, the share, message and trace windows, and the review
   * controls. Returns false for anything else.
   */
  private boolean openWindow(Object source) {
    if (source instanceof JCheckBoxMenuItem) {
      JCheckBoxMenuItem item = (JCheckBoxMenuItem) source;
      // For example, selecting Show Reviews sends "TEACHERSHOWREVIEW `1", and clearing it sends
      // "...`0".
      writeLine(item.getActionCommand() + ClassqueUtility.booleanToInt(item.isSelected()));
      writeLine("TEACHERUPDATE ");
    } else if (source instanceof JMenuItem && ((JMenuItem) source).getActionCommand() != null
        && ((JMenuItem) source).getActionCommand().startsWith("TEACHER")) {
      writeLine(((JMenuItem) source).getActionCommand());
    } else if (source == messagesButton) {
      // The list of students ever signed in fills the message window's names.
      writeLine("TEACHERSTUDENTMESSAGELIST ");
      showBelow(messageFrame);
    } else if (source == reviewsButton) {
      reviewsMenu.show(reviewsButton, 0, reviewsButton.getHeight());
    } else if (source == sharesButton) {
      sharesMenu.show(sharesButton, 0, sharesButton.getHeight());
    } else if (source == newShareItem) {
      showBelow(makeShareFrame());
    } else if (source == watchSharesItem) {
      if (shareFrameMultiple == null) {
        shareFrameMultiple = new ShareFrameMultiple(username, this);
      }
      // This serial number marks the reply for the watched-shares window rather than for one share
      // window.
      writeLine("TEACHERGETJOINSHARELIST `" + NEW_SHARE_FRAME_SERIAL_NUMBER);
      showBelow(shareFrameMultiple);
    } else if (source == groupsItem) {
      // The group window is built when the server's student list arrives.
      writeLine("TEACHERGETCONNECTEDSTUDENTSFORGROUPMANAGER ");
    } else if (source == tracesButton) {
      // A new trace window is made when none exists or the old one was closed.
      if (traceFrame == null || !traceFrame.isDisplayable()) {
        traceFrame = new TraceFrame(frame.getX() + frame.getWidth(), frame.getY(), this);
      }
      traceFrame.setVisible(true);
      getTraceLists();
    } else if (source == reviewSendButton) {
      // Sends the review id, the grade, the correction index and the review text, with its line
      // breaks as backquotes.
      writeLine("TEACHERREVIEWSEND `" + reviewId + '`' + reviewGrade + '`'
          + reviewCorrectionChoice.getSelectedIndex() + '`'
          + reviewTextArea.getText().replace('\n', '`'));
      // Shows the query with the review, also while a survey keeps the statistics from refreshing.
      writeLine("TEACHERREVIEW `" + currentQueryName);
      reviewFrame.setVisible(false);
    } else if (source == reviewCorrectionChoice) {
      // A change of correction is sent at once, for the query and student of the open review.
      writeLine("TEACHERREVIEWCORRECTIONSEND `" + reviewQuerySn + '`' + reviewLogin + '`'
          + reviewCorrectionChoice.getSelectedIndex());
    } else {
      return false;
    }
    return true;
  }

  /**
   * Closes every other window this teacher made. The optional ones may still be null.
   */
  private void disposeWindows() {
    messageFrame.dispose();
    for (int i = 0; i < shareFrames.size(); i++) {
      shareFrames.get(i).dispose();
    }
    Window[] windows = {shareFrameMultiple, groupManagerFrame, traceFrame, reviewFrame};
    for (int i = 0; i < windows.length; i++) {
      if (windows[i] != null) {
        windows[i].dispose();
      }
    }
  }

  /**
   * The lines for the message, review, share, group and trace windows.
   */
  private boolean handleWindowInput(TransmissionInfo info) {
    // Returns false for any line it does not know, so handleNetworkInputGUI goes on to the
    // per-query lines.
    String c = info.command;
    if (c.equals("TOTEACHERMESSAGEFORCEUPDATE ")) {
      // Token 0 is dropped, and the remaining tokens go to the message window.
      info.tokens.remove(0);
      messageFrame.update(info.serialNumber, info.tokens);
    } else if (c.equals("TOTEACHERMESSAGESENT ")) {
      messageFrame.setSent(info.serialNumber, info.getToken(1));
    } else if (c.equals("TOTEACHERMESSAGEREPLY ")) {
      // Token 2 is the replying student's server seat, and the offset is taken off.
      int seat = info.getNumber(2) - seatOffset;
      messageFrame.setAck(info.serialNumber, seat);
      messageFrame.setResponse(info.serialNumber, info.getToken(1), seat,
          info.tokens.size() > 3 ? info.getToken(3) : "");
    } else if (c.equals("TOTEACHERSTUDENTLISTENTRY ")
        || c.equals("TOTEACHERSTUDENTLISTREMOVEDENTRY ")) {
      // Only records the login in seatingInfos. The end line then fills the message window from
      // the list.
      findSeatingInfo(info.getToken(0));
    } else if (c.equals("TOTEACHERSTUDENTMESSAGELISTEND ")) {
      messageFrame.fillFromStudentSeatingInfo(seatingInfos);
    } else if (c.equals("TOTEACHERSTUDENTANSWERFORREVIEW ")) {
      showReview(info);
    } else if (c.equals("TOTEAHCERCRNEWSHARE ")) {
      ShareFrame sf = findShareFrame(info.serialNumber);
      if (sf != null) {
        // The new share is owned by this teacher under the name "teacher" or "assistant" plus the
        // id.
        sf.setJoined(shareOwnerName(), info.getToken(1));
      }
    } else if (c.equals("TOTEACHERDUPLICATESHARE  ")) {
      ShareFrame sf = findShareFrame(info.serialNumber);
      if (sf != null) {
        sf.duplicateShareError(info.getToken(1));
      }
    } else if (c.equals("TOTEACHERJOINSHARELIST ")) {
      info.tokens.remove(0);
      // The serial number tells whether the join list is for the watched-shares window or for one
      // share window.
      if (info.serialNumber == NEW_SHARE_FRAME_SERIAL_NUMBER) {
        if (shareFrameMultiple != null) {
          ArrayList<TwoStrings> list = new ArrayList<TwoStrings>();
          // Tokens come in pairs, each making one TwoStrings. A last token without its partner is
          // ignored.
          for (int i = 0; i + 1 < info.tokens.size(); i += 2) {
            list.add(new TwoStrings(info.tokens.get(i), info.tokens.get(i + 1)));
          }
          shareFrameMultiple.setStudentJoinList(list);
        }
      } else if (findShareFrame(info.serialNumber) != null) {
        findShareFrame(info.serialNumber).setJoinList(info.tokens);
      }
    } else if (c.equals("TOTEACHERSETSHARELIST ")) {
      // A share came or went, so the watched shares' join menu is fetched again.
      if (shareFrameMultiple != null) {
        writeLine("TEACHERGETJOINSHARELIST `" + NEW_SHARE_FRAME_SERIAL_NUMBER);
      }
    } else if (c.equals("TOTEACHERJOINSHARE ")) {
      final ShareFrame sf = findShareFrame(info.serialNumber);
      if (sf == null || info.tokens.size() < 3) {
        return true;
      }
      sf.setJoined(info.getToken(1), info.getToken(2));
      sf.setSubmitString(info.tokens.size() > 3 ? info.getToken(3) : "");
      if (sf.getPendingAddToMultiple() && shareFrameMultiple != null) {
        sf.setPendingAddToMultiple(false);
        // After the frame has taken the share, which it does on the event queue.
        EventQueue.invokeLater(new Runnable() {
          public void run() {
            shareFrameMultiple.addShareFrame(sf);
            shareFrameMultiple.reset();
            shareFrameMultiple.pack();
            shareFrameMultiple.setJoinMenu();
          }
        });
      } else {
        showBelow(sf);
      }
    } else if (c.equals("TOTEACHERINVITELIST ") || c.equals("TOTEACHERADDLIST ")) {
      ShareFrame sf = findShareFrame(info.serialNumber);
      // Token 0 is dropped, leaving the list itself.
      info.tokens.remove(0);
      if (sf != null && c.equals("TOTEACHERINVITELIST ")) {
        sf.setInviteList(info.tokens);
      } else if (sf != null) {
        sf.setAddUserList(info.tokens);
      }
    } else if (c.equals("TOTEACHERREMOVEINVITELIST ")) {
      // Tokens 0 and 1 name the share, and the rest are the logins.
      ShareFrame sf = findShareFrame(info.getToken(0), info.getToken(1));
      if (sf != null) {
        sf.setRemoveInviteList(new ArrayList<String>(info.tokens.subList(2, info.tokens.size())));
      }
    } else if (c.equals("TOTEACERREMOVEUSERLIST ")) {
      // Tokens 1 and 2 name the share. The serial number chooses between the owner list and the
      // user list.
      ShareFrame sf = findShareFrame(info.getToken(1), info.getToken(2));
      ArrayList<String> list = new ArrayList<String>(info.tokens.subList(3, info.tokens.size()));
      if (sf != null && info.serialNumber == REMOVE_TYPE_OWNER) {
        sf.promptForTeacherRemoveOwnerList(list);
      } else if (sf != null) {
        sf.promptForTeacherRemoveUserList(list);
      }
    } else if (c.equals("TOTEACHERSHAREAREACHANGED ") || c.equals("TOTEACHERSHARESTRING ")) {
      // A share's text, from a writer, or as one of the shares with contents.
      int first = c.equals("TOTEACHERSHARESTRING ") ? 0 : 1;
      ShareFrame sf = findShareFrame(info.getToken(first), info.getToken(first + 1));
      if (sf != null) {
        if (first == 1) {
          sf.setWriter(info.getToken(0));
        }
        // Backquotes become line breaks again in the shared text.
        sf.setSharedText(info.makeStringFromRemaining(first + 2).replace('`', '\n'));
      }
    } else if (c.equals("TOTEACHERSHARECOUNT ")) {
      setStatus("Shares with text: " + info.getToken(0) + " of " + info.getToken(1), Color.black);
    } else if (c.equals("TOTEACHERADDCHAT ")) {
      ShareFrame sf = findShareFrame(info.getToken(1), info.getToken(2));
      if (sf != null) {
        sf.addChatEntry(info.getToken(0), info.makeStringFromRemaining(3));
      }
    } else if (c.equals("ToTEACHERSHARESUBMITTED ")) {
      ShareFrame sf = findShareFrame(info.getToken(0), info.getToken(1));
      if (sf != null) {
        sf.setSubmitString(info.makeStringFromRemaining(2));
      }
    } else if (c.equals("TOTEACHERSHARELOGGED ")) {
      setStatus("Shares logged", Color.black);
    } else if (c.equals("TOTEACHERCHANGESHAREOWNER ") || c.equals("TOTEACHERCHANGESHARENAME ")) {
      ShareFrame sf = findShareFrame(info.getToken(0), info.getToken(1));
      if (sf != null && c.equals("TOTEACHERCHANGESHAREOWNER ")) {
        sf.setNewOwner(info.getToken(2));
      } else if (sf != null) {
        sf.setNewName(info.getToken(2));
      }
    } else if (c.equals("TOTEACHERSHAREKILL ")) {
      ShareFrame sf = findShareFrame(info.getToken(0), info.getToken(1));
      if (sf != null) {
        dropShareFrame(sf);
      }
    } else if (c.equals("TOTEACHERSHARERELEASEWRITE ")) {
      ShareFrame sf = findShareFrame(info.getToken(0), info.getToken(1));
      if (sf != null) {
        sf.resetWriter();
      }
    } else if (c.equals("TOTEACHERCONNECTEDSTUDENTSFORGROUPMANAGER ")) {
      if (groupManagerFrame != null) {
        // The old group window is closed before a new one is filled from the list.
        groupManagerFrame.dispose();
      }
      groupManagerFrame = new GroupManagerFrame(course, this);
      for (int i = 0; i < info.tokens.size(); i++) {
        groupManagerFrame.addStudent(info.tokens.get(i));
      }
      groupManagerFrame.reset();
      showBelow(groupManagerFrame);
    } else if (c.equals("TOTEACHERSTUDENTTRACELIST ")) {
      // The student list is set on TraceFrame itself, so it is shared by every trace window.
      TraceFrame.setStudentList(info.tokens);
    } else {
      return false;
    }
    return true;
  }

  /**
   * useReply is sent as 1 or 0. The message's line breaks become backquotes.
   */
  public void sendNewMessage(String logins, String message, boolean useReply) {
    writeLine("TEACHERSTUDENTNEWMESSAGE `" + ClassqueUtility.booleanToInt(useReply) + '`' + logins + '`'
        + message.replace('\n', '`'));
  }

  public void sendOldMessage(String logins, int messageNumber) {
    writeLine("TEACHERSTUDENTOLDMESSAGE`" + messageNumber + '`' + logins);
  }

  public void getMessageUpdate(int messageNumber, int increment) {
    writeLine("TEACHERMESSAGEUPDATE `" + messageNumber + '`' + increment);
  }

  /**
   * An evaluation link of a review sets this teacher's evaluation; any other link is a login or
   * [k] of the current query, whose answer is fetched for review.
   */
  public void linkActive(String ref, MyJEditorPane pane) {
    // For example, a ref made of the prefix and "12:3" sends "12`3". The statistics are then
    // fetched again.
    if (ref.startsWith(EVALUATION_LINK_STRING)) {
      String[] parts = ref.substring(EVALUATION_LINK_STRING.length()).split(":");
      writeLine("TEACHERSETREVIEWEVALUATION `" + parts[0] + '`' + parts[1]);
      writeLine("TEACHERUPDATE ");
      return;
    }
    // Any other link is the login or [k] of an answer to the current query.
    writeLine("TEACHERGETSTDENTANSWERFORREVIEW `" + currentSerialNumber + '`' + ref);
  }

  /**
   * Right clicks on evaluation links do nothing.
   */
  public void rightLinkClick(String ref, int x, int y) {
    if (!ref.startsWith(EVALUATION_LINK_STRING)) {
      writeLine("TEACHERTOGLEREVIEW `" + ref);
      writeLine("TEACHERUPDATE ");
    }
  }

  /**
   * A new grade is shown and sent at once, for the query and student of the open review.
   */
  public void intLabelChanged(JLabel label, int value) {
    reviewGrade = value;
    reviewGradeLabel.setText("Grade: " + value);
    writeLine("TEACHERREVIEWGRADESEND `" + reviewQuerySn + '`' + reviewLogin + '`' + value);
  }

  /**
   * The review window: the answer, its grade (click to enter a number), the correction and the
   * review text.
   */
  private void showReview(TransmissionInfo info) {
    // The window is built once and reused, with its contents replaced for each review.
    if (reviewFrame == null) {
      reviewFrame = new JFrame();
      reviewAnswerArea = new JTextArea(6, 40);
      reviewAnswerArea.setEditable(false);
      reviewFrame.add(new JScrollPane(reviewAnswerArea), BorderLayout.NORTH);
      reviewTextArea = new JTextArea(5, 40);
      reviewFrame.add(new JScrollPane(reviewTextArea), BorderLayout.CENTER);
      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
      reviewGradeLabel = new JLabel();
      buttons.add(reviewGradeLabel);
      new IntLabelDialog(reviewFrame, reviewGradeLabel, "Grade:", "", this);
      reviewCorrectionChoice = new JComboBox<String>(new String[] {"Not marked", "Correct", "Incorrect"});
      buttons.add(reviewCorrectionChoice);
      reviewSendButton = makeButton("Send Review", buttons);
      reviewFrame.add(buttons, BorderLayout.SOUTH);
    }
    // The serial number is the review id. Tokens 2 to 7 hold the login, the answer, its
    // annotation, the grade, the correction and the review text.
    reviewId = info.serialNumber;
    reviewLogin = info.getToken(2);
    reviewQuerySn = currentSerialNumber;
    reviewGrade = info.getNumber(5);
    reviewFrame.setTitle("Review: " + reviewLogin);
    reviewAnswerArea.setText(info.getToken(3) + "\n\n"
        + ClassqueUtility.decodeAnnotation(info.getToken(4)));
    reviewGradeLabel.setText("Grade: " + reviewGrade);
    reviewCorrectionChoice.removeActionListener(this);
    // The correction is clamped to the three choices, so 5 gives 2 and -1 gives 0. The listener is
    // off meanwhile, so nothing is sent.
    reviewCorrectionChoice.setSelectedIndex(Math.max(0, Math.min(2, info.getNumber(6))));
    reviewCorrectionChoice.addActionListener(this);
    reviewTextArea.setText(info.makeStringFromRemaining(7).replace('`', '\n'));
    reviewFrame.pack();
    showBelow(reviewFrame);
  }

  /**
   * A window that is not showing opens below the main window.
   */
  private void showBelow(Window w) {
    // Only a hidden window is moved, so a window the teacher placed keeps its place.
    if (!w.isVisible()) {
      w.setLocation(frame.getX(), frame.getY() + frame.getHeight());
    }
    w.setVisible(true);
  }

  /**
   * For example, teacher id 3 gives "teacher3", and an assistant with id 3 gives "assistant3".
   */
  private String shareOwnerName() {
    return (assistant ? "assistant" : "teacher") + teacherId;
  }

  /**
   * Registered in shareFrames, so server lines about the share can find this window.
   */
  private ShareFrame makeShareFrame() {
    ShareFrame sf = new ShareFrame(username, true, this, false);
    sf.setTeacherFlag(true);
    shareFrames.add(sf);
    return sf;
  }

  /**
   * The first window with that serial number, or null.
   */
  private ShareFrame findShareFrame(int serialNumber) {
    for (int i = 0; i < shareFrames.size(); i++) {
      if (shareFrames.get(i).getSerialNumber() == serialNumber) {
        return shareFrames.get(i);
      }
    }
    return null;
  }

  /**
   * Windows that have no share name yet are skipped.
   */
  private ShareFrame findShareFrame(String owner, String name) {
    for (int i = 0; i < shareFrames.size(); i++) {
      if (shareFrames.get(i).getShareName() != null && shareFrames.get(i).getShareName().equals(name)
          && shareFrames.get(i).getShareOwner().equals(owner)) {
        return shareFrames.get(i);
      }
    }
    return null;
  }

  /**
   * Removed from the list and from the watched-shares window before it is disposed, so later lines
   * no longer find it.
   */
  private void dropShareFrame(ShareFrame sf) {
    shareFrames.remove(sf);
    if (shareFrameMultiple != null) {
      shareFrameMultiple.removeShareFrame(sf);
    }
    sf.dispose();
  }

  /**
   * Identifies the share by its window's serial number, owner and name. The reply is matched by
   * the serial number.
   */
  public void getInviteList(ShareFrame sf) {
    writeLine("TEACHERGETINVITELIST `" + sf.getSerialNumber() + '`' + sf.getShareOwner() + '`'
        + sf.getShareName());
  }

  /**
   * which is passed on to the server unchanged.
   */
  public void getRemoveList(int which, ShareFrame sf) {
    writeLine("TEACHERGETREMOVELIST `" + which + '`' + sf.getShareOwner() + '`' + sf.getShareName());
  }

  public void removeAllUsers(ShareFrame sf) {
    writeLine("TEACHERREMOVESHAREUSERS `" + sf.getShareOwner() + '`' + sf.getShareName());
  }

  public void getJoinList(ShareFrame sf) {
    writeLine("TEACHERGETJOINSHARELIST `" + sf.getSerialNumber());
  }

  public void getAddList(ShareFrame sf) {
    writeLine("TEACHERGETADDLIST `" + sf.getSerialNumber() + '`' + sf.getShareOwner() + '`'
        + sf.getShareName());
  }

  /**
   * The student is asked to join the share.
   */
  public void addUser(String owner, String name, String user) {
    // The user comes first in the line, then the share's owner and name.
    writeLine("TEACHERSTUDENTJOINSHARE `" + user + '`' + owner + '`' + name);
  }

  /**
   * The window's serial number lets TOTEAHCERCRNEWSHARE find this window again.
   */
  public void createNewShare(ShareFrame sf, String name) {
    writeLine("TEACHERCREATESHARE `" + sf.getSerialNumber() + '`' + name);
  }

  public void renameShare(ShareFrame sf, String newName) {
    writeLine("TEACHERRENAMESHARE `" + sf.getShareOwner() + '`' + sf.getShareName() + '`' + newName);
  }

  public void submitShare(ShareFrame sf) {
    writeLine("TEACHERSUBMITSHARE `" + sf.getShareOwner() + '`' + sf.getShareName());
  }

  public void inviteUser(String owner, String name, String user) {
    writeLine("TEACHERINVITEUSER `" + owner + '`' + name + '`' + user);
  }

  public void removeUser(String owner, String name, String user) {
    writeLine("TEACHERREMOVESHAREUSER `" + owner + '`' + name + '`' + user);
  }

  public void tryJoinShare(ShareFrame sf, String owner, String name) {
    // The reply, TOTEACHERJOINSHARE, finds the window by its serial number.
    writeLine("TEACHERJOINSHARE `" + sf.getSerialNumber() + '`' + owner + '`' + name);
  }

  /**
   * This teacher's login is the writer the others see, as in the server's own refresh.
   */
  public void shareAreaChanged(String owner, String name, String contents) {
    writeLine("TEACHERSHAREAREACHANGED `" + username + '`' + owner + '`' + name + '`'
        + contents.replace('\n', '`'));
  }

  public void refreshShareArea(String owner, String name) {
    writeLine("TEACHERREFRESHSHAREAREA `" + owner + '`' + name);
  }

  public void sendChat(String owner, String name, String message) {
    writeLine("TEACHERSENDCHAT `" + username + '`' + owner + '`' + name + '`' + message.replace('\n', '`'));
  }

  public void refreshChat(String owner, String name) {
    writeLine("TEACHERREFRESHCHAT `" + owner + '`' + name);
  }

  /**
   * A null name is a frame given up before it had a share.
   */
  public void removeShare(String owner, String name, ShareFrame sf) {
    // The window is dropped here first. A window that never had a share sends nothing to the
    // server.
    dropShareFrame(sf);
    if (name != null) {
      writeLine("TEACHERREMOVEMYSHARE `" + teacherId + '`' + owner + '`' + name);
    }
  }

  public void destroyShare(String owner, String name, ShareFrame sf) {
    // Dropped locally, then the server is told to end the share for everyone.
    dropShareFrame(sf);
    writeLine("TEACHERSHAREDESTROY `" + owner + '`' + name);
  }

  public void setNewShareOwner(String owner, String name, String newOwner) {
    writeLine("TEACHERSETSHAREOWNER `" + owner + '`' + name + '`' + newOwner);
  }

  /**
   * A teacher's writing needs no release: the server has no such line for teachers.
   */
  public void releaseShareWrite(String owner, String name) {
  }

  public void shareNameChanged() {
  }

  public void addShareToMultiple(String owner, String name) {
    // The pending flag makes the join reply add the window to the watched-shares window instead of
    // showing it alone.
    ShareFrame sf = makeShareFrame();
    sf.setPendingAddToMultiple(true);
    tryJoinShare(sf, owner, name);
  }

  /**
   * One share per group, owned by its leader; every other member is then asked to join it.
   */
  public String getCreateSharesCommand(GroupInfo info) {
    // For example, group A led by ann and group B led by bob give "TEACHERCREATESHARES
    // `ann`A`bob`B". A group with no leader gives an error text instead.
    StringBuilder sb = new StringBuilder("TEACHERCREATESHARES ");
    for (int i = 0; i < info.getNumberOfGroups(); i++) {
      if (!info.hasGroupLeader(i)) {
        return "Error: group " + info.getGroupName(i) + " has no leader";
      }
      sb.append('`' + info.getGroupLeaderName(i) + '`' + info.getGroupName(i));
    }
    return sb.toString();
  }

  public void createShares(GroupManagerFrame gmFrame, String command, GroupInfo info) {
    // The create line goes first, so the shares exist before the join requests that follow.
    writeLine(command);
    ArrayList<ThreeStrings> joins = info.createJoinList();
    for (int i = 0; i < joins.size(); i++) {
      // Each join is (member, leader, group). It asks the member to join the share owned by the
      // leader and named after the group.
      addUser(joins.get(i).s2, joins.get(i).s3, joins.get(i).s1);
    }
  }

  public void setTraceType(int which, int type) {
    writeLine("TEACHERSETTRACETYPE `" + which + '`' + type);
  }

  public void setStudentTraceType(int type, String student) {
    writeLine("TEACHERSETSTUDENTTRACETYPE `" + type + '`' + student);
  }

  public void getTraceLists() {
    writeLine("TEACHERGETTRACELISTS ");
  }

  public void showStudentTrace(String student) {
    writeLine("TEACHERSHOWSTUDENTTRACE `" + student);
  }

  /**
   * The simulation's own jobs: more students, teachers and assistants, playback and resume of a
   * state log, saving the resumed log to the master server, and the debug window.
   */
  private void addSimulationMenu(JMenuBar bar) {
    // Only built with a simulated server. Each item is handled by simulationAction, by its text.
    JMenu menu = new JMenu("Simulation");
    String[] items = {"New Student", "New Teacher", "New Assistant", "Playback File...",
        "Stop Playback", "Resume From File...", "Resume From Server...", "Save Log To Server",
        "Debug Window"};
    ActionListener listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        simulationAction(((JMenuItem) e.getSource()).getText());
      }
    };
    for (int i = 0; i < items.length; i++) {
      JMenuItem item = new JMenuItem(items[i]);
      item.addActionListener(listener);
      menu.add(item);
    }
    // After the other menus, with the playback progress in the space before the survey line.
    int at = 0;
    // Skips the leading menus. For example, with four menus, at is 4, so the simulation menu goes
    // fifth and the progress bar right after it.
    while (at < bar.getComponentCount() && bar.getComponent(at) instanceof JMenu) {
      at++;
    }
    bar.add(menu, at);
    progressPanel = new ProgressPanel(10, bar.getBackground(), Color.blue);
    bar.add(progressPanel, at + 1);
  }

  /**
   * Every item but New Student uses the simulated server directly, or sends its work to it as a
   * line.
   */
  private void simulationAction(String text) {
    if (text.equals("New Student")) {
      writeLine("TEACHERCREATESIMULATEDSTUDENT ");
    } else if (text.equals("New Teacher") || text.equals("New Assistant")) {
      // true makes a teacher, and false an assistant.
      simulatedServer.createNewTeacher(text.equals("New Teacher"));
    } else if (text.equals("Playback File...")) {
      File file = chooseStateLog();
      if (file != null) {
        writeLine("TEACHERSTARTPLAYBACKFILE `" + file.getPath());
      }
    } else if (text.equals("Stop Playback")) {
      simulatedServer.killPlaybackThread();
    } else if (text.equals("Resume From File...")) {
      File file = chooseStateLog();
      if (file != null) {
        resumeFromFile(file);
      }
    } else if (text.equals("Resume From Server...")) {
      new ResumeFromServerFrame(this, password, masterServer, masterPort, false, null,
          new ReportMessages()).setVisible(true);
    } else if (text.equals("Save Log To Server")) {
      String log = simulatedServer.getSavedLogString();
      // Saving needs a resumed log's name and the simulated server's saved log.
      if (ClassqueUtility.getResumeFilename() == null || log == null) {
        ClassqueUtility.showMessage("No resumed state log to save", frame);
        return;
      }
      // The log is framed by the save request line, naming the resume file, and by the end marker.
      new MasterServerRequest(this, MASTER_REQUEST_SAVE_LOG + ClassqueUtility.getResumeFilename()
          + "\n", log + MASTER_REQUEST_SAVE_END + "\n", password, masterServer, masterPort, 0);
    } else if (text.equals("Debug Window")) {
      new DebugFrame(frame.getX() + frame.getWidth(), frame.getY());
    }
  }

  /**
   * The chooser starts in the working folder. Null when cancelled.
   */
  private File chooseStateLog() {
    JFileChooser chooser = new JFileChooser(new File("."));
    if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
      return null;
    }
    return chooser.getSelectedFile();
  }

  /**
   * The server finds the log again from its folder, course and date:
   * <course>_server_state_log_<date>.txt.
   */
  private void resumeFromFile(File file) {
    String name = file.getName();
    int ind = name.indexOf(ServerStateLog.LOG_FILENAME_STATE);
    // For a name made of the course, LOG_FILENAME_STATE, the date and LOG_FILENAME_EXTENSION, this
    // sends the folder, the course and the date. A name with no course part, or with another
    // ending, is refused.
    if (ind <= 0 || !name.endsWith(ServerStateLog.LOG_FILENAME_EXTENSION)) {
      ClassqueUtility.showMessage("Not a server state log: " + name, frame);
      return;
    }
    String date = name.substring(ind + ServerStateLog.LOG_FILENAME_STATE.length(),
        name.length() - ServerStateLog.LOG_FILENAME_EXTENSION.length());
    writeLine("TEACHERSTARTPLAYBACKRESUMEFILE `" + file.getAbsoluteFile().getParent() + '`'
        + name.substring(0, ind) + '`' + date);
  }

  /**
   * Resets the progress bar when a playback starts.
   */
  public void setPlaybackLines(final int lines) {
    showProgress(0.0);
  }

  public void setCurrentPlaybackLine(final int lineNumber, final int lineCount) {
    showProgress((lineNumber + 1) / (double) lineCount);
  }

  /**
   * The bar is changed on the event thread. Without a simulation menu there is no bar, and nothing
   * happens.
   */
  private void showProgress(final double fraction) {
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        if (progressPanel != null) {
          progressPanel.setFraction(fraction);
        }
      }
    });
  }

  /**
   * After a resume from the master server the state log goes on in a resume file of the old log.
   */
  private void playbackDone() {
    // After a master-server resume, the simulated server writes its state log to the resume file,
    // and the name is cleared so the next playback does not reuse it.
    showProgress(0.0);
    setStatus("Playback done", Color.black);
    if (resumeFilename != null) {
      simulatedServer.restartStateLog(resumeFilename);
      resumeFilename = null;
    }
  }

  /**
   * The reply holds the log's descriptor, its path on the master server, then its lines.
   */
  public void handleMasterReplyContentsResume(ArrayList<String> contents) {
    // A reply with fewer than three items is ignored. Item 1 is kept as the resume file, and the
    // lines from item 2 on are played back.
    if (contents.size() < 3) {
      return;
    }
    resumeFilename = contents.get(1);
    simulatedServer.startResume(resumeFilename,
        new ArrayList<String>(contents.subList(2, contents.size())));
  }

  /**
   * Shows every result as one message, a line each, on the event thread.
   */
  public void handleMasterResult(final ArrayList<String> results) {
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < results.size(); i++) {
          sb.append(results.get(i) + "\n");
        }
        ClassqueUtility.showMessage(sb.toString(), frame);
      }
    });
  }
}
