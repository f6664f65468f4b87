package edu.solrovex.cs.classque.reports;

import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.masterserver.MasterServerRequest;
import edu.solrovex.cs.classque.masterserver.MasterServerResultHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;

/**
 * Contains utility functions for creating Strings and Reports for Classque and ClassqueServer.
 */
public class ReportUtility implements ClassqueValues {
	/**
	 * The name column is widened to fit the longest display name but is never narrower than this.
	 */
	public static int MINIMUM_NAME_FIELD_WIDTH = 25;
	
	/**
	 * Shared by both date formatters, each of which sets the time before reading any field. Dates
	 * follow the default time zone.
	 */
	public static Calendar cal = Calendar.getInstance();
	public static int NAME_FIELD_WIDTH = 25;
	public static int STANDARD_INDENT = 3;
	public static int LOGIN_FIELD_WIDTH = 15;
	
	/**
	 * Creates the entire class attendance table as a single String.
	 * Each line of the String is a line of the table.
	 * 
	 * @param logs
	 * @param allUsernames
	 * @param allKnownStudents
	 * @return
	 */
	public static String getClassAttendanceTable(ArrayList<ClassLog> logs, ArrayList<String> allUsernames, DisplayNameMap allKnownStudents) {
		int columnWidth = 6;  // The width of each column in the table.  This leaves space for -28", for example.

		StringBuilder sb = new StringBuilder();
		// For example, a longest name of 31 characters gives 31; if every name is shorter than 25,
		// the width is 25. Usernames with no display name count as 0.
		int fieldWidth = Math.max(MINIMUM_NAME_FIELD_WIDTH, ReportUtility.getLongestName(allUsernames, allKnownStudents));
		// The header spacing is fixed by hand, so changing columnWidth means re-spacing this text.
		sb.append(ClassqueUtility.padLeft("Names", fieldWidth) + "  days   abs  late");
		for (int i = 0; i < logs.size(); i++)
			sb.append(ClassqueUtility.padRight(getShortDateString(logs.get(i).time), columnWidth));
		sb.append("\n");
		for (String username : allUsernames) {
			sb.append(ClassqueUtility.padLeft(allKnownStudents.get(username), fieldWidth));
			// The days column is the same for every student: the number of logs.
			sb.append(ClassqueUtility.padRight(logs.size(), columnWidth));
			sb.append(ClassqueUtility.padRight(getDaysAbsent(logs, username), columnWidth));
			sb.append(ClassqueUtility.padRight(getDaysLate(logs, username), columnWidth));
			for (ClassLog log : logs)
				sb.append(ClassqueUtility.padRight(log.getShortAttendanceString(username), columnWidth));
			sb.append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * Creates the class attendance table as a comma-separated value (CSV) format.
	 * 
	 * @param logs
	 * @param allUsernames
	 * @param allKnownStudents
	 * @return
	 */
	public static String getCsvClassAttendanceTable(ArrayList<ClassLog> logs, ArrayList<String> allUsernames, DisplayNameMap allKnownStudents) {
		StringBuilder sb = new StringBuilder();
		// The name takes two fields, so a name like "Last, First" fills both cells. Line 71 gives
		// a name with no comma an empty second cell, so every row has the same column count.
		sb.append("Names,,days,abs,late");
		for (int i = 0; i < logs.size(); i++)
			sb.append("," + getShortDateString(logs.get(i).time));
		sb.append("\n");
		for (String username : allUsernames) {
			String fullName = allKnownStudents.get(username);
			// Every username must map to a display name. A null here throws.
			if (fullName.indexOf(",") == -1)
				fullName += ",";
			sb.append(fullName);
			sb.append("," + logs.size());
			sb.append("," + getDaysAbsent(logs, username));
			sb.append("," + getDaysLate(logs, username));
			for (ClassLog log : logs)
				sb.append("," + log.getShortAttendanceString(username));
			sb.append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * Returns the class attendance table as an HTML table in a single String.
	 * 
	 * @param logs
	 * @param allUsernames
	 * @param allKnownStudents
	 * @return
	 */
	public static String getClassAttendanceTableHtml(ArrayList<ClassLog> logs, ArrayList<String> allUsernames, DisplayNameMap allKnownStudents) {
		StringBuilder sb = new StringBuilder();
		sb.append("<table class=\"attendance\">\n");
		sb.append("<tr><td>Names</td><td align=\"right\">days</td><td align=\"right\">abs</td><td align=\"right\">late</td>");
		for (int i = 0; i < logs.size(); i++)
			sb.append("<td align=\"right\">" + getShortDateString(logs.get(i).time) + "</td>");
		sb.append("</tr>\n");
		for (String username : allUsernames) {
			// Only the display name is escaped. The counts are plain integers.
			sb.append("<tr><td>"  + escapeHtml(allKnownStudents.get(username)) + "</td><td align=\"right\">" + logs.size() + "</td><td align=\"right\">" + getDaysAbsent(logs, username) + "</td><td align=\"right\">" + getDaysLate(logs, username) + "</td>");
			for (ClassLog log : logs)
				sb.append("<td align=\"right\">" + log.getShortAttendanceString(username) + "</td>");
			sb.append("</tr>\n");
		}
		sb.append("</table>\n");
		return sb.toString();
	}
	
	/**
	 * Returns the attendance summary for one individual student: totals
	 * followed by one line per class day with the date and the late status.
	 * 
	 * @param courseName
	 * @param username
	 * @param displayName
	 * @param logs
	 * @return
	 */
	public static String getIndividualStudentAttendanceString(String courseName, String username, String displayName, ArrayList<ClassLog> logs) {
		StringBuilder sb = new StringBuilder();
		sb.append("Attendance summary for " + displayName + " in " + courseName + "\n");
		sb.append("Total days:          " + logs.size() + "\n");
		// Present means not absent in a log, so present plus absent always equals the total days.
		sb.append("Days signed in:       " + getDaysPresent(logs, username) + "\n");
		sb.append("Days late:           " + getDaysLate(logs, username) + "\n");
		// This is the class-wide question count, not this student's.
		sb.append("Total Questions:     " + getTotalQuestions(logs) + "\n");
		sb.append("Questions answered:  " + getQuestionsAnswered(logs, username) + "\n\n");
		sb.append("Date        Attandance\n");
		for (ClassLog log : logs)
			sb.append(ClassqueUtility.padLeft(getMediumDateString(log.time), 10) + "  " + log.getLateStatus(username) + "\n");
		sb.append("\n");
		return sb.toString();		
	}
	
	/**
	 * Returns the attendance summary for one individual student as HTML:
	 * a table of totals followed by a table with the date and the late
	 * status of each class day.
	 * 
	 * @param courseName
	 * @param username
	 * @param displayName
	 * @param logs
	 * @return
	 */
	public static String getIndividualStudentAttendanceStringHtml(String courseName, String username, String displayName, ArrayList<ClassLog> logs) {
		StringBuilder sb = new StringBuilder();
		sb.append("<b>Attendance summary for " + escapeHtml(displayName) + " in " + escapeHtml(courseName) + "</b>\n");
		sb.append("<table cellpadding=\"0\">");
			sb.append("<tr><td>Total days:</td><td>" + logs.size() + "</td></tr>\n");
			sb.append("<tr><td>Days signed in:</td><td>" + getDaysPresent(logs, username) + "</td></tr>\n");
			sb.append("<tr><td>Days late:</td><td>" + getDaysLate(logs, username) + "</td></tr>\n");
			sb.append("<tr><td>Total Questions:</td><td>" + getTotalQuestions(logs) + "</td></tr>\n");
			sb.append("<tr><td>Questions answered:&nbsp;&nbsp;</td><td>" + getQuestionsAnswered(logs, username) + "</td></tr>\n");
		sb.append("</table><br/>\n");
		sb.append("<table class=\"attendancesummary\">");
			sb.append("<tr><td><b>Date</b></td><td><b>Attandance</b></td></tr>\n");
			for (ClassLog log : logs)
				sb.append("<tr><td>" + getMediumDateString(log.time) + "</td><td>" + log.getLateStatus(username) + "</td></tr>\n");
		sb.append("</table>\n");
		return sb.toString();		
	}

	/**
	 * Gets the longest of the full names in the list of usernames.
	 * 
	 * @param allUsernames the list of all usernames in the class
	 * @param allKnownStudents the map from usernames to full names
	 * @return the number of characters in the longest full name in the list
	 */
	private static int getLongestName(ArrayList<String> allUsernames, DisplayNameMap allKnownStudents) {
		// Usernames missing from the map are skipped. An empty list gives 0, and the caller's
		// minimum width then applies.
		int max = 0;
		for (String username : allUsernames) {
			String s = allKnownStudents.get(username);
			if (s != null && s.length() > max)
				max = s.length();
		}
		return max;
	}
	
	/**
	 * Formats date into 1-2 digits for month and day. For example,
	 * <code>
	 * 1/5 for January 5th
	 * 12/25 for December 25th
	 * </code>
	 * Used for displaying columns in long reports.
	 * @param time
	 * @return
	 */
	private static String getShortDateString(long time) {
		// Calendar.MONTH is zero-based (January is 0), hence the +1 below.
		cal.setTimeInMillis(time);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);			
		return "" + (month + 1) + "/" + day;
	}
	
	/**
	 * Formats time into a string displaying month, day and year.
	 * 
	 * @param time the long value representing a time in milliseconds
	 * @return
	 */
	public static String getMediumDateString(long time) {
		// There is no zero padding, so the result is 8 to 10 characters long.
		cal.setTimeInMillis(time);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int year = cal.get(Calendar.YEAR);			
		return "" + (month + 1) + "/" + day + "/" + year;
	}

	/**
	 * Returns the total days the ClassLog objects have marked the student
	 * absent.
	 * 
	 * @param username
	 * @return
	 */
	private static int getDaysAbsent(ArrayList<ClassLog> logs, String username) {
		int count = 0;
		for (ClassLog log : logs) {
			// A log counts either here or in getDaysPresent, never both.
			if (log.isAbsent(username))
				count++;
		}
		return count;
	}
	
	/**
	 * Gets the number of days the student was present during the course as
	 * stored within the logs.
	 * 
	 * @param logs
	 * @param username
	 * @return
	 */
	private static int getDaysPresent(ArrayList<ClassLog> logs, String username) {
		int count = 0;
		for (ClassLog log : logs) {
			if (!log.isAbsent(username))
				count++;
		}
		return count;

	}

	/**
	 * Gets the total number of days the student is listed as being late.
	 * 
	 * @param logs
	 * @param username
	 * @return
	 */
	private static int getDaysLate(ArrayList<ClassLog> logs, String username) {
		int count = 0;
		for (ClassLog log : logs) {
			// Only a positive number of minutes counts as late. Zero or negative does not.
			if (log.getMinutesLate(username) > 0)
				count++;
		}
		return count;
	}
	
	/**
	 * Adds up the total number of questions asked in the logs.
	 * 
	 * @param logs
	 * @return
	 */
	public static int getTotalQuestions(ArrayList<ClassLog> logs) {
		int count = 0;
		for (ClassLog log : logs)
			count += log.getNumberQuestions();
		return count;
	}
	
	/**
	 * Adds up the total number of questions that the given student
	 * answered.
	 * @param logs
	 * @param username
	 * @return
	 */
	public static int getQuestionsAnswered(ArrayList<ClassLog> logs, String username) {
		int count = 0;
		for (ClassLog log : logs) {
			count += log.getNumberQuestionsAnswered(username);
		}
		return count;
	}
	
	/**
	 * Returns a single String that is the the hanging indented text that has been made up
	 * for html output. In code mode ` characters become line breaks; any remaining
	 * ` characters are removed. An empty result is returned as a non-breaking space.
	 * @param lines the lines to be formatted
	 * @param codeFlag true if block is to be monospaced instead of paragraph style
	 * @return
	 */
	public static String getHangingIndentedStringHtml(ArrayList<String> lines, boolean codeFlag) {
		StringBuffer buf = new StringBuffer("");
		// A null or empty list yields an empty string, which line 312 turns into &nbsp;, so the
		// result is never empty.
		if (lines != null && !lines.isEmpty()) {
			buf.append(escapeHtml(lines.get(0)));
			for (int k = 1; k < lines.size(); k++)
				buf.append("<br/>\n" + escapeHtml(lines.get(k)));
		}
		String s = buf.toString();
		if (codeFlag) {
			// change ` to html <br/> and spaces to non-breaking &nbsp;
			s = s.replace("`", "<br/>");
			s = s.replace(" ", "&nbsp;");
			s = "<tt>" + s + "</tt>";
		}
		s = s.replace("`", "");
		if (s.length() == 0)
			s = "&nbsp;";
		return s;
	}
	
	/**
	 * Returns a single String that is the the hanging indented text that has been made up
	 * from the array of lines of text. Each line after the first is indented by indentSize spaces.
	 * Each string in the array may contain ` characters marking line breaks; a trailing `
	 * is dropped.
	 * 
	 * @param lines containing text in lines separated by ` characters
	 * @param indentSize the number of spaces to indent each line of text
	 * @return
	 */	
	public static String getHangingIndentedStringNew(ArrayList<String> lines, int indentSize) {
		// An empty list returns ""; a null list throws. The loop below rewrites the caller's list
		// entries in place.
		if (lines.size() == 0)
			return "";
		StringBuilder sb = new StringBuilder();
		// string replace grave ` with \n:
		for (int i = 0; i < lines.size(); i++) {
			String s = lines.get(i);
			// Only one trailing backtick is dropped. With indent 3, "a`b`" becomes "a\nb" and then
			// "a\n   b".
			if (s.endsWith("`"))
				s = s.substring(0, s.length() - 1);
			s = s.replace('`', '\n');
			lines.set(i, s);
		}
		// combine list of strings into one with \n's
		for (int i = 0; i < lines.size() - 1; i++)
			sb.append(lines.get(i) + "\n");
		sb.append(lines.get(lines.size() - 1));
		String s = sb.toString();
		String indentString = ClassqueUtility.getBlanksString(indentSize); 
		// Every newline gets the indent, including those made from backticks, while the first line
		// stays unindented.
		s = s.replace("\n", "\n" + indentString);
		return s;
	}

	/**
	 * Returns a single String that is the the hanging indented text that has been made up
	 * from the array of lines of text. Each line after the first is indented by indentSize spaces.
	 * @param lines
	 * @param indentSize
	 * @return
	 */
	public static String getHangingIndentedString(ArrayList<String> lines, int indentSize) {
		StringBuffer buf = new StringBuffer("");
		if (lines == null || lines.isEmpty())
			return "";
		String indent = ClassqueUtility.getBlanksString(indentSize);
		buf.append(lines.get(0));
		// A line that already contains a newline is not indented after its inner break.
		for (int k = 1; k < lines.size(); k++)
			buf.append("\n" + indent + lines.get(k));
		return buf.toString();
	}	

	/**
	 * Returns a single String that is the the indented text that has been made up
	 * from the array of lines of text. Each line is indented by indentSize spaces.
	 * @param lines
	 * @param indentSize
	 * @return
	 */
	public static String getIndentedString(ArrayList<String> lines, int indentSize) {
		StringBuffer buf = new StringBuffer("");
		if (lines == null || lines.isEmpty())
			return "";
		String indent = ClassqueUtility.getBlanksString(indentSize);
		buf.append(indent + lines.get(0));
		for (int k = 1; k < lines.size(); k++)
			buf.append("\n" + indent + lines.get(k));
		return buf.toString();
	}
	
	/**
	 * For attendance reports with lots of names, choose field width for best look.
	 * 
	 * @param sInfo
	 * @param nominalWidth
	 * @return
	 */
	public static int getFieldWidth(ArrayList<ReportStudentInfo> sInfo, int nominalWidth) {
		// An empty list returns nominalWidth. The +2 leaves a two-space gap, so a longest name of
		// 28 with nominal width 25 gives 30.
		int fieldWidth = 0;
		for (ReportStudentInfo s : sInfo) {
			fieldWidth = Math.max(fieldWidth, s.getStudentNameString().length());
		}
		return Math.max(fieldWidth + 2, nominalWidth);
	}
	
	/**
	 * Run string through formatting routine which right justifies the string in a field of fieldWidth characters. If fieldWidth
	 * is non-positive then the string is returned unchanged.
	 * 
	 * @param s
	 * @param fieldWidth
	 * @return
	 */
	public static String getFormattedString(String s, int fieldWidth) {
		// The %Ns format right-justifies, so width 5 turns "ab" into "   ab". A longer string is
		// never truncated.
		if (fieldWidth <= 0)
			return s;
		Formatter f = new Formatter();
		String formatString = "%" + fieldWidth + "s";
		f.format(formatString, s);
		return f.toString();
	}

	/**
	 * & is replaced first so the entities made by the later replacements are not escaped again. A
	 * null input stays null.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
/* -------------------------------------------------- Used to distribute reports -------------------------------------------*/	
	public static void distributeReport(Report report, String sender, MasterServerResultHandler handler, String masterPassword, String masterServer, int masterPort) {
		// Builds a single-line header of backtick-separated fields and sends it with one payload:
		// the body followed by the text, HTML and CSV attachments.
		System.out.println("   Report is distributed");
		ArrayList<String> toList = report.getToList();
		System.out.println("      ToList has size " + toList.size());
		for (int i = 0; i < toList.size(); i++)
			System.out.println("          " + toList.get(i));
		String contents = report.getReportBody();
		int len1 = report.getAttachmentText().length();
		int len2 = report.getAttachmentHtml().length();
		boolean bodyHtml = report.getBodyType() == 2;
		// An empty body with no text, HTML or CSV attachment sends nothing.
		if (contents.length() == 0) {
			if (len1 + len2 + report.getAttachmentCsv().length() == 0)
				return;  // nothing to send
			if ((len1 == 0) || (len2 == 0))
				contents = "Report is in an attachment.";
			else
				contents = "Reports are in attachments.";
			// The placeholder body is plain text even when the report asked for an HTML body.
			bodyHtml = false; // the body only points to the attachments
		}
		StringBuilder sb = new StringBuilder();
		// The report name is followed by a millisecond time string.
		String subject = report.getReportName() + " " + ClassqueUtility.getMillisecondTimeString();
		// header fields separated by `: sender, subject, to list, bcc list, html flag,
		// then file name and length of each attachment, then the content length
		sb.append("MASETERREQUESTMAILLOG `" + sender + '`' + subject + '`');
		sb.append(ClassqueUtility.getBracketedList(report.getToList()) + '`');
		sb.append(ClassqueUtility.getBracketedList(report.getBccList()) + '`');
		sb.append("" + bodyHtml + "`");
		sb.append("" + report.getOutputFileName() + '`'); 
		sb.append("" + report.getAttachmentText().length() + "`");
		sb.append("" + report.getOutputHtmlFileName() + '`');
		sb.append("" + report.getAttachmentHtml().length() + "`");
		sb.append("" + report.getOutputCsvFileName() + '`');
		sb.append("" + report.getAttachmentCsv().length() + "`");
		// The content length comes last, and the header ends with a newline.
		sb.append("" + contents.length() + "`" + "\n");
		String s = sb.toString();
		
		System.out.println("made string to send to master server of size " + s.length());
		System.out.println("Content has size " + contents.length());
		System.out.println("Text Attachment has size " + report.getAttachmentText().length());
		System.out.println("HTML Attachment has size " + report.getAttachmentHtml().length());
		System.out.println("CSV Attachment has size " + report.getAttachmentCsv().length());		
		// The body comes first, then the attachments in the same order as their lengths in the
		// header.
		contents = contents + report.getAttachmentText() + report.getAttachmentHtml() + report.getAttachmentCsv();
		System.out.println("Total number of bytes sent to server is " + contents.length());

		System.out.println("\n\n\ns follows\n" + s);
		// The request is never referenced after construction. The handler is passed to it.
		@SuppressWarnings("unused")
		MasterServerRequest msr = new MasterServerRequest(handler, s, contents.getBytes(), masterPassword, masterServer, masterPort, 0L);
	}	
}
