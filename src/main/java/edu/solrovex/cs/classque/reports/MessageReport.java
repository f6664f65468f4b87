package edu.solrovex.cs.classque.reports;

import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.StringGetter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

/**
 * Methods that build reports by looking inside of a
 * Message and its MessageAcks and putting just the information
 * needed for a particular report into easily accessible elements.
 * There are methods for generating various types of message
 * reports from an input of a Message, and an optional list
 * of students can be specified to generate only those lines
 * of the reports that correspond to those students.
 * There are two flavors of reports: plain text and html.
 */
public class MessageReport {
    
    /**
     * Return a summary string for the message, giving the displayed
     * name of the recipient and the status of the message for each
     * recipient who is listed in the students list, in the order of
     * that list, followed by any leftovers identified by username.
     *
     * @param m a ReportMessage
     * @param sInfo an ArrayList<ReportStudentInfo> or null
     * @return String describing the message and responses
     */
    public static String getMessageSummaryByName(ReportMessage m, ArrayList<ReportStudentInfo> sInfo) {
        // Two leading newlines keep consecutive summaries separated when joined.
        StringBuffer buf = new StringBuffer("\n\nMessage [" + m.messageSerialNumber + "]: " + m.content + "\n");
        // HashMap<username, MessageAck>
        HashMap<String,MessageAck> aMap = m.getUserAckStatus();
        // With a null sInfo no line is written here, and every acknowledgment falls to the
        // leftover section, labeled by username.
        if (sInfo != null) {
          for (ReportStudentInfo s : sInfo) {
            // return null for non-present user
            MessageAck mAck = aMap.remove(s.userName);
            if (mAck == null)
              continue;
            buf.append(ReportUtility.getFormattedString(
                    s.getStudentNameString() + ": ", ReportUtility.NAME_FIELD_WIDTH));
            // A type other than these four appends nothing, not even the newline, so the next
            // entry starts on the same line.
            if (mAck.type == MessageAck.AckType.UNDELIVERED)
              buf.append(" undelivered\n");
            else if (mAck.type == MessageAck.AckType.RECEIVED)
              buf.append(" received\n");
            else if (mAck.type == MessageAck.AckType.ACKNOWLEDGED)
              buf.append(" acknowledged\n");
            else if (mAck.type == MessageAck.AckType.REPLIED)
              buf.append(mAck.response + "\n");
          }
        }
        // and now the leftovers, normally none
        if (!aMap.isEmpty()) {
            buf.append("\n");
            Set<String> leftOvers = aMap.keySet();
            // HashMap key order, so leftovers come out in no defined order.
            for (String login : leftOvers) {
              MessageAck mAck = aMap.get(login);
              buf.append(ReportUtility.getFormattedString(
                      login + ": ", ReportUtility.NAME_FIELD_WIDTH));
              if (mAck.type == MessageAck.AckType.UNDELIVERED)
                buf.append(" undelivered\n");
              else if (mAck.type == MessageAck.AckType.RECEIVED)
                buf.append(" received\n");
              else if (mAck.type == MessageAck.AckType.ACKNOWLEDGED)
                buf.append(" acknowledged\n");
              else if (mAck.type == MessageAck.AckType.REPLIED)
                buf.append(mAck.response + "\n");
            }
        }
        return buf.toString();
    }
    

    /**
     * Return a summary string for the message, giving the displayed
     * name of the recipient and the status of the message for each
     * recipient who is listed in the students list, in the order of
     * that list.
     *
     * @param m a ReportMessage
     * @param allStudents ArrayList<String> of usernames
     * @param displayNames StringGetter for username to display name
     * @return String describing the message and responses
     */
    public static String getMessageSummaryByName(ReportMessage m, ArrayList<String> allStudents, StringGetter displayNames) {
        StringBuffer buf = new StringBuffer("\n\nMessage [" + m.messageSerialNumber + "]: " + m.content + "\n");
        // HashMap<username, MessageAck>
        HashMap<String,MessageAck> aMap = m.getUserAckStatus();
        // Unlike the sInfo version, users in aMap but absent from allStudents are never printed.
        for (String username : allStudents) {
          MessageAck mAck = aMap.get(username);
          // null return means MessageAcks does not list that user
          if (mAck == null)
            continue;
          buf.append(ReportUtility.getFormattedString(
                  displayNames.get(username) + ": ", ReportUtility.NAME_FIELD_WIDTH));
          if (mAck.type == MessageAck.AckType.UNDELIVERED)
            buf.append(" undelivered\n");
          else if (mAck.type == MessageAck.AckType.RECEIVED)
            buf.append(" received\n");
          else if (mAck.type == MessageAck.AckType.ACKNOWLEDGED)
            buf.append(" acknowledged\n");
          else if (mAck.type == MessageAck.AckType.REPLIED)
            buf.append(mAck.response + "\n");
        }
        return buf.toString();
    }
    
    /**
     * Return an html summary for the message, giving the displayed
     * name of the recipient and the status of the message for each
     * recipient who is listed in the students list, in the order of
     * that list.
     *
     * @param m a ReportMessage
     * @param allStudents ArrayList<String> of usernames
     * @param displayNames StringGetter for username to display name
     * @return String describing the message and responses
     */
    public static String getMessageSummaryByNameHtml(ReportMessage m,
                    ArrayList<String> allStudents, StringGetter displayNames) {
        // Message content is escaped so markup in it cannot break the table.
        StringBuilder buf = new StringBuilder("<table><tr><td>Message&nbsp;[" +
                m.messageSerialNumber + "]:</td><td>" + escapeHtml(m.content) + "</td></tr></table>\n");
        // HashMap<username, MessageAck>
        HashMap<String,MessageAck> aMap = m.getUserAckStatus();
        // With no students only the message table is returned, without an empty linedbox table.
        if (allStudents.size() == 0)
            return buf.toString();
        buf.append("<div class=\"indent\"><table class=\"linedbox\">");
        for (String username : allStudents) {
          MessageAck mAck = aMap.get(username);
          // null return means MessageAcks does not list that user
          if (mAck == null) {
            continue;
          }
          buf.append("<tr><td>" + escapeHtml(displayNames.get(username)) + "</td><td>");
          if (mAck.type == MessageAck.AckType.UNDELIVERED)
            buf.append("undelivered");
          else if (mAck.type == MessageAck.AckType.RECEIVED)
            buf.append("received");
          else if (mAck.type == MessageAck.AckType.ACKNOWLEDGED)
            buf.append("acknowledged");
          else if (mAck.type == MessageAck.AckType.REPLIED)
            buf.append(escapeHtml(mAck.response));
          // The cell and row are closed for every listed user, so an unmatched type still leaves a
          // well-formed row.
          buf.append("</td></tr>\n");
        }
        buf.append("</table></div>");
        return buf.toString();
    }
      
    
    public static String getIndividualStudentResponse(String userName, ReportMessage m) {
        Long sentTime = m.getMessageSentTime(userName);
        Long pendingTime = m.getMessagePendingTime(userName);
        // A user with neither time was never sent this message and gets an empty string, so
        // results can be concatenated without empty sections.
        if (sentTime == null  && pendingTime == null) {
            return "";
        }
        StringBuffer buf = new StringBuffer("\nMessage:\n" + 
                ClassqueUtility.indentAllLines(
                        m.getMessageContent() + "\n", 3));
        // The sent time wins when both times are present.
        if (sentTime != null) {
          // Date.toString uses the JVM default time zone.
          Date d = new Date(sentTime.longValue());
          buf.append("Received: " + d.toString() + "\n");
        }
        else {
          Date d = new Date(pendingTime.longValue());
          buf.append("Pending as of: " + d.toString() + "\n");
        }
        MessageAck mAck = m.getMessageAck(userName);
        // The response is shown for any ack type, not only REPLIED.
        if (mAck != null) {
            buf.append("Your response:\n" +
                    ClassqueUtility.indentAllLines(
                          mAck.response + "\n", 3));
        }
        return buf.toString();
    }
    
    public static String getIndividualStudentResponseHtml(String userName, ReportMessage m) {
        Long sentTime = m.getMessageSentTime(userName);
        Long pendingTime = m.getMessagePendingTime(userName);
        if (sentTime == null  && pendingTime == null) {
            return "";
        }
        StringBuffer buf = new StringBuffer(
                "<br/>Message:<br/>\n<div class=\"indent\"><table class=\"narrowbox\">" + 
                        "<tr><td>" + escapeHtml(m.getMessageContent()) + "</td></tr></table></div>\n");
        if (sentTime != null) {
          Date d = new Date(sentTime.longValue());
          buf.append("Received: " + d.toString() + "<br/>\n");
        }
        else {
          Date d = new Date(pendingTime.longValue());
          buf.append("Pending as of: " + d.toString() + "<br/>\n");
        }
        MessageAck mAck = m.getMessageAck(userName);
        if (mAck != null) {
            buf.append("Your response:<br/><div class=\"indent\"><table class=\"narrowbox\"><tr><td>" +
                  escapeHtml(mAck.response) + "</td></tr></table></div>\n");
        }
        return buf.toString();
    }

    /**
     * String.valueOf turns null into the text "null" instead of throwing; one pass per character
     * means nothing is escaped twice, e.g. a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
     */
    private static String escapeHtml(String s) {
        String t = String.valueOf(s);
        StringBuilder out = new StringBuilder(t.length());
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
    
}
