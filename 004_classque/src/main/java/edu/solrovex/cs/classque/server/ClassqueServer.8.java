package edu.solrovex.cs.classque.server;

import edu.solrovex.cs.classque.common.CRServer;
import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.DebugTrace;
import edu.solrovex.cs.classque.common.GenericResponseLogger;
import edu.solrovex.cs.classque.common.Message;
import edu.solrovex.cs.classque.common.NetworkListener;
import edu.solrovex.cs.classque.common.PlaybackCallback;
import edu.solrovex.cs.classque.common.ServerStateLog;
import edu.solrovex.cs.classque.common.ShareData;
import edu.solrovex.cs.classque.common.StudentResponseReview;
import edu.solrovex.cs.classque.common.TransmissionInfo;
import edu.solrovex.cs.classque.common.TwoStrings;
import edu.solrovex.cs.classque.common.query.Query;
import java.io.DataOutputStream;
import java.util.ArrayList;

public class ClassqueServer implements Runnable, ClassqueValues, CRServer,
		GenericResponseLogger, PlaybackCallback {

	private ArrayList<StudentListener> studentListeners;
	private Query currentQuery = null;
	private int currentSerialNumber = -2;
	private boolean reviewAllowEvaluate = false;

	private ServerStateLog serverStateLog;
	private ArrayList<ShareData> shareList;

	private class StudentListener extends Thread implements NetworkListener, ConnectionCloser {
		private DataOutputStream out;
		private String username;
		private int seatNum = -1;

		private void handleStudentLine(String l) {
			TransmissionInfo info = new TransmissionInfo(l);
			if (info.command.equals("STUDENTSIGNIN ")) {
				debugOut("Repeated login from student in resume: " + l);
				return;
			}

			DebugTrace.trace("from student", username, info.descriptor());

			if (info.command.equals("STUDENTRESPONSE ")) {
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
				ShareData sd = findShareFromName(username, shareName);
				if (sd == null) {
					debugOut("Cannot find share with name " + shareName);
					return;
				}
				String owner = sd.owner;
				StringBuilder sb = new StringBuilder();
				sb.append("TOSTUDENTINVITELSIT `" + shareName + '`');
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
				shareData.removeUser(username);
				return;
			}

			if (info.command.equals("STUDENTJOINSHARE ")) {
				if (info.tokens.size() != 2)
					return;
				String owner = info.tokens.get(0);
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

				String command = "TOSTUDENTSHAREAREACHANGED " + '`' + username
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
				String sendString = q.getReviewStringForStudent(username,
						reviewAllowEvaluate);
				send("TOSTUDENTGETMYREVIEWS `" + sn + '`' + sendString + "\n");
				return;
			}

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

			System.out.println("\n\n Got Invalid command line from student: !"
					+ info.descriptor() + "!\n");
			ClassqueUtility.showStackTrace();
		}
	}
}
