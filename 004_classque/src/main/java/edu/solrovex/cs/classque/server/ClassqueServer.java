package edu.solrovex.cs.classque.server;

import edu.solrovex.cs.classque.common.CRServer;
import edu.solrovex.cs.classque.common.CRStudent;
import edu.solrovex.cs.classque.common.CRTeacher;
import edu.solrovex.cs.classque.common.ClassqueDebug;
import edu.solrovex.cs.classque.common.ClassqueEncryption;
import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.DebugLog;
import edu.solrovex.cs.classque.common.DebugTrace;
import edu.solrovex.cs.classque.common.GenericResponseLogger;
import edu.solrovex.cs.classque.common.Message;
import edu.solrovex.cs.classque.common.NetworkListener;
import edu.solrovex.cs.classque.common.PlaybackCallback;
import edu.solrovex.cs.classque.common.PlaybackInfoReceiver;
import edu.solrovex.cs.classque.common.SeatPositionInfo;
import edu.solrovex.cs.classque.common.ServerStateLog;
import edu.solrovex.cs.classque.common.ShareData;
import edu.solrovex.cs.classque.common.StringInt;
import edu.solrovex.cs.classque.common.SynchronizedStringList;
import edu.solrovex.cs.classque.common.TeacherInfo;
import edu.solrovex.cs.classque.common.TransmissionInfo;
import edu.solrovex.cs.classque.common.TwoStrings;
import edu.solrovex.cs.classque.common.query.Query;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class ClassqueServer
				implements Runnable, ClassqueValues, CRServer, GenericResponseLogger, PlaybackCallback {
	/**
	 * Static, so teacher ids keep counting across every server in the same JVM.
	 */
	private static int nextTeacherId = 1;
	private int nextSerialNumber = 1;
	private ServerSocket studentServerSocket = null;
	private ServerSocket teacherServerSocket = null;
	private boolean success = false;
	private ArrayList<StudentListener> studentListeners;
	private ArrayList<StudentListener> removedStudentListeners;
	private ArrayList<TeacherListener> teacherListeners;
	private ArrayList<String> connectedHistoryList;
	private ArrayList<Message> messageList;
	private ArrayList<StringInt> helpRequestList;
	private ArrayList<TwoStrings> studentNames;
	private ArrayList<TeacherInfo> knownTeachers;
	private Query currentQuery = null;
	/**
	 * Stays at -2 until the first query is saved.
	 */
	private int currentSerialNumber = -2;
	private ArrayList<Query> savedQueries;
	private ArrayList<StringInt> startedSurveyList;
	private String surveyName;
	private boolean surveyActive = false;
	private boolean surveyQueriesActive = false;
	private boolean ignoreTeacherResets = false;
	int studentPort;
	int teacherPort;
	private ClassqueServer thisServer;
	private ClassqueEncryption encryption = null;
	private ClassqueEncryption encryptionAssistant = null;
	private boolean reviewAllowSee = false;
	private boolean reviewAllowCreate = false;
	private boolean reviewAllowEvaluate = false;
	private boolean shareAllowCreate = false;
	private boolean shareAllowJoin = false;
	private boolean inhibitClientInput = false;
	private boolean disableAnswers = false;
	private ArrayList<StringInt> passwordChallengeList;
	private ServerStateLog serverStateLog;
	private StudentPasswordManager passwordManager;
	private ArrayList<ShareData> shareList;
	private boolean playbackResumeFlag = false;
	private boolean inhibitNewTeachers = false;
	private TerminationThread terminationThread = null;

	private PlaybackThread playbackThread = null;
	private PlaybackInfoReceiver playbackInfoReceiver = null;
	private String latestOriginalStudentList = null;
	private int[][] resumeLeftSeats = null;
	private int[][] resumeRightSeats = null;
	private ArrayList<SeatPositionInfo> resumeSeatInfo = null;
	private boolean resumeStarted = false;

	private ArrayList<String> fixedStateLog;
	private boolean saveFixedLog = true;

	public ClassqueServer(int port, int duration, String password, String assistantPassword,
					String courseName, String startTime) {
		studentPort = port;
		teacherPort = port + 1;
		thisServer = this;
		passwordManager = new StudentPasswordManager("passwords.txt");
		passwordChallengeList = new ArrayList<StringInt>();
		shareList = new ArrayList<ShareData>();
		studentNames = new ArrayList<TwoStrings>();
		helpRequestList = new ArrayList<StringInt>();
		knownTeachers = new ArrayList<TeacherInfo>();
		fixedStateLog = new SynchronizedStringList();
		debugOut("Server start");
		debugOut("Course title is " + courseName);
		debugOut("Start time is " + startTime);
		encryption = ClassqueEncryption.makeEncryption(password);
		encryptionAssistant = ClassqueEncryption.makeEncryption(assistantPassword);
		// A negative port opens no sockets and still counts as success, with input coming only
		// through the simulated methods; otherwise the student port is the given one and the
		// teacher port the next one, e.g. 5000 and 5001.
		if (port >= 0) {
			try {
				studentServerSocket = new ServerSocket(studentPort);
				teacherServerSocket = new ServerSocket(teacherPort);
			} catch (IOException e) {
				// On a socket failure the constructor returns before the listener and query lists
				// exist, so callers must check getSuccess before using this server.
				success = false;
				return;
			}
		} else { // A negative port opens no sockets
			DebugLog.useDebugLog();
		}
		success = true;
		studentListeners = new ArrayList<StudentListener>();
		removedStudentListeners = new ArrayList<StudentListener>();
		teacherListeners = new ArrayList<TeacherListener>();
		connectedHistoryList = new ArrayList<String>();
		messageList = new ArrayList<Message>();
		savedQueries = new ArrayList<Query>();
		startedSurveyList = new ArrayList<StringInt>();
		Query.setGenericResponseLogger(this); // For logging student answers to a query

		// Log startup
		ClassqueDebug.logLineServer("D `");

		serverStateLog = new ServerStateLog();
		serverStateLog.logServerStart(encryption != null, courseName, startTime);
		// To allow logging the fact that the server has ended
		try {
			// Last command executed when Java is terminated
			Runtime runtime = Runtime.getRuntime();
			// Exceptions are ignored here; addShutdownHook throws if the JVM is already shutting
			// down.
			runtime.addShutdownHook(new ShutdownThread());
		} catch (Exception e) {
		}

		if (port >= 0) {
			new Thread(this).start(); // Start listening for students

			if (duration > 0) { // Also set up termination of server in duration minutes
				// Duration is in minutes and the thread takes seconds, e.g. 50 minutes gives 3000.
				terminationThread = new TerminationThread(duration * 60, this);
			}

			// listenForTeachers loops forever, so with a non-negative port this constructor never
			// returns; the student listener must already be running on its own thread before this
			// call.
			listenForTeachers();

		} else {
			// With no sockets, Query works on this same list, so queries saved here are visible
			// there.
			Query.setAllQueries(savedQueries);
		}
	}

	/**
	 * Rename a teacher.
	 * @param oldName Old name of teacher
	 * @param newName New name of teacher
	 * @param newId New id to use
	 * @param assistantFlag Is teacher being renamed an assistant
	 */
	public void renameTeacher(String oldName, String newName, int newId, boolean assistantFlag) {
		// Only the first teacher with the old name is renamed.
		for (int i = 0; i < teacherListeners.size(); i++) {
			if (teacherListeners.get(i).username.equals(oldName)) {
				teacherListeners.get(i).setUsername(newName, newId);
				if (assistantFlag) {
					teacherListeners.get(i).setAssistantDefaults();
				}
				return;
			}
		}
	}

	/**
	 * Add seat position info of a student for resuming.
	 */
	public void addResumeSeatPositionInfo(SeatPositionInfo info) {
		if (resumeSeatInfo == null) {
			resumeSeatInfo = new ArrayList<SeatPositionInfo>();
		}
		resumeSeatInfo.add(info);
	}

	/**
	 * Create a new teacher, or a new assistant if teacherFlag is false.
	 */
	public void createNewTeacher(boolean teacherFlag) {
		if (teacherFlag) {
			SimulationMain.makeTeacher(true);
		} else {
			SimulationMain.makeAssistant(true);
		}
	}

	private synchronized int getNextTeacherId() {
		return nextTeacherId++;
	}
	
	/**
	 * Only the first full name recorded for a login is kept; later ones for the same login are
	 * ignored.
	 */
	private synchronized void addStudentName(String login, String fullname) {
		for (int i=0; i<studentNames.size(); i++) {
			if (studentNames.get(i).s1.equals(login)) {
				return;
			}
		}
		studentNames.add(new TwoStrings(login, fullname));
	}
	
	/**
	 * An unknown login is returned unchanged, and fullToLogin does the same for an unknown full
	 * name.
	 */
	private synchronized String loginToFull(String login) {
		for (int i=0; i<studentNames.size(); i++) {
			if (studentNames.get(i).s1.equals(login)) {
				return studentNames.get(i).s2;
			}
		}
		return login;
	}
	
	private synchronized String fullToLogin(String full) {
		for (int i=0; i<studentNames.size(); i++) {
			if (studentNames.get(i).s2.equals(full)) {
				return studentNames.get(i).s1;
			}
		}
		return full;
	}

	/**
	 * Examples: "teacher12" gives 12 and "assistant3" gives 3. "teacher" alone or a non-numeric
	 * suffix gives -1, as does any other prefix.
	 */
	private int userToTeacherId(String username) {
		String prefix = "teacher";
		String prefix2 = "assistant";
		String number;
		if (username.startsWith(prefix)) {
			number = username.substring(prefix.length());
		} else if (username.startsWith(prefix2)) {
			number = username.substring(prefix2.length());
		} else {
			return -1;
		}
		try {
			return Integer.parseInt(number);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	
	/**
	 * Remove the student's listener and close its connection in a separate thread.
	 */
	private synchronized void removeStudent(String s, boolean killWindow) {
		debugOut("Trying to remove student with name " + s);
		debugOut("Number of listeners is " + studentListeners.size());
		for (int i=0; i<studentListeners.size(); i++) {
			if (studentListeners.get(i).username.equals(s)) {
				StudentListener listener = studentListeners.get(i);
				// The kill line is sent while the listener is still held, before it is removed and
				// closed.
				if (killWindow) {
					listener.send("TOSTUDENTKILL \n");
				}
				studentListeners.remove(listener);
				insertRemovedListener(listener);
				debugOut("Starting listener.closeConnection");
				// Closing runs on its own thread so this synchronized method does not wait for the
				// connection to shut down.
				new CloseConnectionThread(listener);
				debugOut("Forced remove of student listen for " + s);
				return;
			}
		}
		debugOut("Cannot find user to remove: " + s);
	}

	private boolean checkSeatVacant(int n) {
		for (int i=0; i<studentListeners.size(); i++) {
			if (studentListeners.get(i).seatNum == n) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the lowest seat number from 1 up that no listener holds, e.g. 3 when seats 1, 2 and
	 * 4 are taken.
	 */
	public int findVacantSeat() {
		int n;
		n = 1;
		while (!checkSeatVacant(n)) {
			n++;
		}
		return n;
	}

	public synchronized void simulatedInput(String s, NetworkListener listener) {
		// Lines are handled in order, and StringTokenizer skips empty lines, so blank lines never
		// reach the listener.
		StringTokenizer stk = new StringTokenizer(s, "\n", false);
		while (stk.hasMoreTokens()) {
			String token = stk.nextToken();
			listener.handleNetworkInput(token);
		}
	}

	/**
	 * If the teacher's name given is this one, send a line to it.
	 * @param s Line to send
	 * @param username The server designation of the teacher
	 */
	public void receiveSimulatedTeacherLine(String s, String username) {
		// Filters run in this order: once resume has started only TEACHERSEAT lines are dropped,
		// while preparing a resume every line starting with TEACHER is dropped, and otherwise
		// everything is dropped while client input is inhibited.
		if (resumeStarted && s.startsWith("TEACHERSEAT")) {
			return;
		} else if (playbackResumeFlag && s.startsWith("TEACHER")) { // Avoid processing incoming teacher
			return; // messages while preparing resume
		} else if (inhibitClientInput) {
			return;
		}
		for (int i=0; i<teacherListeners.size(); i++) {
			if (username.equals(teacherListeners.get(i).getUsername())) {
				teacherListeners.get(i).simulateInput(s);
				return;
			}
		}
		debugOut("Can't find teacher with name !" + username + "!");
		for (int i=0; i<teacherListeners.size(); i++) {
			debugOut("      !" + teacherListeners.get(i).getUsername() + "!");
		}
	}

	/**
	 * If the teacher's id is given as this one, send a line to it.
	 */
	private void receiveSimulatedTeacherLineAlways(String s, int teacherId) {
		for (int i=0; i<teacherListeners.size(); i++) {
			if (teacherListeners.get(i).teacherId == teacherId) {
				teacherListeners.get(i).simulateInput(s);
				return;
			}
		}
		debugOut("Got line for unknown teacher " + teacherId + ", " + s);
	}

	/**
	 * If the student's name given is this one, send a line to it.
	 */
	private void receiveSimulatedStudentLineAlways(String s, String username) {
		debugOut("handling simulated student line for !" + username + "!");
		for (int i=0; i<studentListeners.size(); i++) {
			if (studentListeners.get(i).getUsername().equals(username)) {
				debugOut("Sending simulated line to student listener " + username);
				studentListeners.get(i).simulateInput(s);
				return;
			}
		}
		System.out.println("                  Cannot find user " + username + " in list of size " +
						studentListeners.size());
	}

	/**
	 * If the student's name given is this one, send a line to it (unless disabled).
	 */
	public void receiveSimulatedStudentLine(String s, String username) {
		if (inhibitClientInput) {
			return;
		}
		for (int i=0; i<studentListeners.size(); i++) {
			if (studentListeners.get(i).getUsername().equals(username)) {
				studentListeners.get(i).simulateInput(s);
				return;
			}
		}
	}

	public synchronized void setSimulatedTeacher(CRTeacher teacher, String username) {
		teacherListeners.add(new TeacherListener(teacher, username));
		updateKnownTeachers();
	}

	public ArrayList<TeacherInfo> getKnownTeachers() {
		// Returns the internal list itself, which the next call clears and refills.
		updateKnownTeachers(); // Make sure not out-of-date
		return knownTeachers;
	}

	/**
	 * Whenever the teacher list changes, update all queries as well
	 */
	private void updateKnownTeachers() {
		// Rebuilt from the current listeners each time, then every message adds to its sender's
		// count. A sender with no listener is added as "teacher" plus its id, starting at one
		// message.
		knownTeachers.clear();
		for (int i=0; i<teacherListeners.size(); i++) {
			knownTeachers.add(new TeacherInfo(teacherListeners.get(i).username,
							teacherListeners.get(i).teacherId,
							teacherListeners.get(i).getAssistantFlag()));
		}
		for (int i=0; i<savedQueries.size(); i++) {
			savedQueries.get(i).updateKnownTeachers(knownTeachers);
		}
		for (int i=0; i<messageList.size(); i++) {
			updateTeachersForMessage(messageList.get(i));
		}
	}

	private void handleConsolidateTeachers(String username) {
		for (int i=0; i<savedQueries.size(); i++) {
			savedQueries.get(i).consolidateTeachers(username);
		}
	}

	private void handleConsolidateAssistants(String username) {
		for (int i=0; i<savedQueries.size(); i++) {
			savedQueries.get(i).consolidateAssistants(username);
		}
	}

	/**
	 * Count one message for its sender in the known teachers, adding the sender if not known.
	 * @param message Message being counted
	 */
	private void updateTeachersForMessage(Message message) {
		int id = message.senderNumber;
		TeacherInfo newTeacher = new TeacherInfo("teacher" + id, id, false);
		newTeacher.incrementMessageCount();
		for (int i=0; i<knownTeachers.size(); i++) {
			if (knownTeachers.get(i).equals(newTeacher)) {
				knownTeachers.get(i).incrementMessageCount();
				return;
			}
		}
		knownTeachers.add(newTeacher);
	}

	/**
	 * Use the simulated student
	 * @param student Object simulating the student
	 */
	public synchronized void setSimulatedStudent(CRStudent student) {
		studentListeners.add(new StudentListener(student, student.getUsername(), student
						.getSeatNum()));
		addToConnectedHistory(student.getUsername());
	}

	/**
	 * Set whether a survey is active; activating it also marks the survey queries active.
	 * @param f True if survey active
	 */
	public synchronized void setSurveyActive(boolean f) {
		// Turning the survey off leaves the survey queries active until endSurveyQueries is
		// called.
		surveyActive = f;
		if (f) {
			surveyQueriesActive = true;
		}
	}

	/**
	 * Mark the survey queries as no longer active
	 */
	public synchronized void endSurveyQueries() {
		surveyQueriesActive = false;
	}

	public synchronized boolean getSurveyActive() {
		return surveyActive;
	}

	public synchronized boolean getSurveyQueriesActive() {
		return surveyQueriesActive;
	}

	/**
	 * Broadcasts the current help setting to every student as `1 or `0.
	 */
	public synchronized void setAllowHelp() {
		boolean f = getAllowHelp();
		if (f) {
			sendToStudents("TOSTUDENTALLOWHELP `1\n");
		} else {
			sendToStudents("TOSTUDENTALLOWHELP `0\n");
		}
	}

	public void setTerminate() {
		ClassqueDebug.logLineServer("F");
		serverStateLog.logServerTerminate();
	}

	public boolean getSuccess() {
		return success;
	}

	@Override
	public void run() {
		listenForStudents();
	}

	public int findSavedQueryPositionGivenSerialNumber(int serialNumber) {
		for (int i=0; i<savedQueries.size(); i++) {
			if (savedQueries.get(i).serialNumber == serialNumber) {
				return i;
			}
		}
		return -1;
	}

	public Query findSavedQueryGivenSerialNumber(int serialNumber) {
		for (int i=0; i<savedQueries.size(); i++) {
			if (savedQueries.get(i).serialNumber == serialNumber) {
				return savedQueries.get(i);
			}
		}
		return null;
	}

	/**
	 * @return A reference to the survey query at this position, or null
	 */
	public Query getSavedSurveyQueryAtPosition(int n, int serialNumber) {
		if ((n >= 0) && (n < savedQueries.size())) {
			Query q = savedQueries.get(n);
			if (!q.isSurveyQuery()) {
				return null; // So don't return non-survey query in survey mode
			}
			// A serial number of -1 returns any survey query at that position, even one left from
			// an earlier survey.
			if (serialNumber == -1) {
				return q; // -1 skips the serial number test
			}
			if (q.getSurveySerialNumber() != serialNumber) {
				return null; // Don't allow old query from a previous survey
			}
			return q;
		} else {
			return null;
		}
	}

	/**
	 * Check that the student has answered every normal query of this survey up to pos.
	 */
	public boolean checkPassBarrierOk(String username, int serialNumber, int pos) {
		// Walks backward from pos and stops at the first query from another survey; pos must be
		// below savedQueries.size(). Only normal queries need an answer, so barriers and other
		// kinds are passed over.
		for (int i=pos; i>=0; i--) {
			debugOut("   Checking query at " + i);
			Query q = savedQueries.get(i);
			if (q.getSurveySerialNumber() != serialNumber) { // Done with this survey
				return true;
			}
			if (q.isNormalQuery()) { // If it's a barrier, don't need to check
				if (q.getStudentResponse(username) == null) { // Student missed a previous query
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Count the non-barrier queries of this survey up to and including the one at pos
	 * @param pos Position in the savedQueries array
	 * @return The number of this query in the survey
	 */
	private int getSavedSurveyQueryNumber(int pos, int serialNumber) {
		// Example: queries at positions 5 to 8 share the serial number and 7 is a barrier; for pos
		// 8 the count is 3 (positions 8, 6 and 5).
		int count = 0;
		for (int i=pos; i>=0; i--) {
			Query q = savedQueries.get(i);
			if (q.getSurveySerialNumber() != serialNumber) {
				break;
			}
			if (!q.isBarrier()) { // A student doesn't count a barrier
				count++;
			}
		}
		return count;
	}

	private Query getSavedQueryAtPosition(int n) {
		if ((n >= 0) && (n < savedQueries.size())) {
			return savedQueries.get(n);
		} else {
			return null;
		}
	}

	private Query getSavedQueryFromName(String s) {
		for (int i=0; i<savedQueries.size(); i++) {
			if (savedQueries.get(i).getName().equals(s)) {
				return savedQueries.get(i);
			}
		}
		return null;
	}

	private void listenForStudents() {
		debugOut("listenForStudents started");
		Socket socket;
		StudentListener listener;
		while (true) {
			try {
				// Accept errors are ignored and the loop keeps going. A listener that never
				// connected is dropped.
				socket = studentServerSocket.accept();
				listener = new StudentListener(socket);
				if (listener.isConnected()) {
					addStudentListener(listener);
				}
			} catch (IOException e) {
			}
		}
	}

	private void listenForTeachers() {
		Socket socket;
		while (true) {
			try {
				socket = teacherServerSocket.accept();
				new TeacherListener(socket);
			} catch (IOException e) {
			}
		}
	}

	private synchronized boolean addStudentListener(StudentListener listener) {
		// Usernames are unique among connected students; a second connection with the same name is
		// not added.
		int pos = findStudentByName(listener.getUsername());
		debugOut("findStudentByName returned " + pos + " for username " + listener.getUsername());
		if (pos != -1) {
			debugOut("Already have a student with name " + listener.getUsername());
			return false;
		}
		studentListeners.add(listener);
		addToConnectedHistory(listener.getUsername());
		return true;
	}

	private synchronized void insertRemovedListener(StudentListener listener) {
		for (int i=0; i<removedStudentListeners.size(); i++) {
			// Compares by identity, so one listener object is never stored twice.
			if (removedStudentListeners.get(i) == listener) {
				return;
			}
		}
		removedStudentListeners.add(listener);
	}

	private synchronized void deleteRemovedStudentListener(String username) {
		for (int i=0; i<removedStudentListeners.size(); i++) {
			if (removedStudentListeners.get(i).username.equals(username)) {
				removedStudentListeners.remove(i);
				return;
			}
		}
	}

	private synchronized void addToConnectedHistory(String login) {
		// Keep track of every login since start of session
		for (int i=0; i<connectedHistoryList.size(); i++) {
			if (connectedHistoryList.get(i).equals(login)) {
				return;
			}
		}
		connectedHistoryList.add(login);
	}

	private synchronized void removeStudentListener(StudentListener listener) {
		debugOut("Removing student listener");
		studentListeners.remove(listener);
		insertRemovedListener(listener);
		// Teachers are told which seat signed out, not the username.
		String signoutString =
						"TOTEACHERSTUDENTSIGNOUT `" + listener.seatNum + "\n";
		sendToTeachers(signoutString);
	}

	private synchronized void addTeacherListener(TeacherListener listener) {
		System.out.println("Added teacher listener with name " + listener.username);
		teacherListeners.add(listener);
		System.out.println("Teacher added, number now " + teacherListeners.size());
		for (int i=0; i<teacherListeners.size(); i++) {
			System.out.println("   " + i + ": " + teacherListeners.get(i).teacherId + " " +
							teacherListeners.get(i).getUsername());
		}
	}

	private synchronized void removeTeacherListener(TeacherListener listener) {
		teacherListeners.remove(listener);
		System.out.println("Teacher removed, number now " + teacherListeners.size());
	}

	/**
	 * Return the position of the student in the studentListeners, or -1.
	 */
	private synchronized int findStudentByName(String name) {
		debugOut("findStudentByName called with name " + name + " and size " +
						studentListeners.size());
		for (int i=0; i<studentListeners.size(); i++) {
			if (studentListeners.get(i).getUsername().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A serial number is used up only when getServerQuery returns a query; on null,
	 * nextSerialNumber is unchanged.
	 */
	private synchronized Query getNewServerQuery(TransmissionInfo info) {
		Query query = getServerQuery(info, nextSerialNumber);
		if (query == null) {
			return null;
		}
		savedQueries.add(query);
		currentSerialNumber = nextSerialNumber++;
		return query;
	}

	/**
	 * Save and return a duplicate of the given query with a new serial number.
	 * @param q Query to replicate
	 * @return New query with almost identical elements
	 */
	private synchronized Query getNewServerQuery(Query q) {
		// This overload always uses up a serial number before duplicating. Both overloads leave
		// currentSerialNumber equal to the new query's number.
		currentSerialNumber = nextSerialNumber++;
		Query query = q.duplicate(currentSerialNumber);
		savedQueries.add(query);
		return query;
	}



	/**
	 * Send a message to all students
	 */
	private synchronized void sendToStudents(String s) {
		DebugTrace.trace("to all students", "count=" + studentListeners.size(), s);
		debugOut("Sending to " + studentListeners.size() + " students: " + s);
		for (int i=0; i<studentListeners.size(); i++) {
			studentListeners.get(i).send(s);
		}
	}

	/**
	 * Send a message to a single student
	 * @return The number of the seat the student occupies, or -1 if not found
	 */
	private synchronized int sendToStudent(String username, String s) {
		// Only the first student with this username receives the line.
		for (int i=0; i<studentListeners.size(); i++) {
			if (studentListeners.get(i).username.equals(username)) {
				studentListeners.get(i).send(s);
				return studentListeners.get(i).seatNum;
			}
		}
		debugOut("sendToStudent could not find student !" + username + "!");
		return -1; // Not found
	}

	/**
	 * Send a ping to a single student
	 */
	private synchronized void sendPingToStudent(String username) {
		debugOut(ClassqueUtility.getNowString() + " sendPingToStudent entered for " + username);
		for (int i=0; i<studentListeners.size(); i++) {
			if (studentListeners.get(i).username.equals(username)) {
				debugOut("sendPingToStudent found student " + username);
				StudentListener listener = studentListeners.get(i);
				debugOut("   connected: " + listener.isConnected());
				listener.send("TOSTUDENTPING \n");
				return;
			}
		}
	}


	/**
	 * Closes a connection in its own thread
	 */
	private class CloseConnectionThread extends Thread {
		private ConnectionCloser closer;

		/**
		 * The thread starts itself as soon as it is built.
		 */
		public CloseConnectionThread(ConnectionCloser closer) {
			this.closer = closer;
			start();
		}

		@Override
		public void run() {
			// A null closer makes the thread end without doing anything.
			if (closer == null) {
				return;
			}
			debugOut("CloseConnectionThread starting");
			closer.closeConnection();
			debugOut("CloseConnectionThread done");
		}
	}

}
