/*
 * Runs a classroom question server: students connect on one port and teachers on the next, and
 * each connection gets its own listener thread that reads backquote-separated command lines and
 * acts on state shared through the outer server. Teacher lines create and revisit queries and
 * surveys, manage shares, messages, help requests and review settings. Student lines save answers,
 * reviews and share edits. Results go back out through sendToStudents, sendToStudent,
 * sendToTeachers and sendToTeacher. A negative port opens no sockets; simulated clients then feed
 * lines through simulateInput, and the same path replays a server state log, for viewing or for
 * resuming, one line at a time through playbackLine until playbackEnd rebuilds a teacher and its
 * seating.
 */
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
import edu.solrovex.cs.classque.common.GenericResponse;
import edu.solrovex.cs.classque.common.GenericResponseLogger;
import edu.solrovex.cs.classque.common.Message;
import edu.solrovex.cs.classque.common.NetworkListener;
import edu.solrovex.cs.classque.common.PlaybackCallback;
import edu.solrovex.cs.classque.common.PlaybackInfoReceiver;
import edu.solrovex.cs.classque.common.SeatPositionInfo;
import edu.solrovex.cs.classque.common.SendingThread;
import edu.solrovex.cs.classque.common.ServerStateLog;
import edu.solrovex.cs.classque.common.ShareData;
import edu.solrovex.cs.classque.common.StateInfo;
import edu.solrovex.cs.classque.common.StringInt;
import edu.solrovex.cs.classque.common.StringsInt;
import edu.solrovex.cs.classque.common.StudentResponse;
import edu.solrovex.cs.classque.common.StudentResponseReview;
import edu.solrovex.cs.classque.common.SynchronizedQueue;
import edu.solrovex.cs.classque.common.SynchronizedStringList;
import edu.solrovex.cs.classque.common.TeacherInfo;
import edu.solrovex.cs.classque.common.TransmissionInfo;
import edu.solrovex.cs.classque.common.TwoStrings;
import edu.solrovex.cs.classque.common.query.Query;
import edu.solrovex.cs.classque.common.query.QueryDescriptor;
import edu.solrovex.cs.classque.student.StudentClient;
import edu.solrovex.cs.classque.student.StudentSwingGui;
import edu.solrovex.cs.classque.student.StudentSwingNewGui;
import edu.solrovex.cs.classque.teacher.SeatingPanelFixed;
import edu.solrovex.cs.classque.teacher.TeacherClient;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

/**
 * ClassqueServer handles the logic for communicating with teachers and
 * students and keeping track of query and response data.
 * <p>
 * This holds the state shared by all connections: student listeners, saved queries, the current
 * query and survey, shares, messages and playback-resume seating.
 */
public class ClassqueServer
				implements Runnable, ClassqueValues, CRServer, GenericResponseLogger, PlaybackCallback {
	/**
	 * Static, so teacher ids keep counting across every server in the same JVM.
	 * Static, so the counter is shared by all server instances and reset only by killAllClients.
	 */
	private static int nextTeacherId = 1;		// next unique id for newly logged in teachers
	/**
	 * Serial number handed to the next saved query. It starts at 1 and only grows: both
	 * getNewServerQuery overloads use it and then advance it, so serial numbers of saved queries
	 * are unique within one server.
	 */
	private int nextSerialNumber = 1;
	private ServerSocket studentServerSocket = null;
	private ServerSocket teacherServerSocket = null;
	/**
	 * Becomes true once both sockets are open, or at once for a negative port. If a socket cannot
	 * be opened the constructor returns early with this still false, before the lists and the
	 * state log are built, and getSuccess reports that.
	 */
	private boolean success = false;
	private ArrayList<StudentListener> studentListeners;    // list of student connections
	/**
	 * Listeners that were removed, kept so that teacher student lists, TEACHERINFOALL answers and
	 * the seating handed over after a resume still include them. insertRemovedListener compares by
	 * identity, so the same listener object is stored only once.
	 */
	private ArrayList<StudentListener> removedStudentListeners;
	private ArrayList<TeacherListener> teacherListeners;    // list of teacher/assistant connections
	/**
	 * Its size is the class-size figure passed to every setup and statistics string, so a student
	 * who signs out still counts. killAllClients empties it.
	 */
	private ArrayList<String>     connectedHistoryList;     // list of users who have connected
	private ArrayList<Message>    messageList;              // list of server messages
	/**
	 * Each entry pairs a username with a request type, which starts at 0. A teacher sending type 2
	 * removes the entry, and any other type is stored as it is.
	 */
	private ArrayList<StringInt> helpRequestList;
	/**
	 * Pairs of login (s1) and full name (s2). addStudentName keeps only the first pair for a
	 * login, and loginToFull and fullToLogin translate between the two forms.
	 */
	private ArrayList<TwoStrings> studentNames;
	/**
	 * Rebuilt from scratch by updateKnownTeachers each time it is read through getKnownTeachers,
	 * then extended with the senders of stored messages.
	 */
	private ArrayList<TeacherInfo> knownTeachers;
	/**
	 * During a survey this holds the survey's first query, and that query's serial number also
	 * serves as the survey serial number in the navigation and size methods.
	 */
	private Query                 currentQuery         = null;     // current query being asked
	/**
	 * Stays at -2 until the first query is saved.
	 * This starts at -2 and is set from a saved query when one is continued or a survey is
	 * resumed.
	 */
	private int currentSerialNumber = -2;
	/**
	 * Order matters: next and previous navigation works on list positions, and each survey's
	 * queries form one contiguous run sharing a survey serial number.
	 */
	private ArrayList<Query>      savedQueries;                    // list of queries that have been asked
	/**
	 * Maps a survey name to the serial number of its first query, added when a survey's first
	 * query is saved. A later TEACHERSURVEYSTART with the same name reopens that survey instead of
	 * starting a new one.
	 */
	private ArrayList<StringInt> startedSurveyList;
	private String surveyName;
	/**
	 * True while a teacher is still adding queries to a survey. Setting it true also sets
	 * surveyQueriesActive, but clearing it leaves surveyQueriesActive alone.
	 */
	private boolean surveyActive = false;
	/**
	 * Stays true after a survey's creation ends, so navigation keeps working on survey queries;
	 * only endSurveyQueries clears it, which happens when a non-survey query is started.
	 */
	private boolean surveyQueriesActive = false;
	/**
	 * Set when an earlier survey is reopened. While it is true every TEACHERRESETQUERY is dropped,
	 * so the teacher cannot resend queries that are already saved, and the next TEACHERSURVEYEND
	 * only clears it.
	 */
	private boolean ignoreTeacherResets = false;
	int studentPort;
	int teacherPort;
	/**
	 * Lets the inner listener classes pass the server to SendingThread for simulated connections
	 * that have no stream.
	 */
	private ClassqueServer thisServer;
	/**
	 * When null no teacher password is checked. Every playback start sets it to null, so after a
	 * playback or resume teachers are no longer challenged.
	 */
	private ClassqueEncryption encryption = null;
	/**
	 * Second key tried on the teacher's reply. A reply that decrypts to the challenge with this
	 * key makes the teacher an assistant.
	 */
	private ClassqueEncryption encryptionAssistant = null;
	// these three flags control server side review actions
	private boolean reviewAllowSee = false;
	private boolean reviewAllowCreate = false;
	private boolean reviewAllowEvaluate = false;
	// these two flags control server side sharing actions
	private boolean shareAllowCreate = false;
	private boolean shareAllowJoin = false;
	/**
	 * True while a playback runs. receiveSimulatedTeacherLine and receiveSimulatedStudentLine then
	 * drop input from live simulated clients, while the Always variants still deliver replayed
	 * lines.
	 */
	private boolean inhibitClientInput = false;
	/**
	 * Remembered so that students and teachers who connect later are sent the current disable
	 * state.
	 */
	private boolean disableAnswers = false;
	/**
	 * Searched by teacher id when a teacher listener starts; a matching entry supplies the
	 * challenge text instead of a fresh random one. It is cleared before every playback.
	 */
	private ArrayList<StringInt> passwordChallengeList;
	/**
	 * Written for every sign-in, query, response, review and share event; restartStateLog can
	 * replace it with a log set up for resume.
	 */
	private ServerStateLog serverStateLog;
	private StudentPasswordManager passwordManager;
	/**
	 * Each share is identified by the owner and name pair; findShareFromName is the only lookup
	 * used.
	 */
	private ArrayList<ShareData> shareList;
	private boolean playbackResumeFlag = false;			// playback for resume, true; false for just viewing a playback
	/**
	 * When true, playbackLine skips new-teacher records. Both resume entry points set it false
	 * before replaying.
	 */
	private boolean inhibitNewTeachers = false;
	/**
	 * Null when the server was started with no positive duration; the terminate-info and
	 * keep-alive commands then report that the server runs forever.
	 */
	private TerminationThread terminationThread = null;

	/**
	 * Kept so killPlaybackThread can stop the replay that playbackFromList started.
	 */
	private PlaybackThread playbackThread = null;
	private PlaybackInfoReceiver playbackInfoReceiver = null;
	/**
	 * Raw backquote-separated text of the last original student list a teacher sent;
	 * TEACHERGETORIGINALSTUDENTLIST sends it back unchanged.
	 */
	private String latestOriginalStudentList = null;
	/**
	 * Seat grids collected from teacher seat lines during a resume, then handed to TeacherClient
	 * by setupResumeSeats when the playback ends.
	 */
	private int[][] resumeLeftSeats = null;
	private int[][] resumeRightSeats = null;
	/**
	 * Created lazily by addResumeSeatPositionInfo and cleared when a resume starts or when a
	 * teacher sends a seat-positions-clear line.
	 */
	private ArrayList<SeatPositionInfo> resumeSeatInfo = null;
	/**
	 * Once a resume has begun, simulated teacher lines starting with TEACHERSEAT are dropped in
	 * receiveSimulatedTeacherLine, so replayed seating is not overwritten by live input.
	 */
	private boolean resumeStarted = false;

	/**
	 * Receives the first line of a resumed log and every replayed line while saveFixedLog is true;
	 * startResume hands it to the state log.
	 */
	private ArrayList<String> fixedStateLog;
	private boolean saveFixedLog = true;
	/**
	 * Static, so numbers given to socket listeners keep rising across servers; the number only
	 * appears in debug output.
	 */
	private static int studentListenerCount = 0;

	/**
	 * With a non-negative port this constructor never returns: it starts the student accept loop
	 * on a new thread and then runs the teacher accept loop on the calling thread. With a negative
	 * port it only builds state for simulated clients.
	 */
	public ClassqueServer(int port, int duration, String password, String assistantPassword,
					String courseName, String startTime) {
		studentPort = port;
		// The teacher port is always the student port plus one, so port 5000 also takes 5001.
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
		// The two keys are made independently, so an assistant key can exist only when a teacher
		// key does too in effect, because the assistant check runs only inside the teacher check.
		encryption = ClassqueEncryption.makeEncryption(password);
		encryptionAssistant = ClassqueEncryption.makeEncryption(assistantPassword);
		if (port >= 0) {
			try {
				// Both sockets must open; a failure of either leaves success false and returns
				// before any lists exist.
				studentServerSocket = new ServerSocket(studentPort);
				teacherServerSocket = new ServerSocket(teacherPort);
			} catch (IOException e) {
				success = false;
				return;
			}
		} else { // A negative port opens no sockets
			// No sockets and no accept threads: clients are attached later through
			// setSimulatedTeacher and setSimulatedStudent.
			DebugLog.useDebugLog();
		}
		success = true;
		// These lists exist only on the success path, so every later method assumes the
		// constructor got this far.
		studentListeners = new ArrayList<StudentListener>();
		removedStudentListeners = new ArrayList<StudentListener>();
		teacherListeners = new ArrayList<TeacherListener>();
		connectedHistoryList = new ArrayList<String>();
		messageList = new ArrayList<Message>();
		savedQueries = new ArrayList<Query>();
		startedSurveyList = new ArrayList<StringInt>();
		// Query reports generic responses back through logGenericResponse, which writes them to
		// the state log; the log is created a few lines below.
		Query.setGenericResponseLogger(this); // For logging student answers to a query

		// Log startup
		ClassqueDebug.logLineServer("D `");

		serverStateLog = new ServerStateLog();
		serverStateLog.logServerStart(encryption != null, courseName, startTime);
		// To allow logging the fact that the server has ended
		try {
			// Last command executed when Java is terminated
			Runtime runtime = Runtime.getRuntime();
			// Registers a ShutdownThread as a JVM shutdown hook so the end of the server can be
			// logged; a failure to register is ignored.
			runtime.addShutdownHook(new ShutdownThread());
		} catch (Exception e) {
		}

		if (port >= 0) {
			// run() calls listenForStudents, so student accepts get their own thread while teacher
			// accepts hold this one.
			new Thread(this).start(); // Start listening for students

			if (duration > 0) { // Also set up termination of server in duration minutes
				// The duration is given in minutes and passed on in seconds, so a duration of 90
				// becomes 5400.
				terminationThread = new TerminationThread(duration * 60, this);
			}

			// Infinite accept loop, so nothing after this line runs for a socket server.
			listenForTeachers();

		} else {
			// Only the simulated server hands its saved-query list to Query.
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
		// Only the first listener with the old name is renamed, and its id is replaced as well.
		// The known-teacher list is not rebuilt here; getKnownTeachers rebuilds it on its next
		// call.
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
		// Created on first use, so setupResumeSeats can tell that no seat info was ever collected
		// when this is still null.
		if (resumeSeatInfo == null) {
			resumeSeatInfo = new ArrayList<SeatPositionInfo>();
		}
		resumeSeatInfo.add(info);
	}

	/**
	 * Create a new teacher, or a new assistant if teacherFlag is false.
	 */
	public void createNewTeacher(boolean teacherFlag) {
		// The true argument is passed through unchanged to SimulationMain.
		if (teacherFlag) {
			SimulationMain.makeTeacher(true);
		} else {
			SimulationMain.makeAssistant(true);
		}
	}

	private synchronized int getNextTeacherId() {
		// Post-increment, so the first call returns 1 and leaves 2; killAllClients puts the
		// counter back to 1 so replayed teachers get the same ids as in the log.
		return nextTeacherId++;
	}
	
	private synchronized void addStudentName(String login, String fullname) {
		// A login already present keeps its first full name; later pairs for it are ignored.
		for (int i=0; i<studentNames.size(); i++) {
			if (studentNames.get(i).s1.equals(login)) {
				return;
			}
		}
		studentNames.add(new TwoStrings(login, fullname));
	}
	
	private synchronized String loginToFull(String login) {
		// An unknown login comes back unchanged, so callers can always display the result.
		for (int i=0; i<studentNames.size(); i++) {
			if (studentNames.get(i).s1.equals(login)) {
				return studentNames.get(i).s2;
			}
		}
		return login;
	}
	
	private synchronized String fullToLogin(String full) {
		// Reverse lookup; if two logins share a full name the earlier pair wins, and an unknown
		// name is returned unchanged, so a login passed in also comes back unchanged.
		for (int i=0; i<studentNames.size(); i++) {
			if (studentNames.get(i).s2.equals(full)) {
				return studentNames.get(i).s1;
			}
		}
		return full;
	}

	/**
	 * Turns teacher and assistant share names back into ids: "teacher12" gives 12 and "assistant3"
	 * gives 3, while "bob", "teacherX" or a bare "teacher" give -1.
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
		// The kill line is sent through the listener before it leaves the list, and the close runs
		// on its own thread so this synchronized method does not wait for the socket.
		debugOut("Trying to remove student with name " + s);
		debugOut("Number of listeners is " + studentListeners.size());
		for (int i=0; i<studentListeners.size(); i++) {
			if (studentListeners.get(i).username.equals(s)) {
				StudentListener listener = studentListeners.get(i);
				if (killWindow) {
					listener.send("TOSTUDENTKILL \n");
				}
				studentListeners.remove(listener);
				insertRemovedListener(listener);
				debugOut("Starting listener.closeConnection");
				new CloseConnectionThread(listener);
				debugOut("Forced remove of student listen for " + s);
				return;
			}
		}
		debugOut("Cannot find user to remove: " + s);
	}

	/**
	 * Seat numbers only come from live listeners; a removed student's seat counts as free again.
	 */
	private boolean checkSeatVacant(int n) {
		for (int i=0; i<studentListeners.size(); i++) {
			if (studentListeners.get(i).seatNum == n) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the lowest free seat from 1 upward: with seats 1, 2 and 4 taken it returns 3. It
	 * always ends, since only finitely many seats are in use.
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
		// Splits on newlines and drops empty pieces, so "A\n\nB\n" hands over A and then B.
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
		// Order of the checks matters: seat lines are dropped from the moment a resume begins, all
		// teacher lines while the resume replay is running, and everything while any playback has
		// client input inhibited.
		if (resumeStarted && s.startsWith("TEACHERSEAT")) {
			return;
		} else if (playbackResumeFlag && s.startsWith("TEACHER")) { // Avoid processing incoming teacher
			return; // messages while preparing resume
		} else if (inhibitClientInput) {
			return;
		}
		// Matches by username, and only the first listener with that name gets the line.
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
		// Used by the replay, so it skips the inhibit checks and matches by id. This works because
		// killAllClients resets the id counter, so replayed teachers get the ids recorded in the
		// log.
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
		// Replay path for student lines: no inhibit check, first listener with the username gets
		// the line.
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
		// Unlike the teacher version there is no resume filter here; only inhibited input is
		// dropped, and an unknown username is ignored without a message.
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
		// Simulated teachers join the list here, before their thread authenticates; run() later
		// adds only socket listeners, so nothing is added twice.
		teacherListeners.add(new TeacherListener(teacher, username));
		updateKnownTeachers();
	}

	public ArrayList<TeacherInfo> getKnownTeachers() {
		updateKnownTeachers(); // Make sure not out-of-date
		return knownTeachers;
	}

	/**
	 * Whenever the teacher list changes, update all queries as well
	 */
	private void updateKnownTeachers() {
		// The list is cleared and refilled in place, so callers holding the returned reference see
		// the update. The same object is then passed to every saved query.
		knownTeachers.clear();
		for (int i=0; i<teacherListeners.size(); i++) {
			knownTeachers.add(new TeacherInfo(teacherListeners.get(i).username,
							teacherListeners.get(i).teacherId,
							teacherListeners.get(i).getAssistantFlag()));
		}
		for (int i=0; i<savedQueries.size(); i++) {
			savedQueries.get(i).updateKnownTeachers(knownTeachers);
		}
		// Adds message counts afterwards, so senders who are no longer connected still appear as
		// non-assistant "teacher" entries.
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
		// The new entry is counted once before the search, so a sender not yet known enters with a
		// count of 1, and a known one is bumped by one.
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
		// No duplicate-name check is made here, unlike addStudentListener for socket students.
		studentListeners.add(new StudentListener(student, student.getUsername(), student
						.getSeatNum()));
		addToConnectedHistory(student.getUsername());
	}

	/**
	 * Set whether a survey is active; activating it also marks the survey queries active.
	 * @param f True if survey active
	 */
	public synchronized void setSurveyActive(boolean f) {
		// Clearing the flag leaves surveyQueriesActive as it was, so students can keep navigating
		// the survey after its creation ends.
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

	public synchronized void setAllowHelp() {
		// Help is allowed when any teacher allows it, and the result goes to every student as 1 or
		// 0.
		boolean f = getAllowHelp();
		if (f) {
			sendToStudents("TOSTUDENTALLOWHELP `1\n");
		} else {
			sendToStudents("TOSTUDENTALLOWHELP `0\n");
		}
	}

	public void setTerminate() {
		// Writes the termination record to both the debug log and the state log.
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
		// Positions are indices into savedQueries; -1 means no saved query has that serial number.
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
		// Walks backwards from pos, inclusive, and returns true at the first query of another
		// survey. For a survey at positions 3 to 6 and pos 6 it checks 6, 5, 4 and 3, then sees
		// position 2 belongs elsewhere. Barriers need no answer; any normal query without this
		// student's response returns false.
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
		// Gives the 1-based question number shown to students. For positions 3 (query), 4
		// (barrier) and 5 (query) of one survey, pos 5 gives 2, because the barrier is not counted
		// and the count stops at the first query of another survey.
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

	/**
	 * Returns the first query whose name matches, so a reused name resolves to the oldest query.
	 */
	private Query getSavedQueryFromName(String s) {
		for (int i=0; i<savedQueries.size(); i++) {
			if (savedQueries.get(i).getName().equals(s)) {
				return savedQueries.get(i);
			}
		}
		return null;
	}

	private void listenForStudents() {
		// Each accepted socket gets a StudentListener thread that starts itself; accept failures
		// are ignored and the loop goes on.
		debugOut("listenForStudents started");
		Socket socket;
		StudentListener listener;
		while (true) {
			try {
				// Accept errors are ignored and the loop keeps going. The listener adds itself
				// once its student has signed in.
				socket = studentServerSocket.accept();
				listener = new StudentListener(socket);
			} catch (IOException e) {
			}
		}
	}

	private void listenForTeachers() {
		Socket socket;
		while (true) {
			try {
				// Runs on the constructor's thread; each teacher socket gets a listener thread
				// that starts itself.
				socket = teacherServerSocket.accept();
				new TeacherListener(socket);
			} catch (IOException e) {
			}
		}
	}

	private synchronized boolean addStudentListener(StudentListener listener) {
		// A username already in the list is refused, and the caller then tells the newcomer it is
		// already logged in.
		int pos = findStudentByName(listener.getUsername());
		debugOut("findStudentByName returned " + pos + " for username " + listener.getUsername());
		if (pos != -1) {
			debugOut("Already have a student with name " + listener.getUsername());
			return false;
		}
		studentListeners.add(listener);
		// The login also enters the connection history, so the class-size figure grows even if the
		// student leaves later.
		addToConnectedHistory(listener.getUsername());
		return true;
	}

	private synchronized void insertRemovedListener(StudentListener listener) {
		// Compared by identity: a student who signs in again with a new listener object gets a
		// second entry.
		for (int i=0; i<removedStudentListeners.size(); i++) {
			if (removedStudentListeners.get(i) == listener) {
				return;
			}
		}
		removedStudentListeners.add(listener);
	}

	private synchronized void deleteRemovedStudentListener(String username) {
		// Only the first removed entry with this username is deleted.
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
		// Removing a listener that is not in the list changes nothing, but it is still recorded as
		// removed and the teachers are still told that its seat signed out.
		studentListeners.remove(listener);
		insertRemovedListener(listener);
		String signoutString =
						"TOTEACHERSTUDENTSIGNOUT `" + listener.seatNum + "\n";
		sendToTeachers(signoutString);
	}

	private synchronized void addTeacherListener(TeacherListener listener) {
		// Only socket teachers arrive here, after they have authenticated in run().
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
		// Matching is exact and case-sensitive on the username.
		debugOut("findStudentByName called with name " + name + " and size " +
						studentListeners.size());
		for (int i=0; i<studentListeners.size(); i++) {
			if (studentListeners.get(i).getUsername().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private synchronized Query getNewServerQuery(TransmissionInfo info) {
		// The counter advances only when the descriptor is valid, so a rejected query uses no
		// serial number. With nextSerialNumber 5 the query gets 5 and then current becomes 5 and
		// next becomes 6.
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
		// Unlike the other overload, the counter moves before the copy is made, because the copy
		// needs its new serial number.
		currentSerialNumber = nextSerialNumber++;
		Query query = q.duplicate(currentSerialNumber);
		savedQueries.add(query);
		return query;
	}



	/**
	 * Send a message to all students
	 */
	private synchronized void sendToStudents(String s) {
		// Synchronized on the server, so a broadcast cannot interleave with listener list changes
		// made by other synchronized methods.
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
		// Callers use the returned seat to decide whether a message was delivered; a connected
		// student whose seat is still -1 gives the same result as a missing one.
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
		// Pings only the first listener with this name, which the duplicate-login path uses to
		// probe the student who is already signed in.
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

    //--------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------
    // methods for sending information to all or one student or teacher: 

    private synchronized boolean getStudentConnected(String username) {      
        // Reports the connected flag of the first matching listener, and false when the user has
        // no listener at all.
        debugOut(ClassqueUtility.getDateString() + " getStudentConnected entered for " + username);
        for (int i = 0; i < studentListeners.size(); i++) {
            if (studentListeners.get(i).username.equals(username)) {
                debugOut("getStudentConnected found student " + username);
                boolean status = studentListeners.get(i).isConnected();
                debugOut(    "   now connected: " + status);
                return status;
            }
        }
        return false;
    }

    private synchronized boolean isStudentConnected(String username) {
        // Teacher and assistant share members count as connected, so share commands naming them
        // always go ahead; for students, being in the list counts, not the connected flag.
        if (username.startsWith("teacher") || username.startsWith("assistant")) {
            return true;
        }
        for (int i = 0; i < studentListeners.size(); i++) {          
            if (studentListeners.get(i).username.equals(username)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a flag into 1 or 0 for the wire format.
     */
    private int booleanToInt(boolean b) {
        if (b)
            return 1;
        else
            return 0;
    }

    private synchronized void sendCurrentFlagsToStudent(StudentListener stu) {
        // send the current share and review flags
        String command = "TOSTUDENTSETFLAGS `" + booleanToInt(shareAllowCreate) + 
               "`" + booleanToInt(shareAllowJoin) +
               "`" + booleanToInt(reviewAllowCreate) + 
               "`" + booleanToInt(reviewAllowEvaluate) +
               "`" + booleanToInt(reviewAllowSee) + 
               "\n";
        stu.send(command);
    }

    private synchronized void sendCurrentFlagsToTeacher(TeacherListener tch) {
        // send the current share and review flags
        String command = "TOTEACHERSETFLAGS `" + booleanToInt(shareAllowCreate) + 
               "`" + booleanToInt(shareAllowJoin) +
               "`" + booleanToInt(reviewAllowCreate) + 
               "`" + booleanToInt(reviewAllowEvaluate) +
               "`" + booleanToInt(reviewAllowSee) + 
               "\n";
        tch.teacherSend(command);
    }

    private synchronized void sendCurrentToStudent(StudentListener stud) {
        // send flags and help setting, then current query if there is one, then disable flag
        sendCurrentFlagsToStudent(stud);
        stud.send("TOSTUDENTALLOWHELP `" + booleanToInt(getAllowHelp()) + "\n");
        if (currentQuery != null) {
            stud.send(currentQuery.getStudentSetupString(false, false, false));
        }
        String disable = "TOSTUDENTDISABLEANSWERS `" + ClassqueUtility.booleanToInt(disableAnswers) + "\n";
        stud.send(disable);
    }

    // see if any teacher listener has allowHelp
    private boolean getAllowHelp() {
        // Help is allowed when any teacher listener allows it; with no teachers it is not allowed.
        debugOut("In getAllowHelp");
        for (int i = 0; i < teacherListeners.size(); i++) {
            if (teacherListeners.get(i).allowHelp == true) {
                return true;
            }
        }
        return false;
    }

    private synchronized void sendHelpToStudents() {
        // see if any teacher allows a help request:
        boolean allowHelp = getAllowHelp();
        String help = "0";
        if (allowHelp)
            help = "1";
        String command = "TOSTUDENTALLOWHELP `" + help + "\n";
        // Each student receives the same line with help set to 1 or 0.
        for (int i = 0; i < studentListeners.size(); i++) {
            studentListeners.get(i).send(command);
        }
    }

    private synchronized void sendToTeachers(String command) {
        // Synchronized on the server, like sendToStudents, so the teacher list cannot change
        // during a broadcast.
        DebugTrace.trace("to all teachers", "count=" + teacherListeners.size(), command);
        for (int i = 0; i < teacherListeners.size(); i++) {
            teacherListeners.get(i).teacherSend(command);
        }
    }

    private synchronized void sendToTeacher(int teacherId, String command) {
        // Every listener with the id receives the line, not just the first.
        for (int i = 0; i < teacherListeners.size(); i++) {
            if (teacherListeners.get(i).teacherId == teacherId) {
                teacherListeners.get(i).teacherSend(command);
            }
        }
    }

     private String teacherIdToName(int teacherId) {
        // Builds the name that shares use for a teacher; an id with no live listener becomes
        // "unknown" plus the id.
        for (int i = 0; i < teacherListeners.size(); i++) {
            if (teacherListeners.get(i).teacherId == teacherId) {
                if (teacherListeners.get(i).assistantFlag)
                    return "assistant" + teacherId;
                else
                    return "teacher" + teacherId;
            }
        }
        return "unknown" + teacherId;
     }


    private synchronized void sendSetupToTeachers(Query currentQuery, int response, int surveySerialNumber) {
        // send setup string to each teacher based on teacher preference:
        for (int i = 0; i < teacherListeners.size(); i++) {            
            int rdt = teacherListeners.get(i).getResponseDetailType();
            String setup = currentQuery.getTeacherSetupString(response, surveySerialNumber, rdt);            
            teacherListeners.get(i).teacherSend(setup);
        }
    }
    
    private synchronized void saveResponse(String username, String answer, boolean fromTeacher) {
        debugOut("In saveResponses with user " + username + " and response " + answer);
        // Without a current query there is nothing to save and no statistics are sent.
        if (currentQuery == null)
           return;
        StudentResponse stuResp = currentQuery.saveStudentResponse(username, answer);
        if (stuResp != null) {
            // Only for query type 2 a trailing `T or `F is cut off before logging; the query
            // itself stored the full answer, so "3`T" is saved as given and logged as "3".
            int type = currentQuery.getQueryType();
            // strip a trailing `T or `F before logging
            if (type == 2) {
                if (answer.endsWith("`T")) {
                    answer = answer.substring(0, answer.length() - 2);
                } else if (answer.endsWith("`F")) {
                    answer = answer.substring(0, answer.length() - 2);
                }
            } 
            serverStateLog.logStudentResponse(stuResp.serialNumber, stuResp.getGenericSerialNumber(), username, answer, currentQuery);
        } else {
            debugOut("saveStudentResponse returned null");
        }
        // Teachers get fresh statistics even when the save returned null.
        updateTeacherStatistics(fromTeacher);
    }

    private synchronized void saveResponseForSurvey(int serialNumber, String username, String answer) {
        // Survey answers go to the query named by the line's serial number, not to the current
        // query, and must belong to a survey; -1 skips the check against a particular survey.
        int position = findSavedQueryPositionGivenSerialNumber(serialNumber);
        if (position == -1) {
            return;
        }
        Query query = getSavedSurveyQueryAtPosition(position, -1);
        if (query == null) {
            return;
        }
        StudentResponse stuResp = query.saveStudentResponse(username, answer);
        // The same type 2 trimming is applied for logging, and teacher statistics are not updated
        // for survey answers here.
        int type = query.getQueryType();
        // strip a trailing `T or `F before logging
        if (type == 2) {
            if (answer.endsWith("`T")) {
                answer = answer.substring(0, answer.length() - 2);
            } else if (answer.endsWith("`F")) {
                answer = answer.substring(0, answer.length() - 2);
            }
        } 
        if (stuResp != null) {
            serverStateLog.logStudentResponse(stuResp.serialNumber, stuResp.getGenericSerialNumber(), username, answer, query);
        }
    }

    private void updateTeacherStatisticsUnlessSurvey(boolean fromTeacher) {
        // Survey responses do not trigger a statistics broadcast.
        if (getSurveyQueriesActive() == false) {
            updateTeacherStatistics(fromTeacher);
        }
    }

    private synchronized void updateTeacherStatistics(boolean fromTeacher) {
        if (currentQuery == null) {
            System.out.println("Cannot update all teacher statistics will null query");
            return;
        }
        // send different statistic string to different teachers based on teacher preference:
        for (int i = 0; i < teacherListeners.size(); i++) {            
            int rdt = teacherListeners.get(i).getResponseDetailType();
            String who = "teacher" + teacherListeners.get(i).teacherId;
            String stats = currentQuery.getStatisticsString(connectedHistoryList.size(), rdt, 
                                                            teacherListeners.get(i).getWrapReviews(), 
                                                            teacherListeners.get(i).getShowEvaluations(),
                                                            teacherListeners.get(i).getUseReviews(),
                                                            who, 
                                                            teacherListeners.get(i).getReviewerType(), 
                                                            teacherListeners.get(i).getForceReview(),
                                                            fromTeacher);
            teacherListeners.get(i).teacherSend(stats);
        }
    }

    private synchronized void updateTeacherStatistics(TeacherListener teacher, boolean fromTeacher) {
        if (currentQuery == null) {
            System.out.println("Cannot update teacher statistics will null query");
            return;
        }
        // One-teacher form used for TEACHERUPDATE and TEACHERFORCEREVIEW.
        String who = "teacher" + teacher.teacherId;
        String stats = currentQuery.getStatisticsString(connectedHistoryList.size(), teacher.getResponseDetailType(), 
                                                        teacher.getWrapReviews(), 
                                                        teacher.getShowEvaluations(),
                                                        teacher.getUseReviews(),
                                                        who, 
                                                        teacher.getReviewerType(), 
                                                        teacher.getForceReview(),
                                                        fromTeacher);

        debugOut("Update one ststistics string: !" + stats + "!");
        teacher.teacherSend(stats);
    }

    private synchronized void resetTeacherStatistics(TeacherListener teacher) {
        if (currentQuery == null) {
            System.out.println("Cannot reset teacher statistics will null query");
            return;
        }
        // Sends a full setup string rather than statistics, with the current query's serial number
        // and the class-size figure.
        String setup = currentQuery.getTeacherSetupString(currentQuery.serialNumber, connectedHistoryList.size(), teacher.getResponseDetailType());
        debugOut("One teacher setup string: !" + setup + "!");
        teacher.teacherSend(setup);
    }

    private synchronized void updateSubmittedShares(TeacherListener who) {
       // An empty share list sends nothing at all, not even a count. Otherwise each share with
       // submitted text is sent, then a count line of sent over total: with three shares of which
       // two have submissions it ends with "`2`3".
       int toSend = 0;
       // for each share that has something submitted, send it:
       if (shareList.size() == 0)
          return;
       for (int i = 0; i < shareList.size(); i++) {
          ShareData data = shareList.get(i);
          String submit = data.getSubmittedString();
          if ((submit == null) || (submit.length() <= 0))
              continue;
          toSend++;
          // send command to teacher: 
          String command = "TOTEACHERSHARESTRING `" + data.owner + "`" + 
                           data.name +  "`" + submit + "\n";
          who.teacherSend(command);
       }
       // also send total count
       String command = "TOTEACHERSHARECOUNT `" + toSend + "`" + shareList.size() + "\n";
       who.teacherSend(command);
    }


    private synchronized void updateCurrentShares(TeacherListener who) {
       // Same pattern as updateSubmittedShares but using the live contents: only non-empty
       // contents are sent, then the sent-over-total count.
       int toSend = 0;
       // for each share that has current contents, send it:
       if (shareList.size() == 0)
          return;
       for (int i = 0; i < shareList.size(); i++) {
          ShareData data = shareList.get(i);
          String current = data.getShareContents();
          if (current.length() > 0) {
              toSend++;
              // send command to teacher: 
              String command = "TOTEACHERSHARESTRING `" + data.owner + "`" + 
                               data.name +  "`" + data.getShareContents() + "\n";
              who.teacherSend(command);
          }
       }
       // also send total count
       String command = "TOTEACHERSHARECOUNT `" + toSend + "`" + shareList.size() + "\n";
       who.teacherSend(command);
    }

    public static Query getServerQuery(TransmissionInfo info, int thisQueryNumber) {
        // Needs at least three tokens, and the line's serial number is used as the survey number,
        // so -1 rejects the query. The first three tokens are removed from info, so the caller's
        // token list is changed, and the rest goes to QueryDescriptor.
        if (info.tokens.size() < 3)
            return null;
        int surveyNumber = info.serialNumber;
        if (surveyNumber == -1)
           return null;
        String queryTitle = info.tokens.get(1);
        String prompt = info.tokens.get(2);
        info.tokens.remove(0); // only remove command, title, and prompt
        info.tokens.remove(0);
        info.tokens.remove(0);
        QueryDescriptor qd = QueryDescriptor.makeFromTokens(surveyNumber, queryTitle, prompt, info.tokens);
        if (qd == null) {
            return null;
        }
        Query q = new Query(thisQueryNumber, qd);
        return q;
    }

    private int getSurveySize() {
        // The survey is found through the current query, which is its first query. From that
        // position it counts non-barrier queries until the survey number changes: five queries
        // with one barrier give 4.
        int ret = 0;
        if (currentQuery == null)
            return 0;
        int surveySN = currentQuery.serialNumber;
        int posSN = findSavedQueryPositionGivenSerialNumber(surveySN);
        if (posSN == -1) {
            return 0;
        }
        for (int i = posSN; i < savedQueries.size(); i++) {
            int thisSurvey = savedQueries.get(i).getSurveySerialNumber();
            if (thisSurvey != surveySN)
                return ret;
            boolean barrier = savedQueries.get(i).isBarrier();
            if (barrier == false)
                ret++;
        }
        return ret;
    }

    private synchronized String getStudentAnswerAndReview(int whichQuery, String username, String who) {
        // Builds the review line a teacher asked for: found by the query's serial number and the
        // student's username, with this teacher's own review, grade and correction.
        Query thisQuery = findSavedQueryGivenSerialNumber(whichQuery);
        if (thisQuery == null) {
            debugOut("Cannot find query with serial number " + whichQuery);
            return null;
        }
        StudentResponse stuResponse = thisQuery.getStudentResponse(username);
        if (stuResponse == null) {
            debugOut("Cannot find response for " + username + " for query number " + whichQuery);
        }
        // With no response under that name, a name starting with '[' is parsed as a 1-based
        // position among the query's generic responses; positions of 0 or less return null, and
        // position 1 reads entry 0.
        if ((stuResponse == null) && username.startsWith("[")) {
            // maybe it is an answer number
            int position = ClassqueUtility.parseAnswerNumber(username);
            if (position <= 0) {
                return null;
            }
            GenericResponse gr = thisQuery.getGenericResponseFromPosition(position - 1);
            if (gr == null) {
                debugOut("Cannot find this generic response");
                return null;
            } else {
                debugOut("Need to handle this by generic response");
                // For a generic response the review id is the generic response's serial number,
                // and its review, grade and correction are those stored by this teacher.
                int reviewId = gr.serialNumber;
                String prompt = thisQuery.getPrompt();
                String answer = thisQuery.getResponseString(gr);
                answer = ClassqueUtility.encodeSeparators(answer);
                String review = gr.getReviewBy(who);
                int grade = gr.getGradeBy(who);
                int correction = gr.getCorrectionBy(who);
                if (review == null)
                    review = "";
                String command = "TOTEACHERSTUDENTANSWERFORREVIEW `" + reviewId + 
                                 "`" + thisQuery.getQueryType() +
                                 "`" + username + "`" + prompt + "`" + 
                                 answer + "`" + grade + "`" + correction + 
                                 "`" + review + "`" + "\n";
                debugOut("Command is " + command);
                return command;
            }
        }
        if (stuResponse == null) {
            return null;
        }
        String reviewAnswer = stuResponse.getString();
        String prompt = "";
        int reviewId = -1;
        GenericResponse par = stuResponse.getGenericResponse();
        // A response tied to a generic response is reviewed under the generic serial number; for
        // type 2 queries the answer shown becomes the student's positive responses string.
        if (par != null) {
            // need to use associated review id:
            debugOut("Response is generic");
            reviewId = par.serialNumber;
            if (thisQuery.getQueryType() == 2) {
                reviewAnswer = thisQuery.getPositiveResponsesString(stuResponse.username);
            }
        } else {
            debugOut("Response is not generic");
            reviewId = stuResponse.serialNumber;
        }
        if (reviewAnswer == null) {
            debugOut("Answer is null");
            reviewAnswer = "";
        }
        String review = stuResponse.getReviewBy(who);
        int grade = stuResponse.getGradeBy(who);
        int correction = stuResponse.getCorrectionBy(who);
        if (review == null)
            review = "";
        // The answer has its separators encoded so it fits in one backquote field; the prompt and
        // review are sent as they are.
        prompt = thisQuery.getPrompt();
        reviewAnswer = ClassqueUtility.encodeSeparators(reviewAnswer);
        debugOut("In getStrudentAnswerAndReview:");
        debugOut("    teacher: " + who);
        debugOut("    promtp: !" + thisQuery.getPrompt() + "!");
        debugOut("     id:     " + reviewId);
        debugOut("    answer: !" + reviewAnswer + "!");
        debugOut("    current: !" + review + "!");

        String command = "TOTEACHERSTUDENTANSWERFORREVIEW `" + reviewId + 
                         "`" + thisQuery.getQueryType() +
                         "`" + username + "`" + prompt + "`" + 
                         reviewAnswer + "`" + grade + "`" + correction +
                         "`" + review + "`" + "\n";
        return command;   
    }

    private synchronized String getReviewForStudent(int whichQuery, String username) {
        // A missing query still gets a reply, type 5 with id 0 and no answer to review.
        Query thisQuery = findSavedQueryGivenSerialNumber(whichQuery);
        String prompt;
        if (thisQuery == null)
            prompt = "";
        else
            prompt = thisQuery.getPrompt();
        String nothingYet = "TOSTUDENTREVIEWQUESTION `" + whichQuery + "`" + "5" +
                           "`" + "0" + "`" + prompt + "`" + "Nothing to review yet!\n";
        if (thisQuery == null)
            return nothingYet;
        debugOut("   *** Number of generic reviews for query " + thisQuery.serialNumber + " is " + thisQuery.getGenericResponseCount());
        StudentResponse checkReview = thisQuery.getStudentResponse(username);
        // A student must have answered before seeing others; the refusal uses type 0 and a red
        // HTML message.
        if (checkReview == null) {
            String review = "TOSTUDENTREVIEWQUESTION `" + whichQuery + "`" + "0" +
                           "`" + "0" + "`" + prompt + "`" + "<html><font color=#FF0000>You must answer the question before" +
                            "<br>reviewing other's answers!</font>\n";
            return review;
       }
        // Tries three pickers in turn and marks the chosen response as pending review, so the
        // three pickers can take that into account.
        StudentResponse review = thisQuery.findFirstResponse(username);
        if (review == null)
            review = thisQuery.findOtherResponse(username);
        if (review == null)
            review = thisQuery.findNextResponse(username);
        if (review == null)
            return nothingYet;
        review.setReviewPending(true);
        String reviewAnswer = review.getString();
        int reviewId;
        GenericResponse par = review.getGenericResponse();
        if (par != null) {
            reviewId = par.serialNumber;
        } else {
            reviewId = review.serialNumber;
        }
        // As for teachers, a type 2 query shows the reviewed student's positive responses instead
        // of the raw text.
        if (thisQuery.getQueryType() == 2) {
            reviewAnswer = thisQuery.getPositiveResponsesString(review.username);
        }
        String command = "TOSTUDENTREVIEWQUESTION `" + whichQuery + "`" +
                         thisQuery.getQueryType() + "`" + reviewId + "`" +  
                         thisQuery.getPrompt() + "`" + reviewAnswer + "\n";
        return command;    
    }

    private Query getQueryFromResponseSerialNumber(int responseSerialNumber) {
        // this serial number is either from a generic response or a response
        for (int i = 0; i < savedQueries.size(); i++) {            
            GenericResponse grep = savedQueries.get(i).getGenericResponseFromSerialNumber(responseSerialNumber);
            if (grep != null)
               return savedQueries.get(i);
            StudentResponse resp = savedQueries.get(i).getResponseFromSerialNumber(responseSerialNumber);
            if (resp != null)
               return savedQueries.get(i);
        }
        return null;
    }

    private Message findMessage(int sn, int direction) {
        // Direction 0 finds the message itself, positive moves forward and negative back, wrapping
        // at both ends. With serials 4, 7, 9: (7,+1) gives 9, (9,+1) gives 4, (4,-1) gives 9. A
        // one-message list or an unknown serial number returns the first message.
        debugOut("findMessage for " + sn + " with direction " + direction + " and size " + messageList.size());
        if (messageList.size() == 0)
            return null;
        if (messageList.size() == 1)
            return messageList.get(0);
        for (int i = 0; i < messageList.size(); i++) {
            if (messageList.get(i).serialNumber == sn) {
                if (direction == 0)
                   return messageList.get(i);
                if ((direction > 0) &&
                    (i != messageList.size() - 1))
                    return messageList.get(i + 1);
                if (direction > 0)
                    return messageList.get(0);  // wrap around
                if (i > 0)
                    return messageList.get(i - 1);
                return messageList.get(messageList.size() - 1);  // wrap around 
            }
        }
        return messageList.get(0); // serial number not found, send first message
    }

    private Message findMessage(int sn) {
        // Exact lookup with no fallback; null when absent.
        for (int i = 0; i < messageList.size(); i++) {
            if (messageList.get(i).serialNumber == sn)
                return messageList.get(i);
        }
        return null;
    }

    private Message findPendingMessage(String username) {
        // Messages are handed out one at a time in list order; the next goes when the student
        // acknowledges the current one.
        for (int i = 0; i < messageList.size(); i++) {
            if (messageList.get(i).isUnanswered(username))
                return messageList.get(i);
        }
        return null; 
    }

    private void handleInappropriateResponse(int serialNumber) {
        // Stops at the first query that removes the response.
        for (int i = 0; i < savedQueries.size(); i++) {
            if (savedQueries.get(i).removeResponse(serialNumber) == true)
                return;
        }
    }

    private StringsInt saveReviewResponse(String reviewer, int responseNumber, String reviewText, 
                                    int reviewType, int gradeLevel, int correctionLevel) {
        // The first query that accepts the review returns the users who share the response and the
        // review's number.
        for (int i = 0; i < savedQueries.size(); i++) {
            StringsInt ret = savedQueries.get(i).saveReviewResponse(responseNumber, reviewer, reviewText, reviewType, gradeLevel, correctionLevel);
            if (ret != null)
                return ret;
        }
        debugOut("Could not find response with serial number " + responseNumber);
        return null;
    }

    private void handleReceiveReview(int responseNumber, String reviewText, String username, int userType,
                                     int reviewType, int gradeLevel, int correctionLevel, boolean fromTeacher) {
        debugOut("This is review send");
        // Negative response numbers are ignored. The userType argument is what is stored as the
        // review type; reviewType is only written to the log.
        if (responseNumber < 0) {
            return;
        }
        debugOut("This is review send for response with sn " + responseNumber);
        StringsInt ret = saveReviewResponse(username, responseNumber, reviewText, userType, gradeLevel, correctionLevel);
        if (ret == null) {
            debugOut("No users have this response");
            return;
        }
        ArrayList<String> users = ret.strings;
        debugOut("Number of users corresponding to this review is " + users.size());
        debugOut("  *** here we need to handle the case of several users receiving this review");
        Query q = getQueryFromResponseSerialNumber(responseNumber);
        // now find out how many reviews this user has:
        for (int i = 0; i < users.size(); i++) {            
            String user = users.get(i);
            int count = q.getReviewCountOfUser(user);
            debugOut("   user " + user);
            debugOut("   count =  " + count);
            debugOut("    query sn is " + q.serialNumber);
            String command = "TOSTUDENTREVIEWCOUNT `" + q.serialNumber + "`" +
                         count + "\n";
            sendToStudent(user, command);
        }
        int reviewN = ret.value;
        serverStateLog.logReview(responseNumber, reviewN, username, reviewText, userType, reviewType, correctionLevel, gradeLevel);
        // Statistics go to teachers except while survey queries are active.
        updateTeacherStatisticsUnlessSurvey(fromTeacher);
    }

	private void startPlayback(String filename) {
		debugOut("\n\n\nServer must start playback using file name " + filename);
		// A playback cannot start while another one holds input inhibited.
		if (inhibitClientInput) {
			debugOut("Cannot do a playback from inside a playback");
			return;
		}
		String contents = ClassqueUtility.readFileTryResource(filename);
		if (contents == null) {
			return;
		}
		// Split the contents into lines.
		ArrayList<String> playbackLines = new ArrayList<String>();
		// Splitting on both CR and LF drops blank lines, so Windows and Unix logs read alike.
		StringTokenizer stk = new StringTokenizer(contents, "\n\r");
		while (stk.hasMoreTokens()) {
			playbackLines.add(stk.nextToken());
		}
		debugOut("Must playback using file with lines " + playbackLines.size());
		if (playbackLines.size() == 0) {
			return;
		}
		StateInfo info = StateInfo.makeFromString(playbackLines.get(0));
		// The first line must parse as a start record of type 0; it is dropped before replay and a
		// file with only that line does nothing.
		if (info == null || info.type != 0) {
			debugOut("Invalid first playback line: " + playbackLines.get(0));
			ClassqueUtility.showMessage("State Log has invalid first line");
			return;
		}
		// Turning encryption off lets replayed teachers sign in with no password; it stays off
		// after the playback.
		encryption = null;
		playbackLines.remove(0);
		if (playbackLines.size() == 0) {
			return;
		}
		
		// Valid playback file at this point since valid "start" played back line exists.
		debugOut("Got valid playback file");
		// Clearing clients first resets teacher ids to 1 so replayed ids match the log; the true
		// flag asks for a delayed, viewable replay.
		killAllClients();
		passwordChallengeList.clear();
		playbackFromList(playbackLines, this, true);
	} // end startPlayback
	
	private void startPlaybackResume(String directory, String courseName, String baseDate) {
		String baseName = directory + File.separator + courseName;
		// Builds directory/course_server_state_log_date.txt, so directory "logs", course "algebra"
		// and base "b" give "logs/algebra_server_state_log_b.txt" with the platform separator.
		String stateFilename = baseName + "_server_state_log_" + baseDate + ".txt";
		debugOut("stateFilename is !" + stateFilename + "!");
		String stateContents = ClassqueUtility.readFile(stateFilename);
		if (stateContents == null) {
			debugOut("Cannot read state file: " + stateFilename);
			return;
		}
		inhibitNewTeachers = false;
		ClassqueUtility.resetNowString();
		// The state log is reset with the old contents before replay starts.
		serverStateLog.logReset(directory, stateContents);
		playbackResume(stateContents);
	}

	private void playbackResume(String contents) {

		// Split the contents into lines.
		ArrayList<String> playbackLines = new ArrayList<String>();
		// Same line splitting as startPlayback, blank lines dropped.
		StringTokenizer stk = new StringTokenizer(contents, "\n\r");
		while (stk.hasMoreTokens()) {
			playbackLines.add(stk.nextToken());
		}
		debugOut("Must playback using file with lines " + playbackLines.size());
		if (playbackLines.size() == 0) {
			return;
		}
		playbackResume(playbackLines);
	}
	
	private void playbackResume(ArrayList<String> playbackLines) {
		if (playbackInfoReceiver != null) {
			playbackInfoReceiver.setPlaybackLines(playbackLines.size());
		}
		// The start line is checked and saved to the fixed log before filtering, so the filters
		// never see it; its username field carries the version used for resume.
		StateInfo info = StateInfo.makeFromString(playbackLines.get(0));
		if (info == null || info.type != 0) {
			debugOut("Invalid first playback line: " + playbackLines.get(0));
			ClassqueUtility.showMessage("State Log has invalid first line");
			return;
		}
		if (saveFixedLog) {
			fixedStateLog.add(playbackLines.get(0));
		}
		ClassqueUtility.resumeVersion = info.username;
		encryption = null;
		playbackLines.remove(0);
		if (playbackLines.size() == 0) {
			return;
		}
		debugOut("Got valid playback file of size " + playbackLines.size());
		// Filtering happens after the start line is removed and before clients are killed, so the
		// replay sees only lines that matter for state.
		filterForResumeNew(playbackLines);
		debugOut("After filter, number of lines is " + playbackLines.size());
		killAllClients();
		passwordChallengeList.clear();
		// Student windows are suppressed during the replay; playbackEnd turns them back on.
		StudentClient.setInhibitGui(true);
		playbackResumeFlag = true;
		resumeStarted = true;
		if (resumeSeatInfo != null) {
			resumeSeatInfo.clear();
		}
		TeacherClient.resetSeatPositionInfo();
		// A false delay flag replays as fast as possible, since a resume only rebuilds state.
		playbackFromList(playbackLines, this, false);
	}
	
	private void filterForResumeNew(ArrayList<String> lines) {
		// Order: drop unknown record types, then ignored teacher commands, then student commands
		// not on the valid list.
		filterByStateType(lines);
		filterTeacherCommands(lines);
		filterStudentCommands(lines);
	}

	private void filterByStateType(ArrayList<String> lines) {
		// After a removal the index steps back so the line that moved into this slot is checked
		// too; without it consecutive bad lines would be skipped.
		for (int i = 0; i < lines.size(); i++) {
			String type = getStateType(lines.get(i));
			if (!validResumeType(type)) {
				debugOut("Removing resume line: " + lines.get(i));
				lines.remove(i);
				i--;
			}
		}
	}
	
	private void filterTeacherCommands(ArrayList<String> lines) {
		for (int i = 0; i < lines.size(); i++) {
			String type = getStateType(lines.get(i));
			// Only teacher records are checked against the ignore list; other types pass.
			if (type.equals("teacher")) {
				String command = getStateCommand(lines.get(i));
				if (invalidTeacherCommand(command)) {
					debugOut("Removing resume line: " + lines.get(i));
					lines.remove(i);
					i--;
				}
			}
		}
	}
	
	private void filterStudentCommands(ArrayList<String> lines) {
		for (int i = 0; i < lines.size(); i++) {
			String type = getStateType(lines.get(i));
			// Student records are kept only when their command is on the valid list, the opposite
			// rule to the teacher filter.
			if (type.equals("student")) {
				String command = getStateCommand(lines.get(i));
				if (!validStudentCommand(command)) {
					debugOut("Removing resume line: " + lines.get(i));
					lines.remove(i);
					i--;
				}
			}
		}
	}
	
	private boolean validResumeType(String type) {
		for (int i = 0; i < ClassqueValues.VALID_RESUME_TYPES_LIST.length; i++) {
			if (type.equals(ClassqueValues.VALID_RESUME_TYPES_LIST[i])) {
				return true;
			}
		}
		return false;
	}
	
	private boolean invalidTeacherCommand(String command) {
		for (int i = 0; i < ClassqueValues.RESUME_TEACHER_IGNORE_COMMANDS.length; i++) {
			if (command.equals(ClassqueValues.RESUME_TEACHER_IGNORE_COMMANDS[i])) {
				return true;
			}
		}
		return false;
	}
	
	private boolean validStudentCommand(String command) {
		for (int i = 0; i < ClassqueValues.RESUME_STUDENT_VALID_COMMANDS.length; i++) {
			if (command.equals(ClassqueValues.RESUME_STUDENT_VALID_COMMANDS[i])) {
				return true;
			}
		}
		return false;
	}
	
	// Returns the backquote-separated field with the given 1-based index, or "" if there are too few fields.
	private String getToken(String text, int fieldIndex) {
		// Each pass drops everything up to and including the next backquote, so for "a`b`c" field
		// 2 is "b", field 3 is "c", and field 5 is "" because the backquotes run out.
		for (int i = 1; i < fieldIndex; i++) {
			int ind = text.indexOf('`');
			if (ind == -1) {
				return "";
			}
			text = text.substring(ind + 1);
		}
		int ind = text.indexOf('`');
		if (ind == -1) {
			return text;
		}
		return text.substring(0, ind);
	}

	private String getStateType(String s) {
		// The record type is the third backquote field of a state log line.
		return getToken(s, 3);
	}
	
	private String getStateCommand(String s) {
		// The command is the sixth backquote field.
		return getToken(s, 6);
	}
	
	public void inhibitClientInput(boolean inhibit) {
		inhibitClientInput = inhibit;
	}

	public void killPlaybackThread() {
		// Stops the current replay if any; the reference is dropped either way.
		if (playbackThread != null) {
			playbackThread.setDone();
		}
		playbackThread = null;
	}
	
	public void setPlaybackInfoReceiver(PlaybackInfoReceiver receiver) {
		playbackInfoReceiver = receiver;
	}
	
	public void startResume(String oldFilename, ArrayList<String> contents) {
		debugOut("Server must resume using contents of size " + contents.size());
		// The fixed log starts empty for each resume and is only attached to the state log when it
		// is being saved.
		fixedStateLog.clear();
		if (saveFixedLog) {
			serverStateLog.setFixedStateLog(fixedStateLog);
		}
		inhibitNewTeachers = false;
		ClassqueUtility.resetNowString();

		// The state log is inhibited so replayed lines are not written again during the resume.
		serverStateLog.inhibit();
		playbackResume(contents);
	}
	
	public ArrayList<String> getFixedStateLog() {
		// Null tells callers that no fixed log was kept.
		if (!saveFixedLog) {
			return null;
		}
		return fixedStateLog;
	}
	
	public void playbackLine(String line) {
		debugOut("playback: " + line);
		// Every line is recorded before parsing, so the fixed log also keeps lines that turn out
		// to be invalid.
		if (saveFixedLog) {
			fixedStateLog.add(line);
		}
		
		StateInfo info = StateInfo.makeFromString(line);
		if (info == null) {
			debugOut("    invalid playback line");
			return;
		}
		debugOut("   playback line: " + info);
		if (info.type == 0) {
			debugOut("Playback line start with info " + info);
		} else if (info.type == 2) {
			// New-teacher records create a simulated TeacherClient unless new teachers are
			// inhibited; a line field of "true" makes it an assistant on both client and server
			// side.
			if (inhibitNewTeachers) {
				debugOut("Inhibit new teachers is true");
				return;
			}
			debugOut("Creating new teacher with name " + info.username);
			TeacherClient client = new TeacherClient(info.username, -1, "simulated server", "playback course", "dummy password", false);
			if (info.line.equals("true")) {
				// Need to make it an assistant.
				client.setAsAssistant();
				setTeacherAsAssistant(info.username);
			}
			TeacherClient.adjustFramePosition(10, 10);
			debugOut("Must create new teacher with id " + info.id);
		} else if (info.type == 1) {
			// New-student records build a StudentClient with the configured GUI, then replay a
			// sign-in line built from the record so the server attaches the listener.
			int studentNumber = info.id;
			debugOut("Must create new student with machine " + studentNumber + " and username !" + info.username + "!");
			if (ClassqueUtility.useNewStudentGui) {
				new StudentClient(info.username, studentNumber, -1, "simulated server", "playback course",
						new StudentSwingNewGui(info.username), false, false, false, false);
			} else {
				new StudentClient(info.username, studentNumber, -1, "simulated server", "playback course", new StudentSwingGui(), false, false, false, false);
			}
			debugOut("Must simulate the following here:");
			String studentLine = "STUDENTSIGNIN `" + info.id + '`' + info.username + '`' + "2.00" + '`' + "August 15, 2011";
			receiveSimulatedStudentLineAlways(studentLine, info.username);
			StudentSwingGui.adjustFramePosition(5, 5);
			StudentSwingNewGui.adjustFramePosition(5, 5);
		} else if (info.type == 3) {
			debugOut("Must simulate line from teacher " + info.id + ": !" + info.line + "!");
			// Teacher lines are routed by id, which matches because ids restart at 1 when clients
			// are killed.
			receiveSimulatedTeacherLineAlways(info.line, info.id);
		} else if (info.type == 8) {
			debugOut("Must simulate set as assistant for " + info.id);
			String assistantLine = "TOTEACHERASSISTANT \n";
			// Every listener with the logged id becomes an assistant and is told so.
			for (int i = 0; i < teacherListeners.size(); i++) {
				if (teacherListeners.get(i).teacherId == info.id) {
					teacherListeners.get(i).teacherSend(assistantLine);
					teacherListeners.get(i).setAssistantDefaults();
				}
			}
		} else if (info.type == 4) {
			debugOut("Must simulate line from student !" + info.username + "! : !" + info.line + "!");
			// Student lines are routed by username and bypass the inhibit check.
			receiveSimulatedStudentLineAlways(info.line, info.username);
		} else if (info.type == 5) {
			// Types 5, 6 and 7 are only logged here; sign-outs and duplicate logins are not
			// re-enacted.
			debugOut("Must simulate teacher signout: " + info.id);
		} else if (info.type == 6) {
			debugOut("Must simulate student signout: !" + info.username + "!");
		} else if (info.type == 7) {
			debugOut("Must simulate student already logged in for !" + info.username + "!");
		} else if ((info.type == 9) || (info.type == 10)) {
			;  // types 9 and 10 are ignored when playing back
		} else {
			debugOut("Unknown playback type: " + info.type);
		}
	} // end playbackLine

	public void setTeacherAsAssistant(String username) {
		// Sets the flag and reviewer type 2 on every matching listener but leaves the response
		// detail type alone, unlike setAssistantDefaults.
		for (int i = 0; i < teacherListeners.size(); i++) {
			if (teacherListeners.get(i).username.equals(username)) {
				teacherListeners.get(i).assistantFlag = true;
				teacherListeners.get(i).reviewerType = 2;
			}
		}
	}
	
	public void refreshAllStudentResponses() {
		if (currentQuery == null) {
			return;
		}
		// For survey queries, refresh the current query and the saved queries that follow it in the same survey.
		if (getSurveyQueriesActive()) {
			int surveySerialNumber = currentQuery.serialNumber;
			int first = findSavedQueryPositionGivenSerialNumber(currentQuery.serialNumber);
			if (first < 0) {
				return;
			}
			for (int i = first; i < savedQueries.size(); i++) {
				Query q = savedQueries.get(i);
				debugOut("Must refresh for query of type " + q.getQueryType());
				if (!q.isSurveyQuery()) {
					return;
				}
				if (q.getSurveySerialNumber() != surveySerialNumber) {
					return;
				}
				refreshAllStudentResponses(q);
			}
		} else {
			// Not a survey question - just refresh student responses on current query.
			refreshAllStudentResponses(currentQuery);
		}
	}
	
	private void refreshAllStudentResponses(Query q) {
		// Each student is sent its own stored answer for the query.
		for (int i = 0; i < studentListeners.size(); i++) {
			studentListeners.get(i).refreshStudentResponse(q);
		}
	}
	
	private void killAllStudents() {
		// Every student is recorded as removed before the list is cleared, so playbackEnd can pass
		// their seats on to the new teacher.
		for (int i = 0; i < studentListeners.size(); i++) {
			insertRemovedListener(studentListeners.get(i));
		}
		sendToStudents("TOSTUDENTKILL \n");
		studentListeners.clear();
		StudentSwingGui.setFramePosition(0, 0);
		StudentSwingNewGui.setFramePosition(0, 0);
	}
	
	private void killAllClients() {
		debugOut("Must kill all clients");
		debugOut("Must also reset state to having no queries and clear all serial numbers");
		// Kill lines are queued before the lists are cleared; the counter reset makes the next
		// teacher id 1 again. Saved queries and removed listeners are kept.
		sendToStudents("TOSTUDENTKILL \n");
		studentListeners.clear();
		sendToTeachers("TOTEACHERKILL \n");
		teacherListeners.clear();
		connectedHistoryList.clear();
		TeacherClient.setFramePosition(0, 400);
		StudentSwingGui.setFramePosition(0, 0);
		StudentSwingNewGui.setFramePosition(0, 0);
		nextTeacherId = 1;
	}
	
	public void playbackFromList(ArrayList<String> list, PlaybackCallback callback, boolean delay) {
		debugOut("Must playback from list of size " + list.size());
		// The new PlaybackThread is kept so killPlaybackThread can stop it.
		playbackThread = new PlaybackThread(list, this, callback, delay);
	}
	
	public void playbackLineDone(int lineNumber, int lineCount) {
		// Forwards replay progress to whatever receiver was registered.
		if (playbackInfoReceiver != null) {
			playbackInfoReceiver.setCurrentPlaybackLine(lineNumber, lineCount);
		}
	}
	
	public void playbackDone() {
		playbackEnd();
	}
	
	public void playbackStart() {
		// Called when a replay begins: passwords off, clients gone, challenges cleared, live input
		// blocked.
		encryption = null;
		killAllClients();
		passwordChallengeList.clear();
		inhibitClientInput(true);
	}
	
	public void playbackEnd() {
		// Input is unblocked before refreshing so students see their replayed answers.
		inhibitClientInput(false);
		refreshAllStudentResponses();
		if (playbackResumeFlag) {
			// Resume only: the replayed students and teachers are discarded, seats are applied,
			// and the flag is cleared before a new teacher is made so that teacher's lines are not
			// dropped.
			killAllStudents();
			StudentClient.setInhibitGui(false);
			sendToTeachers("TOTEACHERKILL \n");
			teacherListeners.clear();
			TeacherClient.setFramePosition(0, 400);
			setupResumeSeats();
			updateKnownTeachers();
			SeatingPanelFixed.reset();
			playbackResumeFlag = false;
			TeacherClient client = SimulationMain.makeTeacher(true);
			// Renaming only happens when exactly one teacher listener exists. The loop runs from
			// the end and replaces only on a strictly higher count, so ties go to the later entry:
			// counts 3, 5, 5 pick the third.
			if ((client != null) && (knownTeachers.size() > 0) && (teacherListeners.size() == 1)) {
				// Rename the new teacher after the known non-assistant teacher with the most counts.
				TeacherInfo newTeacher = null;
				for (int i = knownTeachers.size() - 1; i >= 0; i--) {
					if (!knownTeachers.get(i).assistantFlag) {
						if (newTeacher == null) {
							newTeacher = knownTeachers.get(i);
						} else {
							if (newTeacher.getCounts() < knownTeachers.get(i).getCounts()) {
								newTeacher = knownTeachers.get(i);
							}
						}
					}
				}
				if (newTeacher != null) {
					client.renameThisTeacher(newTeacher);
				}
			}
			// Pass the students removed at the end of the playback to the new teacher as initial seating info.
			if (client != null) {
				// Each student removed at the end of the replay is handed to the new teacher with
				// its seat.
				for (int i = 0; i < removedStudentListeners.size(); i++) {
					String username = removedStudentListeners.get(i).username;
					int seatNum = removedStudentListeners.get(i).seatNum;
					client.setInitialStudentInfo(username, seatNum);
				} // end for
			}
		} // end if resume
		// All teachers are told the playback finished, whether it was a resume or a viewing.
		sendToTeachers("TOTEACHERPLAYBACKDONE \n");
	}
	
	public void restartStateLog(String oldFilename) {
		// The first teacher's id goes to the new log, or 0 when no teacher is connected.
		int teacherId = 0;
		if (teacherListeners.size() > 0) {
			teacherId = teacherListeners.get(0).teacherId;
		}
		serverStateLog = ServerStateLog.makeForResume(oldFilename, teacherId);
	}
	
	public String getSavedLogString() {
		return serverStateLog.getSavedLogString();
	}
	
	private void setupResumeSeats() {
		// Seating is reset only when there is something to apply, so a resume with no seat data
		// keeps what the teacher client already has.
		if ((resumeLeftSeats != null) || (resumeRightSeats != null) || (resumeSeatInfo != null)) {
			TeacherClient.resetSeatPositionInfo();
			SeatingPanelFixed.reset();
		}
		if (resumeLeftSeats != null) {
			TeacherClient.setLeftSeats(resumeLeftSeats);
		}
		if (resumeRightSeats != null) {
			TeacherClient.setRightSeats(resumeRightSeats);
		}
		if (resumeSeatInfo != null) {
			for (int i = 0; i < resumeSeatInfo.size(); i++) {
				TeacherClient.setSeatPositionInfo(resumeSeatInfo.get(i));
			}
		}
	} // end setupResumeSeats
	
	/*
	**    Return the ShareData with the indicated owner and name in the shared data list, null if no such entry exists.
	*/
	private synchronized ShareData findShareFromName(String owner, String name) {
		// Both owner and name must match, so two owners can use the same share name.
		for (int i = 0; i < shareList.size(); i++) {
			if (shareList.get(i).owner.equals(owner) && shareList.get(i).name.equals(name)) {
				return shareList.get(i);
			}
		}
		return null;
	}
	
	/*
	**    Add the share to the share list and send the updated share list to all teachers.
	*/
	private synchronized void addShare(ShareData shareData) {
		// Every change to the list is followed by a broadcast of the full list.
		shareList.add(shareData);
		updateTeacherShareList();
	}

	/*
	**    Remove this shared entry from the share list and send the updated share list to all teachers.
	*/
	private synchronized void removeShare(ShareData shareData) {
		shareList.remove(shareData);
		updateTeacherShareList();
	}
	
	/*
	**   Send the new version of the teacher share list to all teachers currently connected.
	*/
	private void updateTeacherShareList() {
		// Produces "TOTEACHERSETSHARELIST `o1`n1`o2`n2", one owner and name pair per share in list
		// order.
		StringBuilder sb = new StringBuilder();
		sb.append("TOTEACHERSETSHARELIST ");
		for (int i = 0; i < shareList.size(); i++) {
			sb.append('`' + shareList.get(i).owner + '`' + shareList.get(i).name);
		}
		sendToTeachers(sb.toString() + "\n");
	}
	
	/*
	**    Send the submitted data to the share owner, the share's users and the share's teachers, then tell
	**  every connected teacher that the share was logged.
	*/
	private void sendShareSubmitted(ShareData shareData) {
		debugOut("Must send share submitted: " + shareData.getSubmitTooltip());
		String owner = shareData.owner;
		String shareName = shareData.name;
		String submitString = shareData.getSubmitTooltip();
		String[] userList = shareData.getUserList();
		int[] teacherList = shareData.getTeacherList();
		// The owner, each user and each joined teacher get the submitted notice, and then every
		// connected teacher is told that a share was logged.
		String subCommand = '`' + owner + '`' + shareName + '`' + submitString + "\n";
		String studentCommand = "TOSTUDENTSHARESUBMITTED " + subCommand;
		String teacherCommand = "ToTEACHERSHARESUBMITTED " + subCommand;
		sendToStudent(owner, studentCommand);
		for (int i = 0; i < userList.length; i++) {
			sendToStudent(userList[i], studentCommand);
		} // end for
		for (int i = 0; i < teacherList.length; i++) {
			sendToTeacher(teacherList[i], teacherCommand);
		} // end for
		for (int i = 0; i < teacherListeners.size(); i++) {
			teacherListeners.get(i).teacherSend("TOTEACHERSHARELOGGED \n");
		} // end for
	}
	
	private void writeReportConfigurationFile(String contents) {
		debugOut("Must create report configuration file here");
		// Writes to the path named in ClassqueUtility.reportConfigurationFile.
		File file = new File(ClassqueUtility.reportConfigurationFile);
		debugOut("Using configuration file " + ClassqueUtility.getCanonicalName(file));
		ClassqueUtility.writeFile(file.toString(), contents);
	}
	
	private void writeReportConfigurationFileNext(String contents) {
		debugOut("Must create report configuration file next here");
		// Writes to the path named in ClassqueUtility.reportConfigurationFileNext.
		File file = new File(ClassqueUtility.reportConfigurationFileNext);
		debugOut("Using configuration file " + ClassqueUtility.getCanonicalName(file));
		ClassqueUtility.writeFile(file.toString(), contents);
	}
	
	private void addToHelpRequestList(String user) {
		// A user already waiting is not added twice and no list is sent; a new entry starts with
		// type 0 and is broadcast.
		for (int i = 0; i < helpRequestList.size(); i++) {
			if (helpRequestList.get(i).s.equals(user)) {
				return;
			}
		}
		helpRequestList.add(new StringInt(user, 0));
		sendHelpRequestList();
	}

    private void removeHelpRequestListEntry(String user)
    {
	// Only a found entry is removed and followed by a broadcast.
	for (int i=0;i<helpRequestList.size();++i)
	    {
		if (helpRequestList.get(i).s.equals(user))
		    {
			helpRequestList.remove(i);
			sendHelpRequestList();
			return;
		    }
	    }
    }

    private void setHelpRequestListEntryType(String user,int type)
    {
	// The new type replaces the old one, and teachers get the list again only if the user was
	// found.
	for (int i=0;i<helpRequestList.size();++i)
	    {
		if (helpRequestList.get(i).s.equals(user))
		    {
			helpRequestList.get(i).value=type;
			sendHelpRequestList();
			return;
		    }
	    }
    }

    private void sendHelpRequestList()
    {
	debugOut("Must send help request list to teachers");
	// Builds "TOTEACHERHELPLIST `alice`0`bob`1`", a name and type per entry.
	String s="TOTEACHERHELPLIST `";
	for (int i=0;i<helpRequestList.size();++i)
	    {
		s+=helpRequestList.get(i).s+'`'+(helpRequestList.get(i).value)+'`';
	    }
	
	sendToTeachers(s+"\n");

    }

    private void getAllQueries(int teacherId)
    {
	debugOut("Must send all queries to teacher "+teacherId);
	QueryDescriptor qd;

	// The start and end lines have no newline; teacherSend adds one.
	sendToTeacher(teacherId,"TOTEACHERQUERYLISTSTART ");

	int startSurveySerialNumber=-1;

	// Surveys are bracketed with descriptor type 5 carrying the survey name at their start and
	// type 6 at their end. For survey numbers -1, 8, 8, -1 the output is q1, start, q2, q3, end,
	// q4; two adjacent surveys get an end followed by a new start.
	for (int i=0;i<savedQueries.size();++i)
	    {
		Query q=savedQueries.get(i);
		if (startSurveySerialNumber==-1)
		    {
			if (q.getSurveySerialNumber()!=-1)
			    {
				startSurveySerialNumber=q.getSurveySerialNumber();
				qd=new QueryDescriptor(5,q.getSurveyName(),"",new String[0]);
				sendToTeacher(teacherId,qd.makeListLine());
			    }
		    }
		else if (startSurveySerialNumber!=q.getSurveySerialNumber())
		    {
			startSurveySerialNumber=q.getSurveySerialNumber();
			qd=new QueryDescriptor(6,"","",new String[0]);
			sendToTeacher(teacherId,qd.makeListLine());
			
			if (q.getSurveySerialNumber()!=-1)
			    {
				qd=new QueryDescriptor(5,q.getSurveyName(),"",new String[0]);
				sendToTeacher(teacherId,qd.makeListLine());
			    }
		    }
		sendToTeacher(teacherId,savedQueries.get(i).makeListLine());
	    }

	// Closes a survey that runs to the end of the list.
	if (startSurveySerialNumber!=-1)
	    {
		qd=new QueryDescriptor(6,"","",new String[0]);
		sendToTeacher(teacherId,qd.makeListLine());
	    }

	sendToTeacher(teacherId,"TOTEACHERQUERYLISTEND ");
    }

    public void logGenericResponse(int responseSn, Query query) {
        // Called by Query for each generic response, through the logger set in the constructor.
        serverStateLog.logGenericResponse(responseSn,query);
    }

    public void debugOut(String s) {
        // Every debug line in this class goes through here.
        ClassqueUtility.debugOut(s);
    }

	/* Closes a connection on a thread of its own, so the calling
	 * routine will not hang while the connection is closed.
	 */
	private class CloseConnectionThread extends Thread {
		/**
		 * The closer is started in the constructor, so making the object is enough.
		 */
		private ConnectionCloser closer;

		public CloseConnectionThread(ConnectionCloser closer) {
			this.closer = closer;
			start();
		}

		@Override
		public void run() {
			// A null closer makes the thread end at once.
			if (closer == null) {
				return;
			}
			debugOut("CloseConnectionThread starting");
			closer.closeConnection();
			debugOut("CloseConnectionThread done");
		}
	}

/* The TeacherListener is a Thread that maintains the connection
 * between the server and one teacher, either a live teacher over a
 * socket or a playback teacher.
 * One thread per teacher connection. It authenticates the first line, sends the current state,
 * then handles one line per loop pass until the stream ends or a read fails.
 * There is one listener per teacher connection. The review and detail fields shape only what
 * this teacher is sent.
 */
private class TeacherListener extends Thread implements NetworkListener
{
    /**
     * Null for simulated teachers, which send through the server instead.
     */
    private DataOutputStream out;
    private BufferedReader in;
    private Socket socket;
    private String username;
    private SendingThread sender;
    /**
     * Only simulated teachers use this queue; socket teachers read from the stream.
     */
    private SynchronizedQueue inputQueue;
    private CRTeacher teacher;
    /**
     * Assigned when the listener is built, so ids are used up even by teachers that later fail to
     * sign in.
     */
    private int teacherId;

    private boolean useReviews=false;
    private boolean wrapReviews=false;
    private boolean showEvaluations=false;
    /**
     * Passed into every setup and statistics string sent to this teacher; assistants get 2.
     */
    private int responseDetailType=0;
    /**
     * Names toggled by TEACHERTOGLEREVIEW and passed into statistics; a reset query clears it.
     */
    private ArrayList<String> forceReview;

    /**
     * Help is allowed for students if any teacher's flag is true.
     */
    private boolean allowHelp=false;

    /**
     * Passed with reviews and evaluations: 1 here, 2 for assistants; student reviews use 0.
     */
    private int reviewerType=1;

    /**
     * Stays empty when no encryption is set, and the empty value is still sent to the teacher.
     */
    private String passwordChallengeHex="";

    private boolean assistantFlag=false;

    /**
     * These four fields only record progress for diagnosis; no decision in the class reads them.
     */
    private int teacherCommandCount=0;
    private boolean threadRunning=false;
    private int teacherRunState=-1;
    private String lastTeacherCommand=null;


    private TeacherListener(Socket sock)
    {
	// The id is assigned before the streams are opened; if they fail, the thread never starts and
	// the id is lost.
	teacherId=getNextTeacherId();
	forceReview=new ArrayList<String>();
	socket=sock;
	try {
	    out=new DataOutputStream(socket.getOutputStream());
	    in=new BufferedReader(new InputStreamReader(socket.getInputStream()));
	} catch (IOException e) {
	    return;
	}

	// Output goes through a SendingThread, so teacherSend does not block on the socket.
	sender=new SendingThread(out,this);

	start();

    }

    public boolean getAssistantFlag() { return assistantFlag; }

    public void setUsername(String s,int id)
    {
	// Changes both name and id; the known-teacher list is not rebuilt here.
	username=s; teacherId=id;
    }

    public int getReviewerType() { return reviewerType; }

    /* Here we are a TeacherListener for a playback teacher, not a
     * listener for a live teacher
     */
    private TeacherListener(CRTeacher teacher,String username)
    {
	// Simulated teacher: no streams, input comes through the queue and output through the server.
	this.teacher=teacher;
	this.username=username;
	teacherId=getNextTeacherId();
	forceReview=new ArrayList<String>();

	socket=null;
	in=null;
	out=null;

	inputQueue=new SynchronizedQueue();
	sender=new SendingThread(thisServer,this);

	start();
    }

    /* For a teacher assistant, these settings are hard-coded. */
    public void setAssistantDefaults()
    {
	// Assistants always get detail type 2 and reviewer type 2, whatever the teacher chose before.
	assistantFlag=true;
	responseDetailType=2;
	reviewerType=2;
    }

    public void clearForceReview() { forceReview.clear(); }
    public boolean getUseReviews() { return useReviews; }
    public boolean getShowEvaluations() { return showEvaluations; }
    public boolean getWrapReviews() { return wrapReviews; }
    public int getResponseDetailType() { return responseDetailType; }
    public ArrayList<String> getForceReview() { return forceReview; }

    public synchronized void simulateInput(String s)
    {
	// waitForInput takes lines from this queue for simulated teachers.
	inputQueue.add(s);
	notify();
    }

    private String waitForInput() throws Exception
    {
	// A null socket means a simulated teacher, whose lines come from the queue.
	if (socket==null)
	    {
		String s;

		s=inputQueue.get();
		return s;
	    }

	return in.readLine();
    }

    /* Passes the input on to the playback teacher. */
    public void handleNetworkInput(String s)
    {
	// Passes server lines to the simulated client's own handler.
	teacher.handleNetworkInput(s);
    }

    private void teacherSend(String s)
    {
	// A line without a newline is logged and fixed, so callers may leave the newline off.
	if (!s.endsWith("\n"))
	    {
		debugOut("    !!!!!     !!!!!    !!!!! does not end in newline: "+s+"\n");
		s+="\n";
	    }
	DebugTrace.trace("to teacher",""+teacherId,s);
	sender.send(s);
    }

    public String getUsername() { return username; }

    /* Wait the given number of milliseconds, then close the connection with the teacher */
    public void closeConnection(long millis)
    {
	try {
	    // The delay lets a refusal message reach the teacher before the socket closes.
	    Thread.sleep(millis);
	} catch (InterruptedException e) {
	}
	closeConnection();
    }


    public void closeConnection()
    {
	// Each close has its own try, so the null streams of a simulated teacher do not stop the rest;
	// removing a teacher that was never added changes nothing.
	try {in.close();} catch (Exception e) {}
	try {out.close();} catch (Exception e) {}
	try {socket.close();} catch (Exception e) {}
	sender.abort(); 

	removeTeacherListener(this);

        // The sign-out is logged even for teachers that never finished signing in.
        serverStateLog.logTeacherSignout(teacherId);

    }

    private boolean handleTeacherLineQueryActive(TransmissionInfo info)
    {
        int posInc=0;

        // Only these four commands are handled here; false sends any other line on to the rest of
        // the dispatch.
        if (!info.command.equals("TEACHERSURVEYNEXT ") &&
            !info.command.equals("TEACHERSURVEYPREVIOUS ") &&
            !info.command.equals("TEACHERREQUESTUPDATE ") &&
            !info.command.equals("TEACHERREFRESHUPDATE "))
            return false;

	int sn=info.serialNumber;
        
        // Serial number -1 falls through; an unknown query or no current query ends handling
        // silently with true.
        if (sn==-1)
            return false;
        
	int pos=findSavedQueryPositionGivenSerialNumber(sn);

	if (pos==-1)
	    return true;
        
	if (currentQuery==null)
	    return true;
        
	int surveySerialNumber=currentQuery.serialNumber;
        
        // NEXT moves one forward, PREVIOUS one back, and the two update commands stay on the same
        // query.
        if (info.command.equals("TEACHERSURVEYNEXT "))
            posInc=1;
        else if (info.command.equals("TEACHERSURVEYPREVIOUS "))
            posInc=-1;

	pos=pos+posInc;

        Query q=getSavedSurveyQueryAtPosition(pos,surveySerialNumber);

	if (q==null)
	    {
		return true;
	    }
        
            //
            // Skip over consecutive barriers in the direction of movement.
            //
        
	if (q.isBarrier())
	    {
		// Staying on a barrier returns false, so the line continues into the later branches.
		if (posInc==0)
		    return false;

		// Keeps stepping over consecutive barriers in the same direction; running off the survey
		// ends handling with nothing sent.
		for (;;)    
		    {
			if (!q.isBarrier())
			    break;
			pos=pos+posInc;
			q=getSavedSurveyQueryAtPosition(pos,surveySerialNumber);
			if (q==null)
			    return true;		    
		    }
	    }

	String teacherString=q.getTeacherSetupStringNoRefresh(q.serialNumber,
							      connectedHistoryList.size(),
							      responseDetailType);
	// TEACHERREQUESTUPDATE skips the setup string and only gets statistics, the refresh line and
	// the question number.
	if (!info.command.equals("TEACHERREQUESTUPDATE "))
	    teacherSend(teacherString);

	teacherString=q.getStatisticsString(connectedHistoryList.size(),
						   responseDetailType,
						   wrapReviews,
						   showEvaluations,
						   useReviews,
						   "teacher"+teacherId,
						   reviewerType,
						   forceReview,
						   false);
	teacherSend(teacherString);

	teacherSend("TOTEACHERREFRESHFRAME `"+q.serialNumber+"\n");

        // The number shown is the 1-based count of non-barriers up to this position.
        int queryNumber=getSavedSurveyQueryNumber(pos,surveySerialNumber);

        teacherSend("TOTEACHERSURVEYQUESTION `"+queryNumber+"\n");
	return true;
    }

    private void handleAbsoluteQuestionRequest(TransmissionInfo info)
    {
        // Moves through all saved queries by position with no survey check, so it can cross from
        // one survey into another.
        if (!info.command.equals("TEACHERQUESTIONNEXT ") &&
            !info.command.equals("TEACHERQUESTIONPREVIOUS ") &&
            !info.command.equals("TEACHERUPDATEQUESTION "))
            return;
	debugOut("Absolute question request now being debugged");

	int sn=info.serialNumber;

        if (sn==-1)
            return;

	int pos=findSavedQueryPositionGivenSerialNumber(sn);
	if (pos==-1)
	    {
		return;
	    }

        if (info.command.equals("TEACHERQUESTIONNEXT "))
            ++pos;
	else if (info.command.equals("TEACHERQUESTIONPREVIOUS "))
            --pos;

        // Moving past either end finds no query and sends nothing.
        Query q=getSavedQueryAtPosition(pos);
	if (q==null)
	    return;
        
        System.out.println("Got query with serial number "+q.serialNumber);
	String teacherString=q.getTeacherSetupString(q.serialNumber,
                                                     connectedHistoryList.size(),
                                                     responseDetailType);
	teacherSend(teacherString);
	teacherString=q.getStatisticsString(connectedHistoryList.size(),
                                            responseDetailType,
                                            wrapReviews,
                                            showEvaluations,
                                            useReviews,
                                            "teacher"+teacherId,
                                            reviewerType,
                                            forceReview,
                                            false);
	teacherSend(teacherString);
	
    }

    private void handleAbsoluteQuestionNameRequest(String name)
    {
	// Looked up by name, first match; unknown names send nothing.
	Query q=getSavedQueryFromName(name);
	if (q==null)
            {
                return;
            }
	String teacherString=q.getTeacherSetupString(q.serialNumber,
                                                     connectedHistoryList.size(),
                                                     responseDetailType);
	teacherSend(teacherString);
	teacherString=q.getStatisticsString(connectedHistoryList.size(),
					    responseDetailType,
					    wrapReviews,
					    showEvaluations,
					    useReviews,
					    "teacher"+teacherId,
					    reviewerType,
					    forceReview,
					    false);
	teacherSend(teacherString);
	
    }

    private int checkForPreviousSurvey(String s)
    {
	// The first started survey with this name wins; -1 means it was never started.
	for (int i=0;i<startedSurveyList.size();++i)
	    {
		if (startedSurveyList.get(i).s.equals(s))
		    return startedSurveyList.get(i).value;
	    }
	return -1;
    }


    private void handleTeacherCommandInfo(int sn,boolean removed)
    {
	// Unknown serial numbers send nothing, not even the repaint line.
	Query q=findSavedQueryGivenSerialNumber(sn);
	if (q==null)
	    {
		return;
	    }
        
        // Removed students are sent first when asked, then current ones, and the repaint line
        // comes last so the panel is drawn once all answers are in.
        if (removed)
            {
                for (int i=0;i<removedStudentListeners.size();++i)
                    {
                        handleTeacherCommandInfoOne(sn,
                                                    q,
                                                    removedStudentListeners.get(i));
                    }
            }

	for (int i=0;i<studentListeners.size();++i)
	    {
		handleTeacherCommandInfoOne(sn,
					    q,
					    studentListeners.get(i));
	    }

	teacherSend("TOTEACHERREPAINTPANEL `"+sn+"\n");
    }

    private void handleTeacherCommandInfoOne(int sn,
                                             Query q,
                                             StudentListener listener)
    {
        String username=listener.getUsername();
        int seatNum=listener.getSeatNumber();

        StudentResponse response=null;

        int answer=-1;
        // Multiple-answer queries send the full answer list string; others send the response's
        // first integer, or -1 when the student has not answered.
        if (q.getMultipleAnswers())
            {
		String answerString=q.getStudentAnswerListString(username);
		teacherSend("TOTEACHERSTUDENTANSWER `"+sn+'`'+seatNum+'`'+answerString+"\n");
            }
        else
            {
                response=q.getStudentResponse(username);
                if (response!=null)
                    answer=response.getInt1();
		teacherSend("TOTEACHERSTUDENTANSWER `"+sn+'`'+seatNum+'`'+answer+"\n");
            }
    }

    private void setStudentFlags(boolean f1,boolean f2,boolean f3,boolean f4,boolean f5)
    {
	// Parameter order is share create, share join, review create, review see, review evaluate.
	shareAllowCreate=f1;
	shareAllowJoin=f2;
	reviewAllowCreate=f3;
	reviewAllowSee=f4;
	reviewAllowEvaluate=f5;

	// Evaluation needs seeing, so evaluate true forces see true: flags (see false, evaluate true)
	// end with both true.
	if (reviewAllowEvaluate)
	    reviewAllowSee=true;

	debugOut("server setting student flags to "+f1+" "+f2+" "+f3+" "+f4+" "+f5);

	// The new flags are sent to every student and every teacher.
	for (int i=0;i<studentListeners.size();++i)
	    {
		sendCurrentFlagsToStudent(studentListeners.get(i));
	    }

	for (int i=0;i<teacherListeners.size();++i)
	    {
		sendCurrentFlagsToTeacher(teacherListeners.get(i));
	    }

    }

    private void disableAnswers(String teacherName,int flag)
    {
	// Any flag other than 0 disables answers, and the raw flag is sent on, so 2 disables and sends
	// 2.
	if (flag==0)
	    {
		disableAnswers=false;
	    }
	else
	    {
		disableAnswers=true;
	    }
	sendToStudents("TOSTUDENTDISABLEANSWERS `"+flag+"\n");

	sendToTeachers("TOTEACHERDISABLEANSWERS `"+flag+"\n");
    }

    private void enableAnswers()
    {
	// Students get an enable line while teachers get a disable line of 0.
	disableAnswers=false;
	sendToStudents("TOSTUDENTSENABLEANSWERS \n");
	sendToTeachers("TOTEACHERDISABLEANSWERS `0\n");
    }

    private void hideStudentReviewWindows()
    {

	// Sent only to students connected now.
	for (int i=0;i<studentListeners.size();++i)
	    {
		studentListeners.get(i).send("TOSTUDENTHIDEREVIEWWINDOWS \n");
	    }
    }

    private void hideStudentShareWindows()
    {
	for (int i=0;i<studentListeners.size();++i)
	    {
		studentListeners.get(i).send("TOSTUDENTHIDESHAREWINDOWS \n");
	    }
    }

    private void setStudentTraceType(int action,String username)
    {
	debugOut("Server must set trace type for one using "+
		 "action="+action+
		 ", username="+username);


	// The action goes to the one named student.
	String command="TOSTUDENTSETTRACETYPE `"+action+"\n";
	sendToStudent(username,command);
    }

    private void setTraceType(int which,int action)
    {
	debugOut("Server must set trace type using "+which+" and "+action);
	// 5 sets the server, 6 the teachers, 7 the students; any other value does nothing.
	if (which==5)
	    setTraceTypeServer(action);
	else if (which==6)
	    setTraceTypeTeachers(action);
	else if (which==7)
	    setTraceTypeStudents(action);
    }

    private void showStudentTrace(String username)
    {
	sendToStudent(username,"TOSTUDENTSHOWTRACE \n");
    }

    private void setTraceTypeServer(int action)
    {
	// Only logged; nothing else changes for the server.
	debugOut("Server setting trace type for server to "+action);
    }

    private void setTraceTypeTeachers(int action)
    {
	// Only logged; no line is sent to teachers.
	debugOut("Server setting trace type for teachers to "+action);
    }

    private void setTraceTypeStudents(int action)
    {
	debugOut("Server setting trace type for students to "+action);
	// Every student gets the same action.
	String command="TOSTUDENTSETTRACETYPE `"+action+"\n";
	sendToStudents(command);
    }

    private void releaseBarrier()
    {
	// Releases only the first unreleased barrier found; the teacher must send again for the next
	// one.
	Query q=findUnreleasedBarrier();
	if (q==null)
	    return;
	q.setBarrierReleased(true);
	debugOut("Barrier has been released");

    }

    private Query findUnreleasedBarrier()
    {
	if (currentQuery==null)
	    return null;

	int sn=currentQuery.serialNumber;
	int pos;
	// The search starts at the current query's position; if it is not saved, nothing is found.
	for (pos=0;pos<savedQueries.size();++pos)
	    {
		if (savedQueries.get(pos).serialNumber==sn)
		    break;
	    }
	if (pos>=savedQueries.size())
	    {
		return null;
	    }

	// A query of type 6 ends the search with null; otherwise the first teacher barrier not yet
	// released is returned.
	for (int i=pos;i<savedQueries.size();++i)
	    {
		if (savedQueries.get(i).getQueryType()==6)
		    return null;
		if (savedQueries.get(i).isTeacherBarrier())
		    {
			if (!savedQueries.get(i).getBarrierReleased())
			    {
				debugOut("Found unreleased barrier");
				return savedQueries.get(i);
			    }
		    }
	    }
	debugOut("No unreleased barriers");
	return null;
    }

    private int getUnreleasedBarrierCount()
    {
	if (currentQuery==null)
	    return 0;

	// Same range as findUnreleasedBarrier, but it counts every unreleased teacher barrier before a
	// type 6 query.
	int sn=currentQuery.serialNumber;
	int pos;
	for (pos=0;pos<savedQueries.size();++pos)
	    {
		if (savedQueries.get(pos).serialNumber==sn)
		    break;
	    }
	if (pos>=savedQueries.size())
	    {
		return 0;
	    }

	int count=0;

	for (int i=pos;i<savedQueries.size();++i)
	    {
		if (savedQueries.get(i).getQueryType()==6)
		    break;
		
		if (savedQueries.get(i).isTeacherBarrier())
		    {
			if (!savedQueries.get(i).getBarrierReleased())
			    ++count;
		    }
	    }

	debugOut("Number of unrelease barriers: "+count);

	return count;
    }

        private void handleTeacherLine(String line) {


            // Parses once and dispatches on the exact command text, which includes its trailing
            // space.
            TransmissionInfo info = new TransmissionInfo(line);
            DebugTrace.trace("from teacher", "" + teacherId, info.descriptor());

             // Kept only for diagnosis.
             lastTeacherCommand = info.command;
             teacherCommandCount++;

            if (info.command.equals("TEACHERINFO ")) {
                handleTeacherCommandInfo(info.serialNumber, false);
                return;

            } else if (info.command.equals("TEACHERSEATOFFSET ")) {
                // The seat offset is applied to teacher clients only during a resume.
                if (playbackResumeFlag) {
                    TeacherClient.setSeatOffset(info.serialNumber);
                }

            } else if (info.command.equals("TEACHERCONSOLIDATETEACHERS ")) {
                // The line's own teacher name is passed to every saved query.
                handleConsolidateTeachers(username);

            } else if (info.command.equals("TEACHERCONSOLIDATEASSISTANTS ")) {
                handleConsolidateAssistants(username);

            } else if (info.command.equals("TEACHERINFOALL ")) {
                handleTeacherCommandInfo(info.serialNumber, true);
                return;

            } else if (info.command.equals("TEACHERPING ")) {
                return;

            } else if (info.command.equals("TEACHERDEFAULTEMAILDOMAIN ") ||
                      info.command.equals("TEACHEREMAILSENDER ")) {
                // ignored

            } else if (getSurveyQueriesActive() &&
                    handleTeacherLineQueryActive(info)) {
                    // Do nothing

            } else if (info.command.equals("TEACHERQUESTIONNEXT ") ||
                      info.command.equals("TEACHERQUESTIONPREVIOUS ") ||
                      info.command.equals("TEACHERUPDATEQUESTION ")) {
                handleAbsoluteQuestionRequest(info);


            } else if (info.command.equals("TEACHERNAMEQUESTION ")) {
                // Exactly one token, the query name.
                if (info.tokens.size() != 1) {
                    return;
                }
                handleAbsoluteQuestionNameRequest(info.tokens.get(0));


            } else if (info.command.equals("TEACHERUPDATE ")) {
                updateTeacherStatistics(this, false);

            } else if (info.command.equals("TEACHERFORCEREVIEW ")) {
                updateTeacherStatistics(this, false);

            } else if (info.command.equals("TEACHERFORCEREFRESH ")) {
                resetTeacherStatistics(this);

            } else if (info.command.equals("TEACHERUPDATECURRENTSHARES ")) {
                updateCurrentShares(this);

            } else if (info.command.equals("TEACHERUPDATESUBMITTEDSHARES ")) {
                updateSubmittedShares(this);

            } else if (info.command.equals("TEACHERSETTRACETYPE ")) {
                // Needs two tokens; the serial number says which group and token 1 the action.
                if (info.tokens.size() != 2) {
                    return;
                }

                setTraceType(info.serialNumber, info.getNumber(1));

            } else if (info.command.equals("TEACHERSETSTUDENTTRACETYPE ")) {
                if (info.tokens.size() != 2) {
                    return;
                }

                setStudentTraceType(info.serialNumber, info.tokens.get(1));

            } else if (info.command.equals("TEACHERSHOWSTUDENTTRACE ")) {
                if (info.tokens.size() != 1) {
                    return;
                }

                showStudentTrace(info.tokens.get(0));

            } else if (info.command.equals("TEACHERGETTRACELISTS ")) {

                // Lists the username of every connected student.
                StringBuilder sb = new StringBuilder();
                String command = "TOTEACHERSTUDENTTRACELIST ";
                sb.append(command);

                for (int i = 0; i < studentListeners.size(); i++) {
                    sb.append("`" + studentListeners.get(i).getUsername());
                }

                teacherSend(sb.toString() + "\n");


            } else if (info.command.equals("TEACHERGETHELPREQUESTLIST ")) {
                sendHelpRequestList();

            } else if (info.command.equals("TEACHERGETALLQUERIES ")) {
                getAllQueries(teacherId);

            } else if (info.command.equals("TEACHERSETHELPREQUESTTYPE ")) {

                // A wrong token count is only logged, and the branch still reads tokens 0 and 1.
                if (info.tokens.size() != 2) {
                    debugOut("Wrong size for tokens in Set help request type");
                }

                int type = info.getNumber(1);

                debugOut("User is " + info.tokens.get(0) + " and type is " + type);

                // type 2 removes the entry
                if (type == 2) {
                    removeHelpRequestListEntry(info.tokens.get(0));
                } else {
                    setHelpRequestListEntryType(info.tokens.get(0), type);
                }

            } else if (info.command.equals("TEAHCERSETSTUDENTFLAGS ")) {

                // share create, share join, review create, review see, review evaluate

                setStudentFlags(info.getNumber(0) == 1,
                                info.getNumber(1) == 1,
                                info.getNumber(2) == 1,
                                info.getNumber(3) == 1,
                                info.getNumber(4) == 1);


            } else if (info.command.equals("TEACHERDISABLEANSWERS ")) {
                disableAnswers(username, info.serialNumber);

            } else if (info.command.equals("TEACHERSTARTINGNEWQUERY ")) {
                enableAnswers();

            } else if (info.command.equals("TEACHERNOREVIEWS ")) {
                // Keeps share flags, turns review flags off and closes review windows.
                setStudentFlags(shareAllowCreate, shareAllowJoin, false, false, false);
                hideStudentReviewWindows();

            } else if (info.command.equals("TEACHERNOSHARES ")) {
                // Keeps review flags, turns share flags off and closes share windows.
                setStudentFlags(false, false, reviewAllowCreate, reviewAllowSee, reviewAllowEvaluate);
                hideStudentShareWindows();

            } else if (info.command.equals("TEACHERSTUDENTNAME ")) {

                // Needs login and full name; the first full name given for a login is kept.
                if (info.tokens.size() != 2) {
                    return;
                }
                String login = info.tokens.get(0);
                String fullName = info.tokens.get(1);

                addStudentName(login, fullName);

            } else if (info.command.equals("TEACHERGETSTDENTANSWERFORREVIEW ")) {

                int sn = info.serialNumber;
                // Token 1 holds the student name or a bracketed answer position.
                String studentName = info.tokens.get(1);

                String result = getStudentAnswerAndReview(sn, studentName, "teacher" + teacherId);
                debugOut("COMMAND_TEACHER get student answer for review command is " + result);
                if (result == null) {
                    return;
                }

                teacherSend(result);


            } else if (info.command.equals("TEACHEREXPORTANSWER ")) {

                int sn = info.serialNumber;
                String studentName = info.tokens.get(1);
                Query thisQuery = findSavedQueryGivenSerialNumber(sn);

                if (thisQuery == null) {
                    return;
                }

                StudentResponse response = thisQuery.getStudentResponse(studentName);
                if (response == null) {
                    return;
                }

                String result = response.getString();
                if (result == null) {
                    return;
                }

                // Query type 3 is sent with code flag 1; the line has no newline, which
                // teacherSend adds.
                int codeFlag = 0;
                if (thisQuery.getQueryType() == 3) {
                    codeFlag = 1;
                }

                teacherSend("TOTEACHEREXPORTANSWER `" +
                        codeFlag + "`" + studentName + "`" + result);


            } else if (info.command.equals("TEACHERTOGLEREVIEW ")) {

                if (info.tokens.size() > 0) {
                    // Without a name the toggle is ignored.
                    handleToggleReview(info.tokens.get(0));
                }


            }  else if (info.command.equals("TEACHERSURVEYSTART ")) {

                debugOut("Got Survey start with tokens " + info.tokens.size());
                // Starting a survey clears the current query, so the next reset query becomes the
                // survey's first.
                setSurveyActive(true);
                currentQuery = null;


                if (info.tokens.size() == 0) {
                    return;
                }
                surveyName = info.tokens.get(0);
                // An empty survey name becomes "unnamed".
                if (surveyName.length() == 0) {
                    surveyName = "unnamed";
                }


                int oldSurveySerialNumber = checkForPreviousSurvey(surveyName);
                debugOut("teacher oldSurveySerialNumber is " + oldSurveySerialNumber);
                // A name already started reopens that survey: its first saved query becomes
                // current, resets are ignored until the next survey end, and creation mode is
                // turned off while survey navigation stays on.
                if (oldSurveySerialNumber != -1) {
                    int pos = findSavedQueryPositionGivenSerialNumber(oldSurveySerialNumber);

                    if (pos == -1) {
                        return;
                    }
                    Query query = savedQueries.get(pos);
                    currentQuery = query;
                    currentSerialNumber = query.serialNumber;

                    debugOut("Found query at position " + pos);

                    ignoreTeacherResets = true;
                    setSurveyActive(false);

                    String startString;


                    startString = "TOSTUDENTSURVEYSTART `" + surveyName + "`" +
                                  "\n";
                    debugOut("server sending COMMAND_TO_STUDENT_SURVEY_START");
                    sendToStudents(startString);

                    startString = "TOTEACHERSURVEYSTART `" + surveyName + "`" +
                                  "\n";
                    sendToTeachers(startString);

                    sendToStudents("TOSTUDENTSURVEYFIRST `" + query.serialNumber + "\n");
                    sendToTeachers("TOTEACHERSURVEYFIRST `" + query.serialNumber + "\n");

                    currentQuery = query;

                    // Size and barrier counts are worked out from the reopened query, which is now
                    // current.
                    String surveySizeString = "TOSTUDENTSURVEYSIZE `" + getSurveySize() + "\n";
                    sendToStudents(surveySizeString);

                    surveySizeString = "TOTEACHERSURVEYSIZE `" + getSurveySize() + "\n";
                    sendToTeachers(surveySizeString);

                    int unreleasedCount = getUnreleasedBarrierCount();
                    sendToTeachers("TOTEACHERUNRELEASEDBARRIER `" +
                                   unreleasedCount + "\n");

                    String clientString = query.getStudentSetupString(false, false, false);
                    sendToStudents(clientString);

                    sendSetupToTeachers(query, currentSerialNumber, connectedHistoryList.size());
                }

            } else if (info.command.equals("TEACHERSURVEYEND ")) {

                // The first survey end after a reopen only lifts the reset block; the survey
                // remains open for navigation.
                if (ignoreTeacherResets) {
                    ignoreTeacherResets = false;
                    return;
                }
                setSurveyActive(false);

            }  else if (info.command.equals("TEACHERCONTINUEQUERYOLD ")) {

                // Reuses the saved query object and its serial number, so earlier answers stay
                // with it.
                if (info.tokens.size() == 0) {
                    return;
                }
                String name = info.tokens.get(0);
                Query query = findSavedQueryGivenName(name);
                if (query == null) {
                    return;
                }

                currentQuery = query;
                currentSerialNumber = currentQuery.serialNumber;

                ClassqueDebug.logLineServer("Q " + currentSerialNumber);

                String clientString = currentQuery.getStudentSetupString(false, false, false);
                sendToStudents(clientString);

                sendSetupToTeachers(currentQuery, currentSerialNumber, connectedHistoryList.size());
                updateTeacherStatistics(false);

           } else if (info.command.equals("TEACHERRESETQUERYOLD ")) {

                // Makes a copy with a fresh serial number, so answers start empty; it is logged as
                // a new query and its save line goes to all teachers.
                if (info.tokens.size() == 0) {
                    return;
                }
                String name = info.tokens.get(0);
                Query query = findSavedQueryGivenName(name);
                if (query == null) {
                    return;
                }

                currentQuery = getNewServerQuery(query);
                serverStateLog.logNewQuery(currentQuery);

                ClassqueDebug.logLineServer("Q " + currentSerialNumber);

                String clientString = currentQuery.getStudentSetupString(false, false, false);
                sendToStudents(clientString);

                clearForceReview();
                sendSetupToTeachers(currentQuery, currentSerialNumber, connectedHistoryList.size());

                sendToTeachers(currentQuery.makeSaveLine() + "\n");

            } else if (info.command.equals("TEACHERREVIEW ")) {

                // Only this teacher gets the setup and statistics for the named query.
                if (info.tokens.size() == 0) {
                    return;
                }
                String name = info.tokens.get(0);
                Query query = findSavedQueryGivenName(name);
                debugOut("Review query is " + query);
                if (query == null) {
                    return;
                }


                debugOut("Review query from survey: " + query.isSurveyQuery());

                String teacherString = query.getTeacherSetupString(query.serialNumber,
                                               connectedHistoryList.size(), responseDetailType);

                teacherSend(teacherString);

                teacherString = query.getStatisticsString(connectedHistoryList.size(), responseDetailType,
                                    wrapReviews, showEvaluations, useReviews, "teacher" + teacherId, reviewerType, forceReview,
                                        false);

                teacherSend(teacherString);

            } else if (info.command.equals("TEACHERREVIEWSEND ")) {

                // Serial number is the response, token 1 grade, token 2 correction, and text from
                // token 3; the reviewer type is this teacher's.
                handleReceiveReview(info.serialNumber,
                                    info.makeStringFromRemaining(3),
                                    "teacher" + teacherId,
                                    reviewerType,
                                    1,
                                    info.getNumber(1),
                                    info.getNumber(2),
                                    true);


            } else if (info.command.equals("TEACHERRESPONSEINAPPROPRIATE ")) {
                // Every teacher is asked to refresh, since statistics change when a response is
                // removed.
                handleInappropriateResponse(info.serialNumber);
                 sendToTeachers("TOTEACHERFORCEREFRESH \n");


            } else if (info.command.equals("TEACHERREVIEWGRADESEND ")) {
                    debugOut("This is now only for change in grade type");
                    debugOut("got " + info.descriptor());



                    // Token 1 names the student or answer position and token 2 the new grade.
                    int sn = info.serialNumber;
                    String uname = info.tokens.get(1);
                    int grade = info.getNumber(2);
                    changeReviewGrade(sn, uname, grade);


            } else if (info.command.equals("TEACHERREVIEWCORRECTIONSEND ")) {
                    debugOut("This is now only for change in correction type");
                    debugOut("got " + info.descriptor());



                    // Same layout as the grade change, with token 2 as the correction type.
                    int sn = info.serialNumber;
                    String uname = info.tokens.get(1);
                    int correctionType = info.getNumber(2);
                    changeReviewCorrectionType(sn, uname, correctionType);


            } else if (info.command.equals("TEACHERRESETQUERY ")) {

                // Queries resent while a reopened survey is active are dropped.
                if (ignoreTeacherResets) {
                    debugOut("Ignoring teacher reset command");
                    return;
                }


                clearForceReview();
                // The query is saved and gets its serial number before the survey check, so survey
                // queries also use up serial numbers.
                Query query = getNewServerQuery(info);
                if (query == null) {
                    debugOut("Got invalid query from teacher");
                    return;
                }


                if (getSurveyActive()) {
                    debugOut("Got query while survey active");
                    // A query joins the survey led by the current query; the first survey query is
                    // its own lead, and only then is a new survey logged.
                    query.setSurveyQuery(currentQuery);
                    query.setSurveyName(surveyName);
                    if (query.serialNumber == query.getSurveySerialNumber()) {
                        serverStateLog.logNewSurvey(query.serialNumber, surveyName);
                    }
                }

                serverStateLog.logNewQuery(query);

                if (getSurveyActive()) {

                    debugOut("Survey query with current " + currentQuery);
                    // With no current query this is the survey's first query: students and
                    // teachers are told, it becomes current, and the survey name is recorded for
                    // reopening.
                    if (currentQuery == null) {

                         String startString;


                        startString = "TOSTUDENTSURVEYSTART `" + surveyName + "`" +
                                      "\n";
                        sendToStudents(startString);

                        startString = "TOTEACHERSURVEYSTART `" + surveyName + "`" +
                                "\n";

                        sendToTeachers(startString);


                        sendToStudents("TOSTUDENTSURVEYFIRST `" + query.serialNumber + "\n");
                        sendToTeachers("TOTEACHERSURVEYFIRST `" + query.serialNumber + "\n");

                        currentQuery = query;

                        startedSurveyList.add(new StringInt(surveyName, query.serialNumber));

                        ClassqueDebug.logLineServer("Q " + currentSerialNumber);

                        String clientString = query.getStudentSetupString(false, false, false);
                        sendToStudents(clientString);

                        sendSetupToTeachers(query, currentSerialNumber, connectedHistoryList.size());
                        sendToTeachers(query.makeSaveLine() + "\n");



                    } else {
                        // Later survey queries are only saved and announced to teachers; students
                        // move to them by navigating.
                        ClassqueDebug.logLineServer("Q " + currentSerialNumber);
                        sendToTeachers(query.makeSaveLine() + "\n");
                    }

                   // Size and barrier counts are resent after every survey query.
                   String surveySizeString = "TOTEACHERSURVEYSIZE `" + getSurveySize() + "\n";
                   sendToTeachers(surveySizeString);
                   int unreleasedCount = getUnreleasedBarrierCount();
                   sendToTeachers("TOTEACHERUNRELEASEDBARRIER `" +
                                   unreleasedCount + "\n");

                   surveySizeString = "TOSTUDENTSURVEYSIZE `" + getSurveySize() + "\n";
                    sendToStudents(surveySizeString);

                    return;

                }


                // A normal query ends any survey navigation still running.
                if (getSurveyQueriesActive()) {
                   sendToStudents("TOSTUDENTSURVEYEND \n");
                   sendToTeachers("TOTEACHERSURVEYEND \n");
                   endSurveyQueries();
                }


                currentQuery = query;
                ClassqueDebug.logLineServer("Q " + currentSerialNumber);

                String clientString = query.getStudentSetupString(false, false, false);
                sendToStudents(clientString);

                sendSetupToTeachers(query, currentSerialNumber, connectedHistoryList.size());
                sendToTeachers(query.makeSaveLine() + "\n");


             } else if (info.command.equals("TEACHERRESPONSEHISTOURYSTART ")) {

                if (info.tokens.size() == 0) {
                    return;
                }
                String login = info.tokens.get(0);


                // Answers by this login across all saved queries, sorted in StudentResponse's
                // natural order.
                ArrayList<StudentResponse> list = new ArrayList<StudentResponse>();

                for (int i = 0; i < savedQueries.size(); i++) {
                    savedQueries.get(i).appendResponsesByLogin(login, list);
                }

                Collections.sort(list);

                teacherSend("TOTEACHERRESPONSEHISTORYSTART \n");
                for (int i = 0; i < list.size(); i++) {
                    teacherSend("TOTEACHERRESPONSEHISTORY `" +
                                list.get(i).getTokenDescriptor() + "\n");
                }

                teacherSend("TOTEACHERRESPONSEHISTORYEND `" + login + "\n");

            } else if (info.command.equals("TEACHERREMOVESTUDENT ")) {
                // Token 1 equal to "true" also closes the student's window.
                removeStudent(info.tokens.get(0), "true".equals(info.tokens.get(1)));


            } else if (info.command.equals("TEACHERADDSTUDENT ")) {


                if (info.tokens.size() != 2) {
                    return;
                }

                // A student already connected under this name is not added again.
                for (int i = 0; i < studentListeners.size(); i++) {
                    if (studentListeners.get(i).username.equals(info.tokens.get(1))) {
                        return;
                    }
                }

                // Any removed entry is dropped first so the student is not listed twice; the
                // serial number is passed as the second argument to SimulationMain.addStudent.
                deleteRemovedStudentListener(info.tokens.get(1));


                SimulationMain.addStudent(info.tokens.get(1), info.serialNumber);

            } else if (info.command.equals("TEACHERHIDESTUDENT ")) {
                debugOut("Server got COMMAND_TEACHER_HIDE_STUDENT with size " + info.tokens.size());


                if (info.tokens.size() != 2) {
                    return;
                }

                // Token 1 is sent to the student as the new visibility.
                sendToStudent(info.tokens.get(0),
                              "TOSTUDENTSETVISIBILITY `" +
                              info.tokens.get(1) + "\n");


            } else if (info.command.equals("TEACHERSETSTUDENTVISIBITILITYALL ")) {

                if (info.tokens.size() != 1) {
                    return;
                }

                // The single token goes to every connected student.
                for (int i = 0; i < studentListeners.size(); i++) {
                    sendToStudent(studentListeners.get(i).username,
                              "TOSTUDENTSETVISIBILITY `" +
                              info.tokens.get(0) + "\n");
                }

                return;


            } else if (info.command.equals("TEACHERSTARTDISCUSSION ")) {

                int querySn = info.serialNumber;
                // Only positive serial numbers are used; the debug log line is written even if no
                // saved query matches.
                if (querySn <= 0) {
                    return;
                }


                Query q = findSavedQueryGivenSerialNumber(querySn);

                if (q != null) {
                    q.setDiscussionStarted(true);
                    sendToStudents("TOSTUDENTFORCEREFRESH `" + querySn + "\n");
                }

                ClassqueDebug.logLineServer("Z " + querySn);


            } else if (info.command.equals("TEACHERSTARTPLAYBACKFILE ")) {

                startPlayback(info.tokens.get(0));

            } else if (info.command.equals("TEACHERSTARTPLAYBACKRESUMEFILE ")) {
                // Needs directory, course name and base date.
                if (info.tokens.size() != 3) {
                    debugOut("Playback resume requires 3 tokens");
                    return;
                }
                startPlaybackResume(info.tokens.get(0), info.tokens.get(1), info.tokens.get(2));

            } else if (info.command.equals("TEACHERGREETING ")) {

                String greeting = info.makeStringFromRemaining(0);
                greeting = greeting.replace('`', '\n');

            } else if (info.command.equals("TEACHERRELEASEBARRIER ")) {
                debugOut("Must handle release barrier command");

                // Teachers get the new unreleased count after every release.
                releaseBarrier();

                int unreleasedCount = getUnreleasedBarrierCount();
                sendToTeachers("TOTEACHERUNRELEASEDBARRIER `" +
                                unreleasedCount + "\n");

            } else if (info.command.equals("TEACHERGETJOINSHARELIST ")) {
                StringBuilder commandList = new StringBuilder();

                commandList.append("TOTEACHERJOINSHARELIST `" +
                                   info.serialNumber);

                for (int i = 0; i < shareList.size(); i++) {
                    ShareData shareData = shareList.get(i);


                    // Lists only shares this teacher has not joined yet.
                    if (!shareData.isTeacherJoined(teacherId)) {
                       commandList.append("`" + shareData.owner + "`" +
                               shareData.name);
                    }
                }

                debugOut("Sending join share list to teacher: " + commandList.toString());
                teacherSend(commandList.toString() + "\n");
                return;



            } else if (info.command.equals("TEACHERGETINVITELIST ")) {

                if (info.tokens.size() != 3) {
                    return;
                }
                int inviteListCount = 0;
                String owner = info.tokens.get(1);
                String shareName = info.tokens.get(2);
                ShareData sd = findShareFromName(owner, shareName);
                if (sd == null) {
                    debugOut("Cannot find share with name " + shareName);
                    return;
                }

                StringBuilder sb = new StringBuilder();

                debugOut("Number of student listeners is " + studentListeners.size());

                sb.append("TOTEACHERINVITELIST `" + info.serialNumber);
                for (int i = 0; i < studentListeners.size(); i++) {
                    String thisUser = studentListeners.get(i).username;
                    // The owner, invited students and existing members are left out; the rest are
                    // listed by full name.
                    if (owner.equals(thisUser)) {
                        debugOut("  Not including owner: " + thisUser);
                    } else if (sd.checkInvited(thisUser)) {
                        debugOut("  Not including invited " + thisUser);
                    } else if (sd.checkUser(thisUser)) {
                        debugOut("  Not including checked " + thisUser);
                    } else {
                        inviteListCount++;
                        sb.append("`" + loginToFull(studentListeners.get(i).username));
                    }
                }

                debugOut("Number of students in invite list: " + inviteListCount);

                debugOut("Sending invite list to teacher: " + sb.toString());
                teacherSend(sb.toString() + "\n");
                return;

            } else if (info.command.equals("TEACHERSETSHAREOWNER ")) {

                if (info.tokens.size() != 3) {
                    return;
                }
                String owner = info.tokens.get(0);
                String shareName = info.tokens.get(1);
                // The new owner arrives as a full name and is turned into a login.
                String newOwner = fullToLogin(info.tokens.get(2));

                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }

                // An existing share with this name under the new owner blocks the change.
                if (findShareFromName(newOwner, shareName) != null) {
                    System.out.println("A share already exists with this name for new owner");
                    return;
                }

                int index = shareList.indexOf(shareData);
                if (index == -1) {
                    debugOut("Cannot find share data in list");
                    return;
                }

                // The copy takes the old share's place at the same index, so list order is kept.
                ShareData newShareData = shareData.duplicateOwner(newOwner);
                shareList.set(index, newShareData);

                // the new owner is no longer a user; the old owner becomes one
                newShareData.removeUser(newOwner);
                newShareData.forceAddUser(owner);

                debugOut("Server must set new owner for " + owner + ":" +
                          shareName + " to " + newOwner);

                // send the change of owner to the new owner, the users and the teachers

                String subCommand = "`" + owner + "`" +
                                    shareName + "`" + newOwner + "\n";

                sendToStudent(newOwner, "TOSTUDENTCHANGESHAREOWNER " + subCommand);

                String[] sList = newShareData.getUserList();
                for (int i = 0; i < sList.length; i++) {
                    sendToStudent(sList[i], "TOSTUDENTCHANGESHAREOWNER " + subCommand);
                }

                int[] tList = newShareData.getTeacherList();
                for (int i = 0; i < tList.length; i++) {
                    sendToTeacher(tList[i], "TOTEACHERCHANGESHAREOWNER " + subCommand);
                }

                return;


            } else if (info.command.equals("TEACHERSUBMITSHARE ")) {

                if (info.tokens.size() != 2) {
                    return;
                }
                String owner = info.tokens.get(0);
                String shareName = info.tokens.get(1);

                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }

                // Teacher submissions are logged with type 1; student submissions use 0.
                serverStateLog.logSubmitShare(shareData, username, 1);
                shareData.setLogged();
                sendShareSubmitted(shareData);

            } else if (info.command.equals("TEACHERGETREMOVELIST ")) {

                if (info.tokens.size() != 3) {
                    return;
                }
                // A serial number of 2 also lists this teacher among the share's teachers.
                int which = info.serialNumber;

                String owner = info.tokens.get(1);
                String shareName = info.tokens.get(2);

                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }

                StringBuilder sb = new StringBuilder();

                String[] inviteList = shareData.getInviteList();

                // Sends two lines in one write: the invite list, then the user list.
                sb.append("TOTEACHERREMOVEINVITELIST `" + owner +
                          "`" + shareName + "`");
                for (int i = 0; i < inviteList.length; i++) {
                    sb.append(loginToFull(inviteList[i]) + "`");
                }

                sb.append("\n");

                sb.append("TOTEACERREMOVEUSERLIST `" + which +
                          "`" + owner + "`" + shareName);


                int[] teacherList = shareData.getTeacherList();
                for (int i = 0; i < teacherList.length; i++) {
                    // with which == 2 this teacher is listed too
                    if (which == 2 || teacherList[i] != teacherId) {
                        sb.append("`" + teacherIdToName(teacherList[i]));
                    }
                }

                String[] userList = shareData.getUserList();
                for (int i = 0; i < userList.length; i++) {
                    sb.append("`" + loginToFull(userList[i]));
                }

                teacherSend(sb.toString() + "\n");
                return;

            } else if (info.command.equals("TEACHERGETADDLIST ")) {

                if (info.tokens.size() != 3) {
                    return;
                }
                String owner = info.tokens.get(1);
                String shareName = info.tokens.get(2);

                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }

                // simply create list of all students except for those in user list + owner

                StringBuilder sb = new StringBuilder();

                sb.append("TOTEACHERADDLIST `" + info.serialNumber);


                // Every connected student except the owner and existing members.
                for (int i = 0; i < studentListeners.size(); i++) {
                    String thisUser = studentListeners.get(i).username;
                    if (!owner.equals(thisUser) && !shareData.checkUser(thisUser)) {
                        sb.append("`" + loginToFull(studentListeners.get(i).username));
                    }
                }

                teacherSend(sb.toString() + "\n");
                return;


            } else if (info.command.equals("TEACHERJOINSHARE ")) {

                if (info.tokens.size() != 3) {
                    return;
                }
                String owner = info.tokens.get(1);
                String shareName = info.tokens.get(2);


                ShareData sd = findShareFromName(owner, shareName);

                if (sd == null) {
                    return;
                }

                debugOut("Found share data");
                // This teacher joins and is sent the share with its submit tooltip.
                sd.addTeacher(teacherId);
                debugOut("Number of teachers now " + sd.getTeacherList().length);

                teacherSend("TOTEACHERJOINSHARE `" + info.serialNumber + "`" +
                            owner + "`" + shareName + "`" +
                            sd.getSubmitTooltip() + "`" + "\n");


            } else if (info.command.equals("TEACHERCREATESHARE ")) {
                debugOut("Server got create share: " + info.descriptor());

                if (info.tokens.size() != 2) {
                    return;
                }
                // owner is this teacher
                String user = teacherIdToName(teacherId);
                String shareName = info.tokens.get(1);

                // A second share with the same name is refused with a duplicate reply.
                if (findShareFromName(user, shareName) != null) {
                    teacherSend("TOTEACHERDUPLICATESHARE  `" +
                                info.serialNumber + "`" + shareName + "\n");
                    return;
                }

                ShareData shareData = new ShareData(user, shareName);

                addShare(shareData);

                shareData.addTeacher(teacherId);

                teacherSend("TOTEAHCERCRNEWSHARE `" +
                            info.serialNumber + "`" + shareName +
                            "\n");



            } else if (info.command.equals("TEACHERSHAREDESTROY ")) {

                if (info.tokens.size() != 2) {
                    return;
                }
                String owner = info.tokens.get(0);
                String shareName = info.tokens.get(1);

                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }

                // Removed from the list first, then the owner, members and joined teachers are
                // told.
                removeShare(shareData);

                String[] userList = shareData.getUserList();
                int[] teacherList = shareData.getTeacherList();

                sendToStudent(owner, "TOSTUDENTSHAREKILL `" +
                                        owner + "`" + shareName + "\n");

                for (int i = 0; i < userList.length; i++) {
                    sendToStudent(userList[i], "TOSTUDENTSHAREKILL `" +
                                  owner + "`" + shareName + "\n");
                }


                for (int i = 0; i < teacherList.length; i++) {
                    sendToTeacher(teacherList[i], "TOTEACHERSHAREKILL `" +
                                        owner + "`" + shareName + "\n");
                }

            } else if (info.command.equals("TEACHERLOGALLSHARES ")) {


                // Each share is marked logged, announced and written to the state log.
                for (int i = 0; i < shareList.size(); i++) {
                    ShareData shareData = shareList.get(i);
                    shareData.setAllLogged();
                    sendShareSubmitted(shareData);

                    serverStateLog.logSubmitShare(shareData, username, 1);

                }

            } else if (info.command.equals("TEACHERINVITEUSER ")) {
                // for server, this just adds user to invite list

                if (info.tokens.size() != 3) {
                    return;
                }
                String owner = info.tokens.get(0);
                String shareName = info.tokens.get(1);
                String user = info.tokens.get(2);

                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }

                // The user arrives as a full name and is stored as a login.
                user = fullToLogin(user);
                shareData.addInvite(user);

            } else if (info.command.equals("TEACHERREMOVESHAREUSER ")) {

                if (info.tokens.size() != 3) {
                    return;
                }
                String owner = info.tokens.get(0);
                String shareName = info.tokens.get(1);
                String user = info.tokens.get(2);
                user = fullToLogin(user);

                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }

                // Names of the form teacherN or assistantN are sent to that teacher id; everyone
                // else is treated as a student.
                shareData.removeUser(user);

                // remember, this might be a teacher!

                int id = userToTeacherId(user);
                if (id == -1) {
                    sendToStudent(user, "TOSTUDENTSHAREKILL `" +
                                  owner + "`" + shareName + "\n");
                } else {
                    sendToTeacher(id, "TOTEACHERSHAREKILL `" +
                                  owner + "`" + shareName + "\n");
                }


            } else if (info.command.equals("TEACHERREMOVESHAREUSERS ")) {

                System.out.println("Remove users tokens: " + info.tokens.size());

                if (info.tokens.size() != 2) {
                    return;
                }
                String owner = info.tokens.get(0);
                String shareName = info.tokens.get(1);

                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }

                // The member list is taken before it is emptied so those students can be told.
                String[] users = shareData.getUserList();
                debugOut("Number of users: " + users.length);


                shareData.removeAllUsers();

                String command = "TOSTUDENTSHAREKILL `" +
                                  owner + "`" + shareName + "\n";

                sendToStudent(owner, command);
                for (int i = 0; i < users.length; i++) {
                    sendToStudent(users[i], command);
                }

            } else if (info.command.equals("TEACHERREMOVEALLSHAREUSERS ")) {


                // The owner and members of each share get a kill line, then the share's members
                // are emptied.
                for (int i = 0; i < shareList.size(); i++) {
                    ShareData shareData = shareList.get(i);
                    String command = "TOSTUDENTSHAREKILL `" +
                                      shareData.owner + "`" + shareData.name + "\n";

                    System.out.print("Command to send to all users: " + command);

                    String[] users = shareData.getUserList();
                    debugOut("Number of users to send to: " + users.length);

                    sendToStudent(shareData.owner, command);

                    for (int j = 0; j < users.length; j++) {
                        sendToStudent(users[j], command);
                    }

                    shareData.removeAllUsers();
                }

                return;



            } else if (info.command.equals("TEACHERSENDCHAT ")) {

                if (info.tokens.size() < 3) {
                    return;
                }
                // Token 0 is passed on unchanged; the chat is stored with this teacher's username.
                String idString = info.tokens.get(0);   // just pass to other end point
                String owner = info.tokens.get(1);
                String shareName = info.tokens.get(2);
                String contents = info.makeStringFromRemaining(3);


                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }

                shareData.addToChat(username, contents);

                String userList[] = shareData.getUserList();
                int teacherList[] = shareData.getTeacherList();

                String subCommand = "`" + idString + "`" +
                                    owner + "`" + shareName +
                                    "`" + contents + "\n";

                String studentCommand = "TOSTUDENTADDCHAT " + subCommand;
                String teacherCommand = "TOTEACHERADDCHAT " + subCommand;

                sendToStudent(owner, studentCommand);
                for (int i = 0; i < userList.length; i++) {
                    sendToStudent(userList[i], studentCommand);
                }

                debugOut("Sending add chat to teachers: " + teacherList.length);
                for (int i = 0; i < teacherList.length; i++) {
                    sendToTeacher(teacherList[i], teacherCommand);
                }


               return;

            } else if (info.command.equals("TEACHERSHAREAREACHANGED ")) {

                if (info.tokens.size() < 3) {
                    return;
                }
                // Members, other joined teachers and the owner get the change; the sending teacher
                // is left out.
                String idString = info.tokens.get(0);   // just pass to other end point
                String owner = info.tokens.get(1);
                String shareName = info.tokens.get(2);
                String contents = info.makeStringFromRemaining(3);


                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }

                shareData.setShareContents(contents);

                String userList[] = shareData.getUserList();
                int teacherList[] = shareData.getTeacherList();

                String subCommand = "`" + idString + "`" +
                                    owner + "`" + shareName +
                                    "`" + contents + "\n";

                String studentCommand = "TOSTUDENTSHAREAREACHANGED " + subCommand;
                String teacherCommand = "TOTEACHERSHAREAREACHANGED " + subCommand;

                for (int i = 0; i < userList.length; i++) {
                    sendToStudent(userList[i], studentCommand);
                }

                debugOut("Number of teachers in share: " + teacherList.length);
                for (int i = 0; i < teacherList.length; i++) {
                    if (teacherList[i] != teacherId) {
                        sendToTeacher(teacherList[i], teacherCommand);
                    }
                }

                sendToStudent(shareData.owner, studentCommand);


                return;


            } else if (info.command.equals("TEACHERREFRESHCHAT ")) {

                if (info.tokens.size() != 2) {
                    return;
                }
                String owner = info.tokens.get(0);
                String shareName = info.tokens.get(1);

                debugOut("Got refresh chat");

                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }

                // Each stored chat entry is sent back to this teacher only.
                TwoStrings list[] = shareData.getChatList();
                for (int i = 0; i < list.length; i++) {
                    teacherSend("TOTEACHERADDCHAT `" +
                                list[i].s1 + "`" + owner + "`" +
                                shareName + "`" + list[i].s2 + "\n");
                }

                return;


            } else if (info.command.equals("TEACHERREFRESHSHAREAREA ")) {

                if (info.tokens.size() != 2) {
                    return;
                }
                String owner = info.tokens.get(0);
                String shareName = info.tokens.get(1);
                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }


                // Sends the share's current contents to this teacher.
                String command = "TOTEACHERSHAREAREACHANGED `" +
                                 username + "`" + owner + "`" +
                                 shareName + "`" +
                                 shareData.getShareContents() + "\n";

                teacherSend(command);


            } else if (info.command.equals("TEACHERREMOVEMYSHARE ")) {

                if (info.tokens.size() != 3) {
                    return;
                }
                // The teacher removed is the id from the line's serial number, which may differ
                // from this listener's id.
                int teacherId = info.serialNumber;
                String owner = info.tokens.get(1);
                String shareName = info.tokens.get(2);

                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }

                shareData.removeTeacher(teacherId);



            } else if (info.command.equals("TEACHERCREATESHARES ")) {
                debugOut("Server got create shares: " + info.descriptor());

                // Tokens come in login and share-name pairs; an odd last token is ignored, so five
                // tokens make two shares. A duplicate stops the loop, leaving the earlier shares
                // created.
                for (int i = 0; i < info.tokens.size() - 1; i+=2) {
                    String username = info.tokens.get(i);
                    String shareName = info.tokens.get(i + 1);

                    debugOut("!!!  Server must create share here!");

                    ShareData shareData = findShareFromName(username, shareName);

                    if (shareData != null) {
                        debugOut("   !!!   Duplicate share owned by " + username + ": " + shareName);
                        teacherSend("TOTEACHERINFO `Share already exists`" +
                                shareName + ": " + username + "\n");
                        return;
                    }

                    shareData = new ShareData(username, shareName);
                    // Pending ownership lets the student's own create command adopt this share
                    // instead of being refused as a duplicate.
                    shareData.setPendingOwner(true);
                    addShare(shareData);

                    String command = "TOSTUDENTCREATESHARE `" + shareName + "\n";
                    if (sendToStudent(username, command) == -1) {
                        System.out.println("Warning, cannot create share for unknown student " + username);
                    }


                }
                return;



            } else if (info.command.equals("TEACHERSTUDENTJOINSHARE ")) {

                debugOut("Server got join share: " + info.descriptor());

                if (info.tokens.size() != 3) {
                    return;
                }

                // the user may be given by full name, so get the login from it
                String user = info.tokens.get(0);
                String owner = info.tokens.get(1);
                String shareName = info.tokens.get(2);

                // The user arrives as a full name and is looked up as a login.
                user = fullToLogin(user);

                debugOut("server using user " + user + " for " + owner + ": " + shareName);

                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    debugOut("!!!   COMMAND_TEACHER_JOIN_SHARE does not exist");
                    return;
                }

                if (shareData.checkUser(user)) {
                    debugOut("!!!   COMMAND_TEACHER_USER already in share");
                    return;
                }

                // The student is told to create and join only while the owner counts as connected.
                if (isStudentConnected(owner)) {
                    String command = "TOSTUDENTCREATEANDJOINSHARE `" +
                                         owner + "`" + shareName + "\n";

                    debugOut("Sending command to student !" + user + "! to create share: " +
                              command);

                    sendToStudent(user, command);

                } else {
                    debugOut("owner " + owner + " is not connected");
                }

            } else if (info.command.equals("TEACHERRENAMESHARE ")) {

                if (info.tokens.size() != 3) {
                    return;
                }
                String owner = info.tokens.get(0);
                String shareName = info.tokens.get(1);
                String newName = info.tokens.get(2);

                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }

                // Renaming to a name the owner already uses is refused.
                if (findShareFromName(owner, newName) != null) {
                    debugOut("This name already exists");
                    return;
                }


                int index = shareList.indexOf(shareData);
                if (index == -1) {
                    debugOut("Cannot find share data in list");
                    return;
                }

                // The renamed copy takes the old one's index, so list order is kept.
                ShareData newShareData = shareData.duplicateName(newName);
                shareList.set(index, newShareData);


                debugOut("Server must set new owner for " + owner + ":" +
                          shareName + " to " + newName);


                String subCommand = "`" + owner + "`" +
                                    shareName + "`" + newName + "\n";

                sendToStudent(owner, "TOSTUDENTHCHANGESHAREANME " + subCommand);

                String[] sList = newShareData.getUserList();
                for (int i = 0; i < sList.length; i++) {
                    sendToStudent(sList[i], "TOSTUDENTHCHANGESHAREANME " + subCommand);
                }

                int[] tList = newShareData.getTeacherList();
                for (int i = 0; i < tList.length; i++) {
                    sendToTeacher(tList[i], "TOTEACHERCHANGESHARENAME " + subCommand);
                }

                return;




            } else if (info.command.equals("TEACHERGETCONNECTEDSTUDENTSFORGROUPMANAGER ")) {
                StringBuilder sb = new StringBuilder();
                sb.append("TOTEACHERCONNECTEDSTUDENTSFORGROUPMANAGER ");

                // Lists the username of every connected student.
                for (int i  = 0; i < studentListeners.size(); i++) {
                    sb.append("`" + studentListeners.get(i).username);
                }

                teacherSend(sb.toString() + "\n");
                return;


            } else if (info.command.equals("TEACHERALLOWHELP ")) {
                // Values other than 0 and 1 leave the flag unchanged, but students are still sent
                // the combined help setting.
                if (info.serialNumber == 1) {
                    allowHelp = true;
                } else if (info.serialNumber == 0) {
                    allowHelp = false;
                }
                sendHelpToStudents();


            } else if (info.command.equals("TEACHERSHOWREVIEW ")) {
                if (info.serialNumber == 1) {
                    useReviews = true;
                } else if (info.serialNumber == 0) {
                    useReviews = false;
                }


            } else if (info.command.equals("TEACHERSETREVIEWEVALUATION ")) {

                // The serial number names the review and token 1 the value, logged and stored
                // under this teacher's name.
                int reviewSerialNumber = info.serialNumber;
                int value = info.getNumber(1);
                String name = "teacher" + teacherId;

                debugOut("Server must set teacher evaluation of review " +
                          reviewSerialNumber + " by " + username + " to " + value);

                serverStateLog.logReviewEvaluation(reviewSerialNumber, name, reviewerType, value);
                StudentResponseReview.setEvaluation(reviewSerialNumber, name, reviewerType, value);

                return;


            } else if (info.command.equals("TEACHERSERVERTERMINATEINFO ")) {
                debugOut("Got COMMAND_TEACHER_GET_SERVER_TERMINATE_INFO");

                String s;
                // A null termination thread means no end time was set.
                if (terminationThread == null) {
                    s = "Server will run forever\n";
                } else {
                    s = "Server will terminate at " + terminationThread.getEndTimeString() + "\n";
                }

                teacherSend("TOTEACHERINFO `" + s);
                return;


            } else if (info.command.equals("TEACHERKEEPSERVERALIVE ")) {
                // Negative minutes become 1, and minutes become seconds, so 30 adds 1800; 0 adds
                // nothing.
                int minutes = info.serialNumber;
                if (minutes < 0) {
                    minutes = 1;
                }


                debugOut("Got COMMAND_TEACHER_KEEP_SERVER_ALIVE");
                if (terminationThread == null) {
                    teacherSend("TOTEACHERINFO `" +
                               "Server will run forever\n");
                    return;
                } else {
                    terminationThread.addToEndTime(60 * minutes);
                    teacherSend("TOTEACHERINFO `" +
                                "Server will terminate at " + terminationThread.getEndTimeString()
                                + "\n");
                }

            } else if (info.command.equals("TEACHERCREATESIMULATEDSTUDENT ")) {

                // In a playback or resume the student's replayed sign-in makes it; only its number is taken.
                SimulationMain.createTestStudent(!inhibitClientInput);

            } else if (info.command.equals("TEACHERSHOWEVALUATIONS ")) {
                // Only 0 and 1 change the flag.
                if (info.serialNumber == 1) {
                    showEvaluations = true;
                } else if (info.serialNumber == 0) {
                    showEvaluations = false;
                }

            } else if (info.command.equals("TEACHERWRAPREVIEW ")) {
                 System.out.println("Got COMMAND_WRAP_REVIEW wisth serial number  " + info.serialNumber);
                // 1 and 0 set the flag and 2 flips it.
                if (info.serialNumber == 1) {
                    wrapReviews = true;
                } else if (info.serialNumber == 0) {
                    wrapReviews = false;
                } else if (info.serialNumber == 2) {
                    wrapReviews = !wrapReviews;
                }
                debugOut("wrapReviews = " + wrapReviews);



            } else if (info.command.equals("TEACHERRESPONSEDETAIL ")) {
                debugOut("   responseDetailType was " + responseDetailType);
                // Any number is accepted as this teacher's detail type.
                responseDetailType = info.serialNumber;
                debugOut("   responseDetailType set to " + responseDetailType);


            } else if (info.command.equals("TEACHERSTUDENTNEWMESSAGE ")) {
                debugOut("Got COMMAND_TEACHER_NEW_MESSAGE_TO_STUDENT with sn " + info.serialNumber);


                // Token 0 is the reply flag sent to students, token 1 a comma-separated name list,
                // and the rest the text.
                if (info.tokens.size() < 3) {
                    return;
                }

                boolean useReply = (info.serialNumber == 1);

                String studentList = info.tokens.get(1);
                String messageText = info.makeStringFromRemaining(2);
                // Stored with newlines in place of backquotes, but sent to students in the
                // backquote form.
                String messageTextDecoded = messageText.replace('`', '\n');

                Message message = new Message(messageTextDecoded, teacherId, useReply);

                messageList.add(message);
                StringTokenizer stk = new StringTokenizer(studentList, ",");

                debugOut("Trying to send message using names !" + studentList + "!");

                 serverStateLog.logMessageCreated(message);


                while (stk.hasMoreTokens()) {
                    String studentName = stk.nextToken();

                    message.addReceiver(studentName);

                    int seatNum = sendToStudent(studentName,
                                    "TOSTUDENTTEACHERMESSAGE `" +
                                    message.serialNumber + "`" + teacherId +
                                    "`" + info.tokens.get(0) + "`" +
                                    messageText + "\n");

                    // A student who was reached is marked sent; others are logged as pending and
                    // get the message on their next acknowledgement or sign-in.
                    if (seatNum >= 0) {
                        message.setStatusSent(studentName, seatNum);
                        serverStateLog.logMessageSent(message, studentName, seatNum);

                    } else {

                        serverStateLog.logMessagePending(message, studentName);
                    }
                }

                debugOut("Sending teachers force update");
                // Only this teacher is sent the update.
                teacherSend(message.makeUpdateCommand("TOTEACHERMESSAGEFORCEUPDATE "));



            } else if (info.command.equals("TEACHERMESSAGEUPDATE ")) {

                if (info.tokens.size() < 2) {
                    return;
                }

                int messageSerialNumber = info.serialNumber;
                // A negative serial number becomes 0, which findMessage turns into the first
                // message when no message has serial 0.
                if (messageSerialNumber < 0) {
                    messageSerialNumber = 0;
                }

                int increment = info.getNumber(1);

                Message message = findMessage(messageSerialNumber, increment);
                if (message != null) {
                    teacherSend(message.makeUpdateCommand("TOTEACHERMESSAGEFORCEUPDATE "));
                }


            } else if (info.command.equals("TEACHERSTUDENTOLDMESSAGE")) {

                debugOut("Need to implement old message to student");

                // Resends a stored message to the names in token 1, with newlines turned back into
                // backquotes.
                int msgSn = info.serialNumber;
                String replyString = "0";

                Message message = findMessage(msgSn);
                if (message == null) {
                    System.out.println("Cannot find message with serial number " + info.serialNumber);
                    return;
                }
                if (message.useReply) {
                    replyString = "1";
                }

                int seatNum;


                StringTokenizer stk = new StringTokenizer(info.tokens.get(1), ",");
                while (stk.hasMoreTokens()) {
                    String studentName = stk.nextToken();
                    message.addReceiver(studentName);
                    seatNum = sendToStudent(studentName, "TOSTUDENTTEACHERMESSAGE `" +
                                msgSn + "`" + teacherId +
                                "`" + replyString + "`" + message.text.replace('\n', '`') + "\n");

                    if (seatNum >= 0) {
                        message.setStatusSent(studentName, seatNum);
                    } else {
                       serverStateLog.logMessagePending(message, studentName);
                    }
                }

                teacherSend(message.makeUpdateCommand("TOTEACHERMESSAGEFORCEUPDATE "));
                return;

            } else if (info.command.equals("TEACHERSTUDENTLIST ")) {

                // Connected students come first, then removed ones, in one write.
                StringBuilder sb = new StringBuilder();
                sb.append("TOTEACHERSTUDENTLISTSTART \n");

                for (int i = 0; i < studentListeners.size(); i++) {
                    sb.append("TOTEACHERSTUDENTLISTENTRY `" +
                              studentListeners.get(i).teacherDescriptor() + "\n");
                }

                for (int i = 0; i < removedStudentListeners.size(); i++) {
                    sb.append("TOTEACHERSTUDENTLISTREMOVEDENTRY `" +
                              removedStudentListeners.get(i).teacherDescriptor() + "\n");
                }



                sb.append("TOTEACHERSTUDENTLISTEND \n");

                // During a resume the list is built but not sent.
                if (!playbackResumeFlag) {
                    teacherSend(sb.toString());
                }
                return;

            } else if (info.command.equals("TEACHERSTUDENTMESSAGELIST ")) {

                // Same entries as the student list, but ended with the message-list marker and
                // always sent.
                StringBuilder sb = new StringBuilder();
                sb.append("TOTEACHERSTUDENTLISTSTART \n");

                for (int i = 0; i < studentListeners.size(); i++) {
                    sb.append("TOTEACHERSTUDENTLISTENTRY `" +
                              studentListeners.get(i).teacherDescriptor() + "\n");
                }

                for (int i = 0; i < removedStudentListeners.size(); i++) {
                    sb.append("TOTEACHERSTUDENTLISTREMOVEDENTRY `" +
                              removedStudentListeners.get(i).teacherDescriptor() + "\n");
                }

                sb.append("TOTEACHERSTUDENTMESSAGELISTEND \n");

                teacherSend(sb.toString());

                return;

             } else if (info.command.equals("TEACHERORIGINALSTUDENTLIST ")) {

                String s = info.makeStringFromRemaining(0);
                String originalS = s;

                // Kept raw so it can be sent back exactly.
                latestOriginalStudentList = s;

                s = s.replace('`', '\n');
                debugOut("Making student list: " + s);

                teacherSend("TOTEACHERSTUDENTLISTRECEIVED \n");


                 // During a resume the list is sent straight back to the teacher.
                 if (playbackResumeFlag) {
                    debugOut("we need to send this list back to the teacher: " + originalS);
                    teacherSend("TOTEACHERSETORIGINALSTUDENTLIST `" + originalS + "\n");

                 }



            } else if (info.command.equals("TEACHERGETORIGINALSTUDENTLIST ")) {

                 if (latestOriginalStudentList != null) {
                    teacherSend("TOTEACHERSETORIGINALSTUDENTLIST `" +
                                latestOriginalStudentList + "\n");
                 }


            } else if (info.command.equals("TEACHERSEATSIZE ")) {

                // The seat commands act only on a simulated server, where the port is negative.
                if (studentPort >= 0) {
                    return;
                }

                if (info.tokens.size() != 2) {
                    return;
                }

                TeacherClient.setDefaultSeatSize(info.getNumber(0), info.getNumber(1));

            } else if (info.command.equals("TEACHERSEATPOSITIONSCLEAR ")) {
                if (resumeSeatInfo != null) {
                    resumeSeatInfo.clear();
                }



            } else if (info.command.equals("TEACHERSEATPOSITION ")) {
                if (studentPort >= 0) {
                    return;
                }

                if (info.tokens.size() != 3) {
                    return;
                }

                // The serial number and tokens 1 and 2 form the space-separated seat string.
                String s = info.serialNumber + " " + info.tokens.get(1) + " " + info.tokens.get(2);

                addResumeSeatPositionInfo(SeatPositionInfo.makeFromString(s));

            } else if (info.command.equals("TEACHERSEATLEFT ")) {
                if (info.tokens.size() != 1) {
                    return;
                }

                if (studentPort >= 0) {
                    return;
                }


                // Stored until the resume ends.
                resumeLeftSeats = ClassqueUtility.get2DimArray(info.tokens.get(0));

            } else if (info.command.equals("TEACHERSEATRIGHT ")) {
                if (info.tokens.size() != 1) {
                    return;
                }

                if (studentPort >= 0) {
                    return;
                }

                // Seating is reset before the right-hand grid is stored.
                SeatingPanelFixed.reset();


                resumeRightSeats = ClassqueUtility.get2DimArray(info.tokens.get(0));




            } else if (info.command.equals("TEACHERGETREVISEQUERY ")) {
                debugOut("revise query " + info.serialNumber);

                // Negative serial numbers are ignored.
                if (info.serialNumber < 0) {
                    return;
                }

                Query q = findSavedQueryGivenSerialNumber(info.serialNumber);
                if (q == null) {
                    return;
                }

                debugOut("revise query " + q);

                String s = q.makeReviseLine() + "\n";

                debugOut("Revise line is " + s);

                teacherSend(s);

            } else if (info.command.equals("TEACHERREVISEQUERY ")) {
                debugOut("Must revise query from:" + info.makeStringFromRemaining(0));

                // The revised query is found by the name inside the descriptor, and everyone
                // refreshes only if the revision changed it.
                QueryDescriptor qd = QueryDescriptor.makeFromTokens(info.serialNumber, info.tokens);
                Query q = findSavedQueryGivenName(qd.getName());
                if (q == null) {
                    return;
                }

                debugOut("saved query is " + q.getLongDescriptor());
                if (q.revise(qd)) {
                    sendToTeachers("TOTEACHERFORCEREFRESH \n");
                    sendToStudents("TOSTUDENTFORCEREFRESH \n");
                }

            } else if (info.command.equals("TEACHERGETSTUDENTPASSWORDS ")) {


                // Each stored pair is sent as its own line.
                ArrayList<TwoStrings> list = passwordManager.getPasswordList();
                debugOut("Password list has size " + list.size());
                for (int i = 0; i < list.size(); i++) {
                    teacherSend("TOTEACHERSTUDENTPASSWORD `" +
                                list.get(i).s1 + "`" + list.get(i).s2 + "\n");
                }

            } else if (info.command.equals("TEACHERCLEARSTUDENTPASSWORD ")) {

                // Exactly one token, the student whose password is cleared.
                if (info.tokens.size() != 1) {
                    return;
                }

                passwordManager.clearStudentPassword(info.tokens.get(0));

                return;

            } else if (info.command.equals("TEACHERLOGREPORTCONFIGURATION ")) {
                debugOut("Server got log report configuration with token count " + info.tokens.size());
                // Token 0 teacher name, token 1 "true" for the default file, and the rest the
                // contents with backquotes turned into newlines.
                if (info.tokens.size() < 3) {
                    return;
                }
                String teacherName = info.tokens.get(0);
                String defaultString = info.tokens.get(1);
                boolean defaultConfig = defaultString.equals("true");


                String contents = info.makeStringFromRemaining(2);
                contents = contents.replace('`', '\n');

                String dateString = ClassqueUtility.getTodayString();

                debugOut("    teacherName: " + teacherName);
                debugOut("    defaultConfig: " + defaultConfig);
                debugOut("    dateString: " + dateString);
                debugOut("    contents: !" + contents + "!");

                if (defaultConfig) {
                    writeReportConfigurationFile(contents);
                } else {
                    writeReportConfigurationFileNext(contents);
                }

            } else {
                debugOut("Invalid command from teacher: " + info.descriptor());


            }
        }

		private void changeReviewCorrectionType(int sn, String uname, int correctionType) {
			// Keeps this teacher's existing review text and grade, with grade -1 when there is no
			// review, and resubmits with the new correction through handleReceiveReview.
			String teacherName = "teacher" + teacherId;
			
			debugOut("Changing correction type for query with sn " + sn
					+ ", user " + uname + ", type: " + correctionType);
			Query thisQuery = findSavedQueryGivenSerialNumber(sn);
			GenericResponse gResponse = null;
			StudentResponse response = null;
			String reviewString = null;
			int reviewGrade = -1;

			debugOut("query is " + thisQuery);
			int id = -1;
			if (thisQuery == null) {
				debugOut("Cannot find query with serial number " + sn);
				return;
			}

			response = thisQuery.getStudentResponse(uname);
			if (response == null) {
				debugOut("Cannot find response for " + uname
						+ " for Query Number " + sn);
				// A name beginning with '[' is read as a 1-based generic-response position; other
				// unknown names end at the null-response check below.
				if (uname.startsWith("[")) {
					int which = ClassqueUtility.parseAnswerNumber(uname);
					if (which < 0) {
						return;
					} else {
						debugOut("This is generic response with position "
								+ which);
						gResponse = thisQuery
								.getGenericResponseFromPosition(which - 1);
						if (gResponse == null) {
							debugOut("Cannot find generic response from thei position");
							return;
						}
						id = gResponse.serialNumber;
					}
				}
			} else {
				gResponse = response.getGenericResponse();
				if (gResponse != null) {
					debugOut("Response is generic");
					id = gResponse.serialNumber;
				} else {
					debugOut("Response is not generic");
					id = response.serialNumber;
				}
			}

			if (gResponse != null) {
				debugOut("Must use generic respsonse " + gResponse);
				reviewString = gResponse.getReviewBy(teacherName);

				if (reviewString != null) {
					reviewGrade = gResponse.getGradeBy(teacherName);
				}
			} else {
				debugOut("Must use student response " + response);

				if (response == null) {
					return;
				}

				reviewString = response.getReviewBy(teacherName);
				if (reviewString != null) {
					reviewGrade = response.getGradeBy(teacherName);
				}
			}

			if (reviewString == null)
				reviewString = "";
			handleReceiveReview(id, reviewString, teacherName, reviewerType,
					1, reviewGrade, correctionType, false);

		}

		private void changeReviewGrade(int sn, String uname, int grade) {		
			// Mirrors changeReviewCorrectionType: keeps the review text and correction, 0 when
			// none, and resubmits with the new grade.
			String teacherName = "teacher" + teacherId;
			debugOut("Changing correction type for query with sn " + sn
					+ ", user " + uname + ", grade: " + grade);
			Query thisQuery = findSavedQueryGivenSerialNumber(sn);
			GenericResponse gResponse = null;
			StudentResponse response = null;
			String reviewString = null;
			int correctionType = 0;

			debugOut("query is " + thisQuery);
			int id = -1;
			if (thisQuery == null) {
				debugOut("Cannot find query with serial number " + sn);
				return;
			}

			response = thisQuery.getStudentResponse(uname);
			if (response == null) {
				debugOut("Cannot find response for " + uname
						+ " for Query Number " + sn);
				if (uname.startsWith("[")) {
					int which = ClassqueUtility.parseAnswerNumber(uname);
					if (which < 0) {
						return;
					} else {
						debugOut("This is generic response with position "
								+ which);
						gResponse = thisQuery
								.getGenericResponseFromPosition(which - 1);
						if (gResponse == null) {
							debugOut("Cannot find generic respsone from thei position");
							return;
						}
						id = gResponse.serialNumber;
					}
				}
			} else {
				gResponse = response.getGenericResponse();
				if (gResponse != null) {
					debugOut("Response is generic");
					id = gResponse.serialNumber;
				} else {
					debugOut("Response is not generic");
					id = response.serialNumber;
				}
			}
			
			if (gResponse != null) {
				debugOut("Must use generic respsonse " + gResponse);
				reviewString = gResponse.getReviewBy(teacherName);

				if (reviewString != null) {
					correctionType = gResponse.getCorrectionBy(teacherName);
				}
			} else {
				debugOut("Must use student response " + response);

				if (response == null) {
					return;
				}

				reviewString = response.getReviewBy(teacherName);
				if (reviewString != null) {
					correctionType = response.getCorrectionBy(teacherName);
				}
			}

			if (reviewString == null)
				reviewString = "";
			handleReceiveReview(id, reviewString, teacherName, reviewerType,
					1, grade, correctionType, false);
		}

		private void handleToggleReview(String s) {
			// Removing returns true when the name was present, so a name is removed if listed and
			// added otherwise.
			boolean test = forceReview.remove(s);
			if (!test) {
				forceReview.add(s);
			}
		}
		
		private Query findSavedQueryGivenName(String name) { 
			// First query with the name wins.
			for (int i = 0;i < savedQueries.size();i++) { 
				if (savedQueries.get(i).getName().equals(name)) { 
					return savedQueries.get(i);
				}
			}			
			return null;
		}
	

		public void run() {
						
			// With encryption on, the challenge comes from the challenge list if an entry has this
			// teacher's id, otherwise from a fresh random array in hex.
			DebugLog.log(4, "" + teacherId, "Encryption is " + encryption);
			if (encryption != null) {
				DebugLog.log(4, "" + teacherId, "This is where we check for teacher password");
				byte[] passwordChallenge = ClassqueEncryption.makeChallengeArray();

				DebugLog.log(4, "" + teacherId, "Challenge is !"
						+ ClassqueEncryption.byteArrayDisplayString(passwordChallenge));
				
				DebugLog.log(4, "" + teacherId, "Need to find challenge");
				DebugLog.log(4, "" + teacherId, "challenge list has size " + passwordChallengeList.size());
				for (int i = 0;i < passwordChallengeList.size();i++) { 
					if (passwordChallengeList.get(i).value == teacherId) { 
						passwordChallengeHex = passwordChallengeList.get(i).s;
						DebugLog.log(4, "" + teacherId, "Password challenge set to " + passwordChallengeHex);
				}
				}
				
				if (passwordChallengeHex.length() == 0) { 
					passwordChallengeHex =  ClassqueEncryption.arrayToHexString(passwordChallenge);
				}				
				
				DebugLog.log(4, "" + teacherId, "Converted to hex is " + passwordChallengeHex);
				
				// Self-check: round-trip the challenge through hex and the cipher and log the results
				byte[] t = ClassqueEncryption.hexStringToArray(passwordChallengeHex);
				DebugLog.log(4, teacherId + "", "Back to array: !" + ClassqueEncryption.byteArrayDisplayString(t));
				
				
				byte[] tenc = encryption.encrypt(passwordChallengeHex);
				DebugLog.log(4, teacherId + "", "teacher should produce encrypted array !" + 
						ClassqueEncryption.byteArrayDisplayString(tenc));
				String tencHex = ClassqueEncryption.arrayToHexString(tenc);
				DebugLog.log(4, teacherId + "", "encrypted string in hex is " + tencHex);
				byte[] tenc1 = ClassqueEncryption.hexStringToArray(tencHex);
				DebugLog.log(4, teacherId + "", "converted back from hex:                 " + 
						ClassqueEncryption.byteArrayDisplayString(tenc1));
				DebugLog.log(4, teacherId + "", "convert back success is " + ClassqueEncryption.compareByteArrays(tenc, tenc1));
				String tdec = encryption.decrypt(tenc);
				DebugLog.log(4, teacherId + "", "This should decrypt back to " + tdec);
				DebugLog.log(4, teacherId + "", "At server decryption success is " + 
						(passwordChallengeHex.equals(tdec)));				
			}						
			
			boolean ret;
			DebugLog.log(4, "" + teacherId, "server sending password command to teacher");
			// The challenge is sent even when there is no encryption, in which case it is empty.
			teacherSend("TOTEACHERPASSWORD `" + passwordChallengeHex + "\n");
			
			String line;
			
			// On playback or resume nothing is read: the teacher's own line is held back while
			// client input is inhibited, and the replayed one precedes its newTeacher record. An
			// old-style line is built from the stored username instead.
			if (playbackResumeFlag || inhibitClientInput) { 
				line = username + "`" + (-1) + "`";				
			} else { 
			
			try {
				line = waitForInput();
			} catch (Exception e) {

				System.out
						.println("Got exception reading initial teacher line");
				closeConnection();
				threadRunning = false;
				return;
			}
			}
			
			DebugLog.log(4, "" + teacherId, "Got initial line from teacher: " + line);
			
			// A missing or empty first line closes the connection.
			if (line==null || line.length() == 0) {
				DebugLog.log(4, "" + teacherId, "No initial line from teacher");
				closeConnection();
				return;
			}

			String line1 = line;
			
			// A line without the authenticate prefix gets it added, so both styles are parsed the
			// same way.
			if (!line.startsWith("TEACHERAUTHENTICATE ")) {			
				debugOut("Got old style teacher authentication line");
				line1 = "TEACHERAUTHENTICATE `" + line;
			} else {
				debugOut("Got new style teacher authentication line");
			}

			// A refused teacher has already been closed by handleFirstTeacherLine.
			ret = handleFirstTeacherLine(new TransmissionInfo(line1), line);
			if (ret == false)
				return;

			serverStateLog.logNewTeacher(teacherId, username, passwordChallengeHex, (reviewerType == 2));

			// With no student names known, the teacher is asked for its list.
			if (studentNames.size() == 0) {
				teacherSend("TOTEACHERSENDSTUDENTLIST\n");

			}	

            // Simulated teachers were added by setSimulatedTeacher, so only socket listeners are
            // added here.
            if (socket!=null) {
			addTeacherListener(this);
            }

			// Send teacher any relevant info
			if (getSurveyQueriesActive()) {
				debugOut("Starting new teacher while survey active");
				teacherSend("TOTEACHERSURVEYSTART `" + surveyName + '`' + "\n");

				Query cQuery = currentQuery;

				if (cQuery != null) {
					teacherSend("TOTEACHERSURVEYFIRST `" + cQuery.serialNumber
							+ "\n");

					debugOut("sending survey size to teacher");
					teacherSend("TOTEACHERSURVEYSIZE `" + getSurveySize() + "\n");					
					int unreleasedCount = getUnreleasedBarrierCount();					
										
					teacherSend("TOTEACHERUNRELEASEDBARRIER `" + unreleasedCount + "\n");

					String teacherString = cQuery.getTeacherSetupString(
							cQuery.serialNumber, connectedHistoryList.size(),
							responseDetailType);

					teacherSend(teacherString);

					teacherString = cQuery.getStatisticsString(
							connectedHistoryList.size(), responseDetailType,
							wrapReviews, showEvaluations, useReviews, "teacher" + teacherId,
							reviewerType, forceReview, false);

					teacherSend(teacherString);

					teacherSend("TOTEACHERFORCEUPDATE " + "\n");
				}
			} else {
				if (currentQuery != null) {
					teacherSend(currentQuery.makeSaveLine() + "\n");

					String teacherString = currentQuery
							.getTeacherSetupString(currentSerialNumber,
									connectedHistoryList.size(),
									responseDetailType);

					teacherSend(teacherString);

					teacherString = currentQuery.getStatisticsString(
							connectedHistoryList.size(), responseDetailType,
							wrapReviews, showEvaluations, useReviews, "teacher" + teacherId,
							reviewerType, forceReview, false);
					teacherSend(teacherString);
				}
			}

			// send any students who are present already:

			for (int i = 0; i < studentListeners.size(); i++) {
				// Then every student already connected, by seat and name.
				StudentListener listener = studentListeners.get(i);

				String studentString = "TOTEACHERINITIALCONNECT `"
						+ listener.seatNum + '`' + listener.username + "\n";

				teacherSend(studentString);
			}

			// send handshake complete
			teacherSend("TOTEACHERHANDSHAKECOMPLETE `" + teacherId + "\n");
			// The handshake is sent before the disable state.
			teacherSend("TOTEACHERDISABLEANSWERS `"
					+ ClassqueUtility.booleanToInt(disableAnswers) + "\n");

			int readlineCount = 0;
			threadRunning = true;
			// Reads until end of stream or an error, logging each line before handling it.
			for (;;) {
				readlineCount++;

				teacherRunState = 0;
				try {
                    teacherRunState = 1;
					line = waitForInput();
                    teacherRunState = 2;
				} catch (Exception e) {
					debugOut("Got exception reading teacher line "
							+ readlineCount);
					closeConnection();
					debugOut("!!!!! teacher " + username + " listener has exited");
					threadRunning = false;
                    teacherRunState = 3;
					return;
				}
                teacherRunState = 4;

				// A null line means the teacher closed the connection.
				if (line == null) {
					closeConnection();
					threadRunning = false;
                    teacherRunState = 5;
					return;
				}

                teacherRunState = 6;
				DebugLog.log(1, username, line);	
				ClassqueDebug.logLineServer("T " + line);
				
				serverStateLog.logTeacher(teacherId, line);
				
                teacherRunState = 7;
				handleTeacherLine(line);
                teacherRunState = 8;
			}
		}

		private boolean handleFirstTeacherLine(TransmissionInfo info, String line) {	
			// Token 0 is the username, token 2 the password response in hex; a missing response
			// stays empty.
			String teacherPasswordResponse = "";
			
			DebugLog.log(4,"" + teacherId, "Got initial line from teacher: " + info.descriptor());			

			DebugLog.log(1, username, info.descriptor());
			ClassqueDebug.logLineServer("T " + info);
			
			// A first line without the authenticate command closes at once.
			if (!info.command.equals("TEACHERAUTHENTICATE ")) {
				System.out
						.println("Got invalid first teacher line: " + info.descriptor());
				closeConnection();
				return false;
			}

			debugOut("Got first teacherLine " + info.descriptor());

			if (info.tokens.size() < 1) {
				System.out
						.println("No username in teacher initial line");
				closeConnection();
				return false;
			}

			username = info.tokens.get(0);
			
			debugOut("Teacher username is " + username);
			serverStateLog.logTeacher(teacherId, line);
			
			if (info.tokens.size() > 2) { 
				teacherPasswordResponse = info.tokens.get(2);				
				DebugLog.log(4,"" + teacherId, "password response is !" + teacherPasswordResponse + "!");
				
			}
			
			// Without encryption any teacher is accepted as a full teacher.
			if (encryption != null) { 
				DebugLog.log(4,"" + teacherId,"Teacher password response is !" + teacherPasswordResponse + "!");
				if (teacherPasswordResponse == null || teacherPasswordResponse.length() == 0) { 
					DebugLog.log(4,"" + teacherId,"Did not get password from teacher");
					teacherSend("TOTEACHERNOPASSWORD "+ "\n");
					closeConnection(2000L);
					return false;
				} else { 
					// The reply is decrypted with both keys; matching either is accepted, and a
					// match with the assistant key also makes the teacher an assistant, even if
					// the teacher key matched too.
					byte[] b = ClassqueEncryption.hexStringToArray(teacherPasswordResponse);
					DebugLog.log(4,"" + teacherId,"password response array is " + ClassqueEncryption.byteArrayDisplayString(b));
					String testString = encryption.decrypt(b);
					String testStringAssistant = "no assistant password";
                    if (encryptionAssistant != null) {
                            testStringAssistant = encryptionAssistant.decrypt(b);
                    }
					
					DebugLog.log(4,"" + teacherId,"Got test string from teacher: !" + testString + "!");					
					DebugLog.log(4,"" + teacherId,"final success is " + (passwordChallengeHex.equals(testString)));
					
					if (
							(!passwordChallengeHex.equals(testString)) && 
							(!passwordChallengeHex.equals(testStringAssistant))
							) {
						DebugLog.log(4,"" + teacherId,"Got incorrect password from teacher");
						teacherSend("TOTEACHERWRONGPASSWORD "+ "\n");
						closeConnection(2000L);
						return false;
					} else { 
						DebugLog.log(4,"" + teacherId,"Got correct teacher or assistant password");
						if (passwordChallengeHex.equals(testString)) {
							DebugLog.log(4,"" + teacherId,"Password matches teacher");
						} 
						if (passwordChallengeHex.equals(testStringAssistant)) {
							DebugLog.log(4,"" + teacherId,"Password matches assistant");
							reviewerType = 2;
							setAssistantDefaults();							
							teacherSend("TOTEACHERASSISTANT " + "\n");
							teacherSend("TOTEACHERRESPONSEDETAIL `"
									+ responseDetailType +"\n");	
							serverStateLog.logAssistant(teacherId);
						}						
					}					
				}
			}

			return true;

		}


}

    /**
     * Handles one student connection, socket or simulated: run() reads the sign-in, sets the seat
     * number, joins the listener list and sends current state, then handles one line per pass
     * through handleStudentLine until the stream ends.
     */
    private class StudentListener extends Thread implements NetworkListener, ConnectionCloser {
        private DataOutputStream out;
        private BufferedReader in;
        private Socket socket;
        private String username;
        /**
         * -1 until sign-in sets it from a token, the host name or the address.
         */
        private int seatNum = -1;
        /**
         * Set true just before joining the list; closeConnection removes and reports only
         * listeners marked connected.
         */
        private volatile boolean connected = false;
        private int thisStudentListener;
        private SendingThread sender;
        private CRStudent student;
        private SynchronizedQueue inputQueue;
        private String studentVersion = "";
        private String studentVersionDate = "";

        // socket-based constructor
        private StudentListener(Socket sock) {
            // Numbered before the streams open, so failed connections still use a number.
            thisStudentListener = ++studentListenerCount;
            socket = sock;

            try {
                out = new DataOutputStream(socket.getOutputStream());
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            } catch (IOException e) {
                debugOut("Exception setting up Student connection");
                return;
            }
            sender = new SendingThread(out, this);

            start();
        }

        // simulated student without a socket; input arrives through simulateInput()
        private StudentListener(CRStudent student, String username, int hostNum) {
            // Simulated student: no streams, input comes through the queue and the seat is fixed
            // here.
            this.student = student;
            socket = null;
            in = null;
            out = null;
            inputQueue = new SynchronizedQueue();
            sender = new SendingThread(thisServer, this);
            this.username = username;
            seatNum = hostNum;
            start();
        }

        /**
         * Gives "alice`12`true`false`": name, seat, connected and hidden, where only simulated
         * students can be hidden.
         */
        public String teacherDescriptor() {
            boolean hidden = false;
            if (student != null) {
                hidden = student.getHidden();
            }
            return username + '`' + seatNum + '`' + connected + '`' + hidden + '`';
        }

        public void simulateInput(String s) {
            inputQueue.add(s);
        }

        private String waitForInput() throws Exception {
            if (socket == null) {
                return inputQueue.get();
            }
            return in.readLine();
        }

        public void handleNetworkInput(String s) {
            student.handleNetworkInput(s);
        }

        public int getSeatNumber() {
            return seatNum;
        }

        private void send(final String s) {
            DebugTrace.trace("to student", username, s);
            sender.send(s);
        }

        /**
         * Uses the first run of digits in the host name: "lab-pc07.x" gives 7, "a12b34" gives 12,
         * and "host" or a number too large for an int gives -1.
         */
        private int seatNumFromHostname(String s) {
            int pos;
            debugOut("seatNumFromHostname with !" + s + "!");
            for (pos = 0; pos < s.length() && !Character.isDigit(s.charAt(pos)); pos++);
            if (pos == s.length()) {
                return -1;
            }
            s = s.substring(pos);
            for (pos = 0; pos < s.length() && Character.isDigit(s.charAt(pos)); pos++);
            if (pos < s.length()) {
                s = s.substring(0, pos);
            }
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
            }
            return -1;
        }

        public boolean isConnected() {
            return connected;
        }

        public String getUsername() {
            return username;
        }

        /**
         * Each close has its own try so that one failure, or a null field of a simulated student,
         * does not stop the others; the sender is always aborted and a signed-in listener removed.
         */
        public void closeConnection() {
            // Lines already queued, such as a kill, go out first; closing the socket next ends the
            // listener's readLine, which closing in waits for.
            sender.waitUntilWritten(1000);
            try {
                socket.close();
            } catch (Exception e) {
            }
            try {
                in.close();
            } catch (Exception e) {
            }
            try {
                out.close();
            } catch (Exception e) {
            }
            sender.abort();
            // A listener refused before sign-in was never added, so teachers are not told of it.
            if (connected) {
                removeStudentListener(this);
            }
            debugOut("Removed student listener " + seatNum);
        }

		private void handleForceRefreshAlways(int sn) {
			// Any saved query by serial number, sent with the student's stored answer.
			Query q=findSavedQueryGivenSerialNumber(sn);
			if (q==null)
				return;
			String clientString=q.getStudentSetupString(false, false,
					false);
			send(clientString);
			refreshStudentResponse(q);
			
		}//handleForceRefreshAlways()

		private void handleForceRefresh(int sn) {
			// In survey mode it stays on the given query with force on; otherwise only the current
			// query is refreshed.
			if (getSurveyQueriesActive()) {
				handleNextPreviousSurveyQuestion(sn, 0,true);
			} else {
				handleRefreshCurrent(sn);
			}
			
		}//handleForceRefresh()

		private void handleRefreshCurrent(int sn) {
			if (currentQuery == null) {
				return;
			}
			// A serial number other than the current query's is ignored.
			if (currentQuery.serialNumber != sn) {
				return;
			}
			String clientString=currentQuery.getStudentSetupString(false,
					false, false);
			send(clientString);
			refreshStudentResponse(currentQuery);
			
		}//handleRefreshCurrent()

		private void handleNextPreviousSurveyQuestion(int sn, int posInc, boolean force) {
			// Navigation needs survey mode, a current query and a valid serial number; the survey
			// is the one led by the current query.
			if (!getSurveyQueriesActive()) {
				return;
			}
			if (currentQuery == null) {
				return;
			}
			if (sn == -1) {
				return;
			}
			int pos = findSavedQueryPositionGivenSerialNumber(sn);
			if (pos == -1) {
				return;
			}
			int surveySerialNumber=currentQuery.serialNumber;
			pos += posInc;
			Query q = getSavedSurveyQueryAtPosition(pos, surveySerialNumber);
			debugOut("handleNextPreviousSurveyQuestion found query at pos " + pos + " q="
					+ q);
			if (q == null) {
				return;
			} else if (posInc != 0) {

				// Barriers are checked only when moving; staying at position 0 shows whatever
				// query is there.
				if (q.isBarrier()) {
					if (q.isTeacherBarrier()) {
						if (!q.getBarrierReleased()) {
							send("TOSTUDENTBARRIERMAYNOTBEPASSEDYET \n"
									);
							return;
						}
					} else {// students can decide when to pass the barrier
						// Student barriers are checked only going forward: every earlier normal
						// question must be answered, and a hard barrier needs either a forced
						// pass, which records it, or a stored response.
						if (posInc == 1) {
							if (!checkPassBarrierOk(username,
									surveySerialNumber, pos)) {
								debugOut("Student " + username + " is not allowed to pass barrier at " + pos);
								send("TOSTUDENTBARRIERMAYNOTBEPASSED \n"
										);
								return;
							}
							if (q.isHardBarrier()) {
								if (force) {
									debugOut("Must set student response for hard barrier");
									q.setBarrierPassed(username);
								} else {
									if (q.getStudentResponse(username)==null) {
										debugOut("Must find out if we want to pass hard barrier");
										send("TOSTUDENTBARRIERHARD \n"
												);
										return;
									}
								}
							}
						}
					}
					debugOut("Skipping barrier questions");
					// Steps over consecutive barriers in the direction of movement.
					do {
						if (!q.isBarrier()) {
							break;
						}
						pos += posInc;
						q = getSavedSurveyQueryAtPosition(pos, surveySerialNumber);
					} while (q != null);
					// the survey may end in barriers, leaving no question to show
					if (q == null) {
						return;
					}
				}
				debugOut("  pos is now " + pos);
			}
			// A hard barrier will prevent us going back until we
			// refreshAlways on the barrier
			boolean disable = checkHardBarrierPassed(username, pos, surveySerialNumber);
			debugOut("For student " + username + " disable is " + disable);

			String clientString = q.getStudentSetupString(false,
					disable, false);
			send(clientString);
			// Followed by the 1-based question number and the student's stored answer.
			int queryNumber = getSavedSurveyQueryNumber(pos, surveySerialNumber);
			send("TOSTUDENTSURVEYQUESTION `" + queryNumber
					+ "\n");
			refreshStudentResponse(q);
		}//handleNextPreviousSurveyQuestion()

		private boolean checkHardBarrierPassed(String username, int pos, int serialNumber) {
			debugOut("We need to see if there is a hard barrier that we went back from");
			
			// Scans forward within the survey; the first hard barrier decides, true only if this
			// student has a response on it.
			for (int i=pos; i<savedQueries.size(); i++) {
				Query q=getSavedSurveyQueryAtPosition(i, serialNumber);
				if (q==null) return false;
				if (q.isHardBarrier()) {
					if (q.getStudentResponse(username)!=null) return true;
					return false;
				}
			}
			return false;
		}//checkHardBarrierPassed()

		private void sendPendingMessage() {
			String replyString = "0";
			// Only the first pending message is sent; it is marked sent and teachers and the log
			// are told.
			Message message = findPendingMessage(username);
			if (message == null) {
			} else {
				message.setStatusSent(username, seatNum);
				if (message.useReply) {
					replyString = "1";
				}
				sendToStudent(username,
						"TOSTUDENTTEACHERMESSAGE `"
								+ message.serialNumber + '`'
								+ message.senderNumber + '`' + replyString
								+ '`' + message.text.replace('\n', '`') + "\n");
				sendToTeachers("TOTEACHERMESSAGESENT `"
						+ message.serialNumber
						+ '`' + username + "\n");
				serverStateLog.logMessageSent(message, username, seatNum);
			}

		}//sendPendingMessage()

		private void handleStudentLine(String l) {
			TransmissionInfo info = new TransmissionInfo(l);
			// A repeated sign-in after sign-in is ignored.
			if (info.command.equals("STUDENTSIGNIN ")) {
				debugOut("Repeated login from student in resume: " + l);
				return;
			}

			DebugTrace.trace("from student", username, info.descriptor());

			if (info.command.equals("STUDENTRESPONSE ")) {
				// In survey mode the line's serial number picks the query; otherwise it must match
				// the current query.
				int sn = info.serialNumber;
				String response = info.makeStringFromRemaining(1);
				if (currentQuery == null)
					return;
				if (getSurveyQueriesActive()) {
					saveResponseForSurvey(sn, username, response);
				} else if (sn != currentSerialNumber) {
					debugOut("Wrong serial number");
				} else {
					saveResponse(username, response, true);
				}
				return;
			}

			if (info.command.equals("STUDENTPING ")) {
				return;
			}

			if (info.command.equals("STUDENTSIGNOUT ")) {
				return;
			}

			if (info.command.equals("STUDENTSETREVIEWEVALUATION ")) {
				// Stored under this student with reviewer type 0.
				int reviewSerialNumber = info.serialNumber;
				int value = info.getNumber(1);
				debugOut("Server must set student evaluation of review "
						+ reviewSerialNumber + " by " + username + " to "
						+ value);
				serverStateLog.logReviewEvaluation(reviewSerialNumber, username,
						0, value);
				StudentResponseReview.setEvaluation(reviewSerialNumber,
						username, 0, value);
				return;
			}

			if (info.command.equals("STUDENTHELPREQUEST ")) {
				debugOut("student request help");
				// Any token cancels the request; none adds it.
				if (info.tokens.size() > 0)
					removeHelpRequestListEntry(username);
				else
					addToHelpRequestList(username);
				return;
			}

			// //////
			// ////// SHARE MESSAGES BELOW
			// //////

			if (info.command.equals("STUDENTGETINVITELIST ")) {
				String shareName = info.getToken(0);
				if (shareName == null)
					return;
				// Only this student's own shares.
				ShareData sd = findShareFromName(username, shareName);
				if (sd == null) {
					debugOut("Cannot find share with name " + shareName);
					return;
				}
				String owner = sd.owner;
				StringBuilder sb = new StringBuilder();
				sb.append("TOSTUDENTINVITELSIT `" + shareName + '`');
				// The owner, invited students and members are left out.
				for (int i = 0; i < studentListeners.size(); i++) {
					String thisUser = studentListeners.get(i).username;
					if (!owner.equals(thisUser) && !sd.checkInvited(thisUser)
							&& !sd.checkUser(thisUser)) {
						sb.append(loginToFull(studentListeners.get(i).username)
								+ '`');
					}
				}
				send(sb.toString() + "\n");
				return;
			}

			if (info.command.equals("STUDENTGETJOINLIST ")) {
				StringBuilder sb = new StringBuilder();
				// Shares this student was invited to, owner as full name; nothing is sent when
				// there are none.
				for (int i = 0; i < shareList.size(); i++) {
					if (shareList.get(i).checkInvited(username)) {
						sb.append(loginToFull(shareList.get(i).owner) + '`'
								+ shareList.get(i).name + '`');
					}
				}
				String s = sb.toString();
				if (s.length() == 0) {
					return;
				}
				send("TOSTUDENTJOINLIST `" + s + "\n");
				return;
			}

			if (info.command.equals("STUDENTGETJOINSHARELIST ")) {
				StringBuilder sb = new StringBuilder();
				// Same list, but always sent with the serial number.
				for (int i = 0; i < shareList.size(); i++) {
					if (shareList.get(i).checkInvited(username)) {
						sb.append(loginToFull(shareList.get(i).owner) + '`'
								+ shareList.get(i).name + '`');
					}
				}
				String s = sb.toString();

				send("TOSTUDENTJOINSHARELIST `" + info.serialNumber + '`' + s
						+ "\n");
				return;
			}

			if (info.command.equals("STUDENTGETREMOVELIST ")) {
				String shareName = info.getToken(0);
				if (shareName == null)
					return;
				// Only this student's own share, sent as two lines in one write.
				ShareData sd = findShareFromName(username, shareName);
				if (sd == null) {
					debugOut("Cannot find share with name " + shareName);
					return;
				}
				String[] inviteList = sd.getInviteList();
				String[] userList = sd.getUserList();
				StringBuilder sb = new StringBuilder();
				sb.append("TOSTUDENTREMOVEINVITELIST `" + shareName + '`');
				for (int i = 0; i < inviteList.length; i++) {
					sb.append(loginToFull(inviteList[i]) + '`');
				}
				sb.append("\n");
				sb.append("TOSTUDENTREMOVEUSERLIST `" + shareName + '`');
				for (int i = 0; i < userList.length; i++) {
					sb.append(loginToFull(userList[i]) + '`');
				}
				send(sb.toString() + "\n");
				return;
			}

			if (info.command.equals("STUDENTSHAREDESTROY ")) {
				if (info.tokens.size() != 2)
					return;
				String owner = info.tokens.get(0);
				String shareName = info.tokens.get(1);
				// The lookup uses this student as owner, so only their own share is destroyed; the
				// owner token is used only in the kill text.
				ShareData shareData = findShareFromName(username, shareName);
				if (shareData == null)
					return;

				removeShare(shareData); // remove from shareList

				String[] userList = shareData.getUserList();
				int[] teacherList = shareData.getTeacherList();
				for (int i = 0; i < userList.length; i++)
					sendToStudent(
							userList[i],
							"TOSTUDENTSHAREKILL `" + owner + '`' + shareName
									+ "\n");
				for (int i = 0; i < teacherList.length; i++)
					sendToTeacher(
							teacherList[i],
							"TOTEACHERSHAREKILL `" + owner + '`' + shareName
									+ "\n");
				return;
			}

			if (info.command.equals("STUDENTCREATESHARE ")) {
				ShareData shareData = null;
				debugOut("Server got create share: " + info.descriptor());
				String shareName = info.getToken(0);
				if (shareName == null || shareName.length() == 0)
					return;
				// A pending share made by a teacher is adopted; any other duplicate is refused.
				shareData = findShareFromName(username, shareName);
				if (shareData != null) {
					if (!shareData.getPendingOwner()) {
						send("TOSTUDENTDUPLICATESHARE `" + shareName + "\n");
						return;
					}
					debugOut("Student " + username
							+ " using previously created share " + shareName);
					shareData.setPendingOwner(false);
				}
				if (shareData == null) { // create new one:
					debugOut("Server creating new share for " + username
							+ ": " + shareName);
					shareData = new ShareData(username, shareName);
					addShare(shareData);
				}

				// reply to create sender:
				send("TOSTUDENTNOSHARE `" + shareName + "\n");
				return;
			}

			if (info.command.equals("STUDENTSUBMITSHARE ")) {
				if (info.tokens.size() != 2)
					return;
				String owner = info.tokens.get(0);
				String shareName = info.tokens.get(1);
				ShareData shareData = findShareFromName(owner, shareName);
				if (shareData == null)
					return;

				// Logged with type 0 for a student.
				serverStateLog.logSubmitShare(shareData, username, 0);
				shareData.setSubmitted(username);
				sendShareSubmitted(shareData);
				return;
			}

			if (info.command.equals("STUDENTINVITEUSER ")) {
				if (info.tokens.size() != 2)
					return;
				String shareName = info.tokens.get(0);
				String user = info.tokens.get(1);
				// This student must own the share; the invitee arrives as a full name.
				ShareData shareData = findShareFromName(username, shareName);
				if (shareData == null)
					return;
				user = fullToLogin(user);
				shareData.addInvite(user);
				return;
			}

			if (info.command.equals("STUDENTREMOVESHARE ")) {
				if (info.tokens.size() != 2)
					return;
				String shareName = info.tokens.get(0);
				String user = info.tokens.get(1);
				user = fullToLogin(user);
				// Owner is this student; the removed user is sent a kill line.
				ShareData shareData = findShareFromName(username, shareName);
				if (shareData == null)
					return;

				shareData.removeUser(user);
				sendToStudent(user, "TOSTUDENTSHAREKILL `" + username + '`'
						+ shareName + "\n");
				return;
			}

			if (info.command.equals("STUDENTREMOVEMYSHARE ")) {
				if (info.tokens.size() != 2)
					return;
				String owner = info.tokens.get(0);
				String shareName = info.tokens.get(1);
				ShareData shareData = findShareFromName(owner, shareName);
				if (shareData == null)
					return;
				// Removes this student from someone else's share.
				shareData.removeUser(username);
				return;
			}

			if (info.command.equals("STUDENTJOINSHARE ")) {
				if (info.tokens.size() != 2)
					return;
				String owner = info.tokens.get(0);
				// Owner given as a full name; addUser decides whether the student may join, and a
				// refusal is only logged.
				owner = fullToLogin(owner);
				String name = info.tokens.get(1);
				ShareData shareData = findShareFromName(owner, name);
				if (shareData == null) {
					debugOut("Cannot find share from " + owner + ": " + name);
					return;
				}
				if (shareData.addUser(username)) {
					send("TOSTUDENTJOINSHARE `" + owner + '`' + name + '`'
							+ shareData.getSubmitTooltip() + '`' + "\n");
					return;
				}
				debugOut("User " + username
						+ " does not have permission to join " + owner + ": "
						+ name);

				return;
			}

			if (info.command.equals("STUDENTFORECEJOINSHARE ")) {
				if (info.tokens.size() != 2)
					return;
				String owner = info.tokens.get(0);
				String name = info.tokens.get(1);
				ShareData shareData = findShareFromName(owner, name);
				if (shareData == null) {
					debugOut("Cannot find share from " + owner + ": " + name);
					return;
				}
				// Joins with no permission check.
				shareData.forceAddUser(username);
				send("TOSTUDENTJOINSHARE `" + owner + '`' + name + '`'
						+ shareData.getSubmitTooltip() + '`' + "\n");
				return;
			}

			if (info.command.equals("STUDENTSHAREAREACHANGED ")) {
				if (info.tokens.size() < 2)
					return;
				String owner = info.tokens.get(0);
				String shareName = info.tokens.get(1);
				String contents = info.makeStringFromRemaining(2);
				ShareData shareData = findShareFromName(owner, shareName);
				if (shareData == null)
					return;
				shareData.setShareContents(contents);

				String[] userList = shareData.getUserList();
				int[] teacherList = shareData.getTeacherList();
				{
					// Members except the sender, all joined teachers, and the owner unless the
					// owner sent it.
					String subCommand = '`' + username + '`' + owner + '`'
							+ shareName + '`' + contents + "\n";
					String studentCommand = "TOSTUDENTSHAREAREACHANGED "
							+ subCommand;
					String teacherCommand = "TOTEACHERSHAREAREACHANGED "
							+ subCommand;
					for (int i = 0; i < userList.length; i++) {
						if (!userList[i].equals(username))
							sendToStudent(userList[i], studentCommand);
					}

					debugOut("Number of teachers in share: "
							+ teacherList.length);
					for (int i = 0; i < teacherList.length; i++) {
						sendToTeacher(teacherList[i], teacherCommand);
					}
					if (!username.equals(shareData.owner))
						sendToStudent(shareData.owner, studentCommand);
				}
				return;
			}

			if (info.command.equals("STUDENTSHARERELEASEWRITE ")) {
				if (info.tokens.size() != 2)
					return;
				String owner = info.tokens.get(0);
				String shareName = info.tokens.get(1);
				ShareData shareData = findShareFromName(owner, shareName);
				if (shareData == null)
					return;
				String[] userList = shareData.getUserList();
				int[] teacherList = shareData.getTeacherList();
				debugOut("Server must release write for " + owner + ": "
						+ shareName);
				{
					// Members except the sender, all joined teachers and always the owner.
					String subCommand = '`' + owner + '`' + shareName + "\n";
					String studentCommand = "TOSTUDENTSHARERELEASEWRITE "
							+ subCommand;
					String teacherCommand = "TOTEACHERSHARERELEASEWRITE "
							+ subCommand;
					for (int i = 0; i < userList.length; i++) {
						if (!userList[i].equals(username))
							sendToStudent(userList[i], studentCommand);
					}
					for (int i = 0; i < teacherList.length; i++) {
						sendToTeacher(teacherList[i], teacherCommand);
					}
					sendToStudent(shareData.owner, studentCommand);
				}
				return;
			}

			if (info.command.equals("STUDENTSENDCHAT ")) {
				if (info.tokens.size() < 2)
					return;
				String owner = info.tokens.get(0);
				String shareName = info.tokens.get(1);
				String contents = info.makeStringFromRemaining(2);
				ShareData shareData = findShareFromName(owner, shareName);
				if (shareData == null)
					return;
				shareData.addToChat(username, contents);

				String[] userList = shareData.getUserList();
				int[] teacherList = shareData.getTeacherList();
				{
					// Everyone in the share gets the chat, including the sender.
					String subCommand = '`' + username + '`' + owner + '`'
							+ shareName + '`' + contents + "\n";
					String studentCommand = "TOSTUDENTADDCHAT " + subCommand;
					String teacherCommand = "TOTEACHERADDCHAT " + subCommand;
					sendToStudent(owner, studentCommand);
					for (int j = 0; j < userList.length; j++) {
						sendToStudent(userList[j], studentCommand);
					}
					debugOut("Sending add chat to teachers: "
							+ teacherList.length);
					for (int j = 0; j < teacherList.length; j++) {
						sendToTeacher(teacherList[j], teacherCommand);
					}
				}
				return;
			}

			if (info.command.equals("STUDENTREFRESHCHAT ")) {
				if (info.tokens.size() < 2)
					return;
				String owner = info.tokens.get(0);
				String shareName = info.tokens.get(1);
				ShareData shareData = findShareFromName(owner, shareName);
				if (shareData == null)
					return;
				TwoStrings[] list = shareData.getChatList();
				// Each stored chat entry is sent back to this student.
				for (int i = 0; i < list.length; i++) {
					send("TOSTUDENTADDCHAT `" + list[i].s1 + '`' + owner + '`'
							+ shareName + '`' + list[i].s2 + "\n");
				}
				return;
			}

			if (info.command.equals("STUDENTREFRESHSHAREAREA ")) {
				if (info.tokens.size() != 2)
					return;
				String owner = info.tokens.get(0);
				String shareName = info.tokens.get(1);
				ShareData shareData = findShareFromName(owner, shareName);
				if (shareData == null)
					return;

				// The owner name fills both the sender and owner fields.
				String command = "TOSTUDENTSHAREAREACHANGED " + '`' + owner
						+ '`' + owner + '`' + shareName + '`'
						+ shareData.getShareContents() + "\n";
				send(command);
				return;
			}

			// ////
			// //// END SHARE
			// ////

			if (info.command.equals("STUDENTACK ")) {
				int sn = info.serialNumber;

				// Token 2 is the reply; a missing reply becomes empty, and the next pending
				// message follows.
				String messageResponse;
				if (info.tokens.size() < 3)
					messageResponse = "";
				else
					messageResponse = info.tokens.get(2);

				Message message = findMessage(sn, 0);
				if (message == null) {
					debugOut("Warning: cannot find message " + sn);
				} else {
					message.setResponse(username, seatNum, messageResponse);
				}

				sendToTeachers("TOTEACHERMESSAGEREPLY `" + sn + '`' + username
						+ '`' + seatNum + '`' + messageResponse + '`' + "\n");
				sendPendingMessage();
				return;
			}

			if (info.command.equals("STUDENTREQUESTREVIEW ")) {
				// Negative serial numbers are ignored.
				int sn = info.serialNumber;
				if (sn < 0)
					return;
				debugOut("request review for " + sn + " for " + username);
				String sendString = getReviewForStudent(sn, username);
				send(sendString);
				return;
			}

			if (info.command.equals("STUDENTGETMYREVIEWS ")) {

				int sn = info.serialNumber;
				if (sn < 0)
					return;
				Query q = findSavedQueryGivenSerialNumber(sn);
				if (q == null) {
					debugOut("Cannot find query");
					return;
				}
				// Whether evaluation is allowed is passed along with the student's reviews.
				String sendString = q.getReviewStringForStudent(username,
						reviewAllowEvaluate);
				send("TOSTUDENTGETMYREVIEWS `" + sn + '`' + sendString + "\n");
				return;
			}

			// Next, pass a hard barrier, previous and current all use the survey navigation, with
			// force only for the hard barrier.
			if (info.command.equals("STUDENTSURVEYNEXT ")) {
				handleNextPreviousSurveyQuestion(info.serialNumber, 1, false);
				return;
			}
			if (info.command.equals("STUDENTPASSHARDBARRIER ")) {
				handleNextPreviousSurveyQuestion(info.serialNumber, 1, true);
				return;
			}
			if (info.command.equals("STUDENTSURVEYPREVIOUS ")) {
				handleNextPreviousSurveyQuestion(info.serialNumber, -1, false);
				return;
			}
			if (info.command.equals("STUDENTSURVEYCURRENT ")) {
				handleNextPreviousSurveyQuestion(info.serialNumber, 0, false);
				return;
			}
			if (info.command.equals("STUDENTREFRESHCURRENT ")) {
				handleRefreshCurrent(info.serialNumber);
				return;
			}
			if (info.command.equals("STUDENTFORCEREFRESH ")) {
				handleForceRefreshAlways(info.serialNumber);
				return;
			}
			if (info.command.equals("STUDENTREFRESH ")) {
				handleForceRefresh(info.serialNumber);
				return;
			}

			if (info.command.equals("STUDENTREVIEWSEND ")) {
				// Student reviews use reviewer type 0, grade -1 and correction 0; the grade
				// version takes token 1 as the grade and the text from token 2.
				handleReceiveReview(info.serialNumber,
						info.makeStringFromRemaining(1), username,
						0, 1, -1, 0, true);
				return;
			}

			if (info.command.equals("STUDENTREVIEWGRADESEND ")) {
				handleReceiveReview(info.serialNumber,
						info.makeStringFromRemaining(2), username,
						0, 1, info.getNumber(1), 0, true);
				return;
			}

			// Unknown commands are printed with a stack trace.
			System.out.println("\n\n Got Invalid command line from student: !"
					+ info.descriptor() + "!\n");
			ClassqueUtility.showStackTrace();
		}

        public void refreshStudentResponse(Query q) {

            // A student with no stored answer is sent nothing.
            String s = q.getStudentFullResponse(username);
            if (s == null) return;
            s = "TOSTUDENTREFRESHRESPONSE `" + q.serialNumber + '`' + s + '\n';
            debugOut("refreshStudentFullResponse: " + s);
            sender.send(s);
        }

        public void run() {

            TransmissionInfo ti;

            debugOut("Starting StudentListener thread");

            String line;

            try {
                // The first line must be a sign-in; anything else closes.
                line = waitForInput();
            }
            catch (Exception e) {
                debugOut("Exception setting up Student connection");
                return;
            }

            if (line == null || line.length() == 0) {
                debugOut("No initial line from student");
                closeConnection();
                return;
            }
            ClassqueDebug.logLineServer("S " + line);
            DebugLog.log(0,username,line);

            ti = new TransmissionInfo(line);

            if (ti.command.equals("STUDENTSIGNINWITHPASSWORD ")) {

                debugOut("Got signin with " + ti.descriptor());

                // Password sign-in: token 1 username, 2 password, 3 seat, 4 version, 5 version
                // date.
                if (ti.getTokenCount() != 6) {
                    debugOut("Got signin with password token count " + ti.getTokenCount());
                    closeConnection();
                    return;
                }
                username = ti.getToken(1);
                studentVersion = ti.getToken(4);
                studentVersionDate = ti.getToken(5);

                String oldPassword = passwordManager.getStudentPassword(username);
                String newPassword = ti.getToken(2);
                int seatNum1 = ti.getNumber(3);
                // A negative seat token leaves the seat unchanged.
                if (seatNum1 >= 0) {
                    seatNum = seatNum1;
                }

                // serial number 1 means the student is creating a new password
                if (ti.serialNumber == 1) {
                    if (oldPassword != null) {
                        send("TOSTUDENTPASSWORDEXISTS \n");
                        closeConnection();
                        return;
                    }
                    passwordManager.setStudentPassword(username, newPassword);
                }
                else {
                    if (oldPassword == null) {
                        debugOut("No account for " + username);
                        send("TOSTUDENTPASSWORDNOACCOUNT \n");
                        closeConnection();
                        return;
                    }
                    else if (!newPassword.equals(oldPassword)) {
                        debugOut("passwords do not match");
                        send("TOSTUDENTPASSWORDINCORRECT \n");
                        closeConnection();
                        return;
                    }
                    debugOut("Password is correct");
                }
            }
            else if (ti.command.equals("STUDENTSIGNIN ")) {

                debugOut("Got student signin with line " + ti.descriptor());
                debugOut("Token count is " + ti.tokens.size());
                // Plain sign-in: token 1 username, 2 version, 3 version date.
                if (ti.tokens.size() != 4) {
                    debugOut("Wrong number of tokens in user signin: " + ti.descriptor());
                    closeConnection();
                    return;
                }
                username = ti.getToken(1);
                studentVersion = ti.getToken(2);
                studentVersionDate = ti.getToken(3);

                // -1 takes the seat from the host name of a socket, or keeps the preset seat of a
                // simulated student.
                if (ti.serialNumber == -1) {
                    if (socket != null) {
                        String hostName = socket.getInetAddress().getHostName();
                        debugOut("Connection host from student is " + hostName);
                        seatNum = seatNumFromHostname(hostName);
                    }
                    else {
                        debugOut("machingNum already set to " + seatNum);
                    }
                }
                else if (ti.serialNumber == -2) {
                    debugOut("IP address is " + socket.getInetAddress());
                    debugOut("Must set seat number from IP address: " + socket.getInetAddress().getAddress()[3]);

                    // seat number is the last octet of the student's address
                    seatNum = socket.getInetAddress().getAddress()[3];
                    // The byte is signed, so a negative value is moved up by 256: -56 becomes 200.
                    if (seatNum < 0) {
                        seatNum += 256;
                    }
                    System.out.println("Student signed in with seat number " + seatNum);
                    debugOut("Setting seat number to " + seatNum);
                }
                else if (seatNum == -1) {
                    seatNum = ti.serialNumber;
                }
            }
            else {
                debugOut("Student is connecting with old version: " + line);
                closeConnection();
                return;
            }
            debugOut("Student " + username + " signed in on " + seatNum + " using version " + studentVersion + " from " + studentVersionDate);

            // Any other version is logged here and reported to teachers after sign-in.
            if (!"2.00".equals(studentVersion)) {
                debugOut("Student " + username + " is using\n" +
                    "   version " + studentVersion + " from " + studentVersionDate +
                    " instead of\n" +
                    "   version " + "2.00" + " from " + "August 15, 2011");
            }

            connected = true;
            // Simulated students were already listed by setSimulatedStudent; a socket name already
            // in use is refused after pinging the existing student and waiting three seconds.
            if (socket != null && !addStudentListener(this)) {
                send("TOSTUDENTALREADYLOGGEDIN \n");
                debugOut("Student " + username + " is attempting to log in again");
                sendPingToStudent(username);
                try {sleep(3000);} catch (Exception e) {};
                debugOut("CheckStudentConnected: " + getStudentConnected(username));
                serverStateLog.logStudentAlreadyLoggedIn(username);
                closeConnection();
                return;
            }
            // Once accepted: logged, told OK, teachers told, then survey state, current state and
            // any pending message.
            serverStateLog.logNewStudent(seatNum,username);
            ClassqueDebug.logLineServer("L " + seatNum + " " + username);
            send("TOSTUDENTCONNECTIONOK \n");
            
            sendToTeachers("TOTEACHERINITIALCONNECT `" + seatNum + '`' + username + "\n");
            if (!"2.00".equals(studentVersion)) {
                sendToTeachers("TOTEACHERBADSTUDENTVERSION `" + username + '`' + studentVersion + '`' + studentVersionDate + "\n");
            }
            if (getSurveyQueriesActive()) {
                send("TOSTUDENTSURVEYSTART `" + surveyName + '`' + "\n");
                if (currentQuery != null) {
                    send("TOSTUDENTSURVEYFIRST `" + currentQuery.serialNumber + "\n");
                }
                send("TOSTUDENTSURVEYSIZE `" + getSurveySize() + "\n");
            }

            sendCurrentToStudent(this);
            sendPendingMessage();

            // Reads until end of stream or an error, logging each line before handling it.
            while (true) {

                try {
                    line = waitForInput();
                }
                catch (Exception e) {
                    debugOut("Got exception trying to read line on studentListener " + thisStudentListener);
                    closeConnection();
                    return;
                }

                if (line == null) {
                    closeConnection();
                    return;
                }
                DebugLog.log(0,username, line);
                ClassqueDebug.logLineServer("S" + seatNum + " " + line);
                serverStateLog.logStudent(username,line);

                handleStudentLine(line);
            }
        }
    }    

}
