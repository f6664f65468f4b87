package edu.solrovex.cs.classque.server;

import edu.solrovex.cs.classque.common.CRServer;
import edu.solrovex.cs.classque.common.ClassqueDebug;
import edu.solrovex.cs.classque.common.ClassqueEncryption;
import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.DebugLog;
import edu.solrovex.cs.classque.common.GenericResponse;
import edu.solrovex.cs.classque.common.GenericResponseLogger;
import edu.solrovex.cs.classque.common.NetworkListener;
import edu.solrovex.cs.classque.common.PlaybackCallback;
import edu.solrovex.cs.classque.common.SendingThread;
import edu.solrovex.cs.classque.common.ServerStateLog;
import edu.solrovex.cs.classque.common.StringInt;
import edu.solrovex.cs.classque.common.StudentResponse;
import edu.solrovex.cs.classque.common.TransmissionInfo;
import edu.solrovex.cs.classque.common.TwoStrings;
import edu.solrovex.cs.classque.common.query.Query;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;

public class ClassqueServer implements Runnable, ClassqueValues, CRServer,
		GenericResponseLogger, PlaybackCallback {
	
	private ArrayList<StudentListener> studentListeners;	
	private ArrayList<String> connectedHistoryList;
	private ArrayList<TwoStrings> studentNames;	
	private Query currentQuery = null;
	private int currentSerialNumber = -2;
	private ArrayList<Query> savedQueries;
	private String surveyName;	
	private ClassqueEncryption encryption = null;
	private ClassqueEncryption encryptionAssistant = null;

	private boolean disableAnswers = false;

	private ArrayList<StringInt> passwordChallengeList;	
	
	private ServerStateLog serverStateLog;
		
	private boolean playbackResumeFlag = false;
	
	
	/**
	 * One thread per teacher connection. It authenticates the first line, sends the current state,
	 * then handles one line per loop pass until the stream ends or a read fails.
	 */
	private class TeacherListener extends Thread implements NetworkListener {
		private DataOutputStream out;
		private Socket socket;
		private String username;
		private int teacherId;	
		private boolean useReviews = false;
		private boolean wrapReviews = false; 
		private boolean showEvaluations = false;
		private int responseDetailType = 0;
		private ArrayList<String> forceReview;	
		private int reviewerType = 1;
		private String passwordChallengeHex = "";
		private boolean threadRunning = false;
		private int teacherRunState = -1;
		
		/**
		 * Re-submits this teacher's existing review with a new correction type, keeping the review
		 * text and grade. With no earlier review, the text becomes empty and the grade is -1.
		 */
		private void changeReviewCorrectionType(int sn, String uname, int correctionType) {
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
				// A name starting with "[" is taken as a generic response position. The parsed
				// number is 1-based, so "[3" style input selects position 2. Any other unknown
				// name leaves both responses null and returns below.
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
						// The review is filed under the generic response's serial number, not a
						// student's.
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

		/**
		 * Mirrors changeReviewCorrectionType but replaces the grade and keeps this teacher's
		 * correction type, which is 0 when no review exists yet.
		 */
		private void changeReviewGrade(int sn, String uname, int grade) {		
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

		/**
		 * Toggles membership. Since it only adds when removal found nothing, the list never holds
		 * the same string twice.
		 */
		private void handleToggleReview(String s) {
			boolean test = forceReview.remove(s);
			if (!test) {
				forceReview.add(s);
			}
		}
		
		/**
		 * Returns the first saved query with that name, or null when none matches.
		 */
		private Query findSavedQueryGivenName(String name) { 
			for (int i = 0;i < savedQueries.size();i++) { 
				if (savedQueries.get(i).getName().equals(name)) { 
					return savedQueries.get(i);
				}
			}			
			return null;
		}
	

		public void run() {
						
			DebugLog.log(4, "" + teacherId, "Encryption is " + encryption);
			if (encryption != null) {
				DebugLog.log(4, "" + teacherId, "This is where we check for teacher password");
				byte[] passwordChallenge = ClassqueEncryption.makeChallengeArray();

				DebugLog.log(4, "" + teacherId, "Challenge is !"
						+ ClassqueEncryption.byteArrayDisplayString(passwordChallenge));
				
				DebugLog.log(4, "" + teacherId, "Need to find challenge");
				DebugLog.log(4, "" + teacherId, "challenge list has size " + passwordChallengeList.size());
				// No break here, so if several entries carry this teacherId, the last one wins. A
				// stored challenge is reused instead of a fresh one.
				for (int i = 0;i < passwordChallengeList.size();i++) { 
					if (passwordChallengeList.get(i).value == teacherId) { 
						passwordChallengeHex = passwordChallengeList.get(i).s;
						DebugLog.log(4, "" + teacherId, "Password challenge set to " + passwordChallengeHex);
				}
				}
				
				// A new random challenge is made only when no stored one was found. Without
				// encryption the challenge stays empty.
				if (passwordChallengeHex.length() == 0) { 
					passwordChallengeHex =  ClassqueEncryption.arrayToHexString(passwordChallenge);
				}				
				
				DebugLog.log(4, "" + teacherId, "Converted to hex is " + passwordChallengeHex);
				
				// Self-check: round-trip the challenge through hex and the cipher and log the results
				byte[] t = ClassqueEncryption.hexStringToArray(passwordChallengeHex);
				DebugLog.log(4, teacherId + "", "Back to array: !" + ClassqueEncryption.byteArrayDisplayString(t));
				
				
				// The challenge travels as hex text. The teacher encrypts that text and the server
				// compares the decryption against the same hex string, not the raw bytes.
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
			// Sent even without encryption, then with an empty challenge.
			teacherSend("TOTEACHERPASSWORD `" + passwordChallengeHex + "\n");
			
			String line;
			
			// On playback resume nothing is read from the network. An old-style line is built from
			// the stored username instead.
			if (playbackResumeFlag) { 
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
			
			// Returns before threadRunning is set, so the listener is never registered.
			if (line==null || line.length() == 0) {
				DebugLog.log(4, "" + teacherId, "No initial line from teacher");
				return;
			}

			String line1 = line;
			
			// Old-style lines lack the command word. Prefixing lets both forms share one parser,
			// while the unmodified line still goes to the state log.
			if (!line.startsWith("TEACHERAUTHENTICATE ")) {			
				debugOut("Got old style teacher authentication line");
				line1 = "TEACHERAUTHENTICATE `" + line;
			} else {
				debugOut("Got new style teacher authentication line");
			}

			ret = handleFirstTeacherLine(new TransmissionInfo(line1), line);
			if (ret == false)
				return;

			// Logged only after authentication succeeds. reviewerType 2 marks an assistant.
			serverStateLog.logNewTeacher(teacherId, username, passwordChallengeHex, (reviewerType == 2));

			if (studentNames.size() == 0) {
				teacherSend("TOTEACHERSENDSTUDENTLIST\n");

			}	

            // Only listeners with a socket are registered.
            if (socket!=null) {
			addTeacherListener(this);
            }

			// Send teacher any relevant info
			if (getSurveyQueriesActive()) {
				debugOut("Starting new teacher while survey active");
				teacherSend("TOTEACHERSURVEYSTART `" + surveyName + '`' + "\n");

				// The field is read once, so the null check and every use below see the same
				// query.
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
				StudentListener listener = studentListeners.get(i);

				String studentString = "TOTEACHERINITIALCONNECT `"
						+ listener.seatNum + '`' + listener.username + "\n";

				teacherSend(studentString);
			}

			// send handshake complete
			teacherSend("TOTEACHERHANDSHAKECOMPLETE `" + teacherId + "\n");
			teacherSend("TOTEACHERDISABLEANSWERS `"
					+ ClassqueUtility.booleanToInt(disableAnswers) + "\n");

			int readlineCount = 0;
			threadRunning = true;
			for (;;) {
				readlineCount++;

				// teacherRunState records where the loop is: 1 blocked in read, 2 read returned, 3
				// exited on exception, 5 exited at end of stream, 7 inside the handler, 8 handler
				// returned.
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

				// A null line means the stream ended.
				if (line == null) {
					closeConnection();
					threadRunning = false;
                    teacherRunState = 5;
					return;
				}

                teacherRunState = 6;
				DebugLog.log(1, username, line);	
				ClassqueDebug.logLineServer("T " + line);
				
				// Each line is logged before it is handled, so the log order matches the handling
				// order.
				serverStateLog.logTeacher(teacherId, line);
				
                teacherRunState = 7;
				handleTeacherLine(line);
                teacherRunState = 8;
			}
		}

		/**
		 * Returns false, ending the thread, on a wrong command, a missing username, or a missing
		 * or wrong password. Password failures send a refusal first, then close with a 2000L
		 * argument. With no encryption, any line carrying a username is accepted.
		 */
		private boolean handleFirstTeacherLine(TransmissionInfo info, String line) {	
			String teacherPasswordResponse = "";
			
			DebugLog.log(4,"" + teacherId, "Got initial line from teacher: " + info.descriptor());			

			DebugLog.log(1, username, info.descriptor());
			ClassqueDebug.logLineServer("T " + info);
			
			// The command string includes its trailing space.
			if (!info.command.equals("TEACHERAUTHENTICATE ")) {
				System.out
						.println("Got invalid first teacher line: " + info.descriptor());
				return false;
			}

			debugOut("Got first teacherLine " + info.descriptor());

			// Token 0 is the username and token 2 the hex password response. Token 1 is not read
			// here.
			if (info.tokens.size() < 1) {
				System.out
						.println("No username in teacher initial line");
				return false;
			}

			// The username is set before the password check, so rejected attempts still carry it
			// in later logs.
			username = info.tokens.get(0);
			
			debugOut("Teacher username is " + username);
			// The raw line goes to the state log before the password check, so refused logins are
			// recorded too.
			serverStateLog.logTeacher(teacherId, line);
			
			if (info.tokens.size() > 2) { 
				teacherPasswordResponse = info.tokens.get(2);				
				DebugLog.log(4,"" + teacherId, "password response is !" + teacherPasswordResponse + "!");
				
			}
			
			if (encryption != null) { 
				DebugLog.log(4,"" + teacherId,"Teacher password response is !" + teacherPasswordResponse + "!");
				if (teacherPasswordResponse == null || teacherPasswordResponse.length() == 0) { 
					DebugLog.log(4,"" + teacherId,"Did not get password from teacher");
					teacherSend("TOTEACHERNOPASSWORD "+ "\n");
					closeConnection(2000L);
					return false;
				} else { 
					// One response is decrypted with both the teacher and assistant ciphers. It is
					// accepted if either yields the challenge.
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
						// If both ciphers match, the assistant branch below still runs, so the
						// connection ends up as an assistant.
						if (passwordChallengeHex.equals(testString)) {
							DebugLog.log(4,"" + teacherId,"Password matches teacher");
						} 
						if (passwordChallengeHex.equals(testStringAssistant)) {
							DebugLog.log(4,"" + teacherId,"Password matches assistant");
							reviewerType = 2;
							setAssistantDefaults();							
							teacherSend("TOTEACHERASSISTANT " + "\n");
							// Sent after setAssistantDefaults, so the teacher receives the value
							// in effect once it has run.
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
	
	private static int studentListenerCount = 0;	
	
	private class StudentListener extends Thread implements NetworkListener, ConnectionCloser {
		private BufferedReader in;
		private DataOutputStream out;
		private Socket socket;
		private String username;		
		private int seatNum = -1;
		/**
		 * Volatile because other threads read this flag.
		 */
		private volatile boolean connected = false;
		private int thisStudentListener;		
		private SendingThread sender;		
	}	
}
