package edu.solrovex.cs.classque.reports;

import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ReportMessages;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Set;

public class ClassLog implements Comparable<ClassLog> {
    final public File logFile;
    final public String dtdName; // DTD that the log file claims to follow
    final public long time; // encoded time info from log file name, for
                            // comparing logs
    final public String timePrefix; // extracted from log file name part before
                                    // the dot

    // when the log file's actual contents says this session took place
    private long logStartTime; // in milliseconds since 1970
    private long logEndTime; // in milliseconds since 1970

    // information about the class
    private String courseName = null;
    private double classHour; // in hours; e.g., 7.5 == 7:30am
    private String defaultDomain = null;
    private String emailSender = null;

    // all major datum objects in the log file
    private HashMap<String, ReportStudent> studentMap;
    private HashMap<String, ReportTeacher> teacherMap;
    private HashMap<Integer, ReportQuery> queryMap;
    private HashMap<Integer, ReportSurvey> surveyMap;
    private HashMap<Integer, ReportMessage> messageMap;
    private HashMap<Integer, ReportResponse> responseMap;
    private HashMap<Integer, ReportReview> reviewMap;
    private HashMap<Integer, ReportShare> shareMap;
    private ArrayList<ReportGreeting> greetings;
    private HashMap<String, ReportStudentInfo> sInfoMap; // optional student
                                                         // information

    private ReportMessages rMessages;

    // create a log and initialize its maps
    protected ClassLog(File logFile, String dtdName, ReportMessages rMessages) {

        this.logFile = logFile;
        this.dtdName = dtdName;
        this.rMessages = rMessages;

        // These calls read logFile, so they must stay after it is assigned.
        time = getLogNameTime();
        timePrefix = getTimePrefix();

        // -1 marks an unknown time or class hour. getClassStartTime, setLogStartTime and
        // getClassHourString all test for it.
        logStartTime = -1;
        logEndTime = -1;
        classHour = -1;

        // these are used to store objects after parsing
        studentMap = new HashMap<String, ReportStudent>();
        teacherMap = new HashMap<String, ReportTeacher>();
        queryMap = new HashMap<Integer, ReportQuery>();
        surveyMap = new HashMap<Integer, ReportSurvey>();
        messageMap = new HashMap<Integer, ReportMessage>();
        responseMap = new HashMap<Integer, ReportResponse>();
        reviewMap = new HashMap<Integer, ReportReview>();
        shareMap = new HashMap<Integer, ReportShare>();
        greetings = new ArrayList<ReportGreeting>();
        sInfoMap = new HashMap<String, ReportStudentInfo>();
    }

    public int getNumberQuestions() {
        int count = 0;
        Set<Integer> qKeys = queryMap.keySet();

        for (Integer index : qKeys) {
            ReportQuery q = queryMap.get(index);

            // Counts questions with at least one response, excluding skipped or invisible ones.
            // This is unlike getNumberVisibleQuestions, which counts responders and ignores the
            // skipped flag.
            if (!q.isSkipped() && q.isVisible()
                    && (q.getNumberResponses() != 0))
                count++;
        }
        return count;
    }

    public boolean isProcessed() {
        return ClassqueUtility
                .containsProcessedDirectory(logFile.toString());

    }

    public int getNumberQuestionsAnswered(String username) {
        int count = 0;
        Set<Integer> qKeys = queryMap.keySet();

        for (Integer index : qKeys) {
            ReportQuery q = queryMap.get(index);

            // Counts only answers given before discussion, over all queries, including invisible
            // and skipped ones.
            if (q.getStudentResponseBeforeDiscussion(username) != null)
                count++;
        }
        return count;
    }

    public boolean getSignedIn(String username) {
        if (studentMap.get(username) != null)
            return true;
        else
            return false;
    }

    public String getLateStatus(String username) {

        long time = getStudentStartTime(username);
        long classStartTime = getClassStartTime();

        // Absence is checked first, so a missing class start matters only for students who signed
        // in.
        if (time < 0) {
            return "Absent";
        } else if (classStartTime < 0) {
            return "Present";
        }

        // Any part of a minute late counts as a whole minute: 90000 ms late gives 2.
        int minutes = (int) Math.ceil((time - classStartTime) / (1000.0 * 60));

        if (minutes <= 0) {
            return "On time";
        } else if (minutes == 1) {
            return minutes + " minute late";
        } else {
            return minutes + " minutes late";
        }

    }

    public String getShortAttendanceString(String username) {

        long time = getStudentStartTime(username);
        long classStartTime = getClassStartTime();

        if (time < 0) {
            return "A";
        } else if (classStartTime < 0) {
            // With no class start, a present student is reported as 0 minutes late.
            return "0";
        }

        int minutes = (int) Math.ceil((time - classStartTime) / (1000.0 * 60));
        // Early arrival is clamped to 0, so the short form is "A" or a non-negative number.
        if (minutes < 0)
            minutes = 0;

        return minutes + "";
    }

    public boolean isAbsent(String username) {
        if (getStudentStartTime(username) < 0) {
            return true;
        } else
            return false;
    }

    public boolean isLate(String username) {
        long time = getStudentStartTime(username);
        long classStartTime = getClassStartTime();
        if (time < 0) {
            return false;
        } else if (classStartTime < 0) {
            return false;
        }

        int minutes = (int) Math.ceil((time - classStartTime) / (1000.0 * 60));

        if (minutes > 0) {
            return true;
        }

        return false;
    }

    public int getMinutesLate(String username) {
        long time = getStudentStartTime(username);
        long classStartTime = getClassStartTime();

        if (time < 0) {
            return 0;
        } else if (classStartTime < 0) {
            return 0;
        }

        int minutes = (int) Math.ceil((time - classStartTime) / (1000.0 * 60));

        if (minutes < 0)
            minutes = 0;

        return minutes;
    }

    public String getMultilineFilenameString() {
        String s = logFile.toString();
        s = s.replace("_server_state_log",
                "_server_state_log\n              ");
        return s.replace("_resume_", "\n       _resume_");

    }

    public String getFullPathname() {
        return logFile.toString();
    }

    public String getHtmlMultilineFilenameString() {
        String s = logFile.toString();
        s = "<tt>" + s + "</tt>";
        // This matches "_server_state_log_" with the trailing underscore, while the plain-text
        // version matches without it.
        s = s.replace("_server_state_log_",
                "_server_state_log_<br/>");
        return s.replace("_resume_", "_resume_<br/>");

    }

    // estimate the scheduled starting hour of the class from the earliest
    // response, rounded to the nearest 30 minutes
    // returns empty string if no estimate can be made
    // returns format hour:minutes
    public String estimateStartHour() {
        // find the earliest response time
        long earliestResponseTime = Long.MAX_VALUE;
        Collection<ReportResponse> c = responseMap.values();
        System.out.println("Number of responses is " + c.size());
        for (ReportResponse r : c) {
            if (r.time < earliestResponseTime)
                earliestResponseTime = r.time;
        }
        System.out.println("Earliest response time is " + earliestResponseTime);

        // if there are no responses we can't do anything
        if (earliestResponseTime == Long.MAX_VALUE)
            return "";

        Date d = new Date(earliestResponseTime);
        Calendar cal = new GregorianCalendar();
        cal.setTime(d);

        // compute hour and minutes rounded to nearest half-hour
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);

        // Minutes 15 to 44 round to the half hour, and 45 or more round up to the next hour. For
        // example 9:50 gives "10:00" and 23:50 gives "24:00".
        if ((15 <= min) & (min < 45)) {
            return hour + ":30";
        } else if (min >= 45)
            return (hour + 1) + ":00";
        else
            return hour + ":00";
    }

    // gets greetings, adds to list
    public void addGreeting(ReportGreeting g) {
        greetings.add(g);
        setLogEndTime(g.time);
    }

    // return the object that holds the report messages
    public ReportMessages getReportMsgs() {
        return rMessages;
    }

    public void setDefaultDomain(String s) {
        defaultDomain = s;
    }

    public String getDefaultDomain() {
        return defaultDomain;
    }

    public void setEmailSender(String s) {
        emailSender = s;
    }

    public String getEmailSender() {
        return emailSender;
    }

    // adds a message
    public void addMessage(ReportMessage m) {
        // A duplicate serial number keeps the first message. The end time is not updated.
        if (messageMap.get(m.messageSerialNumber) != null) {
            rMessages.update("---Warning: duplicate message serial number ["
                    + m.messageSerialNumber + "]\n");
            return;
        }
        messageMap.put((Integer) m.messageSerialNumber, m);
        setLogEndTime(m.time);
    }

    // adds a message ack
    public void addMessageAck(MessageAck mNew) {
        // Acks, pending and sent records require their message to be added first. Otherwise they
        // are reported and dropped.
        ReportMessage m = messageMap.get(mNew.messageSerialNumber);
        if (m == null) {
            rMessages.update("---Warning: ack for non-existent message ["
                    + mNew.messageSerialNumber + "]: " + mNew.userName);
            return;
        }
        m.addMessageAcked(mNew);
        setLogEndTime(mNew.time);
    }

    // add a pending message ack
    public void addMessagePending(int messageSerialNumber, String userName,
            long time) {
        ReportMessage m = messageMap.get(messageSerialNumber);
        if (m == null) {
            rMessages.update("---Warning: pending non-existent message ["
                    + messageSerialNumber + "]: " + userName);
            return;
        }
        m.addMessagePending(userName, time);
        setLogEndTime(time);
    }

    // add a sent message ack
    public void addMessageSent(int messageSerialNumber, String userName,
            long time) {
        ReportMessage m = messageMap.get(messageSerialNumber);
        if (m == null) {
            rMessages.update("---Warning: sent non-existent message ["
                    + messageSerialNumber + "]: " + userName);
            return;
        }
        m.addMessageSent(userName, time);
        setLogEndTime(time);
    }

    // adds a query and attaches it to its survey, if any
    public void addQuery(ReportQuery q) {
        ReportQuery q1 = queryMap.get((Integer) q.querySerialNumber);
        if (q1 != null) {
            rMessages.update("Skipping question [" + q.querySerialNumber
                    + "] (duplicate serial number)");
            return;
        }
        // The query is stored before the survey check. A missing survey still leaves it in
        // queryMap, but skips the end-time update.
        queryMap.put(q.querySerialNumber, q);

        // add to survey
        int surveyNumber = q.surveySerialNumber;
        if (surveyNumber != -1) {
            ReportSurvey s = surveyMap.get(q.surveySerialNumber);
            if (s == null) { // problem (missing survey)
                rMessages.update("Warning: survey " + q.surveySerialNumber
                        + " is not available");
                return;
            }
            s.addQuestion(q);
        }
        setLogEndTime(q.time);
    }

    // adds a response
    public void addResponse(ReportResponse rNew) {
        // check that Response serial number does not already appear
        ReportResponse gR = responseMap.get((Integer) rNew.responseSerialNumber);
        // A duplicate response number keeps the first response and ignores the later one.
        if (gR != null) {
            rMessages.update("---Warning: duplicate response number ["
                    + rNew.responseSerialNumber + "]: "
                    + rNew.query.querySerialNumber);
            return;
        }

        // The response is attached to the query already in the map, not to rNew.query. Responses
        // for queries not yet added are dropped.
        ReportQuery q = queryMap.get(rNew.query.querySerialNumber);
        if (q == null) {
            rMessages.update("---Warning: missing query number ["
                    + rNew.query.querySerialNumber
                    + "] for this generic response: "
                    + rNew.responseSerialNumber);
            return;
        }
        responseMap.put(rNew.responseSerialNumber, rNew);
        q.addResponse(rNew);
        setLogEndTime(rNew.time);
    }

    // adds a review
    public void addReview(ReportReview rNew) {
        ReportResponse r = responseMap.get((Integer) rNew.responseSerialNumber);
        if (r == null) {
            rMessages.update("Skipping Skipping review for ["
                    + rNew.responseSerialNumber
                    + "] by "
                    + rNew.reviewerName
                    + ": response doesn't exist");
            return;
        }
        r.addReview(rNew);
        // Reviews numbered -1 are attached to their response but are not kept in reviewMap.
        // getReview and addReviewEvaluation cannot find them.
        if (rNew.reviewSerialNumber != -1) {
            reviewMap.put(rNew.reviewSerialNumber, rNew);
        }
        setLogEndTime(rNew.time);

    }

    // gets a review with the given serial number
    public ReportReview getReview(int serialNumber) {
        return reviewMap.get(serialNumber);
    }

    // adds a review evaluation (and updates the original review)
    public void addReviewEvaluation(ReviewEvaluation rNew) {
        ReportReview r = reviewMap.get((Integer) rNew.reviewSerialNumber);
        if (r == null) { // problem (missing review)
            rMessages
                    .update("Skipping Skipping review evaluation for ["
                            + rNew.reviewSerialNumber + "] by "
                            + rNew.evaluatorName
                            + ": review doesn't exist");
            return;
        }
        r.setEvaluation(rNew);
        setLogEndTime(rNew.time);
    }

    // adds a share, keeping the most recently submitted version
    public void addShare(ReportShare s) {
        ReportShare sOld = shareMap.get((Integer) s.shareSerialNumber);

        if (sOld == null) {
            shareMap.put(s.shareSerialNumber, s);
        } else { // duplicate shareSerialNumber
            // The first ReportShare object stays in the map and is updated in place only when the
            // newer submission is strictly later.
            if (sOld.getLatestSubmissionTime() < s.getLatestSubmissionTime())
                sOld.updateShare(s);
        }
        // Advances the end time even when the duplicate was older and not applied.
        setLogEndTime(s.getLatestSubmissionTime());
    }

    // adds a survey
    public void addSurvey(ReportSurvey s) {
        // check that survey serial number does not already appear
        ReportSurvey sOld = surveyMap.get((Integer) s.surveySerialNumber);
        if (sOld != null) {
            rMessages.update("Warning: Skipping duplicate survey number "
                    + s.surveySerialNumber);
            return;
        }
        surveyMap.put((Integer) s.surveySerialNumber, s);
        setLogEndTime(s.time);
    }

    // adds student info, keeping the latest per user
    public void addStudentInfo(ReportStudentInfo s) {
        ReportStudentInfo sOld = sInfoMap.get(s.userName);

        if (sOld == null)
            sInfoMap.put(s.userName, s);
        else if (s.time > sOld.time)
            sInfoMap.put(s.userName, s);
        setLogEndTime(s.time);
    }

    // records a student sign in; repeated sign ins keep the later end time
    public void addStudentLogin(ReportStudent s) {
        ReportStudent sOld = studentMap.get(s.userName);

        // The first record stays in the map, so its time remains the student's start time. Later
        // records can only extend the end time and replace the student number.
        if (sOld == null)
            studentMap.put(s.userName, s);
        else {
            // we have a second instance of this student; keep later sign out
            // time
            if (s.getEndTime() > sOld.getEndTime()) {
                sOld.setEndTime(s.getEndTime());
                sOld.setStudentNumber(s.getStudentNumber());
            }
        }
        setLogEndTime(s.time);
    }

    // records a sign out for this student
    public void addStudentLogout(ReportStudent s) {
        // Same merge as addStudentLogin. A logout with no prior login becomes the student's
        // record, and its time is used as the start.
        ReportStudent sOld = studentMap.get(s.userName);

        if (sOld == null)
            studentMap.put(s.userName, s);
        else {
            // we have a second instance of this student; keep later sign out
            // time
            if (s.getEndTime() > sOld.getEndTime()) {
                sOld.setEndTime(s.getEndTime());
                sOld.setStudentNumber(s.getStudentNumber());
            }
        }
        setLogEndTime(s.time);
    }

    // appends a session-end for the teacher
    public void addTeacherLogin(ReportTeacher tNew) {

        ReportTeacher t = teacherMap.get(tNew.userName);

        if (t == null)
            teacherMap.put(tNew.userName, tNew);
        else {
            // keep the earlier end time
            if (t.getEndTime() > tNew.getEndTime())
                t.setEndTime(tNew.getEndTime());
        }
        setLogEndTime(tNew.time);

    }

    // class hour is in hours and fractions since 0:00
    public double getClassHour() {
        return classHour;
    }

    // create class start time for this log
    public long getClassStartTime() {
        // we must infer that if we have no session start time then we have no
        // class start time
        if (logStartTime == -1) {
            return -1;
        }

        // without a class hour there is no class start time
        if (classHour < 0) {
            return -1;
        }

        // same day as the log start, at the class hour, with zero seconds
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(logStartTime));

        // A class hour of 10.25 gives 10:15:00.000 on the calendar day of the log start, in the
        // default time zone.
        int dayHour = (int) Math.round(classHour * 60) / 60;
        int dayMinutes = (int) Math.round(classHour * 60) % 60;
        c.set(Calendar.HOUR_OF_DAY, dayHour);
        c.set(Calendar.MINUTE, dayMinutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();

    }

    // given a session start time and a class hour, create a class start time
    public static long getClassStartTime(long sTime, double classHour) {
        // we must infer that if we have no session start time then we have no
        // class start time
        if (sTime == -1) {
            return -1;
        }

        // without a class hour, use the session start time
        if (classHour < 0) {
            return sTime;
        }

        // same day as the session start, at the class hour, with zero seconds
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(sTime));

        int dayHour = (int) Math.floor(classHour);
        int dayMinutes = (int) Math.floor((classHour - dayHour) * 60);
        c.set(Calendar.HOUR_OF_DAY, dayHour);
        c.set(Calendar.MINUTE, dayMinutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();

    }

    public String getDTDName() {
        return dtdName;
    }

    // puts the greetings list into an array
    public String[] getGreetings() {
        String[] gArray = new String[greetings.size()];
        int k = 0;
        // Greetings are returned in the order they were added.
        for (ReportGreeting g : greetings)
            gArray[k++] = g.greeting;
        return gArray;
    }

    public long getLogEndTime() {
        return logEndTime;
    }

    public long getLogStartTime() {
        return logStartTime;
    }

    public String getLogStartTimeString() {
        return (new Date(logStartTime)).toString();
    }

    public String getLogEndTimeString() {
        return (new Date(logEndTime)).toString();
    }

    // marks start of logging session. logEndTime is computed as log stats are
    // computed
    public void setLogStartTime(long logStartTime) {
        this.logStartTime = logStartTime;

        // Only seeds the end time when no event has set it yet. A later start time never pulls the
        // end time back.
        if (logEndTime == -1)
            logEndTime = logStartTime;
    }

    // compute duration in minutes
    public int getLogDurationMinutes() {
        return getMinutes(logStartTime, logEndTime);
    }

    // compute time from start time (long) to end time (long), in minutes
    public static int getMinutes(long startTime, long endTime) {
        // Rounded up: 150000 ms gives 3 and -90000 ms gives -1.
        return (int) Math.ceil((endTime - startTime) / (1000.0 * 60));
    }

    // compute time from class start (long) to initial time (long),
    // if > zero it is lateness in minutes
    public static int getLateMinutes(long classStart, long initialTime) {
        // Returns -1 for a missing initial time, 0 for on-time or early, and otherwise whole
        // minutes late.
        if (initialTime < 0)
            return -1;
        else {

            int minutes = getMinutes(classStart, initialTime);
            if (minutes <= 0)
                return 0;
            else
                return minutes;
        }
    }

    // return all messages (in no particular order)
    public ArrayList<ReportMessage> getMessages() {
        Set<Integer> mKeys = messageMap.keySet();
        ArrayList<ReportMessage> ms = new ArrayList<ReportMessage>();
        for (Integer key : mKeys) {
            ms.add(messageMap.get(key));
        }
        return ms;
    }

    // get number of messages for this user
    public int getMessageCount(String username) {
        int count = 0;
        Set<Integer> mKeys = messageMap.keySet();
        for (Integer key : mKeys) {
            if (messageMap.get(key).isRecipient(username))
                count++;
        }
        return count;
    }

    // get time in milliseconds for a time string "2003_5_10_12_59_56_938"
    // format is year_month_day_hour_min_sec_millisec
    // months from 1 to 12, days from 1 to 31
    public static long getNameTime(String tString) {

        // Needs at least seven underscore-separated numeric fields. Fewer throw
        // ArrayIndexOutOfBoundsException.
        String[] tokens = tString.split("_");

        int year = Integer.parseInt(tokens[0]);
        int month = Integer.parseInt(tokens[1]);
        int day = Integer.parseInt(tokens[2]);
        int hour = Integer.parseInt(tokens[3]);
        int minute = Integer.parseInt(tokens[4]);
        int second = Integer.parseInt(tokens[5]);
        int msecond = Integer.parseInt(tokens[6]);
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, so month 5 in the string becomes June. The time is taken
        // in the default time zone.
        cal.set(year, month - 1, day, hour, minute, second);

        long time = cal.getTimeInMillis();
        // The milliseconds field is added to the millisecond value rather than set through
        // Calendar.
        cal.setTimeInMillis(time + msecond);
        return cal.getTimeInMillis();

    }

    // number of questions that are visible and which have submissions
    public int getNumberVisibleQuestions() {

        int visible = 0;

        Set<Integer> qKeys = queryMap.keySet();
        for (Integer key : qKeys) {
            ReportQuery q = queryMap.get(key);
            // exclude invisible questions and those with no responses
            if (q.isVisible() && (q.getNumberResponders() > 0))
                visible++;
        }

        return visible;
    }

    // getNumberGraded Questions: number of questions that are
    // visible, have responses, and are graded
    public int getNumberGradedQuestions() {

        int total = 0;

        Set<Integer> qKeys = queryMap.keySet();
        for (Integer key : qKeys) {
            ReportQuery q = queryMap.get(key);
            // exclude invisible, ungraded, and unanswered questions
            if (q.isVisible() && (q.getNumberResponders() > 0)
                    && (q.gradePoints > 0))
                total++;
        }

        return total;
    }

    // getNumberFreeQuestions: number of questions that are
    // visible, have responses, and are free
    public int getNumberFreeQuestions() {

        int total = 0;

        Set<Integer> qKeys = queryMap.keySet();
        for (Integer key : qKeys) {
            ReportQuery q = queryMap.get(key);
            // exclude invisible, non-free, and unanswered questions
            if (q.isVisible() && (q.getNumberResponders() > 0)
                    && (q.gradePoints < 0))
                total++;
        }

        return total;
    }

    // count points for all visible graded questions with responses
    public int getTotalGrade() {

        int total = 0;

        Set<Integer> qKeys = queryMap.keySet();
        for (Integer key : qKeys) {
            ReportQuery q = queryMap.get(key);
            // exclude invisible, ungraded, and unanswered questions
            if (q.isVisible() && (q.getNumberResponders() > 0)
                    && (q.gradePoints > 0)) {
                total += q.gradePoints;
            }
        }

        return total;
    }

    // sum this student's grades over all visible questions
    public int getTotalGrade(String username) {

        int total = 0;

        Set<Integer> qKeys = queryMap.keySet();
        for (Integer key : qKeys) {
            ReportQuery q = queryMap.get(key);
            // exclude invisible questions
            if (q.isVisible()) {
                // Adds the grade on every visible question, whether graded, free or unanswered.
                total += q.getGrade(username);
            }
        }

        return total;
    }

    // number of reviews for responder's answers, as computed by the questions
    public int getReviewCount() {

        int total = 0;

        Set<Integer> qKeys = queryMap.keySet();
        for (Integer key : qKeys) {
            ReportQuery q = queryMap.get(key);
            // exclude invisible questions
            if (q.isVisible()) {
                total += q.getReviewCount();
            }
        }
        return total;
    }

    // number of reviews of responder's answers
    public int getReviewCount(String username) {

        int total = 0;

        Set<Integer> qKeys = queryMap.keySet();
        for (Integer key : qKeys) {
            ReportQuery q = queryMap.get(key);
            // exclude invisible questions
            if (q.isVisible()) {
                total += q.getReviewCount(username);
            }
        }
        return total;
    }

    // total number of reviews of other's answers by students
    public int getStudentReviewCount() {

        int total = 0;

        Set<Integer> qKeys = queryMap.keySet();
        for (Integer key : qKeys) {
            ReportQuery q = queryMap.get(key);
            // exclude invisible questions
            if (q.isVisible()) {
                total += q.getStudentReviewCount();
            }
        }
        return total;
    }

    // count how many questions were answered by this student
    public int getNumberAnswered(String username) {
        int total = 0;

        Set<Integer> qKeys = queryMap.keySet();
        for (Integer key : qKeys) {
            ReportQuery q = queryMap.get(key);
            // exclude invisible and unanswered questions
            if (q.isVisible() && q.wasAnsweredBy(username)) {
                total++;
            }
        }
        return total;

    }

    // get the query with the given serial number, if any,
    // else null
    public ReportQuery getQuery(int serialNumber) {
        return queryMap.get(serialNumber);
    }

    // get all queries (in no particular order)
    public ArrayList<ReportQuery> getQueries() {
        Set<Integer> qKeys = queryMap.keySet();
        ArrayList<ReportQuery> qs = new ArrayList<ReportQuery>();
        for (Integer key : qKeys) {
            qs.add(queryMap.get(key));
        }
        return qs;
    }

    // get a copy of the queries keyed by serial number
    public HashMap<Integer, ReportQuery> getQuerysBySNHash() {
        Set<Integer> qKeys = queryMap.keySet();
        // A new map holding the same ReportQuery objects. Changing those objects changes this
        // log's queries.
        HashMap<Integer, ReportQuery> map = new HashMap<Integer, ReportQuery>();
        for (Integer key : qKeys) {
            map.put(key, queryMap.get(key));
        }
        return map;
    }

    // get student logins (in no particular order)
    public ArrayList<String> getStudentLogins() {
        Set<String> sKeys = studentMap.keySet();
        ArrayList<String> logins = new ArrayList<String>();
        for (String key : sKeys) {
            logins.add(key);
        }
        return logins;
    }

    // get a student session end time by login name, as a long
    public long getStudentEndTime(String login) {
        ReportStudent s = getStudentByLogin(login);

        if (s != null) {
            return s.getEndTime();
        } else {
            return -1;
        }
    }

    // get a student session start time by login name, as a long
    public long getStudentStartTime(String login) {

        ReportStudent s = getStudentByLogin(login);

        if (s != null) {
            return s.time;
        } else {
            return -1;
        }
    }

    // get all shares (in no particular order)
    public ArrayList<ReportShare> getShares() {
        ArrayList<ReportShare> shares = new ArrayList<ReportShare>();
        Set<Integer> sSet = shareMap.keySet();

        for (Integer sID : sSet)
            shares.add(shareMap.get(sID));
        return shares;
    }

    // get a copy of the students keyed by login
    public HashMap<String, ReportStudent> getStudentHash() {
        // A new map holding the same ReportStudent objects.
        HashMap<String, ReportStudent> myMap = new HashMap<String, ReportStudent>();
        Set<String> sKeys = studentMap.keySet();
        for (String key : sKeys) {
            myMap.put(key, studentMap.get(key));
        }
        return myMap;
    }

    // returns null if no student has login
    public ReportStudent getStudentByLogin(String login) {
        return studentMap.get(login);
    }

    // returns the class info for student with given login
    public ReportStudentInfo getStudentInfo(String login) {
        return sInfoMap.get(login);
    }

    // create a list of student infos in login order
    // uses the hash table sInfoMap to do the work
    public ArrayList<ReportStudentInfo> getSortedStudentInfo() {
        return getSortedStudentInfo(sInfoMap);

    }

    // create a list of student infos in login order
    // uses the hash table provided to do the work
    public static ArrayList<ReportStudentInfo> getSortedStudentInfo(
            HashMap<String, ReportStudentInfo> sInfoMap) {
        ArrayList<ReportStudentInfo> sSortedInfo = new ArrayList<ReportStudentInfo>();
        ReportStudentInfo[] sInfoArray;

        // nothing to sort, return (not) sorted list
        if (sInfoMap.isEmpty())
            return sSortedInfo;

        sInfoArray = new ReportStudentInfo[sInfoMap.size()];
        Set<String> keySet = sInfoMap.keySet();

        int k = 0;
        for (String login : keySet)
            sInfoArray[k++] = sInfoMap.get(login);

        // The order is set by StudentInfoComparator, not by the map keys.
        Arrays.sort(sInfoArray, new StudentInfoComparator());
        for (ReportStudentInfo s : sInfoArray)
            sSortedInfo.add(s);

        return sSortedInfo;
    }

    // sort all student logins
    public ArrayList<String> getSortedStudentLogins() {
        return getSortedStudentLogins(getStudentLogins());
    }

    // sort a set of student logins
    public static ArrayList<String> getSortedStudentLogins(Set<String> logins) {
        ArrayList<String> sortedLogins = new ArrayList<String>();
        String[] sArray;

        // nothing to sort, return (not) sorted list
        if ((logins == null) || logins.isEmpty())
            return sortedLogins;

        sArray = new String[logins.size()];
        int k = 0;
        for (String login : logins)
            sArray[k++] = login;

        // Natural String order, so uppercase logins sort before lowercase ones.
        Arrays.sort(sArray);
        for (String login : sArray)
            sortedLogins.add(login);

        return sortedLogins;
    }

    // sort a list of student logins
    public static ArrayList<String> getSortedStudentLogins(
            ArrayList<String> logins) {
        ArrayList<String> sortedLogins = new ArrayList<String>();
        String[] sArray;

        // nothing to sort, return (not) sorted list
        if ((logins == null) || logins.isEmpty())
            return sortedLogins;
        sArray = new String[logins.size()];
        int k = 0;
        for (String login : logins)
            sArray[k++] = login;

        Arrays.sort(sArray);

        for (String login : sArray)
            sortedLogins.add(login);

        return sortedLogins;
    }

    // get all surveys (in no particular order)
    public ArrayList<ReportSurvey> getSurveys() {
        Set<Integer> sKeys = surveyMap.keySet();
        ArrayList<ReportSurvey> surveys = new ArrayList<ReportSurvey>();
        for (Integer key : sKeys) {
            surveys.add(surveyMap.get(key));
        }
        return surveys;
    }

    // get all teachers (in no particular order)
    public ArrayList<ReportTeacher> getTeachers() {
        Set<String> tKeys = teacherMap.keySet();
        ArrayList<ReportTeacher> teachers = new ArrayList<ReportTeacher>();
        for (String key : tKeys) {
            teachers.add(teacherMap.get(key));
        }
        return teachers;
    }

    // build a time-based name from the current time
    public static String getTimeName() {
        Calendar cal = Calendar.getInstance();

        long t = cal.getTimeInMillis();
        // The year is stored minus 1900 and the month stays zero-based, and no field is padded.
        // For example 5 March 2011 09:07:04.012 gives "111_2_5_9_7_4_12".
        return (cal.get(Calendar.YEAR) - 1900) + "_" + cal.get(Calendar.MONTH)
                + "_"
                + cal.get(Calendar.DATE) + "_" + cal.get(Calendar.HOUR_OF_DAY)
                + "_"
                + cal.get(Calendar.MINUTE) + "_" + cal.get(Calendar.SECOND)
                + "_" + (t % 1000);
    }

    public static String getTimeName(long t) {
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(t);

        // Same layout as getTimeName(), but built for the given time t.
        return (cal.get(Calendar.YEAR) - 1900) + "_" + cal.get(Calendar.MONTH)
                + "_"
                + cal.get(Calendar.DATE) + "_" + cal.get(Calendar.HOUR_OF_DAY)
                + "_"
                + cal.get(Calendar.MINUTE) + "_" + cal.get(Calendar.SECOND)
                + "_" + (t % 1000);
    }

    // true if any student info was recorded
    public boolean hasStudentInfo() {
        if (sInfoMap.size() > 0)
            return true;
        else
            return false;
    }

    // logs the start of a discussion. Failure just means the question isn't
    // found (amongst log questions) so we can ignore problems
    public void startDiscussion(int querySerialNumber, long time) {
        // A discussion for an unknown query is ignored without a warning.
        ReportQuery q = queryMap.get((Integer) querySerialNumber);
        if (q != null)
            q.setStartDiscussion(time);

    }

    // get the time encoded in the log file name
    private long getLogNameTime() {
        String tString = logFile.getName();

        int ind = tString.indexOf("_resume_");
        if (ind != -1) {
            int ind1 = tString.lastIndexOf(".");
            if (ind1 != -1) {
                // Cuts out everything from "_resume_" up to the last dot, so a resumed log carries
                // the time of the log it resumes. For example "a_T_resume_U.xml" becomes
                // "a_T.xml".
                tString = tString.substring(0, ind) + tString.substring(ind1);
            }
        }

        int end = tString.length();
        // Expects the name, once any resume part is removed, to end in a 23-character time string
        // and a 4-character extension. For example "x_2003_05_10_12_59_56_938.xml" yields
        // "2003_05_10_12_59_56_938". Shorter names throw StringIndexOutOfBoundsException, and
        // non-numeric fields throw NumberFormatException from getNameTime.
        return getNameTime(tString.substring(end - 27, end - 4));
    }

    // extract initial stuff before the dot,e.g. for 2011_...pdf returns 2011_..
    private String getTimePrefix() {
        String fileName = logFile.getName();
        int dotPos = fileName.indexOf(".");
        // A file name with no dot makes dotPos -1, and substring then throws
        // StringIndexOutOfBoundsException.
        return fileName.substring(0, dotPos);
    }

    public void setClassHour(double classHour) {
        this.classHour = classHour;
    }

    public String getClassHourString() {
        // Only exactly -1 counts as unknown. Any other value is formatted.
        if (classHour == -1.0) // unknown
            return "";
        int hour = (int) classHour;
        // Rounds to the nearest minute. For example 9.05 gives "9:03" and 7.5 gives "7:30".
        int min = (int) ((classHour - hour) * 60.0 + .5); // round to nearest
                                                          // minute
        String minString = min + "";
        if (minString.length() == 1) // pad with zero
            minString = "0" + minString;
        return hour + ":" + minString;
    }

    // parses hh:mm into hour (double) fraction
    public void setClassHour(String s) {
        // A null string throws NullPointerException here, outside the try.
        s = s.trim();
        try {
            int ind = s.indexOf(":");
            if (ind == -1)
                return; // not parsable
            int hour = Integer.parseInt(s.substring(0, ind));
            int min = Integer.parseInt(s.substring(ind + 1));
            // "7:30" gives 7.5. The hour and minute are not range-checked.
            classHour = hour + min / 60.0;
        } catch (Exception e) {
            // leave the class hour unchanged if unparsable
        }
    }

    public void setCourseName(String s) {
        courseName = s;
    }

    public String getCourseName() {
        return courseName;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(logFile.getPath() + "\n");
        buf.append("Number of students:  " + studentMap.size() + "\n");
        buf.append("Number of teachers:  " + teacherMap.size() + "\n");
        buf.append("Number of queries:   " + queryMap.size() + "\n");
        buf.append("Number of surveys:   " + surveyMap.size() + "\n");
        buf.append("Number of messages:  " + messageMap.size() + "\n");
        buf.append("Number of responses: " + responseMap.size() + "\n");
        buf.append("Number of reviews:   " + reviewMap.size() + "\n");
        buf.append("Number of shares:    " + shareMap.size() + "\n");
        buf.append("Number of greetings: " + greetings.size() + "\n");
        buf.append("Number of infos:     " + sInfoMap.size() + "\n");
        return buf.toString();
    }

    public void setLogEndTime(long logEndTime) {
        // The end time only ever moves forward. Events added out of order cannot shorten the
        // session.
        if (this.logEndTime < logEndTime)
            this.logEndTime = logEndTime; // save latest time
    }

    // print grade points of all queries and the response grades of
    // visible, answered, graded ones
    public void showGradeableResponses() {
        System.out.println("Showing grade points of all queries:");

        Set<Integer> qKeys = queryMap.keySet();
        for (Integer key : qKeys) {
            ReportQuery q = queryMap.get(key);
            System.out.println("     " + q.querySerialNumber + " " + q.queryName
                    + ": " + q.gradePoints);

            // exclude invisible, ungraded, and unanswered questions
            if (q.isVisible() && (q.getNumberResponders() > 0)
                    && (q.gradePoints != 0)) {
                q.showResponseGrades();
            }
        }
        System.out.println("Showing grade points of all queries done.");
    }

    // order logs by the time encoded in their file names
    public int compareTo(ClassLog other) {
        // Orders by file-name time only. Two logs with the same encoded time compare as 0.
        if (time > other.time)
            return 1;
        if (time < other.time)
            return -1;
        return 0;
    }
}
