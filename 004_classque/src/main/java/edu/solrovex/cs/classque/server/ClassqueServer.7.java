package edu.solrovex.cs.classque.server;

import edu.solrovex.cs.classque.common.CRServer;
import edu.solrovex.cs.classque.common.CRStudent;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.DebugTrace;
import edu.solrovex.cs.classque.common.GenericResponseLogger;
import edu.solrovex.cs.classque.common.Message;
import edu.solrovex.cs.classque.common.NetworkListener;
import edu.solrovex.cs.classque.common.PlaybackCallback;
import edu.solrovex.cs.classque.common.SendingThread;
import edu.solrovex.cs.classque.common.ServerStateLog;
import edu.solrovex.cs.classque.common.SynchronizedQueue;
import edu.solrovex.cs.classque.common.query.Query;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;

public class ClassqueServer implements Runnable, ClassqueValues, CRServer, GenericResponseLogger, PlaybackCallback {

    private Query currentQuery = null;

    private ArrayList<Query> savedQueries;
    private ClassqueServer thisServer;

    private ServerStateLog serverStateLog;

    private static int studentListenerCount = 0;

    private class StudentListener extends Thread implements NetworkListener, ConnectionCloser {
        private DataOutputStream out;
        private BufferedReader in;
        private Socket socket;
        private String username;
        private int seatNum = -1;
        private volatile boolean connected = false;
        private int thisStudentListener;
        private SendingThread sender;
        private CRStudent student;
        private SynchronizedQueue inputQueue;
        private String studentVersion = "";
        private String studentVersionDate = "";

        // socket-based constructor
        private StudentListener(Socket sock) {
            thisStudentListener = ++studentListenerCount;
            socket = sock;

            try {
                out = new DataOutputStream(socket.getOutputStream());
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            } catch (IOException e) {
                debugOut("Exception setting up Student connection");
                // On failure the listener is neither started nor given a sender.
                return;
            }
            sender = new SendingThread(out, this);

            start();
        }

        // simulated student without a socket; input arrives through simulateInput()
        private StudentListener(CRStudent student, String username, int hostNum) {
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

        public String teacherDescriptor() {
            boolean hidden = false;
            if (student != null) {
                hidden = student.getHidden();
            }
            // Fields are joined with a backquote, with a trailing one, e.g. "ann`12`true`false`";
            // hidden is false when there is no student object.
            return username + '`' + seatNum + '`' + connected + '`' + hidden + '`';
        }

        public void simulateInput(String s) {
            inputQueue.add(s);
        }

        /**
         * Simulated students block on their queue; socket students block on readLine, which gives
         * null at end of stream.
         */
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

        private int seatNumFromHostname(String s) {
            int pos;
            debugOut("seatNumFromHostname with !" + s + "!");
            // Take the first run of digits in the host name, so "lab07b" gives seat 7; no digits,
            // or digits too large for an int, give -1.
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
         * does not stop the others; the sender is always aborted and the listener always removed.
         */
        public void closeConnection() {
            try {
                in.close();
            } catch (Exception e) {
            }
            try {
                out.close();
            } catch (Exception e) {
            }
            try {
                socket.close();
            } catch (Exception e) {
            }
            sender.abort();
            removeStudentListener(this);
            debugOut("Removed student listener " + seatNum);
        }

		/**
		 * Resends the saved query with this serial number, whether or not it is current.
		 */
		private void handleForceRefreshAlways(int sn) {
			Query q=findSavedQueryGivenSerialNumber(sn);
			if (q==null)
				return;
			String clientString=q.getStudentSetupString(false, false,
					false);
			send(clientString);
			refreshStudentResponse(q);
			
		}//handleForceRefreshAlways()

		private void handleForceRefresh(int sn) {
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
			// Requests naming any query other than the current one are ignored.
			if (currentQuery.serialNumber != sn) {
				return;
			}
			String clientString=currentQuery.getStudentSetupString(false,
					false, false);
			send(clientString);
			refreshStudentResponse(currentQuery);
			
		}//handleRefreshCurrent()

		private void handleNextPreviousSurveyQuestion(int sn, int posInc, boolean force) {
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
			// During a survey the current query's serial number identifies the survey, not a
			// single question.
			int surveySerialNumber=currentQuery.serialNumber;
			pos += posInc;
			Query q = getSavedSurveyQueryAtPosition(pos, surveySerialNumber);
			debugOut("handleNextPreviousSurveyQuestion found query at pos " + pos + " q="
					+ q);
			if (posInc == 0) {
				return;
			} else {
				if (q == null) {
					return;
				}

				// A teacher barrier blocks movement in both directions until it is released; the
				// student-side checks below apply only when moving forward.
				if (q.isBarrier()) {
					if (q.isTeacherBarrier()) {
						if (!q.getBarrierReleased()) {
							send("TOSTUDENTBARRIERMAYNOTBEPASSEDYET "
									);
							return;
						}
					} else {// students can decide when to pass the barrier
						if (posInc == 1) {
							if (!checkPassBarrierOk(username,
									surveySerialNumber, pos)) {
								debugOut("Student " + username + " is not allowed to pass barrier at " + pos);
								send("TOSTUDENTBARRIERMAYNOTBEPASSED "
										);
								return;
							}
							// Without force, a student with no recorded response on a hard barrier
							// is asked to confirm first; a forced request records the pass
							// instead.
							if (q.isHardBarrier()) {
								if (force) {
									debugOut("Must set student response for hard barrier");
									q.setBarrierPassed(username);
								} else {
									if (q.getStudentResponse(username)==null) {
										debugOut("Must find out if we want to pass hard barrier");
										send("TOSTUDENTBARRIERHARD "
												);
										return;
									}
								}
							}
						}
					}
					debugOut("Skipping barrier questions");
					// Step past consecutive barriers in the direction of travel so that the
					// student lands on a real question.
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
			// The number shown to the student comes from the survey ordering, not from pos.
			int queryNumber = getSavedSurveyQueryNumber(pos, surveySerialNumber);
			send("TOSTUDENTSURVEYQUESTION `" + queryNumber
					+ "\n");
			refreshStudentResponse(q);
		}//handleNextPreviousSurveyQuestion()

		private boolean checkHardBarrierPassed(String username, int pos, int serialNumber) {
			debugOut("We need to see if there is a hard barrier that we went back from");
			
			// Only the first hard barrier at or after pos counts; reaching the end of the survey
			// means nothing is disabled.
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
			// "1" tells the client that the message allows a reply.
			String replyString = "0";
			Message message = findPendingMessage(username);
			if (message == null) {
			} else {
				// The message is marked as sent to this student before it is sent, and teachers
				// and the state log are told afterwards.
				message.setStatusSent(username, seatNum);
				if (message.useReply) {
					replyString = "1";
				}
				sendToStudent(username,
						"TOSTUDENTTEACHERMESSAGE `"
								+ message.serialNumber + '`'
								+ message.senderNumber + '`' + replyString
								+ '`' + message.text + "\n");
				sendToTeachers("TOTEACHERMESSAGESENT `"
						+ message.serialNumber
						+ '`' + username + "\n");
				serverStateLog.logMessageSent(message, username, seatNum);
			}

		}//sendPendingMessage()
    }    
}
