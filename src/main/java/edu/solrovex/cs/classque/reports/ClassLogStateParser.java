/*
 * Rebuilds a ClassLog from the text lines of a saved server state log. getClassLog strips a header
 * line and a file-name line, then parseStateLines needs the next line to be a start record (type
 * 0) and dispatches every later line on its numeric StateInfo type to a handler. The handlers add
 * logins, rosters, surveys, queries, responses, reviews, messages and shares to the log. Records
 * that refer back to earlier ones, such as generic responses and review evaluations, look them up
 * in the log by serial number, so the lines must arrive in log order.
 */
package edu.solrovex.cs.classque.reports;

import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.ReportMessages;
import edu.solrovex.cs.classque.common.ServerStateLog;
import edu.solrovex.cs.classque.common.StateInfo;
import edu.solrovex.cs.classque.common.StudentInfo;
import edu.solrovex.cs.classque.common.TransmissionInfo;
import edu.solrovex.cs.classque.common.query.Query;
import edu.solrovex.cs.classque.common.query.QueryDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class ClassLogStateParser implements ClassqueValues {
	private ReportMessages rMessages;
	/**
	 * counts[t] tallies records of each type t from 0 to 10 whose handler increments it; it is
	 * sized by STATE_TOKEN_LIST and never reset, so one parser reused over several files
	 * accumulates totals.
	 */
	private int counts[];

	public ClassLogStateParser(ReportMessages rMessages) {
		this.rMessages = rMessages;
		counts = new int[ServerStateLog.STATE_TOKEN_LIST.length];
		for (int i = 0; i < counts.length; i++)
			counts[i] = 0;
	}

	public ReportMessages getReportMsgs() {
		return this.rMessages;
	}

	/**
	 * Consumes the caller's list: the first line is dropped as a header and the second becomes the
	 * file name given to the ClassLog, while filename only appears in progress messages. Fewer
	 * than two lines returns null without any message.
	 */
	public ClassLog getClassLog(ArrayList<String> list, String filename) {
		ClassLog log = null;
		if (list.size() < 2)
			return null;
		list.remove(0); // skip the header line
		String logFilename = list.remove(0);
		// Only the progress message is guarded here; parsing continues below even if it throws.
		try {
			this.rMessages.update("Parsing " + filename + " of size "
					+ list.size());
		} catch (Exception e) {
			rMessages.update("Failed to parse log file [Exception:"
					+ e.getMessage() + "]");
			ClassqueUtility.showStackTrace();
		}
		log = parseStateLines(list, logFilename);
		if (log != null)
			rMessages.update("Successfully parsed log file " + filename);
		else
			rMessages.update("Failed to parse log file " + filename);
		return log;
	}

	/**
	 * An empty list, an unparsable first line or a first record of any type other than 0 makes the
	 * whole result null. Later lines are trimmed, blank ones are skipped, and lines that fail to
	 * parse or have an unhandled type are only printed, so one bad line never aborts the log.
	 */
	private ClassLog parseStateLines(ArrayList<String> list, String filename) {
		StateInfo info;
		ClassLog log = new ClassLog(new File(filename), "none", rMessages);
		String s;

		if (list.size() == 0)
			return null;
		// The start line is removed here, so the loop below walks only the records after it and
		// leaves them in the list.
		s = list.remove(0);
		info = StateInfo.makeFromString(s);
		if (info == null)
			return null;
		if (info.type != 0) {
			System.out.println("List does not start with state start");
			return null;
		}
		log.setLogStartTime(info.time);
		counts[0]++;
		for (int i = 0; i < list.size(); i++) {
			s = list.get(i);
			s = s.trim();
			if (s.length() == 0)
				continue; // Skip blank lines
			info = StateInfo.makeFromString(s);
			if (info == null)
				System.out.println("Invalid info from " + s);
			else if (info.type == 3)
				parseTeacherLine(info, log);
			else if (info.type == 4)
				parseStudentLine(info, log);
			else if (info.type == 1)
				parseNewStudent(info, log);
			else if (info.type == 2)
				parseNewTeacher(info, log);
			else if (info.type == 5)
				parseTeacherSignout(info);
			else if (info.type == 6)
				parseStudentSignout(info);

			else if (info.type == 7)
				parseStudentAlreadyLoggedIn(info);
			else if (info.type == 8)
				parseTeacherAssistant(info);
			else if (info.type == 9)
				parseNewSurvey(info, log);
			else if (info.type == 10)
				parseNewQuery(info, log);
			else if (info.type == 11)
				parseStudentResponse(info, log);
			else if (info.type == 12)
				parseGenericResponse(info, log);
			else if (info.type == 16)
				parseCourseName(info, log);
			else if (info.type == 17)
				parseStartTime(info, log);
			else if (info.type == 18)
				parseReview(info, log);
			else if (info.type == 19)
				parseReviewEvaluation(info, log);
			else if (info.type == 13)
				parseMessageCreated(info, log);
			else if (info.type == 15)
				parseMessageSent(info, log);
			else if (info.type == 14)
				parseMessagePending(info, log);
			else if (info.type == 20)
				parseSubmitShare(info, log);
			else if (info.type == 21)
				parseServerTerminate(info, log);
			else 
				System.out.println("info is " + info);
		}
		return log;
	}

	/**
	 * The response serial number comes from info.id and the review serial number from the username
	 * field read as an int. Line tokens 0 to 5 are reviewer, review text, reviewer type, review
	 * type, correction type and grade. Each type index is turned into a name, falling back to
	 * "unknown" when negative or past its table, e.g. a reviewer type of 99.
	 */
	private void parseReview(StateInfo info, ClassLog log) {
		String reviewerTypeString = "unknown";
		String reviewTypeString = "unknown";
		String correctionTypeString = "unknown";
		int responseSerialNumber = info.id;
		int reviewSerialNumber = info.usernameToInt();
		String username = info.lineToken(0);
		String review = info.lineToken(1);
		int reviewerType = info.lineInteger(2);
		int reviewType = info.lineInteger(3);
		int correctionType = info.lineInteger(4);
		int grade = info.lineInteger(5);

		if (reviewerType >= 0 && reviewerType < USER_TYPES.length)
			reviewerTypeString = ClassqueValues.USER_TYPES[reviewerType];
		if (reviewType >= 0 && reviewType < REVIEW_TYPES.length)
			reviewTypeString = ClassqueValues.REVIEW_TYPES[reviewType];
		if (correctionType >= 0
				&& correctionType < REVIEW_CORRECTION_TYPES.length)
			correctionTypeString = ClassqueValues.REVIEW_CORRECTION_TYPES[correctionType];
		log.addReview(new ReportReview(responseSerialNumber,
				reviewSerialNumber, username, reviewerTypeString,
				reviewTypeString, correctionTypeString, grade, review,
				info.time));
	}

	/**
	 * info.id names the review being evaluated, so its review record must come earlier in the log;
	 * otherwise the evaluation is printed and dropped. Line token 0 is the evaluator's user-type
	 * index and token 1 the value.
	 */
	private void parseReviewEvaluation(StateInfo info, ClassLog log) {
		int reviewSerialNumber = info.id;
		String username = info.username;
		int evaluationUserType = info.lineInteger(0);
		int value = info.lineInteger(1);

		String evaluationUserTypeString = "unknown";
		if (evaluationUserType >= 0
				&& evaluationUserType < USER_TYPES.length)
			evaluationUserTypeString = ClassqueValues.USER_TYPES[evaluationUserType];
		
		ReportReview r = log.getReview(reviewSerialNumber);
		if ( r==null ) {
			System.out.println("Skipping Skipping review evaluation for [" + reviewSerialNumber + "] by " + username + ": review doesn't exist");
			return;
		}
		ReviewEvaluation rval = new ReviewEvaluation(reviewSerialNumber,
				username, evaluationUserTypeString,	value, info.time);
		r.setEvaluation(rval);
			
	}

	/**
	 * Backquotes stand for line breaks. One trailing backquote is dropped first so the text
	 * doesn't end in a newline, e.g. "Hi`there`" becomes "Hi" and "there" on two lines.
	 */
	private void parseMessageCreated(StateInfo info, ClassLog log) {
		int messageSerialNumber = info.id;
		int teacherNumber = info.usernameToInt();
		String content = info.line;
		if (content.endsWith("`"))
			content = content.substring(0, content.length() - 1);
		content = content.replace('`', '\n');
		log.addMessage(new ReportMessage(messageSerialNumber, teacherNumber,
				content, info.time));
	}

	/**
	 * Pending and sent events are keyed by the message serial number in info.id and the user in
	 * the username field.
	 */
	private void parseMessagePending(StateInfo info, ClassLog log) {
		log.addMessagePending(info.id, info.username, info.time);
	}

	private void parseMessageSent(StateInfo info, ClassLog log) {
		log.addMessageSent(info.id, info.username, info.time);
	}

	/**
	 * Re-parses the whole student line as a transmission whose command must be "STUDENTACK " with
	 * its trailing space. The reply is taken from field 2 on, backquotes become newlines, and an
	 * empty reply is stored as "acknowledged". The time comes from the state record.
	 */
	private void parseStudentMessageAcknowledgement(String line,
			ClassLog log, String username, long time) {
		TransmissionInfo info = new TransmissionInfo(line);
		if (!info.command.equals("STUDENTACK ")) {
			System.out.println("Looking for student acknowledgement, got "
					+ info.command);
			return;
		}
		String response = info.makeStringFromRemaining(2);
		response = response.replace('`', '\n');
		if (response.length() == 0)
			response = "acknowledged";
		log.addMessageAck(new MessageAck(info.serialNumber, username, response,
				time));

	}

	/**
	 * The class hour, and in the next handler the course name, arrive in the username field of
	 * their records.
	 */
	private void parseStartTime(StateInfo info, ClassLog log) {
		log.setClassHour(info.username);
	}

	private void parseCourseName(StateInfo info, ClassLog log) {
		log.setCourseName(info.username);
	}

	/**
	 * The survey serial number comes from info.id and its name from the username field.
	 */
	private void parseNewSurvey(StateInfo info, ClassLog log) {
		counts[9]++;
		log.addSurvey(new ReportSurvey(info.id, info.username, info.time));
	}

	/**
	 * The line is the survey serial number, a backquote and a query descriptor, e.g. "12`..."
	 * belongs to survey 12. A missing backquote, a non-numeric survey number or an unparsable
	 * descriptor drops the query. The query serial number comes from info.id and its name from the
	 * username field.
	 */
	private void parseNewQuery(StateInfo info, ClassLog log) {
		counts[10]++;
		int querySerialNumber = -1;
		int surveySerialNumber = -1;
		String queryType = null;
		String queryName = null;
		String prompt = null;
		String overallAnnotation = "";
		ArrayList<ReportChoice> choices = new ArrayList<ReportChoice>();
		boolean allowsMultipleAnswers = false;

		int ind = info.line.indexOf('`');
		if (ind == -1)
			return;
		String surveySerialNumberString = info.line.substring(0, ind);
		try {
			surveySerialNumber = Integer.parseInt(surveySerialNumberString);
		} catch (NumberFormatException e) {
			System.out.println("Invalid survey serial number in query");
			return;
		}
		QueryDescriptor qd = QueryDescriptor.makeFromStringNew(info.line
				.substring(ind + 1));
		if (qd == null) {
			System.out.println("Invalid query in log");
			return;
		}
		querySerialNumber = info.id;
		queryName = info.username;
		queryType = Query.getShortName(qd.getType());
		prompt = qd.getPrompt();
		addChoices(choices, qd);
		allowsMultipleAnswers = qd.getMultipleAnswers();
		overallAnnotation = qd.getAnnotation();
		ReportQuery q = new ReportQuery(querySerialNumber, surveySerialNumber,
				queryType, queryName, prompt, qd.getGradePoints(),
				qd.getGrades(), overallAnnotation, choices,
				allowsMultipleAnswers, info.time);

		if (q == null) {
			System.out.println("                               ReporQuery is "
					+ "null");
			return;
		}
		log.addQuery(q);

	}

	/**
	 * Pairs each choice label with its position and with the annotation at the same index, so
	 * getAnnotations() must have at least as many entries as getChoiceLabels().
	 */
	private void addChoices(ArrayList<ReportChoice> choices, QueryDescriptor qd) {
		String[] ch = qd.getChoiceLabels();
		String[] an = qd.getAnnotations();
		for (int i = 0; i < ch.length; i++)
			choices.add(new ReportChoice(ch[i], i, an[i]));
	}

	/**
	 * Each payload is taken from one character past the keyword's own trailing space, since the
	 * substring skips the keyword length plus 1. Lines with other keywords are only counted.
	 */
	private void parseTeacherLine(StateInfo info, ClassLog log) {
		counts[3]++;
		if (info.line.startsWith("TEACHERORIGINALSTUDENTLIST ")) {
			parseTeacherLineOriginalStudentList(info.line.substring(
					"TEACHERORIGINALSTUDENTLIST ".length() + 1), log,
					info.time);
		}
		if (info.line.startsWith("TEACHERDEFAULTEMAILDOMAIN ")) {
			parseTeacherLineDefaultEmailDomain(info.line.substring(
					"TEACHERDEFAULTEMAILDOMAIN ".length() + 1), log, info.time);
		}
		if (info.line.startsWith("TEACHEREMAILSENDER ")) {
			parseTeacherLineEmailSender(info.line.substring(
					"TEACHEREMAILSENDER ".length() + 1), log, info.time);
		}

	}

	private void parseTeacherLineDefaultEmailDomain(String s, ClassLog log,
			long time) {
		log.setDefaultDomain(s);
	}

	private void parseTeacherLineEmailSender(String s, ClassLog log,
			long time) {
		log.setEmailSender(s);
	}

	/**
	 * The payload is a backquote-separated list of student records; each unparsable record is
	 * skipped, and each valid one becomes a ReportStudentInfo stamped with the record's time.
	 */
	private void parseTeacherLineOriginalStudentList(String s, ClassLog log,
			Long time) {
		StringTokenizer stk = new StringTokenizer(s, "`");
		while (stk.hasMoreTokens()) {
			String token = stk.nextToken();
			StudentInfo info = StudentInfo.makeFromString(token);
			if (info != null)
				log.addStudentInfo(new ReportStudentInfo(info.login,
						info.lastName, info.firstName, info.middleName,
						info.fullName, info.email, time));
		}
	}

	/**
	 * Response payloads are cut past the keyword and one more character, while acknowledgements
	 * pass the whole line on. Any other student line is only counted.
	 */
	private void parseStudentLine(StateInfo info, ClassLog log) {
		counts[4]++;
		if (info.line.startsWith("STUDENTRESPONSE ")) {
			parseStudentResponse(info.line.substring("STUDENTRESPONSE ".length()
					+ 1), log, info.username, info.time);
		} else if (info.line.startsWith("STUDENTACK ")) {
			parseStudentMessageAcknowledgement(info.line, log, info.username,
					info.time);
		}
	}

	private void parseStudentResponse(String response, ClassLog log,
			String username, long time) {
	}

	/**
	 * Each login also moves the log end time to the login time, so a log with no server-terminate
	 * record ends at its last login or terminate record.
	 */
	private void parseNewStudent(StateInfo info, ClassLog log) {
		counts[1]++;
		long time = info.time;
		String userName = info.username;
		int studentNumber = info.id;
		log.setLogEndTime(time);
		log.addStudentLogin(new ReportStudent(userName, studentNumber, time));
	}

	/**
	 * Teacher user names are stored lower-cased, while student names are kept as given.
	 */
	private void parseNewTeacher(StateInfo info, ClassLog log) {
		counts[2]++;
		long time = info.time;
		String userName = info.username;
		int teacherNumber = info.id;
		log.setLogEndTime(time);
		log.addTeacherLogin(new ReportTeacher(userName.toLowerCase(),
				teacherNumber, time));
	}

	/**
	 * info.id is the query serial number. Line tokens 0 and 1 are the generic and response serial
	 * numbers, and the response text runs from token 2 on with one trailing backquote removed.
	 * Fewer than three tokens or non-numeric serials drop the record. The query is looked up
	 * without a null check, so the response is added even when no matching query was parsed.
	 */
	private void parseStudentResponse(StateInfo info, ClassLog log) {
		int querySerialNumber = info.id;
		String userName = info.username;
		int genericSerialNumber;
		int responseSerialNumber;
		String response;
		ArrayList<String> tokens = ClassqueUtility.parseIntoTokens(info.line,
				'`');
		if (tokens.size() < 3) {
			System.out.println("parseStudentResponse has incorrect number of "
					+ "tokens: " + tokens.size() + " !" + info.line + "!");
			return;
		}
		try {
			genericSerialNumber = Integer.parseInt(tokens.get(0));
			responseSerialNumber = Integer.parseInt(tokens.get(1));
			response = info.getRest(2);
			if (response.endsWith("`")) // the field ends with the log's separator
				response = response.substring(0, response.length() - 1);
		} catch (Exception e) {
			System.out.println("Error parsing tokens of parseStudentResponse");
			return;
		}

		ReportQuery q = log.getQuery(querySerialNumber);
		ReportResponse r = new ReportResponse(q, genericSerialNumber,
				responseSerialNumber, userName, response, info.time);
		log.addResponse(r);
	}

	/**
	 * The username field holds the generic serial number. The line is a choice count n followed by
	 * n label and position pairs, e.g. "2`A`0`C`2" yields A at 0 and C at 2. Too few tokens, bad
	 * numbers or an unknown query serial number drop the record.
	 */
	private void parseGenericResponse(StateInfo info, ClassLog log) {
		ArrayList<ReportChoice> choices = new ArrayList<ReportChoice>();
		int querySerialNumber = info.id;
		int numChoices = -1;
		int genericSerialNumber;
		try {
			genericSerialNumber = Integer.parseInt(info.username);
		} catch (Exception e) {
			System.out.println("parseGenericResponse has bad generic serial "
					+ "number");
			return;
		}
		ArrayList<String> tokens = ClassqueUtility.parseIntoTokens(info.line,
				'`');
		if (tokens.size() < 1) {
			System.out.println("parseGenericResponse missing tokens");
			return;
		}
		try {
			numChoices = Integer.parseInt(tokens.get(0));
			for (int i = 0; i < numChoices; i++)
				choices.add(new ReportChoice(tokens.get(2 * i + 1), Integer
						.parseInt(tokens.get(2 * i + 2)), ""));
		} catch (Exception e) {
			System.out.println("parseGenericRespsone has wrong number of "
					+ "tokens for size " + numChoices);
			return;
		}
		ReportQuery q = log.getQuery(querySerialNumber);
		if (q == null) {
			System.out.println("Cannot find query with serial number "
					+ querySerialNumber);
			return;
		}
		// The grade is the sum of the query's grade for each chosen position, floored at 0, e.g.
		// choice grades 1 and -3 sum to -2 and are recorded as 0.
		int grade = 0;
		for (int i = 0; i < choices.size(); i++)
			grade += q.getChoiceGrade(choices.get(i).position);
		if (grade < 0)
			grade = 0;
		log
				.addResponse(new ReportResponse(q, genericSerialNumber,
						choices, grade, info.time));
	}

	/**
	 * Line tokens 0 to 3 are submitter, share name, submit type and user list; the content runs
	 * from token 4 on with backquotes turned into newlines. The owner comes from the username
	 * field, and the chat list starts empty.
	 */
	private void parseSubmitShare(StateInfo info, ClassLog log) {
		int shareSerialNumber = info.id;
		String shareName = info.lineToken(1);
		String shareOwner = info.username;
		String submitterName = info.lineToken(0);
		String submitType = info.lineToken(2);
		ArrayList<String> users = ServerStateLog.userListToArray(info
				.lineToken(3));
		String content = info.getRest(4);
		content = content.replace('`', '\n');
		ArrayList<Chat> chats = new ArrayList<Chat>();
		ReportShare s = new ReportShare(shareSerialNumber, shareName,
				shareOwner, submitterName, submitType, users, content, chats,
				info.time);
		log.addShare(s);
	}

	private void parseServerTerminate(StateInfo info, ClassLog log) {
		log.setLogEndTime(info.time);
	}

	/**
	 * Teacher sign-outs, student sign-outs, repeated student logins and teacher-assistant records
	 * are only counted and add nothing to the log.
	 */
	private void parseTeacherSignout(StateInfo info) {
		counts[5]++;

		return;
	}

	private void parseStudentSignout(StateInfo info) {
		counts[6]++;
		return;
	}

	private void parseStudentAlreadyLoggedIn(StateInfo info) {
		counts[7]++;
		return;
	}

	private void parseTeacherAssistant(StateInfo info) {
		counts[8]++;
		return;
	}
}
