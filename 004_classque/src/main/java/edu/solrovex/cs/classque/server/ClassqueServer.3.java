package edu.solrovex.cs.classque.server;

import edu.solrovex.cs.classque.common.CRServer;
import edu.solrovex.cs.classque.common.ClassqueEncryption;
import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.GenericResponseLogger;
import edu.solrovex.cs.classque.common.PlaybackCallback;
import edu.solrovex.cs.classque.common.PlaybackInfoReceiver;
import edu.solrovex.cs.classque.common.SeatPositionInfo;
import edu.solrovex.cs.classque.common.ServerStateLog;
import edu.solrovex.cs.classque.common.ShareData;
import edu.solrovex.cs.classque.common.StateInfo;
import edu.solrovex.cs.classque.common.StringInt;
import edu.solrovex.cs.classque.common.TeacherInfo;
import edu.solrovex.cs.classque.common.query.Query;
import edu.solrovex.cs.classque.student.StudentClient;
import edu.solrovex.cs.classque.student.StudentSwingGui;
import edu.solrovex.cs.classque.student.StudentSwingNewGui;
import edu.solrovex.cs.classque.teacher.SeatingPanelFixed;
import edu.solrovex.cs.classque.teacher.TeacherClient;
import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class ClassqueServer implements Runnable, ClassqueValues, CRServer, GenericResponseLogger, PlaybackCallback {
	
	// Server state values that can change during execution.
    private Query currentQuery = null;
	private ArrayList<Query> savedQueries;
	
	private ClassqueEncryption encryption = null;
	/**
	 * Static, so the counter is shared by all server instances and reset only by killAllClients.
	 */
	private static int nextTeacherId = 1;		// next unique id for newly logged in teachers
	
	// Teacher and student management data.
	private boolean inhibitClientInput = false;
	private ArrayList<StudentListener> studentListeners;
	private ArrayList<StudentListener> removedStudentListeners;
	private ArrayList<TeacherListener> teacherListeners;
	private ArrayList<StringInt> helpRequestList;
	private ArrayList<TeacherInfo> knownTeachers;
	private ArrayList<StringInt> passwordChallengeList;
	
	// Logging facility and all its related stuff.
	private ServerStateLog serverStateLog;
	
	// Share info
	private ArrayList<ShareData> shareList;
	
	// Resume and playback info
	private boolean playbackResumeFlag = false;			// playback for resume, true; false for just viewing a playback
	private boolean inhibitNewTeachers = false;
	private PlaybackThread playbackThread = null;
	private PlaybackInfoReceiver playbackInfoReceiver = null;
	private int[][] resumeLeftSeats = null;
	private int[][] resumeRightSeats = null;
	private ArrayList<SeatPositionInfo> resumeSeatInfo = null;
	private boolean resumeStarted = false;
	private ArrayList<String> fixedStateLog;
	private boolean saveFixedLog = true;
	
	private void startPlayback(String filename) {
		debugOut("\n\n\nServer must start playback using file name " + filename);
		// playbackStart sets inhibitClientInput, so this refuses to start a playback while another
		// is running.
		if (inhibitClientInput) {
			debugOut("Cannot do a playback from inside a playback");
			return;
		}
		String contents = ClassqueUtility.readFileTryResource(filename);
		// Nothing happens when the file cannot be read.
		if (contents == null) {
			return;
		}
		// Split the contents into lines.
		ArrayList<String> playbackLines = new ArrayList<String>();
		StringTokenizer stk = new StringTokenizer(contents, "\n\r");
		while (stk.hasMoreTokens()) {
			playbackLines.add(stk.nextToken());
		}
		debugOut("Must playback using file with lines " + playbackLines.size());
		if (playbackLines.size() == 0) {
			return;
		}
		StateInfo info = StateInfo.makeFromString(playbackLines.get(0));
		// The first line must parse as a type 0 start record. Otherwise nothing is cleared and no
		// clients are killed.
		if (info == null || info.type != 0) {
			debugOut("Invalid first playback line: " + playbackLines.get(0));
			ClassqueUtility.showMessage("State Log has invalid first line");
			return;
		}
		encryption = null;
		// The header is dropped so the thread only replays event lines. A file holding only the
		// header does nothing.
		playbackLines.remove(0);
		if (playbackLines.size() == 0) {
			return;
		}
		
		// Valid playback file at this point since valid "start" played back line exists.
		debugOut("Got valid playback file");
		// Existing clients are killed before any replayed clients are created.
		killAllClients();
		passwordChallengeList.clear();
		playbackFromList(playbackLines, this, true);
	} // end startPlayback
	
	private void startPlaybackResume(String directory, String courseName, String baseDate) {
		String baseName = directory + File.separator + courseName;
		// With directory "d", course "c" and baseDate "b" this gives d/c_server_state_log_b.txt,
		// using the platform separator.
		String stateFilename = baseName + "_server_state_log_" + baseDate + ".txt";
		debugOut("stateFilename is !" + stateFilename + "!");
		String stateContents = ClassqueUtility.readFile(stateFilename);
		if (stateContents == null) {
			debugOut("Cannot read state file: " + stateFilename);
			return;
		}
		// Cleared so type 2 lines create teachers during the resume.
		inhibitNewTeachers = false;
		ClassqueUtility.resetNowString();
		serverStateLog.logReset(directory, stateContents);
		playbackResume(stateContents);
	}

	private void playbackResume(String contents) {

		// Split the contents into lines.
		ArrayList<String> playbackLines = new ArrayList<String>();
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
			// The count reported to the receiver includes the header line, although only the lines
			// left after filtering are replayed.
			playbackInfoReceiver.setPlaybackLines(playbackLines.size());
		}
		// Requires a non-empty list. startResume passes its list straight in, and element 0 is
		// read without a size check.
		StateInfo info = StateInfo.makeFromString(playbackLines.get(0));
		if (info == null || info.type != 0) {
			debugOut("Invalid first playback line: " + playbackLines.get(0));
			ClassqueUtility.showMessage("State Log has invalid first line");
			return;
		}
		// playbackLine never sees the header line, so it is added to the fixed log here to keep
		// that log complete.
		if (saveFixedLog) {
			fixedStateLog.add(playbackLines.get(0));
		}
		// The header's username field holds the version used for the resume.
		ClassqueUtility.resumeVersion = info.username;
		encryption = null;
		playbackLines.remove(0);
		if (playbackLines.size() == 0) {
			return;
		}
		debugOut("Got valid playback file of size " + playbackLines.size());
		// Filter before clearing clients, so an invalid header returns without touching current
		// clients.
		filterForResumeNew(playbackLines);
		debugOut("After filter, number of lines is " + playbackLines.size());
		killAllClients();
		passwordChallengeList.clear();
		// Student GUIs stay hidden while the resume replays. playbackEnd turns them back on.
		StudentClient.setInhibitGui(true);
		playbackResumeFlag = true;
		resumeStarted = true;
		if (resumeSeatInfo != null) {
			resumeSeatInfo.clear();
		}
		TeacherClient.resetSeatPositionInfo();
		// A resume replays without delay. A plain playback passes true.
		playbackFromList(playbackLines, this, false);
	}
	
	private void filterForResumeNew(ArrayList<String> lines) {
		// The type filter runs first, so the teacher and student command filters only see lines
		// whose type passed. A line too short to have a third field has type "" and is dropped
		// unless "" is a valid resume type.
		filterByStateType(lines);
		filterTeacherCommands(lines);
		filterStudentCommands(lines);
	}

	private void filterByStateType(ArrayList<String> lines) {
		for (int i = 0; i < lines.size(); i++) {
			String type = getStateType(lines.get(i));
			if (!validResumeType(type)) {
				debugOut("Removing resume line: " + lines.get(i));
				// After a removal the next line shifts into slot i, so step back to check that
				// slot too. Without this, two bad lines in a row would keep the second.
				lines.remove(i);
				i--;
			}
		}
	}
	
	private void filterTeacherCommands(ArrayList<String> lines) {
		for (int i = 0; i < lines.size(); i++) {
			String type = getStateType(lines.get(i));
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
		// Skip fieldIndex - 1 backquotes. For example, "a`b`c`d" with fieldIndex 3 leaves "c`d",
		// and the final cut gives "c". Asking for field 6 of "a`b`c" returns "".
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
		return getToken(s, 3);
	}
	
	private String getStateCommand(String s) {
		return getToken(s, 6);
	}
	
	public void inhibitClientInput(boolean inhibit) {
		inhibitClientInput = inhibit;
	}

	public void killPlaybackThread() {
		if (playbackThread != null) {
			// The thread is told to stop and then dropped, so a later call does nothing.
			playbackThread.setDone();
		}
		playbackThread = null;
	}
	
	public void setPlaybackInfoReceiver(PlaybackInfoReceiver receiver) {
		playbackInfoReceiver = receiver;
	}
	
	public void startResume(String oldFilename, ArrayList<String> contents) {
		debugOut("Server must resume using contents of size " + contents.size());
		// The fixed log is cleared even when saveFixedLog is false, but it is handed to the state
		// log only when it is true.
		fixedStateLog.clear();
		if (saveFixedLog) {
			serverStateLog.setFixedStateLog(fixedStateLog);
		}
		inhibitNewTeachers = false;
		ClassqueUtility.resetNowString();

		serverStateLog.inhibit();
		playbackResume(contents);
	}
	
	public ArrayList<String> getFixedStateLog() {
		// Returns null when fixed logging is off, so callers must check.
		if (!saveFixedLog) {
			return null;
		}
		return fixedStateLog;
	}
	
	public void playbackLine(String line) {
		debugOut("playback: " + line);
		// The raw line goes into the fixed log before parsing, so lines that fail to parse are
		// kept there too.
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
			// When set, teacher creation records are skipped; all other record types are still
			// replayed.
			if (inhibitNewTeachers) {
				debugOut("Inhibit new teachers is true");
				return;
			}
			debugOut("Creating new teacher with name " + info.username);
			TeacherClient client = new TeacherClient(info.username, -1, "simulated server", "playback course", "dummy password", false);
			// The info line for a type 2 record holds "true" when the teacher was an assistant.
			if (info.line.equals("true")) {
				// Need to make it an assistant.
				client.setAsAssistant();
				setTeacherAsAssistant(info.username);
			}
			TeacherClient.adjustFramePosition(10, 10);
			debugOut("Must create new teacher with id " + info.id);
		} else if (info.type == 1) {
			int studentNumber = info.id;
			debugOut("Must create new student with machine " + studentNumber + " and username !" + info.username + "!");
			if (ClassqueUtility.useNewStudentGui) {
				new StudentClient(info.username, studentNumber, -1, "simulated server", "playback course",
						new StudentSwingNewGui(info.username), false, false, false, false);
			} else {
				new StudentClient(info.username, studentNumber, -1, "simulated server", "playback course", new StudentSwingGui(), false, false, false, false);
			}
			debugOut("Must simulate the following here:");
			// Builds a backquote-separated sign-in line so the new student goes through the normal
			// student input path.
			String studentLine = "STUDENTSIGNIN `" + info.id + '`' + info.username + '`' + "2.00" + '`' + "August 15, 2011";
			receiveSimulatedStudentLineAlways(studentLine, info.username);
			StudentSwingGui.adjustFramePosition(5, 5);
			StudentSwingNewGui.adjustFramePosition(5, 5);
		} else if (info.type == 3) {
			debugOut("Must simulate line from teacher " + info.id + ": !" + info.line + "!");
			receiveSimulatedTeacherLineAlways(info.line, info.id);
		} else if (info.type == 8) {
			debugOut("Must simulate set as assistant for " + info.id);
			String assistantLine = "TOTEACHERASSISTANT \n";
			for (int i = 0; i < teacherListeners.size(); i++) {
				// Every listener with a matching id is made an assistant, not just the first.
				if (teacherListeners.get(i).teacherId == info.id) {
					teacherListeners.get(i).teacherSend(assistantLine);
					teacherListeners.get(i).setAssistantDefaults();
				}
			}
		} else if (info.type == 4) {
			debugOut("Must simulate line from student !" + info.username + "! : !" + info.line + "!");
			receiveSimulatedStudentLineAlways(info.line, info.username);
		} else if (info.type == 5) {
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
			// A negative position means the current query is not among the saved queries, so
			// nothing is refreshed.
			int first = findSavedQueryPositionGivenSerialNumber(currentQuery.serialNumber);
			if (first < 0) {
				return;
			}
			for (int i = first; i < savedQueries.size(); i++) {
				Query q = savedQueries.get(i);
				debugOut("Must refresh for query of type " + q.getQueryType());
				// Stop at the first saved query outside this survey. Survey members must be stored
				// next to each other after the current query, or later ones are not refreshed.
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
		for (int i = 0; i < studentListeners.size(); i++) {
			studentListeners.get(i).refreshStudentResponse(q);
		}
	}
	
	private void killAllStudents() {
		for (int i = 0; i < studentListeners.size(); i++) {
			// Record the listeners before clearing them. playbackEnd reads removedStudentListeners
			// to pass each student's username and seat to the new teacher. killAllClients records
			// nothing.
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
		sendToStudents("TOSTUDENTKILL \n");
		studentListeners.clear();
		sendToTeachers("TOTEACHERKILL \n");
		teacherListeners.clear();
		TeacherClient.setFramePosition(0, 400);
		StudentSwingGui.setFramePosition(0, 0);
		StudentSwingNewGui.setFramePosition(0, 0);
		// Teacher ids restart at 1, so teachers made during replay are numbered as in a fresh
		// session. Type 8 lines find teachers by this id.
		nextTeacherId = 1;
	}
	
	public void playbackFromList(ArrayList<String> list, PlaybackCallback callback, boolean delay) {
		debugOut("Must playback from list of size " + list.size());
		playbackThread = new PlaybackThread(list, this, callback, delay);
	}
	
	public void playbackLineDone(int lineNumber, int lineCount) {
		if (playbackInfoReceiver != null) {
			playbackInfoReceiver.setCurrentPlaybackLine(lineNumber, lineCount);
		}
	}
	
	public void playbackDone() {
		playbackEnd();
	}
	
	public void playbackStart() {
		// Same reset as startPlayback, plus blocking client input until playbackEnd.
		encryption = null;
		killAllClients();
		passwordChallengeList.clear();
		inhibitClientInput(true);
	}
	
	public void playbackEnd() {
		// Input is re-enabled before the resume branch, so the new teacher created below can act
		// at once.
		inhibitClientInput(false);
		refreshAllStudentResponses();
		if (playbackResumeFlag) {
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
			// Rename only when exactly one teacher listener exists, which is the one just made,
			// and at least one teacher is known.
			if ((client != null) && (knownTeachers.size() > 0) && (teacherListeners.size() == 1)) {
				// Rename the new teacher after the known non-assistant teacher with the most counts.
				TeacherInfo newTeacher = null;
				// Picks the non-assistant with the most counts. The test is strict and the scan
				// runs backward, so on a tie the entry with the highest index wins.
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
				for (int i = 0; i < removedStudentListeners.size(); i++) {
					String username = removedStudentListeners.get(i).username;
					int seatNum = removedStudentListeners.get(i).seatNum;
					client.setInitialStudentInfo(username, seatNum);
				} // end for
			}
		} // end if resume
		sendToTeachers("TOTEACHERPLAYBACKDONE \n");
	}
	
	public void restartStateLog(String oldFilename) {
		// With no teachers connected, the restarted log uses teacher id 0.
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
		// Seating is reset only when some resume seat data exists. Otherwise the current seating
		// is left as is.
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
		StringBuilder sb = new StringBuilder();
		sb.append("TOTEACHERSETSHARELIST ");
		for (int i = 0; i < shareList.size(); i++) {
			// Entries are appended as backquote-prefixed owner and name. Shares (a,x) and (b,y)
			// give "TOTEACHERSETSHARELIST `a`x`b`y". An empty list sends the command word alone.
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
		// Every connected teacher is told the share was logged, whether or not it is in the
		// share's teacher list.
		for (int i = 0; i < teacherListeners.size(); i++) {
			teacherListeners.get(i).teacherSend("TOTEACHERSHARELOGGED \n");
		} // end for
	}
	
	private void writeReportConfigurationFile(String contents) {
		debugOut("Must create report configuration file here");
		File file = new File(ClassqueUtility.reportConfigurationFile);
		debugOut("Using configuration file " + ClassqueUtility.getCanonicalName(file));
		ClassqueUtility.writeFile(file.toString(), contents);
	}
	
	private void writeReportConfigurationFileNext(String contents) {
		debugOut("Must create report configuration file next here");
		File file = new File(ClassqueUtility.reportConfigurationFileNext);
		debugOut("Using configuration file " + ClassqueUtility.getCanonicalName(file));
		ClassqueUtility.writeFile(file.toString(), contents);
	}
	
	private void addToHelpRequestList(String user) {
		// A user already in the list is ignored, so the list is only sent when it grows. New
		// entries start with 0.
		for (int i = 0; i < helpRequestList.size(); i++) {
			if (helpRequestList.get(i).s.equals(user)) {
				return;
			}
		}
		helpRequestList.add(new StringInt(user, 0));
		sendHelpRequestList();
	}
	
} // end class ClassqueServer
