/*
 * Builds plain-text and HTML reports about queries: a header, the prompt and its choices, answer
 * counts, each student's response, and the teacher, assistant and student reviews on those
 * responses. Most builders come in a text form and a matching Html form. The summary methods call
 * the header, count, per-student and generic-review builders in a fixed order and join their
 * strings. Response text is read through getResponseLines, which swaps a response that points at a
 * generic response for that response's choices, and then through getNoHtml, which removes a small
 * set of markup. Every method is static, and the class has no fields.
 */
package edu.solrovex.cs.classque.reports;

import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.StringGetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Has no fields, so each result depends only on the arguments and the query, response and review
 * objects they reach.
 */
public class QueryReport {
    
    /**
     * Writes one row per login, in the order getStudentLogins gives them. The login is padded to
     * LOGIN_FIELD_WIDTH, and the response lines hang under that column.
     */
    public static String getAnswersByLogin(ReportQuery q, String choiceDelim, String studentDelim ) {
	StringBuffer buf = new StringBuffer();
	for(String login : q.getStudentLogins() ) {
	    buf.append(ReportUtility.getFormattedString(login+": ", ReportUtility.LOGIN_FIELD_WIDTH));
	    // A null response becomes an empty list in getResponseLines, so only the padded login is
	    // written for that row.
	    ReportResponse r = q.getStudentResponseBeforeDiscussion(login);
	    buf.append(ReportUtility.getHangingIndentedString(getResponseLines(r), ReportUtility.LOGIN_FIELD_WIDTH)+"\n");
	}
	return buf.toString();
    }

     /**
      * Lists students in sInfo order by display name. It then lists any logins that answered but
      * have no sInfo entry. The name column width comes from getFieldWidth, with NAME_FIELD_WIDTH
      * passed to it.
      */
     public static String getAnswersByName(ReportQuery q, ArrayList<ReportStudentInfo> sInfo) {
	StringBuffer buf = new StringBuffer();
	// Entries are removed from rMap as each listed student is printed, so whatever is left after
	// the first loop belongs to logins missing from sInfo.
	HashMap<String,ReportResponse> rMap = q.getBeforeDiscussionResponseMap();
	int fieldWidth = ReportUtility.getFieldWidth(sInfo, ReportUtility.NAME_FIELD_WIDTH);
	if(sInfo != null ) {
	    for(ReportStudentInfo s : sInfo ) {
		buf.append(ReportUtility.getFormattedString(s.getStudentNameString()+": ", fieldWidth));
		// remove both fetches the response and drops it from the map. If the student has no entry
		// it gives null, which yields an empty answer.
		ArrayList<String> rLines = getResponseLines( rMap.remove(s.userName) );
		buf.append(ReportUtility.getHangingIndentedString(rLines, fieldWidth)+"\n");
	    }
	    buf.append("\n");
	}
	if(! rMap.isEmpty() ) { // print out responses for logins not in the student info list
	    // HashMap key order is unspecified, so these leftover logins appear in no fixed order.
	    Set<String> leftOvers = rMap.keySet();
	    for( String login : leftOvers ) {
		ArrayList<String> rLines = getResponseLines( rMap.get(login) );
		buf.append(ReportUtility.getFormattedString(login+": ", ReportUtility.LOGIN_FIELD_WIDTH));
		buf.append(ReportUtility.getHangingIndentedString(rLines, ReportUtility.LOGIN_FIELD_WIDTH)+"\n");
	    }
	    buf.append("\n");
	}
	return buf.toString();
    }
     
     /**
      * Builds a text table with a header row (Name, an optional Grade column, Answer) and one row
      * per username in allUsernames order. Display names come from allKnownStudents. A response's
      * reviews are added under its row only when showReviewsFlag is set, the response has reviews,
      * and it has no generic counterpart.
      */
     public static String qetAnswersByName(ReportQuery q, ArrayList<String> allUsernames, StringGetter
 allKnownStudents, int fieldWidth,boolean showGradesFlag, boolean showReviewsFlag, boolean privateFlag) {
 	StringBuilder sb = new StringBuilder();
 	// A query worth zero points never shows a Grade column, whatever the caller asked for.
 	if ( q.gradePoints == 0 )
 	    showGradesFlag = false;
 	HashMap<String, ReportResponse> rMap;
 	rMap = q.getBeforeDiscussionResponseMap();
 	sb.append(ClassqueUtility.padLeft(("Name"), fieldWidth));
 	// gradeWidth stays 0 without grades, so the answer column then starts right after the name
 	// field.
 	int gradeWidth = 0;
 	if ( q.gradePoints == 0 )
 	    showGradesFlag = false;
 	if ( showGradesFlag ) {
 	    sb.append("Grade ");
	    // 6 matches the "Grade " header and the cells written below, which are the grade padded to
	    // 4 plus 2 blanks. This keeps wrapped answer lines under the Answer heading.
	    gradeWidth = 6;
 	}
 	sb.append("Answer\n");
 	for ( String username : allUsernames ) {
 	    // A username with no response gets null here, so the grade stays 0 and the answer is
 	    // empty.
 	    ReportResponse response = rMap.get(username);
 	    sb.append(ClassqueUtility.padLeft(allKnownStudents.get(username) + ": ", fieldWidth));
 	    int grade = 0;
 	    if ( response != null ) {
 		grade = response.getGrade();
	
 	    }
 	    if( showGradesFlag ) {
 		sb.append(ClassqueUtility.padRight(grade,4) + "  ");
 	    }
 	    ArrayList<String> rLines = getResponseLines(response);
 	    // Answers that are not code are rewrapped to width 40. Code answers keep the line breaks
 	    // they were entered with.
 	    if (! q.isTypeCode() ) {
 		formatLineList(rLines, 40);
 	    }
 	    // Continuation lines are indented by the name width plus the grade width. For example,
 	    // fieldWidth 20 with grades shown gives 26.
 	    sb.append(ReportUtility.getHangingIndentedStringNew(rLines, fieldWidth + gradeWidth)+"\n");
 	    // Reviews of responses with a generic counterpart are skipped here. getGenericReviews
 	    // lists the reviewed generic responses with their reviews instead.
 	    if(showReviewsFlag && response != null && ! response.hasGenericCounterpart()  && response.getReviewCount() > 0 ) { 
 		getReviews(response,sb,fieldWidth + gradeWidth, privateFlag);
 	    }
 	} // end loop over students
 	return sb.toString();
 }

 /**
  * Replaces each entry of rLines in place with its formatted version. The caller's list is
  * changed, which is why it is given a fresh list from getResponseLines.
  */
 private static void formatLineList(ArrayList<String> rLines, int w) {
 	for( int i = 0 ; i < rLines.size(); i++ ) {
 	    rLines.set(i, formatLine(rLines.get(i), w));
 	}
 }

 /**
  * Wraps one line to width w through ClassqueUtility.formatLine.
  */
 private static String formatLine(String s, int w){
     return ClassqueUtility.formatLine(s, w);
 }

 /**
  * HTML counterpart of qetAnswersByName. It writes one table row per username, and the optional
  * review block sits inside the answer cell. Column widths don't matter here, since the table lays
  * itself out.
  */
 public static String getAnswersByNameHtml(ReportQuery q, ArrayList<String> allUsernames, StringGetter
	    allKnownStudents, boolean showGradesFlag, boolean showReviewsFlag,
	    boolean privateFlag) {
 	StringBuilder sb = new StringBuilder();
 	sb.append("<table class=\"linedbox\">");
 	sb.append("<tr><td>Name</td>");
 	// As in the text form, a zero-point query drops the Grade column.
 	if ( q.gradePoints == 0 )
	    showGradesFlag = false;
 	if (showGradesFlag ) {
 	    sb.append("<td>Grade</td>");
 	}
 	sb.append("<td>Answer</td></tr>");
       
 	HashMap<String, ReportResponse> rMap;
 	rMap = q.getBeforeDiscussionResponseMap();
 	for ( String username : allUsernames ) {
 	    ReportResponse response = rMap.get(username);
 	    // The display name is escaped, so any markup in a name shows as text.
 	    sb.append("<tr><td>" + toSafeHtml(allKnownStudents.get(username)) +  "</td>");
 	    if( showGradesFlag ) {
 		int grade = 0;
 		if ( response != null ) {
 		    grade = response.getGrade();
 		}
 		sb.append("<td align=\"right\">" + grade + "</td>");
 	    }
 	   
 	    // The answer lines come from getResponseLines, and getHangingIndentedStringHtml is told
 	    // whether the query is code so it can lay them out to match.
 	    ArrayList<String> rLines = getResponseLines(response);
 	    sb.append("<td>" + ReportUtility.getHangingIndentedStringHtml(rLines,q.isTypeCode()));
 	    
 	    if(showReviewsFlag && response != null && ! response.hasGenericCounterpart() && response.getReviewCount() > 0 ) { 
 		sb.append("<br/><div class=\"simplebox\">");
 		getHtmlReviews(response,sb, privateFlag);
 		sb.append("</div><br/>");
 	    }
 	    sb.append("</td></tr>\n");
 	} // end for loop over user names
 	sb.append("</table>");
 	return sb.toString();
 }
    
   /**
    * Appends the teacher, assistant and student review groups in that order and skips any group
    * that is empty. Each group's heading carries its count and is indented by indent blanks.
    * Teacher and assistant reviewer names are always shown; student reviewer names are shown only
    * when privateFlag is false.
    */
   private static void getReviews(ReportResponse r, StringBuilder sb, int indent, boolean privateFlag) {
	ArrayList<ReportReview> rString = r.getTeacherReviews();
	if( ! rString.isEmpty() ){
	    sb.append(ClassqueUtility.getBlanksString(indent) + "Teacher reviews:("+ r.getTeacherReviewCount()+ ")\n" + getReviewString(rString, true,indent));
	}
	rString = r.getAssistantReviews();
	if( ! rString.isEmpty() ){
	    sb.append(ClassqueUtility.getBlanksString(indent) + "Assistant reviews:("+ r.getAssistantReviewCount()+ ")\n"+ getReviewString(rString, true,indent));
	}
	rString = r.getStudentReviews();
	if( ! rString.isEmpty() ){
	    sb.append(ClassqueUtility.getBlanksString(indent) + "Student reviews:("+ r.getStudentReviewCount()+ ")\n"+ getReviewString(rString, ! privateFlag,indent));
	}
    }
	    
     /**
      * HTML form of getReviews. It uses bold headings with counts in the same teacher, assistant,
      * student order and the same privateFlag rule for student reviewer names.
      */
     private static void getHtmlReviews(ReportResponse r, StringBuilder sb, boolean privateFlag) {
		ArrayList<ReportReview> rString = r.getTeacherReviews();
		if( ! rString.isEmpty() ){
		    sb.append("<b>Teacher reviews:(" + r.getTeacherReviewCount()+ ")</b><br/>"+ getReviewStringHtml(rString, true));
		}
		rString = r.getAssistantReviews();
		if( ! rString.isEmpty() ){
		    sb.append("<b>Assistant reviews:("+ r.getAssistantReviewCount()+ ")</b><br/>"+ getReviewStringHtml(rString, true));
		}
		rString = r.getStudentReviews();
		if( ! rString.isEmpty() ){
		    sb.append("<b>Student reviews:("+ r.getStudentReviewCount()+ ")</b><br/>"+ getReviewStringHtml(rString, ! privateFlag));
		}
	    }
	    
      
    /**
     * Joins getIndividualStudentResponse for each query in list order. A null or empty user name,
     * or a null or empty query list, gives an empty string.
     */
    public static String getIndividualStudentResponses(String userName, ArrayList<ReportQuery> queries, String showReviews)  {
	if(userName == null || userName.isEmpty() || queries == null || queries.size() == 0 ) {
	    return "";
	}
	StringBuffer buf = new StringBuffer();
	for(ReportQuery q : queries ) {
	    buf.append(getIndividualStudentResponse(userName,q) );
	}
	return buf.toString();
    }
    
    /**
     * Writes the prompt block, then either "No response" or the user's response with every line
     * indented by STANDARD_INDENT.
     */
    public static String getIndividualStudentResponse(String userName, ReportQuery q) {
	StringBuffer buf = new StringBuffer("\n" + getQueryPrompt(q,ReportUtility.STANDARD_INDENT));
	// response, if any
	ArrayList<String> rLines  = getResponseLines(q.getStudentResponseBeforeDiscussion(userName));
	// The list is empty when there is no response, when the response text is empty, or when a
	// generic reference can't be found.
	if( rLines == null ||  rLines.size() == 0 ) {
	    buf.append("\nNo response\n");
	} else {
	    buf.append("\nYour response:\n");
	    buf.append(ReportUtility.getIndentedString(rLines, ReportUtility.STANDARD_INDENT));
	}
	return buf.toString();
    }
    
    /**
     * HTML form of getIndividualStudentResponse. The response is wrapped in a div of class
     * response, and the whole block ends with a line break.
     */
    public static String getIndividualStudentResponseHtml(String userName, ReportQuery q) {
	StringBuilder buf = new StringBuilder();
	buf.append(getQueryPromptHtml( q));
	// response, if any
	ReportResponse response = q.getStudentResponseBeforeDiscussion(userName);
	ArrayList<String> rLines  = getResponseLines(response);
	if( rLines == null ||  rLines.size() == 0 ) {
	    buf.append("<b>no response</b><br/>\n");
	} else {
	    buf.append("<b>Your response:</b><br/>\n");
	    buf.append("<div class=\"response\">" +  ReportUtility.getHangingIndentedStringHtml(rLines, q.isTypeCode()) + "</div>");
	}
	buf.append("<br/>");
	return buf.toString();
    }
    
    /**
     * Always returns a new list, which callers such as formatLineList can change. A response with
     * a genericSerialNumber other than -1 yields one line per choice answer of that generic
     * response. Otherwise the response's own text is stripped and split into lines. A null
     * response, an empty text or a generic that can't be found all give an empty list.
     */
    public static ArrayList<String> getResponseLines(ReportResponse r) {
	ArrayList<String> lines = new ArrayList<String>();
	if( r != null && r.genericSerialNumber != -1 ) {
	    // The generic response is looked up by serial number in the response's own query.
	    ReportResponse gr = r.query.getResponse(r.genericSerialNumber);
	    if( gr == null ) {
		// The missing generic is reported on standard output, and control falls through to return
		// the empty list.
		System.out.println( "Cannot find generic query number " + r.genericSerialNumber);
	    } 
	    if( gr != null ) {
		for( ReportChoice c : gr.choices ) {
		    lines.add(getNoHtml(c.getAnswer()));
		}
		return lines;
	    }
	} else if( r != null &&  ! r.response.isEmpty() ) {
	    // For example, "a<br/>b" becomes "a\nb" and then ["a", "b"]. String.split drops trailing
	    // empty strings, so "x\n\n" gives just ["x"].
	    for(String s : getNoHtml(r.response).split("\n") ) {
		lines.add(s);
	    }
	    return lines;
	}
	return lines;
    }
    
    /**
     * Joins the response lines, ending each with a newline. No lines gives an empty string.
     */
    public static String getFullResponse(ReportResponse r) {
	ArrayList<String> lines = getResponseLines(r);
	StringBuilder sb = new StringBuilder();
	for(int i = 0; i < lines.size(); i++ ) {
	sb.append( lines.get(i) + "\n" );
	}
	return sb.toString();
    }
    
    // start of section for response and review
    public static String getIndentedReview( String username, StringGetter displayNames, ReportResponse r, int indentSize, boolean showStudentNames) {
	// Builds the text review block for one response: the teacher, assistant and student groups,
	// then every review username wrote on this response's query. Each body is indented twice, once
	// on its own and again with its heading, so the reviewer names sit one level deeper than the
	// headings. The commentary, already indented inside getIndentedReviewString, sits one level
	// deeper still.
	if( r == null ) {
	    return "";
	}
	StringBuffer buf = new StringBuffer();
	String rString = getIndentedReviewString(r.getTeacherReviews(), indentSize, true);
	if( ! rString.isEmpty() ){
	    buf.append(ClassqueUtility.indentAllLines("\nTeacher reviews:\n" + ClassqueUtility.indentAllLines(rString,indentSize), indentSize));
	}
	rString = getIndentedReviewString(r.getAssistantReviews(), indentSize, true);
	if( ! rString.isEmpty() ){
	    buf.append(ClassqueUtility.indentAllLines("\nAssistant reviews:\n" + ClassqueUtility.indentAllLines(rString,indentSize), indentSize));
	}
	// Student reviewer names are shown only when showStudentNames is set. Teacher and assistant
	// names are always shown.
	rString = getIndentedReviewString(r.getStudentReviews(), indentSize, showStudentNames);
	if( ! rString.isEmpty() ){
	    buf.append(ClassqueUtility.indentAllLines("\nStudent reviews:\n" + ClassqueUtility.indentAllLines(rString,indentSize), indentSize));
	}
	// section for answers and reviews done by username
	String s = getIndentedReviewerString(username, displayNames, r, indentSize, showStudentNames);
	if( s.length() != 0 ) {
	    buf.append(ClassqueUtility.indentAllLines("\nYour reviews of this query:\n" + ClassqueUtility.indentAllLines(s,indentSize), indentSize));
	}
	// The trailing blank lines are added only if something was written, so a response with no
	// reviews returns "" and callers can test it for emptiness.
	if(buf.length() > 0 ) {
	    buf.append("\n\n");
	}
	return buf.toString();
    }
    
    /**
     * HTML form of getIndentedReview. It uses bold headings, adds no trailing blank lines, and
     * puts the reader's own reviews in a wide box inside an indented div.
     */
    public static String getIndentedReviewHtml( String username, StringGetter displayNames, ReportResponse r, boolean showStudentNames) {
	if( r == null ) {
	    return "";
	}
	StringBuffer buf = new StringBuffer();
	String rString = getIndentedReviewStringHtml(r.getTeacherReviews(), true);
	if( ! rString.isEmpty() ){
	    buf.append("<br/><b>Teacher reviews:</b><br/>\n" + rString);
	}
	rString = getIndentedReviewStringHtml(r.getAssistantReviews(), true);
	if( ! rString.isEmpty() ){
	    buf.append("<br/><b>Assistant reviews:</b><br/>\n" + rString);
	}
	rString = getIndentedReviewStringHtml(r.getStudentReviews(), showStudentNames);
	if( ! rString.isEmpty() ){
	    buf.append("<br/><b>Student reviews:</b><br/>\n"+ rString);
	}
	// section for answers and reviews done by username
	String s = getIndentedReviewerStringHtml(username, displayNames, r, showStudentNames);
	if( s.length() != 0 ) {
	    buf.append("<br/><b>Your reviews of this query:</b><div class=\"indent\">\n"+ wideHtmlBox(s));
	    buf.append("<br/></div>\n");
	}    
	return buf.toString();
    }
    
    /**
     * Writes each review as a label (the reviewer name, or "Review:" when showReviewer is false),
     * then the commentary in a narrowbox table, then the grade string if there is one, all inside
     * an indent div.
     */
    public static String getIndentedReviewStringHtml(ArrayList<ReportReview> reviews, boolean	showReviewer) {
	if( reviews == null || reviews.isEmpty() ) {
	    return "";
	}
	StringBuffer buf = new StringBuffer();
	for (ReportReview r : reviews) {
	    if (showReviewer ) {
		buf.append(r.reviewerName + ":<br/>\n");
	    } else {
		buf.append("Review:<br/>\n");
	    }
	    // getNoHtml first turns <br/> into a newline and &lt; into <. toSafeHtml then escapes the
	    // markup characters and turns newlines back into <br/>. For example, "a&lt;b<br/>c"
	    // becomes "a<b\nc" and then "a&lt;b<br/>c", so line breaks survive while any other tag
	    // prints as text.
	    buf.append("<div class=\"indent\"><table class=\"narrowbox\"><tr><td>"+  toSafeHtml(getNoHtml(r.commentary))  + "</td></tr></table>"); 
	    String reviewGrade = r.getReviewGradeString();
	    if (reviewGrade != null) {
		buf.append(reviewGrade + "<br/>\n");
	    }
	    buf.append("</div>");
	}
	return buf.toString();
    }
    
    /**
     * Lists every review reviewer wrote on the response's query, each with the answer it reviewed
     * and the review text. The count in the header includes reviews whose answer can't be found,
     * even though those reviews are then skipped.
     */
    public static String getIndentedReviewerStringHtml(String reviewer, StringGetter displayNames, ReportResponse r, boolean showName) {
	ReportQuery q = r.getQuery();
	ArrayList<ReportReview> reviews = q.getReviewsBy(reviewer);
	if( reviews.size() == 0 ) {
	    return "";
	}
	StringBuilder sb = new StringBuilder();
	sb.append("Number of reviews by "+ toSafeHtml(displayNames.get(reviewer)) + " is "+ reviews.size() + "<br/>\n");
	for (int i = 0; i < reviews.size(); i++) {
	    // A review names the response it is about by serial number, and that number is used to
	    // fetch the answer from the same query.
	    int responseSn = reviews.get(i).responseSerialNumber;
	    ReportResponse response = q.getResponse(responseSn);
	    if (response != null) {
		// When showName is false, the author of the reviewed answer stays hidden.
		if (showName) {
		    sb.append("<br/>Answer by " + toSafeHtml(displayNames.get(response.userName))  + ":<br/>\n");
		} else {
		    sb.append("<br/>Answer:<br/>\n");
		}
		sb.append("<div class=\"indent\">"); 
		sb.append(narrowHtmlBox(toSafeHtml(getFullResponse(response))));
		sb.append("</div>");
		sb.append("<br/>Your review:<br/><div class=\"indent\">\n" +narrowHtmlBox(toSafeHtml(getNoHtml(reviews.get(i).commentary))) + "</div><br/>\n");
	    }
	}
	return sb.toString();
	}
    
    /**
     * Wraps s in a narrowbox table cell. s is inserted unchanged, so callers escape it first.
     */
    private static String narrowHtmlBox(String s) {
	return "<table class=\"narrowbox\"><tr><td>" + s + "</td></tr></table>";
    }
     
     /**
      * Same as narrowHtmlBox but uses the simplebox class.
      */
     private static String wideHtmlBox(String s) {
	 return "<table class=\"simplebox\"><tr><td>" + s + "</td></tr></table>";
 	    }
     
    /**
     * Ampersands are replaced first so that the ampersands in the &lt;, &gt; and &quot; added
     * afterwards are not escaped again. This makes "<" come out as "&lt;" and not "&amp;lt;". A
     * null input gives null back.
     */
    private static String toSafeHtml(String s) {
	if (s == null)
	    return null;
	return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "<br/>");
    }
    
    /**
     * Text form of getIndentedReviewerString. Each answer and each review is indented by
     * indentSize below its label, and reviews whose answer can't be found are skipped.
     */
    public static String getIndentedReviewerString(String reviewer, StringGetter displayNames, ReportResponse r, int indentSize, boolean showName) {
	ReportQuery q = r.getQuery();
	ArrayList<ReportReview> reviews = q.getReviewsBy(reviewer);
	if( reviews.size() == 0 ) {
	    return "";
	}
	StringBuilder sb = new StringBuilder();
	sb.append("Number of reviews by "+ displayNames.get(reviewer) + " is "+ reviews.size() + "\n");
	for (int i = 0; i < reviews.size(); i++) {
	    int responseSn = reviews.get(i).responseSerialNumber;
	    ReportResponse response = q.getResponse(responseSn);
	    if (response != null) {
		if (showName) {
		    sb.append("Answer by " + displayNames.get(response.userName)  + ":\n");
		} else {
		    sb.append("Answer:\n");
		}
		sb.append(ClassqueUtility.indentAllLines(getFullResponse(response) + "\n",indentSize));
		sb.append("Your review:\n" + ClassqueUtility.indentAllLines(reviews.get(i).commentary + "\n",indentSize));
	    }
	}
	return sb.toString();
	}
    
    /**
     * Joins getIndentedReview for each response. The "Reviews:" heading is added only when at
     * least one response gave text, and a null or empty list gives "".
     */
    public static String getIndentedReviews(String username, StringGetter displayNames, ArrayList<ReportResponse> uResponses, int indentSize, boolean showStudentNames) {
	if (uResponses == null || uResponses.isEmpty() ) {
	    return "";
	}
	StringBuffer buf = new StringBuffer("");
	for (ReportResponse r : uResponses) {
	    buf.append(getIndentedReview(username, displayNames, r, indentSize, showStudentNames));
	}
	if (buf.length() > 0 ) {
	    return "Reviews:\n" + buf.toString();
	} else {
	    return "";
	}
    }
    
    /**
     * Single-response form. It puts two newlines before the heading and returns "" when the
     * response has no review text.
     */
    public static String getIndentedReviews( String username, StringGetter displayNames, ReportResponse response, int indentSize, boolean showReviewer) {
	if( response == null )
	    return "";
	String s = getIndentedReview(username, displayNames, response, indentSize, showReviewer);
	if (s.length() > 0 ) {
	    return "\n\nReviews:" + s;
	} else {
	    return "";
	}
    }
    
    /**
     * HTML single-response form, built on getIndentedReviewHtml.
     */
    public static String getIndentedReviewsHtml( String username, StringGetter displayNames, ReportResponse response, boolean showReviewer) {
	if( response == null )
	    return "";
	String s = getIndentedReviewHtml(username, displayNames, response,  showReviewer);
	if (s.length() > 0 ) {
	    return "<br/><b>Reviews:</b><br/>" + s;
	} else {
	    return "";
	}
    }
    
    /**
     * For each review it writes a label line, then the stripped commentary indented by indentSize,
     * then the grade string indented the same way when it is present.
     */
    public static String getIndentedReviewString(ArrayList<ReportReview> reviews, int indentSize, boolean showReviewer) {
	if (reviews == null || reviews.isEmpty() ) {
	    return "";
	}
	StringBuffer buf = new StringBuffer();
	for (ReportReview r : reviews) {
	    if (showReviewer ) {
		buf.append(getNoHtml(r.reviewerName ) + ":\n" );
	    } else {
		buf.append("Review:" + "\n");
	    }
	    buf.append(ClassqueUtility.indentAllLines(getNoHtml(r.commentary),indentSize));
	    buf.append("\n");
	    String reviewGrade = r.getReviewGradeString();
	    if (reviewGrade != null) {
		buf.append(ClassqueUtility.indentAllLines(reviewGrade,indentSize) );
	    }
	}
	return buf.toString();
    }
    
    /**
     * Builds each review as a label, the commentary and an optional grade line, then re-indents
     * the whole block. The first line gets indent blanks and every later line gets indent + 5.
     */
    public static String getReviewString(ArrayList<ReportReview> reviews, boolean showReviewer,  int indent) {
	String indentString1 = ClassqueUtility.getBlanksString(indent);
	String indentString2 = ClassqueUtility.getBlanksString(indent + 5);
	if (reviews == null || reviews.isEmpty() ) {
	    return "";
	}
	StringBuilder buf = new StringBuilder();
	for (ReportReview r : reviews) {
	    if (showReviewer ) {
		buf.append("  " + r.reviewerName + ":\n");
	    } else {
		buf.append("   Review:"+ "\n");
	    }
	    buf.append(r.commentary + "\n");
	    String reviewGrade = r.getReviewGradeString();
	    if (reviewGrade != null) {
		buf.append("   " +  reviewGrade + "\n");
	    }
	}
	String s = buf.toString();
	// The final newline is dropped before the re-indent, so no indented empty line is left at the
	// end; one newline is then added back. For example, with indent 4, "  R:\nok\n" becomes 4
	// blanks + "  R:\n" + 9 blanks + "ok\n".
	if( s.endsWith("\n") ) {
	    s = s.substring(0,s.length()-1);
	}
	s = indentString1 + s.replace("\n", "\n" + indentString2) + "\n";
	return s;
    }
    
    /**
     * HTML form of getReviewString. Each review body goes into a review div, with the commentary
     * stripped and then escaped, and the grade pushed in by four non-breaking spaces.
     */
    public static String getReviewStringHtml(ArrayList<ReportReview> reviews, boolean showReviewer){
	if (reviews == null || reviews.isEmpty() ) {
	    return "";
	}
	StringBuilder buf = new StringBuilder();
	for (ReportReview r : reviews) {
	    if (showReviewer ) {
		buf.append("&nbsp;&nbsp;&nbsp;" + r.reviewerName + ":<br/>");
	    } else {
		buf.append("Review:<br/>");
	    }
	    buf.append("<div class=\"review\">");
	    buf.append(toSafeHtml(getNoHtml(r.commentary)) + "<br/>");
	    String reviewGrade = r.getReviewGradeString();
	    if (reviewGrade != null) {
		buf.append("&nbsp;&nbsp;&nbsp;&nbsp;" +  reviewGrade + "<br/>");
	    }
	    buf.append("</div>");
	}
	return buf.toString();
    }
    
    /**
     * Each answer is placed after a blank field indentSize wide and followed by delimiter,
     * including after the last answer. A null or empty list gives "".
     */
    public static String getIndentedChoices(ArrayList<ReportChoice> choices, String delimiter, int indentSize ) {
      if (choices == null || choices.isEmpty() ) {
	return "";
      }
      StringBuffer buf = new StringBuffer();
      for (ReportChoice c : choices) {
	  buf.append(ReportUtility.getFormattedString(" ", indentSize) + getNoHtml(c.getAnswer()) + delimiter);
      }
      return buf.toString();
    }
    
    /**
     * Writes one tab-separated row per answer choice. counts[k] goes with choices[k] and
     * getChoiceGrade(k), so choices must have at least counts.length entries. Null counts gives
     * "", and a zero-point query never shows grades.
     */
    public static String getQueryAnswerCountString(ReportQuery q, String delim, boolean showGradesFlag) {
	if( q.gradePoints == 0 )
	    showGradesFlag = false;
	int[] counts = q.getQueryAnswerCounts();
	if( counts == null ) {
	    return "";
	}
	ReportChoice[] choices = q.getChoices();
	StringBuilder buf = new StringBuilder();
	if( showGradesFlag ) {
	    buf.append("Answer counts and grades: " + delim);
	    buf.append("count\tgrade\tanswer\n");
	    for( int k = 0; k < counts.length; k++ ) {
		buf.append("[" + counts[k] + "]\t" + q.getChoiceGrade(k) + "\t" + getNoHtml(choices[k].getAnswer()) + "\n");
	    }
	} else {
	    buf.append("Answer counts: " + delim);
	    buf.append("count\tanswer\n");
	    for( int k = 0; k < counts.length; k++ ) {
		buf.append("[" + counts[k] + "]\t" + getNoHtml(choices[k].getAnswer()) + "\n");
	    }
	}
	return buf.toString();
    }
    
    /**
     * HTML form of getQueryAnswerCountString, written as a table. Answers pass through
     * removeLeadingHtml instead of getNoHtml.
     */
    public static String getQueryAnswerCountStringHtml(ReportQuery q, boolean showGradesFlag) {
	if ( q.gradePoints == 0 )
	    showGradesFlag = false;
	int[] counts = q.getQueryAnswerCounts();
	if( counts == null ) {
	    return "";
	}
	ReportChoice[] choices = q.getChoices();
	StringBuilder buf = new StringBuilder();
	if( showGradesFlag ) {
	    buf.append("Answer counts and grades:<br/>\n");
	} else {
	    buf.append("<b>Answer counts:</b><br/>\n");
	}
	 buf.append("<div class=\"indent\">\n");
	 buf.append("<table class=\"answercounts\">\n");
	 buf.append("<tr><td>count&nbsp;&nbsp;</td>");
	    if( showGradesFlag ) {
	 buf.append("<td>grade</td>");
	    }
	  buf.append("<td>answer</td></tr>");
	    for( int k = 0; k < counts.length; k++ ) {
	        
	 buf.append("<tr><td align=\"right\" valign=\"top\">" +  counts[k] + "&nbsp;&nbsp;</td>");
	 if( showGradesFlag ) {
	     
	     buf.append("<td align=\"right\">" + q.getChoiceGrade(k) + "</td>");
	 }
	 buf.append("<td>" + ClassqueUtility.removeLeadingHtml(choices[k].getAnswer()) + "</td></tr>\n");
	    }
	buf.append("</table>\n</div>\n");
	return buf.toString();
    }
     
    
    /**
     * A positive gradePoints is shown as it is. A negative one is shown as its absolute value
     * followed by "(free)", so -5 gives "Max grade: 5 (free)". Zero adds no grade field.
     */
    public static String getQueryHeaderString(ReportQuery q, String fieldSeparator, boolean showGradesFlag) {
	String gradesString = "";
	if ( q.gradePoints > 0 ) {
	    gradesString = "Max grade: " + q.gradePoints + fieldSeparator;
	} else if ( q.gradePoints < 0 ) {
	    gradesString = "Max grade: " + (- q.gradePoints) + " (free)" + fieldSeparator;
	}
	return  "Query name: " + q.queryName + fieldSeparator + "Query type: " + q.queryType +  fieldSeparator + gradesString ;
    }
    
    /**
     * Same as getQueryHeaderString, with bold labels and <br/> as the field separator.
     */
    public static String getQueryHeaderStringHtml(ReportQuery q, boolean showGradesFlag) {
       String gradesString = "";
     String fieldSeparator = "<br/>\n"; 
     if ( q.gradePoints > 0 ) {
	 gradesString = "<b>Max grade:</b> " + q.gradePoints + fieldSeparator;
        
       } else if ( q.gradePoints < 0 ) {
	 gradesString = "<b>Max grade:</b> " + (- q.gradePoints) + " (free)" +  fieldSeparator;
       }
    return  "<b>Query name:</b> " + q.queryName + fieldSeparator + "<b>Query type:</b> " + q.queryType +  fieldSeparator + gradesString;
  }
    
   /**
    * Uses regex replaceAll, so prompt must not be null or a NullPointerException follows. &lt; and
    * &gt; are decoded last, so an encoded "&lt;br&gt;" ends up as the literal text "<br>" and is
    * not turned into a newline.
    */
   public static String getNoHtml(String prompt) {
       String p = prompt.replaceAll("<html>", "");
       p = p.replaceAll("</html>", "");
       p = p.replaceAll("<br/>", "\n");
       p = p.replaceAll("<br>", "\n");
       p = p.replaceAll("<br/>", "\n");
       p = p.replaceAll("<tt>", "");
       p = p.replaceAll("</tt>", "");
       // The pattern needs at least one character between "<font" and ">", so it matches tags with
       // attributes.
       p = p.replaceAll("<font[^>]+[>]", "");
       p = p.replaceAll("</font>", "");
       p = p.replaceAll("&nbsp;", " ");
       p = p.replaceAll("&lt;", "<");
       p = p.replaceAll("&gt;", ">");
       return p;
    }
    
    /**
     * Writes the prompt and the optional overall comment, each indented by indentSize. The choices
     * are then numbered from 1, and continuation lines of an answer are indented to indentSize +
     * 5. A choice's comment follows on its own line, indented twice.
     */
    public static String getQueryPrompt(ReportQuery q, int indentSize) {
	String indent = ReportUtility.getFormattedString(" ", indentSize);
	StringBuffer buf = new StringBuffer();
	buf.append("Query prompt:\n"+ ClassqueUtility.indentAllLines(getNoHtml(q.getPrompt()) + "\n",indentSize)); 
	String annotation = q.getOverallAnnotation();
	if( annotation != null && ! annotation.isEmpty() ) {
	    buf.append("\nComment:\n" + ClassqueUtility.indentAllLines(getNoHtml(annotation) + "\n",indentSize));
	}
	// now the choices
	ReportChoice[] choices = q.getChoices();
	// With no choices, the Possible Answers section is left out.
	if( choices == null || choices.length == 0 ) {
	    ;
	} else {
	    buf.append("\nPossible Answers:\n");
	    for( int k = 0; k < choices.length; k++ ) {
		ReportChoice c = choices[k];
		buf.append(indent + "[" + (k+1) + "]: "  + ClassqueUtility.indentLines((getNoHtml(choices[k].getAnswer())),indentSize+5) );
		String cAnnotation = c.getAnnotation();
		if( cAnnotation != null && ! cAnnotation.isEmpty() ) {
		    buf.append("\n" + indent + indent + "[Comment: " + getNoHtml(cAnnotation) + "]");
		}
		buf.append("\n");
	    }
	}
	return buf.toString();
    }
    
    
    /**
     * HTML form of getQueryPrompt. The prompt, comment and answers go through removeLeadingHtml,
     * and the choices go into a two-column table with their numbers in the first column.
     */
    public static String getQueryPromptHtml(ReportQuery q) {
	StringBuilder buf = new StringBuilder();
	buf.append("<b>Query Prompt:</b><div class=\"prompt\">"+ ClassqueUtility.removeLeadingHtml(q.getPrompt())  +"</div>\n"); 
	String annotation = q.getOverallAnnotation();
	if( annotation != null && ! annotation.isEmpty() ) {
	    buf.append("<b>Comment:</b><div class=\"annotation\">" +  ClassqueUtility.removeLeadingHtml(annotation) + "</div>\n");
	}
	// now the choices
	ReportChoice[] choices = q.getChoices();
	if( choices == null || choices.length == 0 ) {
	    ;
	} else {
	    buf.append("<b>Possible Answers:</b><div class=\"indent\"><table class=\"choices\">");
	    for( int k = 0; k < choices.length; k++ ) {
		ReportChoice c = choices[k];
		buf.append("<tr><td valign=\"top\">[" + (k+1) + "]:&nbsp;&nbsp;</td><td>"  +(ClassqueUtility.removeLeadingHtml(choices[k].getAnswer())));
		String cAnnotation = c.getAnnotation();
		if( cAnnotation != null && ! cAnnotation.isEmpty() ) {
		    buf.append("<div class=\"annotation\">[Comment: " + getNoHtml(cAnnotation) + "]</div>");
		}
		buf.append("</td></tr>\n");
	    }
	    buf.append("</table></div>\n");
	}
	return buf.toString();
    }
    
    /**
     * The overall annotation is inserted as it is, and null is shown as empty.
     */
    public static String getAnnotationHtml(ReportQuery q){
	String annotation = q.getOverallAnnotation();
	if( annotation == null ) {
	    annotation = "";
	}
	return  "Comment:<div class=\"indent\">" +  annotation + "</div>";
    }
    
    /**
     * Lists each choice answer unchanged, followed by its comment in an indented div when present.
     * Gives "" when there are no choices.
     */
    public static String getQueryAnswersHtml(ReportQuery q){
	ReportChoice[] choices = q.getChoices();
	if ( choices == null || choices.length == 0 ) {
	    return "";
	}
	// get annotation here as well
	StringBuilder sb = new StringBuilder();
	for( int i = 0; i < choices.length; i++ ) {
	    sb.append(choices[i].getAnswer() + "<br/>");
	    String cAnnotation = choices[i].getAnnotation();
	    if( cAnnotation != null && ! cAnnotation.isEmpty() ) {
		sb.append("Comment:<div class=\"indent\">"+  cAnnotation + "</div>");	
	    }
	}
	return sb.toString();
    }
   
    /**
     * Builds the header, prompt and answer counts without grades. It then lists answers by name
     * when sInfo has entries, and by login otherwise.
     */
    public static String getQuerySummary(ReportQuery q, ArrayList<ReportStudentInfo> sInfo) {
	StringBuffer buf = new StringBuffer(getQueryHeaderString(q,"\n",false));
	// print the prompt
	buf.append("\nPrompt: " + getNoHtml(q.getPrompt()) +  "\n");
	// print counts for each answer
	buf.append(getQueryAnswerCountString(q, "\n", false));
	buf.append("Individual student answers:\n");
	// print response in order of names or logins.
	if( sInfo != null && ! sInfo.isEmpty() ) {
	    buf.append(getAnswersByName(q, sInfo));
	} else {
	    buf.append(getAnswersByLogin(q, "\t", "\n"));
	}
	return buf.toString();
    }
    
    /**
     * Builds the full text summary in this order: header, prompt, answer counts, review totals,
     * the per-student table, then the reviewed generic responses. The review parts appear only
     * when showReviewsFlag is set.
     */
    public static String getQuerySummary(ReportQuery q, ArrayList<String> allUsernames, StringGetter
	    allKnownStudents, int fieldWidth, boolean showGradesFlag, boolean showReviewsFlag,
	    boolean privateFlag) {
	StringBuffer buf = new StringBuffer(getQueryHeaderString(q,"\n",showGradesFlag));
	// print the prompt
	buf.append("Prompt: " + getNoHtml(q.getPrompt()) +  "\n");
	// print counts for each answer
	buf.append(getQueryAnswerCountString(q, "\n", showGradesFlag));
	if( showReviewsFlag ) {
	buf.append(getQueryReviewsCount(q,"\n"," " ));
	}
	buf.append("\nIndividual student answers:\n");
	// print response in order of names or logins.
	buf.append(qetAnswersByName(q, allUsernames, allKnownStudents, fieldWidth,
		showGradesFlag, showReviewsFlag, privateFlag));
	if( showReviewsFlag ) {
	    buf.append(getGenericReviews(q, privateFlag));
	}
	return buf.toString();
    }
    
    /**
     * HTML form of the full summary, built in the same order from the Html builders.
     */
    public static String getQuerySummaryHtml(ReportQuery q, ArrayList<String> allUsernames, StringGetter
	    allKnownStudents, boolean showGradesFlag, boolean showReviewsFlag,
	    boolean privateFlag) {
	StringBuffer buf = new StringBuffer(getQueryHeaderStringHtml(q,showGradesFlag));
	// print the prompt
	buf.append("<b>Prompt:</b><div class=\"prompt\">" +ClassqueUtility.removeLeadingHtml(q.getPrompt())+"</div>\n");
	// print counts for each answer
	buf.append(getQueryAnswerCountStringHtml(q, showGradesFlag));
	if( showReviewsFlag ) {
	    buf.append(getQueryReviewsCountHtml(q));
	}
	buf.append("<br/><b>Individual student answers:</b><br/>\n");
	// print response in order of names or logins.
	buf.append(getAnswersByNameHtml(q, allUsernames, allKnownStudents,
		showGradesFlag, showReviewsFlag, privateFlag));
	if( showReviewsFlag ) {
	    buf.append(getGenericReviewsHtml(q, privateFlag));
	}
	return buf.toString();
    }
    
    /**
     * Keeps only the generic responses that have at least one review. When generic responses
     * exist, the count line is written even if it is zero. With no generic responses at all, the
     * result is "".
     */
    public static String getGenericReviewsHtml(ReportQuery q, boolean privateFlag) {
	ArrayList<ReportResponse> responses = q.getGenericResponses();
	if( responses.size() == 0 ) {
	    return "";
	}
	// create subset with some number of reviews
	ArrayList<ReportResponse> reviewedResponses = new ArrayList<ReportResponse>();
	for( ReportResponse r: responses ){
	    if( r.getReviewCount() != 0 ){
		reviewedResponses.add(r);
	    }
	}
	StringBuilder sb = new StringBuilder();
	sb.append("<br/><b>Number of generic responses with reviews is "+ reviewedResponses.size() + "</b><br/>");
	if ( reviewedResponses.size() > 0 ) {
	    sb.append("<table class=\"simplebox\"><tr><td>Answer</td><td>Review</td></tr>\n");
	    for( ReportResponse r : reviewedResponses ) {
		sb.append("<tr><td>");
		ArrayList<String> rLines = getResponseLines(r);
	 	sb.append(ReportUtility.getHangingIndentedStringHtml(rLines, q.isTypeCode()));
	 	sb.append("</td><td>");
		ArrayList<ReportReview> rString = r.getTeacherReviews();
		if( ! rString.isEmpty() ){
		    sb.append("<b>Teacher reviews:("+ r.getTeacherReviewCount()+ ")</b><br/>"+ getReviewStringHtml(rString, true));
		}
		rString = r.getAssistantReviews();
		if( ! rString.isEmpty() ){
		    sb.append("<b>Assistant reviews:("+ r.getAssistantReviewCount()+ ")</b><br/>"+ getReviewStringHtml(rString, true));
		}
		rString = r.getStudentReviews();
		if( ! rString.isEmpty() ){
		    sb.append("<b>Student reviews:("+ r.getStudentReviewCount()+ ")</b><br/>"+ getReviewStringHtml(rString, ! privateFlag));
		}
	 	sb.append("</td></tr>\n");
	    }
	    sb.append("</table>");
	}
	return sb.toString();
    }
    
     
    /**
     * Text form of getGenericReviewsHtml, with the same filtering and count line.
     */
    public static String getGenericReviews(ReportQuery q, boolean privateFlag) {
	ArrayList<ReportResponse> responses = q.getGenericResponses();
	if( responses.size() == 0 ) {
	    return "";
	}
	// create subset with some number of reviews
	ArrayList<ReportResponse> reviewedResponses = new ArrayList<ReportResponse>();
	for( ReportResponse r: responses ){
	    if( r.getReviewCount() != 0 ){
		reviewedResponses.add(r);
	    }
	}
	StringBuilder sb = new StringBuilder();
	sb.append("Number of generic responses with reviews is "+ reviewedResponses.size() + "\n");
	if ( reviewedResponses.size() > 0 ) {
	    for( ReportResponse r : reviewedResponses ) {
		ArrayList<String> rLines = getResponseLines(r);
		sb.append("Response:\n");
		// The first response line is pushed to column 12 here, and continuation lines get the same
		// indent of 12 through getHangingIndentedStringNew.
		sb.append(ClassqueUtility.getBlanksString(12) + ReportUtility.getHangingIndentedStringNew(rLines, 12));
		sb.append("\nReviews:\n");
		ArrayList<ReportReview> rString = r.getTeacherReviews();
		if( ! rString.isEmpty() ){
		    // The review bodies start at column 15: the 3-blank group headings plus the 12-column
		    // response indent.
		    sb.append("   Teacher reviews:("+ r.getTeacherReviewCount()+ ")\n" + getReviewString(rString, true,15));
		}
		rString = r.getAssistantReviews();
		if( ! rString.isEmpty() ){
		    sb.append("   Assistant reviews:("+ r.getAssistantReviewCount()+ ")\n"+ getReviewString(rString, true,15));
		}
		rString = r.getStudentReviews();
		if( ! rString.isEmpty() ){
		    sb.append("   Student reviews:("+ r.getStudentReviewCount()+ ")\n"+ getReviewString(rString, ! privateFlag,15));
		}
		sb.append("\n");
	    }
	}
	return sb.toString();
    }
    
    /**
     * A zero total gives a single "0" line. If only one kind of review is present, one line names
     * that kind. Otherwise there is a total line, then a line for each non-zero kind prefixed by
     * four copies of separator. For example, teacher 2 and student 3 with separator " " give the
     * total 5, then two lines indented by four blanks.
     */
    public static String getQueryReviewsCount(ReportQuery q, String terminator, String separator){
	int teacherReviewCount = q.getTeacherReviewCount();
	int assistantReviewCount = q.getAssistantReviewCount();
	int studentReviewCount = q.getStudentReviewCount();
	int totalReviewCount = teacherReviewCount + assistantReviewCount + studentReviewCount;
	if( totalReviewCount == 0 ) {
	    return  "Number of reviews: 0" +terminator;
	}
	    // These checks run only when the total is positive, so with non-negative counts each of
	    // them leaves exactly one kind as non-zero.
	    if( teacherReviewCount == 0 && assistantReviewCount == 0 ){
		return "Number of student reviews: "+ studentReviewCount+terminator;
	    }
	    if( teacherReviewCount == 0 && studentReviewCount == 0 ){
		return "Number of assistant reviews: "+ assistantReviewCount+terminator;
	    }
	    if( assistantReviewCount == 0 && studentReviewCount == 0 ){
		return "Number of teacher reviews: "+ teacherReviewCount+terminator;
	    }
	String indent = separator+separator + separator + separator;
	String s = "Number of reviews: " + totalReviewCount+terminator;
	if(teacherReviewCount != 0 ){
	    s += indent + "teacher reviews: " + teacherReviewCount+terminator;
	     }
	if( assistantReviewCount != 0){
	    s +=indent + "assistant reviews: " + assistantReviewCount+terminator;
	     }
	if( studentReviewCount != 0){
	    s +=indent + "student reviews: " + studentReviewCount+terminator;
	     }
	return s;
    }
    
    /**
     * HTML form of getQueryReviewsCount with the same cases. When more than one kind is present,
     * it writes a two-column table whose labels are indented by four non-breaking spaces.
     */
    public static String getQueryReviewsCountHtml(ReportQuery q) {
	String terminator = "<br/>\n";
	String separator = "&nbsp;";
	int teacherReviewCount = q.getTeacherReviewCount();
	int assistantReviewCount = q.getAssistantReviewCount();
	int studentReviewCount = q.getStudentReviewCount();
	int totalReviewCount = teacherReviewCount + assistantReviewCount + studentReviewCount;
	if( totalReviewCount == 0 ) {
	    return  "<b>Number of reviews: 0</b>" +terminator;
	}
	    if( teacherReviewCount == 0 && assistantReviewCount == 0 ){
		return "<b>Number of student reviews: "+ studentReviewCount+"</b>" +terminator;
	    }
	    if( teacherReviewCount == 0 && studentReviewCount == 0 ){
		return "<b>Number of assistant reviews: "+ assistantReviewCount+"</b>"+terminator;
	    }
	    if( assistantReviewCount == 0 && studentReviewCount == 0 ){
		return "<b>Number of teacher reviews: "+ teacherReviewCount+"</b>"+terminator;
	    }
	 String s = "<table cellpadding=\"0\">\n";
         String indent = separator+separator + separator + separator;
	s += "<tr><td><b>Number of reviews:&nbsp;&nbsp;</b></td><td align=\"right\">" + totalReviewCount+ "</td></tr>\n";
	if(teacherReviewCount != 0 ){
	    s +="<tr><td><b>"+indent + "teacher reviews:&nbsp;&nbsp;</b></td><td align=\"right\">" + teacherReviewCount+ "</td></tr>\n";
	     }
	if( assistantReviewCount != 0){
	    s +="<tr><td><b>"+indent + "assistant reviews:&nbsp;&nbsp;</b></td><td align=\"right\"> " + assistantReviewCount+ "</td></tr>\n";
	     }
	if( studentReviewCount != 0){
	    s +="<tr><td><b>"+indent + "student reviews:&nbsp;&nbsp;</b></td><td align=\"right\"> " + studentReviewCount+ "</td></tr>\n";
	     }
	s+= "</table>\n";
	return s;
    }
    
}
