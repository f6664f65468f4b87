/*
 * Connects a student to a server over a socket, or to an in-process simulated CRServer, signs in,
 * and then exchanges single-line text commands whose fields are separated by backticks. Every
 * outgoing request is built by a small method and sent through writeLine, while incoming lines
 * reach handleNetworkInput, which only forwards them to the GUI, and are parsed in
 * handleNetworkInputGUI. A query arrives as a SETUPSTUDENTRESET line, any number of SETUPSTUDENT
 * lines and a closing done line; these are buffered in pendingCommands and handed to the GUI
 * together. Shared-work windows are tracked in shareFrames, and currentShareFrame remembers which
 * window awaits a reply. Static options are read during construction and connection, so they take
 * effect only if set beforehand.
 */
package edu.solrovex.cs.classque.student;

import edu.solrovex.cs.classque.common.CRServer;
import edu.solrovex.cs.classque.common.CRStudent;
import edu.solrovex.cs.classque.common.ClassqueDebug;
import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.DebugLog;
import edu.solrovex.cs.classque.common.DebugTrace;
import edu.solrovex.cs.classque.common.NetworkInputHandler;
import edu.solrovex.cs.classque.common.NetworkSetup;
import edu.solrovex.cs.classque.common.QueryComponentCallback;
import edu.solrovex.cs.classque.common.ShareFrame;
import edu.solrovex.cs.classque.common.ShareFrameCallback;
import edu.solrovex.cs.classque.common.SocketConnection;
import edu.solrovex.cs.classque.common.TransmissionInfo;

import java.awt.EventQueue;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

/**
 * The network, share-window and query-component callbacks all land on this one instance, and every
 * screen update goes through studentGui.
 */
public class StudentClient implements ClassqueValues, NetworkSetup,
		NetworkInputHandler, CRStudent, ShareFrameCallback,
		QueryComponentCallback {
	/**
	 * Receives login failure text on the password sign-in path; every use is skipped while it is
	 * null.
	 */
	private static StudentPasswordHandler passwordMessageHandler = null;
	private static boolean inhibitGui = false;
	private static boolean seatFromIp = false;
	private static boolean seatFromHost = false;
	private static String usernameFile = null;
	private static String usernameEnv = null;
	private static int initFontSize = 0;

	private boolean connected = false;
	private Socket socket;
	/**
	 * Setup lines for the current query, collected from SETUPSTUDENTRESET onward and consumed by
	 * executeCommandList when a done line arrives.
	 */
	private ArrayList<TransmissionInfo> pendingCommands;
	/**
	 * Starts at -2 so it matches no server serial until a reset arrives; handleReviewRequest
	 * refuses to send while it is negative.
	 */
	private int currentSerialNumber = -2;
	private int simulatedSeatNumber;
	private String username;
	private String usernameString;
	private SocketConnection connection = null;
	private int port;
	private String serverName;
	private String course;
	/**
	 * Zero means the survey size is not known yet, which keeps the next button enabled in
	 * setSurveyNameLabel.
	 */
	private int surveySize = 0;
	private int surveyQuestionNumber = -1;
	private String surveyName;
	/**
	 * Static, so every client in the process shares one simulated server; while it is set,
	 * writeLine routes lines to it instead of a socket.
	 */
	private static CRServer simulatedServer = null;
	/**
	 * Stored from TOSTUDENTTEACHERMESSAGE and read back through the getters; both stay -1 until a
	 * message is shown.
	 */
	private int lastMessageSerialNumber = -1;
	private int lastMessageTeacherNumber = -1;
	private boolean reviewAutoUpdate = true;
	private boolean allowReviewSee = false;
	private boolean allowReviewCreate = false;
	/**
	 * Recomputed for each query from the second number of its reset command in executeCommandList.
	 */
	private boolean inhibitThisReview = false;
	private boolean allowCreate = false;
	private boolean allowJoin = false;
	private boolean allowReviewEvaluate = false;
	private boolean disableAnswers = false;

	private ArrayList<ShareFrame> shareFrames;
	/**
	 * Set by the request methods and cleared by the handlers of most replies, so only one pending
	 * request is tracked at a time and a reply arriving with none pending is dropped.
	 */
	private ShareFrame currentShareFrame = null;
	private StudentGui studentGui;

	/**
	 * Set by SETUPSTUDENTGRADEABLE and cleared by SETUPSTUDENTRESET; both values are passed to the
	 * GUI when the query panel and the review panel are filled.
	 */
	private boolean gradeableFlag = false;
	private int maxGrade;

	/**
	 * If any prompt flag is set, setup is handed to the GUI and the constructor returns before
	 * connecting; otherwise the username comes from the argument, then from usernameFile or
	 * usernameEnv, and only the user is prompted for when none is found.
	 */
	public StudentClient(String uname, int seatNum, int port,
			String serverName, String course, StudentGui studentGui,
			boolean promptServer, boolean promptPort, boolean promptUser,
			boolean promptSeat) {
		this.simulatedSeatNumber = seatNum;
		pendingCommands = new ArrayList<TransmissionInfo>();
		shareFrames = new ArrayList<ShareFrame>();
		this.port = port;
		this.serverName = serverName;
		this.course = course;
		this.studentGui = studentGui;
		if (uname != null) {
			username = uname;
		}
		// Returning here leaves no connection open; finishSetup performs the remaining steps
		// except the font sizing.
		if (promptServer || promptPort || promptUser || promptSeat) {
			studentGui.promptForSetup(this, promptServer, promptPort,
					promptUser, promptSeat);
			return;
		}
		if (username == null) {
			username = ClassqueUtility.getUsername(usernameFile, usernameEnv);
		}
		if (username == null) {
			studentGui.promptForSetup(this, false, false, true, false);
			return;
		}
		ClassqueDebug.logLineStudent("Started student " + username);
		// The static font size is applied only on this path; finishSetup does not repeat it.
		studentGui.fixInitialFontSize(initFontSize);
		studentGui.setupFrame(this, simulatedServer != null);
		setupConnection(port, serverName);
	}

	// Only hiding is acted on; a request to show leaves the frames as they are
	public void setShareFramesVisible(boolean flag) {
		if (shareFrames == null)
			return;
		if (flag)
			return;
		for (int i = 0; i < shareFrames.size(); i++) {
			if (shareFrames.get(i).isVisible())
				shareFrames.get(i).setVisible(flag);
		}
	}

	public void setVisibility(boolean flag) {
		if (studentGui != null)
			studentGui.setVisibility(flag);
	}

	public void debugOut(String str) {
		ClassqueUtility.debugOut(str);
	}

	/**
	 * Asks the server to resend the current query; before the first reset this sends the initial
	 * -2.
	 */
	public void forceRefresh() {
		writeLine("STUDENTREFRESHCURRENT `" + currentSerialNumber);
	}

	/**
	 * A username still missing after prompting leaves the client unconnected and the frame
	 * unbuilt.
	 */
	public void finishSetup() {
		if (username == null) {
			connected = false;
			return;
		}
		ClassqueDebug.logLineStudent("Started student " + username);
		studentGui.setupFrame(this, simulatedServer != null);
		setupConnection(port, serverName);
	}

	/**
	 * These setters only store values; the next finishSetup or setupConnection call uses them.
	 */
	public void setServer(String serverName) {
		this.serverName = serverName;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setUser(String username) {
		this.username = username;
	}

	public void setSeat(int seat) {
		simulatedSeatNumber = seat;
	}

	/**
	 * Both flags are read in setupConnection, where seatFromHost takes precedence when both are
	 * true.
	 */
	public static void setSeatFromIp(boolean flag) {
		seatFromIp = flag;
	}

	public static void setSeatFromHost(boolean flag) {
		seatFromHost = flag;
	}

	public static void setUsernameFile(String str) {
		usernameFile = str;
	}

	public static void setUsernameEnv(String str) {
		usernameEnv = str;
	}

	public static void setInitFontSize(int val) {
		initFontSize = val;
	}

	public static void setInhibitGui(boolean flag) {
		inhibitGui = flag;
	}

	public static boolean getInhibitGui() {
		return inhibitGui;
	}

	public static void setPasswordMessageHandler(StudentPasswordHandler handler) {
		passwordMessageHandler = handler;
	}

	public static void setSimulatedServer(CRServer cr) {
		simulatedServer = cr;
	}

	public int getSimulatedHostNumber() {
		return simulatedSeatNumber;
	}

	public String getUsername() {
		return username;
	}

	public String getCourse() {
		return course;
	}

	public int getSeatNum() {
		return simulatedSeatNumber;
	}

	/**
	 * Without a GUI the client counts as visible.
	 */
	public boolean getHidden() {
		if (studentGui == null)
			return false;
		return !studentGui.getVisibility();
	}

	public String getUsernameString() {
		return usernameString;
	}

	public void setUsernameString(String usernameString) {
		this.usernameString = usernameString;
	}

	public int getPort() {
		return port;
	}

	public boolean getConnected() {
		return connected;
	}

	public String getServerName() {
		return serverName;
	}

	public int getCurrentSerialNumber() {
		return currentSerialNumber;
	}

	public boolean getAllowReviewCreate() {
		return allowReviewCreate;
	}

	public boolean getAllowReviewEvaluate() {
		return allowReviewEvaluate;
	}

	public boolean getInhibitThisReview() {
		return inhibitThisReview;
	}

	public boolean getAllowReviewSee() {
		return allowReviewSee;
	}

	public boolean getAllowJoin() {
		return allowJoin;
	}

	public boolean getAllowCreate() {
		return allowCreate;
	}

	public boolean getReviewAutoUpdate() {
		return reviewAutoUpdate;
	}

	public void toggleReviewAutoUpdate() {
		reviewAutoUpdate = !reviewAutoUpdate;
	}

	@Override
	public void addShareFrame(ShareFrame sFrame) {
		shareFrames.add(sFrame);
	}

	@Override
	public void setCurrentShareFrame(ShareFrame sFrame) {
		currentShareFrame = sFrame;
	}

	@Override
	public int getLastMessageTeacherNumber() {
		return lastMessageTeacherNumber;
	}

	@Override
	public int getLastMessageSerialNumber() {
		return lastMessageSerialNumber;
	}

	/**
	 * The -10 tag comes back in the serial field of TOSTUDENTJOINSHARELIST, which is only acted on
	 * with that value.
	 */
	public void joinShareFrame() {
		writeLine("STUDENTGETJOINSHARELIST `-10");
	}

	/**
	 * Takes the username from the argument or ClassqueUtility.getUsername(); if neither yields
	 * one, it shows a message and stays unconnected, otherwise it builds the frame and signs in
	 * through the password variant of setupConnection.
	 */
	public StudentClient(String uname, int seatNum, int port,
			String serverName, String course, boolean newFlag, String password,
			StudentGui studentGui) {
		this.simulatedSeatNumber = seatNum;
		pendingCommands = new ArrayList<TransmissionInfo>();
		shareFrames = new ArrayList<ShareFrame>();
		this.port = port;
		this.serverName = serverName;
		this.course = course;
		this.studentGui = studentGui;
		if (uname != null) {
			username = uname;
		} else {
			username = ClassqueUtility.getUsername();
		}
		if (username == null) {
			ClassqueUtility.showMessage("Cannot determine username");
			connected = false;
			return;
		}
		ClassqueDebug.logLineStudent("Started student " + username);
		studentGui.setupFrame(this, simulatedServer != null);
		setupConnection(port, serverName, username, password, newFlag, seatNum);
	}

	/**
	 * Linear search that needs both owner and share name to match and returns the first such
	 * frame, or null; owner and shareName must be non-null.
	 */
	public ShareFrame findShareFrame(String owner, String shareName) {
		for (int i = 0; i < shareFrames.size(); i++)
			if (owner.equals(shareFrames.get(i).getShareOwner())
					&& shareName.equals(shareFrames.get(i).getShareName()))
				return shareFrames.get(i);
		return null;
	}

	/**
	 * Removes the window locally without sending anything, unlike removeShare and destroyShare;
	 * the TOSTUDENTSHAREKILL handler uses it.
	 */
	public void removeShareFrame(ShareFrame frame) {
		shareFrames.remove(frame);
		frame.dispose();
		studentGui.updateSharesList();
	}

	public void removeShare(String owner, String shareName, ShareFrame frame) {
		shareFrames.remove(frame);
		frame.dispose();
		// A null shareName still closes the window but skips the server message.
		if (shareName != null)
			writeLine("STUDENTREMOVEMYSHARE `" + owner + '`' + shareName);
		studentGui.updateSharesList();
	}

	public void shareNameChanged() {
		// The list update is queued on the AWT event dispatch thread with invokeLater instead of
		// running on the caller's thread.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				studentGui.updateSharesList();
			}
		});
	}

	public ArrayList<ShareFrame> getShareFrames() {
		return shareFrames;
	}

	/**
	 * The reply, TOSTUDENTINVITELSIT, is routed by share name rather than through
	 * currentShareFrame.
	 */
	public void getInviteList(ShareFrame sf) {
		currentShareFrame = sf;
		writeLine("STUDENTGETINVITELIST `" + sf.getShareName());
	}

	public void sendChat(String owner, String shareName, String text) {
		// Newlines become backticks so the text stays on one line; because the text is the last
		// field, receivers rejoin the tail with makeStringFromRemaining, as the chat and
		// share-area handlers below do.
		writeLine("STUDENTSENDCHAT `" + owner + '`' + shareName + '`'
				+ text.replace('\n', '`'));
	}

	public void refreshChat(String owner, String shareName) {
		writeLine("STUDENTREFRESHCHAT `" + owner + '`' + shareName);
	}

	public void refreshShareArea(String owner, String shareName) {
		writeLine("STUDENTREFRESHSHAREAREA `" + owner + '`' + shareName);
	}

	/**
	 * The TOSTUDENTJOINLIST reply is delivered to this frame through currentShareFrame.
	 */
	public void getJoinList(ShareFrame sf) {
		currentShareFrame = sf;
		writeLine("STUDENTGETJOINLIST ");
	}

	/**
	 * Only type 0 is acted on; any other type returns without touching currentShareFrame.
	 */
	public void getRemoveList(int type, ShareFrame sf) {
		if (type != 0)
			return;
		currentShareFrame = sf;
		writeLine("STUDENTGETREMOVELIST `" + sf.getShareName());
	}

	public void removeAllUsers(ShareFrame sf) {
	}

	public void getAddList(ShareFrame sf) {
	}

	/**
	 * The window is closed and the list refreshed before the server is told to destroy the share.
	 */
	public void destroyShare(String owner, String shareName,
			ShareFrame shareFrame) {
		shareFrames.remove(shareFrame);
		shareFrame.dispose();
		studentGui.updateSharesList();
		writeLine("STUDENTSHAREDESTROY `" + owner + '`' + shareName);
	}

	/**
	 * The reply is either TOSTUDENTNOSHARE, which is delivered to sf and clears the pending frame,
	 * or TOSTUDENTDUPLICATESHARE, which is delivered to sf but leaves it pending.
	 */
	public void createNewShare(ShareFrame sf, String name) {
		currentShareFrame = sf;
		writeLine("STUDENTCREATESHARE `" + name);
	}

	public void renameShare(ShareFrame sf, String name) {
	}

	public void submitShare(ShareFrame sf) {
		writeLine("STUDENTSUBMITSHARE `" + sf.getShareOwner() + '`'
				+ sf.getShareName());
	}

	/**
	 * Only the share name and user name are sent; owner is not part of the message.
	 */
	public void inviteUser(String owner, String shareName, String userName) {
		writeLine("STUDENTINVITEUSER `" + shareName + '`' + userName);
	}

	public void addUser(String owner, String shareName, String userName) {
	}

	public void removeUser(String owner, String shareName, String userName) {
		writeLine("STUDENTREMOVESHARE `" + shareName + '`' + userName);
	}

	/**
	 * Asks the server to join the share with the given owner and name
	 * 
	 */
	public void tryJoinShare(ShareFrame sf, String owner, String name) {
		// A TOSTUDENTJOINSHARE reply with exactly three tokens completes the join on sf.
		currentShareFrame = sf;
		writeLine("STUDENTJOINSHARE `" + owner + '`' + name);
	}

	public void shareAreaChanged(String owner, String name, String contents) {
		// Uses the same newline-to-backtick encoding as sendChat, with the contents as the final
		// field.
		writeLine("STUDENTSHAREAREACHANGED `" + owner + '`' + name + '`'
				+ contents.replace('\n', '`'));
	}

	public void releaseShareWrite(String owner, String name) {
		writeLine("STUDENTSHARERELEASEWRITE `" + owner + '`' + name);
	}

	public void setNewShareOwner(String owner, String shareName, String newOwner) {
	}

	public void setReviewEvaluation(int sn, int value) {
		writeLine("STUDENTSETREVIEWEVALUATION `" + sn + '`' + value);
	}

	/**
	 * 0 clears all three review permissions, while 1 and 2 each turn on one permission and leave
	 * the rest; other values change nothing. Example: calling with 1 and then 2 leaves see and
	 * create true and evaluate unchanged.
	 */
	public void setAllowReview(int reviewType) {
		if (reviewType == 0) {
			allowReviewSee = false;
			allowReviewCreate = false;
			allowReviewEvaluate = false;
		} else if (reviewType == 1) {
			allowReviewSee = true;
		} else if (reviewType == 2) {
			allowReviewCreate = true;
		}
	}

	public void hideAllShareWindows() {
		clearShareFrames();
	}

	/**
	 * Each window is disposed before the list is emptied, and the GUI is told so it can reset its
	 * own record of created frames.
	 */
	private void clearShareFrames() {
		for (int i = 0; i < shareFrames.size(); i++) {
			shareFrames.get(i).dispose();
		}
		shareFrames.clear();
		studentGui.clearShareFramesCreated();
	}

	/**
	 * Sign-in without a password: it drops any previous connection, then either registers with the
	 * simulated server or opens a socket, and sends STUDENTSIGNIN with the seat, the username and
	 * two fixed client fields.
	 */
	public synchronized void setupConnection(int port, String serverName) {
		connected = false;
		// The handler is detached before closing, so the old connection is no longer tied to this
		// client.
		if (connection != null) {
			connection.clearHandler();
			connection.closeConnection();
			connection = null;
		}
		// Simulated path: writeLine routes the sign-in to the in-process server, and the method
		// returns with connected still false and no socket.
		if (simulatedServer != null) {
			simulatedServer.setSimulatedStudent(this);
			studentGui.setStatusLabel("Simulated Connection: " + username);
			studentGui.setConnectionInfoLabel("");
			studentGui.setConnectButtonEnabled(false);
			writeLine("STUDENTSIGNIN `" + simulatedSeatNumber + '`'
					+ username + '`' + "2.00" + '`' + "August 15, 2011");
			return;
		}
		try {
			// A failed connect restores the Connect button and reports the error; connected stays
			// false.
			socket = new Socket(serverName, port);
		} catch (IOException exc) {
			studentGui.setConnectButtonLater("Connect");
			setReconnectButton();
			studentGui.setConnectionInfoLabel("Connection failed");
			studentGui.newConnectionError(serverName, port);
			return;
		}
		connection = new SocketConnection(socket, this);
		// The connection can fail after the socket opens; connectionLost then resets the state and
		// the buttons.
		if (!connection.getConnected()) {
			connectionLost();
			return;
		}
		connected = true;
		setReconnectButton();
		// A seat number of -1 or -2 lets the server determine the seat
		if (seatFromHost) {
			writeLine("STUDENTSIGNIN `-1`" + username + '`' + "2.00" + '`'
					+ "August 15, 2011");
		} else if (seatFromIp) {
			writeLine("STUDENTSIGNIN `-2`" + username + '`' + "2.00" + '`'
					+ "August 15, 2011");
		} else {
			// Otherwise the configured seat is sent; a seat of -1 produces the same line as the
			// host case.
			if (simulatedSeatNumber != -1)
				writeLine("STUDENTSIGNIN `" + simulatedSeatNumber + '`'
						+ username + '`' + "2.00" + '`' + "August 15, 2011");
			else
				writeLine("STUDENTSIGNIN `-1`" + username + '`' + "2.00"
						+ '`' + "August 15, 2011");
		}
		// With sign-out enabled the button becomes Sign Out; otherwise it is disabled until the
		// connection is lost.
		if (ClassqueUtility.useSignout) {
			studentGui.setConnectButtonLater("Sign Out");
		} else {
			studentGui.setConnectButtonEnabledLater(false);
		}
	}

	/**
	 * Password sign-in. A failed connect disposes the frame and reports through
	 * passwordMessageHandler instead of offering a Connect button.
	 */
	public synchronized void setupConnection(int port, String serverName,
			String username, String password, boolean newFlag, int seatNum) {
		connected = false;
		if (connection != null) {
			connection.clearHandler();
			connection.closeConnection();
			connection = null;
		}
		try {
			socket = new Socket(serverName, port);
		} catch (IOException exc) {
			studentGui.disposeFrame();
			if (passwordMessageHandler != null) {
				passwordMessageHandler.setPasswordMessage("Unable to connect to " + serverName);
				passwordMessageHandler.reset();
			}
			return;
		}
		connection = new SocketConnection(socket, this);
		if (!connection.getConnected()) {
			connectionLost();
			return;
		}
		connected = true;
		setReconnectButton();
		// Fields in order: newFlag as an integer, username, password, seat, then the same two
		// fixed client fields as the plain sign-in.
		writeLine("STUDENTSIGNINWITHPASSWORD `"
				+ ClassqueUtility.booleanToInt(newFlag) + '`' + username + '`'
				+ password + '`' + seatNum + '`' + "2.00" + '`'
				+ "August 15, 2011");
		if (ClassqueUtility.useSignout) {
			studentGui.setConnectButtonLater("Sign Out");
		} else {
			studentGui.setConnectButtonEnabledLater(false);
		}
	}

	/**
	 * The simulated server receives the username alongside each line to identify the sender.
	 */
	private synchronized boolean simulatedWriteline(String str) {
		simulatedServer.receiveSimulatedStudentLine(str, username);
		return true;
	}

	/**
	 * Being synchronized, it shares a lock with setupConnection and connectionLost, so a send
	 * cannot interleave with a connection swap. It returns false only when there is neither a
	 * simulated server nor a connection, and appends the line terminator itself.
	 */
	public synchronized boolean writeLine(String str) {
		DebugTrace.trace("student send", username, str);
		if (simulatedServer != null)
			return simulatedWriteline(str);
		if (connection == null)
			return false;
		connection.send(str + "\n");
		return true;
	}

	public synchronized boolean isConnected() {
		return connected;
	}

	@Override
	public synchronized void handleNetworkInput(String line) {
		studentGui.handleNetworkInputLater(line);
	}

	/**
	 * With no survey name or a question number of zero or less, the label shows the bare name with
	 * previous enabled and next disabled. Example: name "Quiz", question 2, size 5 gives
	 * "Quiz(2/5)" with both buttons on; question 5 of 5 disables next; size 0 gives "Quiz(2)" and
	 * leaves next on.
	 */
	private void setSurveyNameLabel() {
		String name;
		boolean previousEnable;
		boolean nextEnable;
		if (surveyName == null || surveyName.length() <= 0
				|| surveyQuestionNumber <= 0) {
			name = surveyName;
			previousEnable = true;
			nextEnable = false;
		} else {
			if (surveySize == 0)
				name = surveyName + "(" + surveyQuestionNumber + ")";
			else
				name = surveyName + "(" + surveyQuestionNumber + "/"
						+ surveySize + ")";
			previousEnable = surveyQuestionNumber != 1;
			nextEnable = (surveySize == 0 || surveyQuestionNumber < surveySize);
		}
		studentGui.setSurveyNameLabelLater(name, previousEnable, nextEnable);
	}

	@Override
	public void handleNetworkInputGUI(String line) {
		debugOut("Student " + username + " got " + line);
		DebugLog.log(2, username, line);
		DebugTrace.trace("student receive", username, line);
		TransmissionInfo info = new TransmissionInfo(line);
		// Each of the three password replies closes the frame and reports through
		// passwordMessageHandler, returning before any serial check.
		if (info.command.equals("TOSTUDENTPASSWORDINCORRECT ")) {
			studentGui.disposeFrame();
			if (passwordMessageHandler != null) {
				passwordMessageHandler.setPasswordMessage("Incorrect Password");
				passwordMessageHandler.reset();
			}
			return;
		}
		if (info.command.equals("TOSTUDENTPASSWORDNOACCOUNT ")) {
			System.out.println("Student got password no account");
			studentGui.disposeFrame();
			if (passwordMessageHandler != null) {
				System.out.println("passwordMessageHandler is "
						+ passwordMessageHandler);
				passwordMessageHandler
						.setPasswordMessage("No account found, create an account first");
				passwordMessageHandler.reset();
			}
			return;
		}
		if (info.command.equals("TOSTUDENTPASSWORDEXISTS ")) {
			studentGui.disposeFrame();
			if (passwordMessageHandler != null) {
				passwordMessageHandler
						.setPasswordMessage("A password already exists for this user");
				passwordMessageHandler.reset();
			}
			return;
		}
		if (info.command.equals("TOSTUDENTCONNECTIONOK ")) {
			return;
		}
		if (info.command.equals("TOSTUDENTALREADYLOGGEDIN ")) {
			// usernameString comes from setUsernameString and is null until that is called.
			studentGui.setStatusLabelRed(usernameString
					+ "\n already logged in");
			studentGui.packFrame();
			return;
		}
		if (info.command.equals("TOSTUDENTPING ")) {
			debugOut("Student " + username + " got ping");
			// Iconifying and restoring the frame, packing it and bringing it to front raise the
			// window; the reply reports normal, iconified, showing and the extended state, in that
			// order.
			studentGui.iconify(true);
			studentGui.iconify(false);
			studentGui.packFrame();
			studentGui.toFront();
			int extended = studentGui.getExtendedState();
			boolean normal = studentGui.getIsNormalFrame();
			boolean iconified = studentGui.getIsIconifiedFrame();
			boolean showing = studentGui.getIsShowingFrame();
			writeLine("STUDENTPING `" + normal + '`' + iconified + '`'
					+ showing + '`' + extended);
			return;
		}
		if (info.command.equals("TOSTUDENTHIDEREVIEWWINDOWS ")) {
			studentGui.hideReviewWindowsLater();
			return;
		}
		if (info.command.equals("TOSTUDENTSETFLAGS ")) {
			// Numbers 0 through 4 of the line each become one permission, true only when the
			// number equals 1.
			allowCreate = (info.getNumber(0) == 1);
			allowJoin = (info.getNumber(1) == 1);
			allowReviewCreate = (info.getNumber(2) == 1);
			allowReviewEvaluate = (info.getNumber(3) == 1);
			allowReviewSee = (info.getNumber(4) == 1);
			studentGui.resetButtonPanel();
			return;
		}
		if (info.command.equals("TOSTUDENTDISABLEANSWERS ")) {
			// A nonzero serial field disables answers; refresh then asks the server to resend, and
			// executeCommandList builds the panel disabled.
			disableAnswers = (info.serialNumber != 0);
			refresh();
			return;
		}
		if (info.command.equals("TOSTUDENTSENABLEANSWERS ")) {
			// Clears the flag without a refresh, so it takes effect when the next query is built.
			disableAnswers = false;
			return;
		}
		if (info.command.equals("TOSTUDENTHIDESHAREWINDOWS ")) {
			studentGui.hideAllShareWindowsLater();
			return;
		}
		if (info.command.equals("TOSTUDENTALLOWHELP ")) {
			// Only 0 and 1 change help; any other value is ignored.
			int val = info.serialNumber;
			if (val == 0) {
				studentGui.setAllowHelpLater(false);
			} else if (val == 1) {
				studentGui.setAllowHelpLater(true);
			}
			return;
		}
		if (info.command.equals("TOSTUDENTREVIEWQUESTION ")) {
			// Needs at least four tokens and the current query; a type or id of -1 means there is
			// nothing to review. The prompt is token 3 and the answer is everything from token 4
			// on.
			if (info.tokens.size() < 4) {
				System.out
						.println("Number of tokens for COMMAND_TO_STUDENT_REVIEW_QUESTION less than 4");
				return;
			}
			int sn = info.serialNumber;
			if (sn != currentSerialNumber)
				return;
			int type = info.getNumber(1);
			if (type == -1)
				return;
			int id = info.getNumber(2);
			if (id == -1)
				return;
			String prompt = info.getToken(3);
			String answer = info.makeStringFromRemaining(4);
			if (line == null)
				return;
			studentGui.fillReviewPanel(type, id, sn, prompt, answer, maxGrade);
			studentGui.refreshReviewButtonPanelLater();
			return;
		}
		if (info.command.equals("TOSTUDENTGETMYREVIEWS ")) {
			int sn = info.serialNumber;
			// Replies for any query but the current one are ignored.
			if (sn != currentSerialNumber)
				return;
			String displayString = info.makeStringFromRemaining(1);
			studentGui.setSeeReviewPaneText(displayString);
			return;
		}
		if (info.command.equals("TOSTUDENTKILL ")) {
			// Closes the review frame, every share window and the main frame without telling the
			// server.
			studentGui.disposeReviewFrame();
			currentShareFrame = null;
			for (int i = 0; i < shareFrames.size(); i++)
				shareFrames.get(i).dispose();
			shareFrames.clear();
			studentGui.disposeFrame();
			return;
		}
		if (info.command.equals("TOSTUDENTREFRESHRESPONSE ")) {
			if (info.serialNumber != info.serialNumber)
				return;
			// Number 1 selects the answer form: 2 is checkboxes, 0 a choice, 4 an integer, and
			// anything else non-negative is text with backticks turned back into newlines.
			int type = info.getNumber(1);
			if (type < 0)
				return;
			if (type == 2) {
				// The two removals drop the leading fields so the list holds only checkbox
				// entries.
				info.tokens.remove(0);
				info.tokens.remove(0);
				studentGui.fillResponseCheckboxes(info.tokens);
			} else if (type == 0) {
				studentGui.fillResponseChoice(info.tokens.get(2));
			} else if (type == 4) {
				studentGui.fillResponseInt(info.tokens.get(2));
			} else {
				studentGui.fillResponseArea(info.makeStringFromRemaining(2)
						.replace('`', '\n'));
			}
			return;
		}
		if (info.command.equals("TOSTUDENTREVIEWCOUNT ")) {
			int sn = info.serialNumber;
			// Reviews are refetched only for the current query, with auto update on and the review
			// frame showing.
			if (sn == currentSerialNumber && reviewAutoUpdate
					&& studentGui.seeReviewFrameIsVisible()) {
				writeLine("STUDENTGETMYREVIEWS `" + currentSerialNumber);
			}
			return;
		}
		if (info.command.equals("TOSTUDENTSURVEYSTART ")) {
			// Size resets to 0 until TOSTUDENTSURVEYSIZE arrives; token 0 is the survey name.
			surveySize = 0;
			studentGui.setSurveyButtonsVisibleRemote(true);
			surveyName = info.tokens.get(0);
			setSurveyNameLabel();
			return;
		}
		if (info.command.equals("TOSTUDENTSURVEYFIRST ")) {
			// The label is not redrawn here; the next size or question line redraws it.
			surveyQuestionNumber = 1;
			return;
		}
		if (info.command.equals("TOSTUDENTSURVEYSIZE ")) {
			surveySize = info.serialNumber;
			setSurveyNameLabel();
			return;
		}
		if (info.command.equals("TOSTUDENTSURVEYQUESTION ")) {
			surveyQuestionNumber = info.serialNumber;
			setSurveyNameLabel();
			return;
		}
		if (info.command.equals("TOSTUDENTSURVEYEND ")) {
			studentGui.setSurveyButtonsVisibleRemote(false);
			return;
		}
		if (info.command.equals("TOSTUDENTTEACHERMESSAGE ")) {
			// Ignored while the message panel is showing, so a displayed message is not replaced.
			// Number 2 tells the panel how a reply is taken, and the text from field 3 has
			// backticks turned back into newlines.
			if (studentGui.isMessagePanelVisible())
				return;
			int sn = info.serialNumber;
			if (sn == -1)
				return;
			lastMessageSerialNumber = sn;
			lastMessageTeacherNumber = info.getNumber(1);
			int replyInt = info.getNumber(2);
			String message = info.makeStringFromRemaining(3);
			message = message.replace('`', '\n');
			studentGui.setMessagePanel(message, replyInt);
			return;
		}
		if (info.command.equals("TOSTUDENTFORCEREFRESH ")) {
			// A serial of -1 addresses any query; a specific serial must match the current one. A
			// match sends STUDENTFORCEREFRESH, while -1 picks the survey or plain refresh based on
			// whether the next-question button is visible.
			if (info.serialNumber != -1
					&& info.serialNumber != currentSerialNumber)
				return;
			if (info.serialNumber != -1) {
				writeLine("STUDENTFORCEREFRESH `" + currentSerialNumber);
				return;
			}
			if (studentGui.isNextSurveyQuestionButtonVisible()) {
				writeLine("STUDENTSURVEYCURRENT `" + currentSerialNumber);
			} else {
				writeLine("STUDENTREFRESHCURRENT `" + currentSerialNumber);
			}
			return;
		}
		if (info.command.equals("TOSTUDENTSETVISIBILITY ")) {
			if (studentGui == null)
				return;
			if (info.tokens.size() != 1)
				return;
			// Needs exactly one token; Boolean.parseBoolean maps anything but "true", in any case,
			// to false.
			boolean newVisibility = Boolean.parseBoolean(info.getToken(0));
			studentGui.setVisibility(newVisibility);
			return;
		}
		if (info.command.equals("TOSTUDENTINVITELSIT ")) {
			// Token 0 is the share name and is removed so the rest is the list; only the first
			// window with that name is updated, whatever its owner.
			String shareName = info.getToken(0);
			if (shareName == null)
				return;
			info.tokens.remove(0);
			for (int i = 0; i < shareFrames.size(); i++) {
				if (shareName.equals(shareFrames.get(i).getShareName())) {
					shareFrames.get(i).setInviteList(info.tokens);
					return;
				}
			}
			return;
		}
		if (info.command.equals("TOSTUDENTJOINLIST ")) {
			if (currentShareFrame == null)
				return;
			currentShareFrame.setJoinList(info.tokens);
			currentShareFrame = null;
			return;
		}
		if (info.command.equals("TOSTUDENTJOINSHARELIST ")) {
			// Only the -10 tag sent by joinShareFrame is acted on; the first token is dropped
			// before the rest goes to the GUI.
			if (info.serialNumber == -10) {
				info.tokens.remove(0);
				studentGui.makeShareFrameJoin(info.tokens);
			}
			return;
		}
		if (info.command.equals("TOSTUDENTREMOVEINVITELIST ")) {
			String shareName = info.getToken(0);
			if (shareName == null)
				return;
			info.tokens.remove(0);
			for (int i = 0; i < shareFrames.size(); i++) {
				if (shareName.equals(shareFrames.get(i).getShareName())) {
					shareFrames.get(i).setRemoveInviteList(info.tokens);
					return;
				}
			}
			return;
		}
		if (info.command.equals("TOSTUDENTREMOVEUSERLIST ")) {
			String shareName = info.getToken(0);
			if (shareName == null)
				return;
			info.tokens.remove(0);
			for (int i = 0; i < shareFrames.size(); i++) {
				if (shareName.equals(shareFrames.get(i).getShareName())) {
					shareFrames.get(i).setRemoveUserList(info.tokens);
					return;
				}
			}
			return;
		}
		if (info.command.equals("TOSTUDENTJOINSHARE ")) {
			// Needs a pending frame and exactly three tokens: the first two go to setJoined and
			// the third is the submit string.
			if (currentShareFrame == null)
				return;
			if (info.tokens.size() != 3)
				return;
			currentShareFrame.setJoined(info.tokens.get(0), info.tokens.get(1));
			currentShareFrame.setSubmitString(info.tokens.get(2));
			currentShareFrame = null;
			return;
		}
		if (info.command.equals("TOSTUDENTSHARESUBMITTED ")) {
			// Located by owner and share name; if no open window matches, the update is dropped.
			if (info.tokens.size() != 3)
				return;
			String owner = info.tokens.get(0);
			String shareName = info.tokens.get(1);
			String submitString = info.tokens.get(2);
			ShareFrame shareFrame = findShareFrame(owner, shareName);
			if (shareFrame == null)
				return;
			shareFrame.setSubmitString(submitString);
			return;
		}
		if (info.command.equals("TOSTUDENTCREATESHARE ")) {
			if (info.tokens.size() != 1)
				return;
			studentGui.createShareFrameLater(info.tokens.get(0));
			return;
		}
		if (info.command.equals("TOSTUDENTCREATEANDJOINSHARE ")) {
			if (info.tokens.size() != 2)
				return;
			studentGui.createShareFrameAndJoinLater(info.tokens.get(0),
					info.tokens.get(1));
			return;
		}
		if (info.command.equals("TOSTUDENTSHAREAREACHANGED ")) {
			// Writer, owner and share name come first; the contents, from token 3 on, have
			// backticks turned back into newlines.
			if (info.tokens.size() < 3)
				return;
			String writer = info.tokens.get(0);
			String owner = info.tokens.get(1);
			String shareName = info.tokens.get(2);
			String contents = info.makeStringFromRemaining(3);
			ShareFrame shareFrame = findShareFrame(owner, shareName);
			if (shareFrame == null)
				return;
			shareFrame.setWriter(writer);
			shareFrame.setSharedText(contents.replace('`', '\n'));
			return;
		}
		if (info.command.equals("TOSTUDENTSHARERELEASEWRITE ")) {
			// Clears the writer of the matching window; without a match nothing happens.
			if (info.tokens.size() != 2)
				return;
			String owner = info.tokens.get(0);
			String shareName = info.tokens.get(1);
			ShareFrame shareFrame = findShareFrame(owner, shareName);
			if (shareFrame == null)
				return;
			shareFrame.resetWriter();
			return;
		}
		if (info.command.equals("TOSTUDENTCHANGESHAREOWNER ")) {
			if (info.tokens.size() != 3)
				return;
			String owner = info.tokens.get(0);
			String shareName = info.tokens.get(1);
			String newOwner = info.tokens.get(2);
			ShareFrame shareFrame = findShareFrame(owner, shareName);
			if (shareFrame == null)
				return;
			shareFrame.setNewOwner(newOwner);
			return;
		}
		if (info.command.equals("TOSTUDENTHCHANGESHAREANME ")) {
			if (info.tokens.size() != 3)
				return;
			String owner = info.tokens.get(0);
			String shareName = info.tokens.get(1);
			String newName = info.tokens.get(2);
			ShareFrame shareFrame = findShareFrame(owner, shareName);
			if (shareFrame == null)
				return;
			shareFrame.setNewName(newName);
			return;
		}
		if (info.command.equals("TOSTUDENTSHAREKILL ")) {
			// Removes the window locally through removeShareFrame and sends nothing back.
			if (info.tokens.size() < 2)
				return;
			String owner = info.tokens.get(0);
			String shareName = info.tokens.get(1);
			ShareFrame shareFrame = findShareFrame(owner, shareName);
			if (shareFrame == null)
				return;
			removeShareFrame(shareFrame);
			return;
		}
		if (info.command.equals("TOSTUDENTSETTRACETYPE ")) {
			DebugTrace.setTraceType(info.serialNumber);
			return;
		}
		if (info.command.equals("TOSTUDENTSHOWTRACE ")) {
			studentGui.showSingleTraceFrame();
			return;
		}
		if (info.command.equals("TOSTUDENTBARRIERMAYNOTBEPASSED ")) {
			studentGui.showBarrierMayNotBePassed();
			return;
		}
		if (info.command.equals("TOSTUDENTBARRIERMAYNOTBEPASSEDYET ")) {
			studentGui.showBarrierMayNotBePassedYet();
			return;
		}
		if (info.command.equals("TOSTUDENTBARRIERHARD ")) {
			// The pass request is sent only when the GUI reports a positive response.
			if (studentGui.getHardBarrierResponse()) {
				writeLine("STUDENTPASSHARDBARRIER `" + currentSerialNumber);
			}
			return;
		}
		if (info.command.equals("TOSTUDENTADDCHAT ")) {
			if (info.tokens.size() < 3)
				return;
			String writer = info.tokens.get(0);
			String owner = info.tokens.get(1);
			String shareName = info.tokens.get(2);
			String contents = info.makeStringFromRemaining(3);
			ShareFrame shareFrame = findShareFrame(owner, shareName);
			if (shareFrame == null)
				return;
			shareFrame.addChatEntry(writer, contents);
			return;
		}
		if (info.command.equals("TOSTUDENTNOSHARE ")) {
			// Delivers the share name to the pending frame and clears it.
			if (currentShareFrame == null)
				return;
			currentShareFrame.setNewShare(info.getToken(0));
			currentShareFrame = null;
			return;
		}
		if (info.command.equals("TOSTUDENTDUPLICATESHARE ")) {
			// Reports the duplicate but keeps the frame pending, so a retried create is still
			// routed to it.
			if (currentShareFrame == null)
				return;
			currentShareFrame.duplicateShareError(info.getToken(0));
			return;
		}
		int sn = info.serialNumber;
		// From here on every line is tied to a query, and -1 marks a line without a usable serial.
		if (sn == -1) {
			studentGui.setStatusLabel("Got invalid serial number: " + line);
			return;
		}
		// A serial other than the current one, on any line but a reset, closes the connection,
		// clears the layout and reconnects; the method does not return, so the line still reaches
		// the handlers below. Example: with query 5 current, a SETUPSTUDENT line for 7 triggers a
		// reconnect and is then appended to pendingCommands.
		if (sn != currentSerialNumber
				&& !info.command.equals("SETUPSTUDENTRESET ")) {
			if (connection != null) {
				connection.closeConnection();
			}
			studentGui.setStatusLabel("Got new serial number, restarting connection ...");
			studentGui.clearLayout();
			setupConnection(port, serverName);
		}
		if (info.command.equals("SETUPSTUDENTDONE ")) {
			// A done line builds the query with answers enabled, and SETUPSTUDENTDONEDISABLE
			// builds it disabled.
			studentGui.clearSeeReviewFrame();
			sn = info.serialNumber;
			executeCommandList(sn, false);
			return;
		}
		if (info.command.equals("SETUPSTUDENTGRADEABLE ")) {
			gradeableFlag = true;
			// Number 1 of the line is the maximum grade.
			maxGrade = info.getNumber(1);
			return;
		}
		if (info.command.equals("SETUPSTUDENTNOTREVIEWABLE ")) {
			studentGui.setReviewPanelNotReviewable(true);
			return;
		}
		if (info.command.equals("SETUPSTUDENTDONEDISABLE ")) {
			studentGui.clearSeeReviewFrame();
			sn = info.serialNumber;
			executeCommandList(sn, true);
			return;
		}
		if (info.command.equals("SETUPSTUDENTRESET ")) {
			// Adopts the new serial, discards earlier setup and grading, and stores the reset line
			// itself as the first pending entry, which executeCommandList requires.
			currentSerialNumber = sn;
			pendingCommands.clear();
			gradeableFlag = false;
			maxGrade = 0;
			studentGui.clearReviewPanelIfDifferent(sn);
			studentGui.setReviewPanelNotReviewable(false);
			studentGui.resetReviewsSentAndReceived();
			pendingCommands.add(info);
			return;
		}
		if (info.command.equals("SETUPSTUDENT ")) {
			pendingCommands.add(info);
			return;
		}
	}

	/**
	 * Builds the query from the buffered setup lines, but only when the first entry is a reset;
	 * the list is left in place for a later rebuild.
	 */
	private void executeCommandList(int sn, boolean disable) {
		TransmissionInfo firstCommand;

		// A server-side disable from TOSTUDENTDISABLEANSWERS forces the panel disabled even after
		// a plain done line.
		disable = disable || disableAnswers;
		if (pendingCommands.size() == 0)
			return;
		firstCommand = pendingCommands.get(0);
		if (firstCommand.command.equals("SETUPSTUDENTRESET ")) {
			currentSerialNumber = sn;
			// The reset line's number 1 equal to 1 blocks reviews for this query.
			inhibitThisReview = (firstCommand.getNumber(1) == 1);
			studentGui.resetReviewButtons();
			studentGui.clearReviewPanelIfDifferent(sn);
			studentGui.setStatusLabel("Query: " + sn + "  " + usernameString);
			handleResetCommand(disable);
		} else {
			studentGui.setStatusLabel("Cannot handle command list starting with "
					+ firstCommand);
		}
	}

	/**
	 * Clears the main panel, fills it from every pending line, then restores the status label and
	 * resizes the frame.
	 */
	private void handleResetCommand(boolean disable) {
		studentGui.clearMainPanel();
		studentGui.fillPanelFromCommands(pendingCommands, disable,
				gradeableFlag, maxGrade);
		studentGui.setStatusLabel(usernameString);
		studentGui.setMinimumFrameSize();
		studentGui.packFrame();
	}

	public synchronized void connectionLost() {
		// With connection null, writeLine returns false until setupConnection succeeds again.
		connection = null;
		connected = false;
		studentGui.setConnectionInfoLabel("Lost Connection");
		setReconnectButton();
	}

	private void setReconnectButton() {
		// Resets the button to Connect, then adjusts it: when connected the info label is cleared
		// and the button reads Sign Out or is disabled, and when disconnected it reads Connect or
		// is enabled.
		studentGui.setConnectButton("Connect");
		if (connected) {
			studentGui.setConnectionInfoLabel("");
			if (ClassqueUtility.useSignout) {
				studentGui.setConnectButton("Sign Out");
			} else {
				studentGui.setConnectButtonEnabled(false);
			}
		} else {
			if (ClassqueUtility.useSignout) {
				studentGui.setConnectButton("Connect");
			} else {
				studentGui.setConnectButtonEnabled(true);
			}
		}
	}

	public void sendIfNecessary() {
		// Lets the GUI send any pending answer, then refreshes the review view.
		studentGui.sendIfNecessary();
		studentGui.refreshSeeMyReviews();
	}

	public void handleReviewRequest() {
		// No request is sent before the first query has set a non-negative serial.
		if (currentSerialNumber < 0)
			return;
		writeLine("STUDENTREQUESTREVIEW `" + currentSerialNumber);
	}

	private String getTF(boolean flag) {
		// Checkbox states travel as T or F.
		if (flag)
			return "T";
		return "F";
	}

	@Override
	public void queryCheckboxChanged(String category, boolean checked) {
		// Sends the category and its T or F state for the current query, then refreshes the review
		// view, as the other response senders do.
		writeLine("STUDENTRESPONSE `" + currentSerialNumber + '`' + category
				+ '`' + getTF(checked));
		studentGui.refreshSeeMyReviews();
	}

	@Override
	public void queryIntegerTextAreaValueSent(String str) {
		// An empty value is not sent.
		if (str.length() == 0)
			return;
		writeLine("STUDENTRESPONSE `" + currentSerialNumber + '`' + str);
		studentGui.refreshSeeMyReviews();
	}

	public void queryRadioChanged(String chosen) {
		writeLine("STUDENTRESPONSE `" + currentSerialNumber + '`' + chosen);
		studentGui.refreshSeeMyReviews();
	}

	@Override
	public void queryTextFieldChanged(String str, char conversionChar) {
		// A null value is ignored; otherwise the text passes through ClassqueUtility.convertToLine
		// with conversionChar before sending.
		if (str == null)
			return;
		str = ClassqueUtility.convertToLine(str, conversionChar);
		writeLine("STUDENTRESPONSE `" + currentSerialNumber + '`' + str);
		studentGui.refreshSeeMyReviews();
	}

	@Override
	public void queryTextFieldCodeChanged(String str, char conversionChar) {
		if (str == null)
			return;
		str = ClassqueUtility.convertToLine(str, conversionChar);
		writeLine("STUDENTRESPONSE `" + currentSerialNumber + '`' + str);
		studentGui.refreshSeeMyReviews();
	}

	@Override
	public void sendCurrentResponse(String responseString) {
		if (responseString == null)
			return;
		writeLine("STUDENTRESPONSE `" + currentSerialNumber + '`'
				+ responseString);
	}

	@Override
	public void refresh() {
		writeLine("STUDENTREFRESH `" + currentSerialNumber);
	}

	@Override
	public void resetStatusString() {
		studentGui.setStatusLabel(usernameString);
	}
}
