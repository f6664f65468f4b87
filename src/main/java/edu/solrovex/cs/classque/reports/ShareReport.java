/*
 * Builds plain-text and HTML summaries of a ReportShare: a heading with serial number, share name
 * and owner, then the members, then the share's content. Whole-class summaries list members by
 * share status and mark any status other than "user" with an asterisk or bold. Per-student
 * versions return an empty string unless the user owns or belongs to the share. Plain-text content
 * has each ` turned into a line break and is indented three spaces; HTML content comes from
 * getContentHtml.
 */
package edu.solrovex.cs.classque.reports;

import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.StringGetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ShareReport implements ClassqueValues {

	/**
	 * Members found in sInfo are listed by student name in sInfo order. Removing each one from
	 * sMap leaves only the members sInfo lacks, which the second loop prints by login; with a null
	 * sInfo every member falls to that second loop.
	 */
	public static String getShareSummaryByName(ReportShare s, ArrayList<ReportStudentInfo> sInfo) {
		StringBuffer buf = new StringBuffer("\n\nShare [" + s.shareSerialNumber + "]: " + s.shareName +
				" owned by " + s.getShareOwner() + "\n" + "Members:\n");
		HashMap<String,String> sMap = s.getShareUserStatus();
		String status;
		if (sInfo != null) {
			for (ReportStudentInfo sInf : sInfo) {
				status = sMap.remove(sInf.userName);
				// A null status means this student has no entry in the share, so nothing is
				// printed for them.
				if (status == null)
						continue;
				if (status.equals("user")) {
					buf.append("   " + sInf.getStudentNameString() + "\n");
				}
				else
					buf.append("  *" + sInf.getStudentNameString() + "\n");
			}
		}		
		// members not found in sInfo are listed by login
		if (!sMap.isEmpty()) {
			buf.append("\n");
			Set<String> leftOvers = sMap.keySet();
			for (String login : leftOvers) {
				status = sMap.get(login);
				if (status.equals("user")) {
					buf.append("   " + login + "\n");
				}
				else
					buf.append("  *" + login + "\n");				
			}
		}
		buf.append("\nContent:\n");
		String s2 = s.getContent();
		// For example, content "a`b" becomes "a\nb\n" before each line gets a three-space indent.
		s2 = s2.replace("`", "\n");
		s2 = s2 + "\n";
		buf.append(ClassqueUtility.indentAllLines(s2, 3));
		return buf.toString();
	}
	
	/**
	 * Generates share summary report string. ReportStudentInfo (i.e. DisplayNameMap) not required.
	 * 
	 * @param s
	 * @param allUsernames
	 * @param displayNames 
	 * @return
	 */
	public static String getShareSummaryByName(ReportShare s, ArrayList<String> allUsernames, StringGetter displayNames) {
		StringBuffer buf = new StringBuffer("\n\nShare [" + s.shareSerialNumber + "]: " + s.shareName +
				" owned by " + displayNames.get(s.getShareOwner()) + "\n" + "Members:\n");
		HashMap<String,String> sMap = s.getShareUserStatus();
		String status;
		// Unlike the overload above, only usernames in allUsernames are printed, in that list's
		// order; a member missing from the list is left out.
		for (String username : allUsernames) {
			status = sMap.get(username);
			if (status == null)
				continue;
			if (status.equals("user")) {
				buf.append("   " + displayNames.get(username) + "\n");
			}
			else
				buf.append("  *" + displayNames.get(username) + "\n");
		}

		buf.append("\nContent:\n");
		String s2 = s.getContent();
		s2 = s2.replace("`", "\n");
		s2 = s2 + "\n";		
		buf.append(ClassqueUtility.indentAllLines(s2, 3));
		return buf.toString();
	}	
	
	public static String getShareSummaryByNameHtml(ReportShare s, ArrayList<String> allUsernames, StringGetter displayNames) {
		String indent = "&nbsp;&nbsp;&nbsp;";
		StringBuilder buf = new StringBuilder();
		buf.append("Share [" + s.shareSerialNumber + "]: " + escapeHtml(s.shareName) + "<br/>owned by " +
				escapeHtml(displayNames.get(s.getShareOwner())) + "<br/>Members:<br/>\n");
		HashMap<String,String> sMap = s.getShareUserStatus();
		String status;
		for (String username : allUsernames) {
			status = sMap.get(username);
			if (status == null)
				continue;
			// Members with status "user" get a plain indented line; any other status is shown in
			// bold instead of the text version's asterisk.
			if (status.equals("user")) {
				buf.append(indent + escapeHtml(displayNames.get(username)) + "<br/>\n");
			}
			else
				buf.append(indent + "<b>" + escapeHtml(displayNames.get(username)) + "</b><br/>\n");			
		}
		buf.append("<div class=\"indent\"><table class=\"linedbox\"><tr><td>" + s.getContentHtml() + "</td></tr></table></div>");
		return buf.toString();
	}	
	
	
	public static String getIndividualStudentShare(String userName, StringGetter displayNames, ReportShare s) {
		// A user who neither belongs to nor owns the share gets an empty string rather than a
		// heading.
		if (!s.isShareMember(userName) && !s.getShareOwner().equals(userName))
			return "";
		String owner;
		owner = s.getShareOwner();
		// With null displayNames, the owner and the other users are shown by login.
		if (displayNames != null)
			owner = displayNames.get(owner);
		StringBuffer buf = new StringBuffer("\n\nShare [" + s.shareSerialNumber + "]: " + s.shareName +
				" owned by " + owner + "\n" + "Other members: ");
		String user1;
		Set<String> users = s.getUsers();
		// Every user other than userName is appended followed by a space, so the line ends with a
		// trailing space; the order is that of the set from getUsers.
		for (String user : users) {
			if (!user.equals(userName)) {
				user1 = user;
				if (displayNames != null)
					user1 = displayNames.get(user1);
				buf.append(user1 + " ");
			}
		}
		buf.append("\nContent:\n");
		String s2 = s.getContent();
		s2 = s2.replace("`", "\n");
		s2 = s2 + "\n";
		buf.append(ClassqueUtility.indentAllLines(s2,3));
		return buf.toString();
	}
	
	public static String getIndividualStudentShareHtml(String userName, StringGetter displayNames, ReportShare s) {
		if (!s.isShareMember(userName) && !s.getShareOwner().equals(userName))
			return "";
		StringBuffer buf = new StringBuffer("<br/>Share [" + s.shareSerialNumber + "]: " + escapeHtml(s.shareName) +
				" owned by " + escapeHtml(displayNames.get(s.getShareOwner())) + "<br/>\n" + "Other members: ");
		Set<String> users = s.getUsers();
		for (String user : users) {
			// Each other member is followed by <br/>, so the HTML version puts one name per line.
			if (!user.equals(userName))
				buf.append(escapeHtml(displayNames.get(user)) + "<br/>");
		}
		buf.append("<br/>Content:<br/>");
		buf.append ("<div class=\"indent\"><table class=\"simplebox\"><tr><td>" + s.getContentHtml() + "</td></tr></table></div>");
		return buf.toString();
	}

	/**
	 * & is replaced first so the entities added by the later replacements are not escaped a second
	 * time; null passes through as null.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
