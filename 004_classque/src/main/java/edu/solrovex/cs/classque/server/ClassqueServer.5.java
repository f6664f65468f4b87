package edu.solrovex.cs.classque.server;

import edu.solrovex.cs.classque.common.CRServer;
import edu.solrovex.cs.classque.common.ClassqueDebug;
import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.DebugTrace;
import edu.solrovex.cs.classque.common.GenericResponseLogger;
import edu.solrovex.cs.classque.common.Message;
import edu.solrovex.cs.classque.common.NetworkListener;
import edu.solrovex.cs.classque.common.PlaybackCallback;
import edu.solrovex.cs.classque.common.SeatPositionInfo;
import edu.solrovex.cs.classque.common.ServerStateLog;
import edu.solrovex.cs.classque.common.ShareData;
import edu.solrovex.cs.classque.common.StringInt;
import edu.solrovex.cs.classque.common.StudentResponse;
import edu.solrovex.cs.classque.common.StudentResponseReview;
import edu.solrovex.cs.classque.common.TransmissionInfo;
import edu.solrovex.cs.classque.common.TwoStrings;
import edu.solrovex.cs.classque.common.query.Query;
import edu.solrovex.cs.classque.common.query.QueryDescriptor;
import edu.solrovex.cs.classque.teacher.SeatingPanelFixed;
import edu.solrovex.cs.classque.teacher.TeacherClient;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

/**
 * This holds the state shared by all connections: student listeners, saved queries, the current
 * query and survey, shares, messages and playback-resume seating.
 */
public class ClassqueServer implements Runnable, ClassqueValues, CRServer, GenericResponseLogger, PlaybackCallback {

    int studentPort;

    private ArrayList<StudentListener> removedStudentListeners;

    private ArrayList<StudentListener> studentListeners;

    private ArrayList<Message> messageList;

    /**
     * This is null until a teacher sends TEACHERORIGINALSTUDENTLIST.
     */
    private String latestOriginalStudentList = null;

    private ArrayList<SeatPositionInfo> resumeSeatInfo = null;

    private int[][] resumeLeftSeats = null;

    private int[][] resumeRightSeats = null;

    private boolean playbackResumeFlag = false;

    private ArrayList<String> connectedHistoryList;

    private Query currentQuery = null;

    /**
     * This starts at -2 and is set from a saved query when one is continued or a survey is
     * resumed.
     */
    private int currentSerialNumber = -2;

    private ArrayList<Query> savedQueries;

    private ArrayList<StringInt> startedSurveyList;

    private String surveyName;

    /**
     * When true, the next TEACHERSURVEYEND is swallowed and every TEACHERRESETQUERY is dropped.
     */
    private boolean ignoreTeacherResets = false;

    private boolean reviewAllowSee = false;

    private boolean reviewAllowCreate = false;

    private boolean reviewAllowEvaluate = false;

    private boolean shareAllowCreate = false;

    private boolean shareAllowJoin = false;

    private boolean disableAnswers = false;

    private ServerStateLog serverStateLog;

    private StudentPasswordManager passwordManager;

    private ArrayList<ShareData> shareList;

    /**
     * Null means no end time. The info and keep-alive commands then report that the server runs
     * forever.
     */
    private TerminationThread terminationThread = null;



    /**
     * There is one listener per teacher connection. The review and detail fields shape only what
     * this teacher is sent.
     */
    private class TeacherListener extends Thread implements NetworkListener {
        private DataOutputStream out;
        private String username;
        private int teacherId;

        private boolean useReviews = false;
        private boolean wrapReviews = false;
        private boolean showEvaluations = false;
        private int responseDetailType = 0;
        private ArrayList<String> forceReview;

        private boolean allowHelp = false;

        /**
         * This is passed with every review and evaluation this teacher sends.
         */
        private int reviewerType = 1;

        private int teacherCommandCount = 0;
        private String lastTeacherCommand = null;

        /**
         * Handles one line from this teacher. Command names are matched exactly, trailing space
         * included, and anything unmatched is only logged. Branch order matters. While survey
         * queries are active, handleTeacherLineQueryActive sees every command that reaches that
         * branch (all but the info, seat offset, consolidate, ping and email ones). If it returns
         * true, no later branch runs for that line.
         */
        private void handleTeacherLine(String line) {


            TransmissionInfo info = new TransmissionInfo(line);
            DebugTrace.trace("from teacher", "" + teacherId, info.descriptor());

             // These are recorded before dispatch, so pings, ignored commands and invalid lines
             // are all counted.
             lastTeacherCommand = info.command;
             teacherCommandCount++;

            if (info.command.equals("TEACHERINFO ")) {
                handleTeacherCommandInfo(info.serialNumber, false);
                return;

            } else if (info.command.equals("TEACHERSEATOFFSET ")) {
                if (playbackResumeFlag) {
                    // The seat offset is applied only during a playback resume. Otherwise the
                    // command is ignored.
                    TeacherClient.setSeatOffset(info.serialNumber);
                }

            } else if (info.command.equals("TEACHERCONSOLIDATETEACHERS ")) {
                handleConsolidateTeachers(username);

            } else if (info.command.equals("TEACHERCONSOLIDATEASSISTANTS ")) {
                handleConsolidateAssistants(username);

            } else if (info.command.equals("TEACHERINFOALL ")) {
                handleTeacherCommandInfo(info.serialNumber, true);
                return;

            } else if (info.command.equals("TEACHERPING ")) {
                // A ping gets no reply.
                return;

            } else if (info.command.equals("TEACHERDEFAULTEMAILDOMAIN ") ||
                      info.command.equals("TEACHEREMAILSENDER ")) {
                // ignored

            } else if (getSurveyQueriesActive() &&
                    handleTeacherLineQueryActive(info)) {
                    // Do nothing

            } else if (info.command.equals("TEACHERQUESTIONNEXT ") ||
                      info.command.equals("TEACHERQUESTIONPREVIOUS ") ||
                      info.command.equals("TEACHERUPDATEQUESTION ")) {
                handleAbsoluteQuestionRequest(info);


            } else if (info.command.equals("TEACHERNAMEQUESTION ")) {
                // The single token is the query name. Any other count is ignored.
                if (info.tokens.size() != 1) {
                    return;
                }
                handleAbsoluteQuestionNameRequest(info.tokens.get(0));


            } else if (info.command.equals("TEACHERUPDATE ")) {
                updateTeacherStatistics(this, false);

            } else if (info.command.equals("TEACHERFORCEREVIEW ")) {
                updateTeacherStatistics(this, false);

            } else if (info.command.equals("TEACHERFORCEREFRESH ")) {
                resetTeacherStatistics(this);

            } else if (info.command.equals("TEACHERUPDATECURRENTSHARES ")) {
                updateCurrentShares(this);

            } else if (info.command.equals("TEACHERUPDATESUBMITTEDSHARES ")) {
                updateSubmittedShares(this);

            } else if (info.command.equals("TEACHERSETTRACETYPE ")) {
                if (info.tokens.size() != 2) {
                    return;
                }

                // Both the serial number and token 1 are numbers.
                setTraceType(info.serialNumber, info.getNumber(1));

            } else if (info.command.equals("TEACHERSETSTUDENTTRACETYPE ")) {
                if (info.tokens.size() != 2) {
                    return;
                }

                setStudentTraceType(info.serialNumber, info.tokens.get(1));

            } else if (info.command.equals("TEACHERSHOWSTUDENTTRACE ")) {
                if (info.tokens.size() != 1) {
                    return;
                }

                showStudentTrace(info.tokens.get(0));

            } else if (info.command.equals("TEACHERGETTRACELISTS ")) {

                StringBuilder sb = new StringBuilder();
                String command = "TOTEACHERSTUDENTTRACELIST ";
                sb.append(command);

                // This is a backquote-separated list of connected usernames, and it is just the
                // command when none are connected.
                for (int i = 0; i < studentListeners.size(); i++) {
                    sb.append("`" + studentListeners.get(i).getUsername());
                }

                teacherSend(sb.toString() + "\n");


            } else if (info.command.equals("TEACHERGETHELPREQUESTLIST ")) {
                sendHelpRequestList();

            } else if (info.command.equals("TEACHERGETALLQUERIES ")) {
                getAllQueries(teacherId);

            } else if (info.command.equals("TEACHERSETHELPREQUESTTYPE ")) {

                if (info.tokens.size() != 2) {
                    debugOut("Wrong size for tokens in Set help request type");
                }

                // Token 0 is the user and token 1 the numeric type.
                int type = info.getNumber(1);

                debugOut("User is " + info.tokens.get(0) + " and type is " + type);

                // type 2 removes the entry
                if (type == 2) {
                    removeHelpRequestListEntry(info.tokens.get(0));
                } else {
                    setHelpRequestListEntryType(info.tokens.get(0), type);
                }

            } else if (info.command.equals("TEAHCERSETSTUDENTFLAGS ")) {

                // share create, share join, review create, review see, review evaluate

                setStudentFlags(info.getNumber(0) == 1,
                                info.getNumber(1) == 1,
                                info.getNumber(2) == 1,
                                info.getNumber(3) == 1,
                                info.getNumber(4) == 1);


            } else if (info.command.equals("TEACHERDISABLEANSWERS ")) {
                disableAnswers(username, info.serialNumber);

            } else if (info.command.equals("TEACHERSTARTINGNEWQUERY ")) {
                enableAnswers();

            } else if (info.command.equals("TEACHERNOREVIEWS ")) {
                // The share flags are kept and all three review flags are cleared before the
                // windows are hidden.
                setStudentFlags(shareAllowCreate, shareAllowJoin, false, false, false);
                hideStudentReviewWindows();

            } else if (info.command.equals("TEACHERNOSHARES ")) {
                // The review flags are kept and both share flags are cleared before the windows
                // are hidden.
                setStudentFlags(false, false, reviewAllowCreate, reviewAllowSee, reviewAllowEvaluate);
                hideStudentShareWindows();

            } else if (info.command.equals("TEACHERSTUDENTNAME ")) {

                // Both a login and a full name are required.
                if (info.tokens.size() != 2) {
                    return;
                }
                String login = info.tokens.get(0);
                String fullName = info.tokens.get(1);

                addStudentName(login, fullName);

            } else if (info.command.equals("TEACHERGETSTDENTANSWERFORREVIEW ")) {

                // At least two tokens are required, and token 1 is the student. A null result
                // sends nothing.
                int sn = info.serialNumber;
                String studentName = info.tokens.get(1);

                String result = getStudentAnswerAndReview(sn, studentName, "teacher" + teacherId);
                debugOut("COMMAND_TEACHER get student answer for review command is " + result);
                if (result == null) {
                    return;
                }

                teacherSend(result);


            } else if (info.command.equals("TEACHEREXPORTANSWER ")) {

                int sn = info.serialNumber;
                String studentName = info.tokens.get(1);
                // A missing query, response or response string ends the command without a reply.
                Query thisQuery = findSavedQueryGivenSerialNumber(sn);

                if (thisQuery == null) {
                    return;
                }

                StudentResponse response = thisQuery.getStudentResponse(studentName);
                if (response == null) {
                    return;
                }

                String result = response.getString();
                if (result == null) {
                    return;
                }

                // The flag is 1 only for queries of type 3.
                int codeFlag = 0;
                if (thisQuery.getQueryType() == 3) {
                    codeFlag = 1;
                }

                teacherSend("TOTEACHEREXPORTANSWER `" +
                        codeFlag + "`" + studentName + "`" + result);


            } else if (info.command.equals("TEACHERTOGLEREVIEW ")) {

                // The first token is used if present, and an empty command is ignored.
                if (info.tokens.size() > 0) {
                    handleToggleReview(info.tokens.get(0));
                }


            }  else if (info.command.equals("TEACHERSURVEYSTART ")) {

                debugOut("Got Survey start with tokens " + info.tokens.size());
                // The survey is marked active and currentQuery cleared before the name is checked.
                // So even a start with no tokens leaves the survey active, and the next
                // TEACHERRESETQUERY takes the first-query path below.
                setSurveyActive(true);
                currentQuery = null;


                if (info.tokens.size() == 0) {
                    return;
                }
                surveyName = info.tokens.get(0);
                // An empty name becomes "unnamed", so a survey name is never empty.
                if (surveyName.length() == 0) {
                    surveyName = "unnamed";
                }


                // -1 means no earlier survey with this name. Nothing more is sent then, and the
                // first TEACHERRESETQUERY starts the survey.
                int oldSurveySerialNumber = checkForPreviousSurvey(surveyName);
                debugOut("teacher oldSurveySerialNumber is " + oldSurveySerialNumber);
                if (oldSurveySerialNumber != -1) {
                    int pos = findSavedQueryPositionGivenSerialNumber(oldSurveySerialNumber);

                    // If the earlier survey's query is no longer saved, the survey stays active as
                    // a new one.
                    if (pos == -1) {
                        return;
                    }
                    Query query = savedQueries.get(pos);
                    currentQuery = query;
                    currentSerialNumber = query.serialNumber;

                    debugOut("Found query at position " + pos);

                    // Resuming a survey that was started before under the same name. The saved
                    // first query becomes current again and the survey-active flag is cleared.
                    // ignoreTeacherResets makes the server drop the teacher's following
                    // TEACHERRESETQUERY lines and swallow the next TEACHERSURVEYEND, so the saved
                    // survey queries are not replaced by new ones.
                    ignoreTeacherResets = true;
                    setSurveyActive(false);

                    String startString;


                    // Messages go out in a fixed order: start, first serial number, size, barrier
                    // count, then the setup string.
                    startString = "TOSTUDENTSURVEYSTART `" + surveyName + "`" +
                                  "\n";
                    debugOut("server sending COMMAND_TO_STUDENT_SURVEY_START");
                    sendToStudents(startString);

                    startString = "TOTEACHERSURVEYSTART `" + surveyName + "`" +
                                  "\n";
                    sendToTeachers(startString);

                    sendToStudents("TOSTUDENTSURVEYFIRST `" + query.serialNumber + "\n");
                    sendToTeachers("TOTEACHERSURVEYFIRST `" + query.serialNumber + "\n");

                    currentQuery = query;

                    String surveySizeString = "TOSTUDENTSURVEYSIZE `" + getSurveySize() + "\n";
                    sendToStudents(surveySizeString);

                    surveySizeString = "TOTEACHERSURVEYSIZE `" + getSurveySize() + "\n";
                    sendToTeachers(surveySizeString);

                    int unreleasedCount = getUnreleasedBarrierCount();
                    sendToTeachers("TOTEACHERUNRELEASEDBARRIER `" +
                                   unreleasedCount + "\n");

                    String clientString = query.getStudentSetupString(false, false, false);
                    sendToStudents(clientString);

                    sendSetupToTeachers(query, currentSerialNumber, connectedHistoryList.size());
                }

            } else if (info.command.equals("TEACHERSURVEYEND ")) {

                // The first survey end after a resumed survey is swallowed, and only the flag is
                // cleared.
                if (ignoreTeacherResets) {
                    ignoreTeacherResets = false;
                    return;
                }
                setSurveyActive(false);

            }  else if (info.command.equals("TEACHERCONTINUEQUERYOLD ")) {

                if (info.tokens.size() == 0) {
                    return;
                }
                String name = info.tokens.get(0);
                Query query = findSavedQueryGivenName(name);
                if (query == null) {
                    return;
                }

                // The saved query and its serial number are reused as they are, so new answers
                // join the existing ones. All teachers then get updated statistics.
                currentQuery = query;
                currentSerialNumber = currentQuery.serialNumber;

                ClassqueDebug.logLineServer("Q " + currentSerialNumber);

                String clientString = currentQuery.getStudentSetupString(false, false, false);
                sendToStudents(clientString);

                sendSetupToTeachers(currentQuery, currentSerialNumber, connectedHistoryList.size());
                updateTeacherStatistics(false);

           } else if (info.command.equals("TEACHERRESETQUERYOLD ")) {

                if (info.tokens.size() == 0) {
                    return;
                }
                String name = info.tokens.get(0);
                Query query = findSavedQueryGivenName(name);
                if (query == null) {
                    return;
                }

                // Unlike continuing, this builds a new query from the saved one, and the new query
                // is logged.
                currentQuery = getNewServerQuery(query);
                serverStateLog.logNewQuery(query);

                ClassqueDebug.logLineServer("Q " + currentSerialNumber);

                String clientString = currentQuery.getStudentSetupString(false, false, false);
                sendToStudents(clientString);

                // Force review is cleared before the teachers get the new setup.
                clearForceReview();
                sendSetupToTeachers(currentQuery, currentSerialNumber, connectedHistoryList.size());

                sendToTeachers(currentQuery.makeSaveLine() + "\n");

            } else if (info.command.equals("TEACHERREVIEW ")) {

                if (info.tokens.size() == 0) {
                    return;
                }
                String name = info.tokens.get(0);
                Query query = findSavedQueryGivenName(name);
                debugOut("Review query is " + query);
                if (query == null) {
                    return;
                }


                debugOut("Review query from survey: " + query.isSurveyQuery());

                // Only this teacher is answered, with the setup first and then statistics in this
                // teacher's display settings.
                String teacherString = query.getTeacherSetupString(query.serialNumber,
                                               connectedHistoryList.size(), responseDetailType);

                teacherSend(teacherString);

                teacherString = query.getStatisticsString(connectedHistoryList.size(), responseDetailType,
                                    wrapReviews, showEvaluations, useReviews, "teacher" + teacherId, reviewerType, forceReview,
                                        false);

                teacherSend(teacherString);

            } else if (info.command.equals("TEACHERREVIEWSEND ")) {

                // The review text starts at token 3. Tokens 1 and 2 are numbers passed on as they
                // are.
                handleReceiveReview(info.serialNumber,
                                    info.makeStringFromRemaining(3),
                                    "teacher" + teacherId,
                                    reviewerType,
                                    1,
                                    info.getNumber(1),
                                    info.getNumber(2),
                                    true);


            } else if (info.command.equals("TEACHERRESPONSEINAPPROPRIATE ")) {
                // All teachers are told to refresh after a response is marked.
                handleInappropriateResponse(info.serialNumber);
                 sendToTeachers("TOTEACHERFORCEREFRESH \n");


            } else if (info.command.equals("TEACHERREVIEWGRADESEND ")) {
                    debugOut("This is now only for change in grade type");
                    debugOut("got " + info.descriptor());



                    // At least three tokens are required: token 1 is the login and token 2 the new
                    // grade.
                    int sn = info.serialNumber;
                    String uname = info.tokens.get(1);
                    int grade = info.getNumber(2);
                    changeReviewGrade(sn, uname, grade);


            } else if (info.command.equals("TEACHERREVIEWCORRECTIONSEND ")) {
                    debugOut("This is now only for change in correction type");
                    debugOut("got " + info.descriptor());



                    // At least three tokens are required: token 1 is the login and token 2 the
                    // correction type.
                    int sn = info.serialNumber;
                    String uname = info.tokens.get(1);
                    int correctionType = info.getNumber(2);
                    changeReviewCorrectionType(sn, uname, correctionType);


            } else if (info.command.equals("TEACHERRESETQUERY ")) {

                // While a resumed survey is replaying, the teacher's new queries are dropped.
                if (ignoreTeacherResets) {
                    debugOut("Ignoring teacher reset command");
                    return;
                }


                // Force review is cleared before the query is parsed, so an invalid query from the
                // teacher still clears it.
                clearForceReview();
                Query query = getNewServerQuery(info);
                if (query == null) {
                    debugOut("Got invalid query from teacher");
                    return;
                }


                // Inside a survey, each new query is linked to currentQuery, which is null for the
                // first one. logNewSurvey runs only when the query's serial number equals its
                // survey serial number.
                if (getSurveyActive()) {
                    debugOut("Got query while survey active");
                    query.setSurveyQuery(currentQuery);
                    query.setSurveyName(surveyName);
                    if (query.serialNumber == query.getSurveySerialNumber()) {
                        serverStateLog.logNewSurvey(query.serialNumber, surveyName);
                    }
                }

                // Every valid query is logged here, survey or not, before anything is sent to
                // clients.
                serverStateLog.logNewQuery(query);

                if (getSurveyActive()) {

                    debugOut("Survey query with current " + currentQuery);
                    // A null currentQuery marks the first query of the survey. Only this query
                    // gets the start, first-serial and setup messages for students. It also
                    // becomes currentQuery and is recorded by name in startedSurveyList. Later
                    // survey queries leave currentQuery on the first one and are only reported to
                    // teachers as a save line.
                    if (currentQuery == null) {

                         String startString;


                        startString = "TOSTUDENTSURVEYSTART `" + surveyName + "`" +
                                      "\n";
                        sendToStudents(startString);

                        startString = "TOTEACHERSURVEYSTART `" + surveyName + "`" +
                                "\n";

                        sendToTeachers(startString);


                        sendToStudents("TOSTUDENTSURVEYFIRST `" + query.serialNumber + "\n");
                        sendToTeachers("TOTEACHERSURVEYFIRST `" + query.serialNumber + "\n");

                        currentQuery = query;

                        startedSurveyList.add(new StringInt(surveyName, query.serialNumber));

                        ClassqueDebug.logLineServer("Q " + currentSerialNumber);

                        String clientString = query.getStudentSetupString(false, false, false);
                        sendToStudents(clientString);

                        sendSetupToTeachers(query, currentSerialNumber, connectedHistoryList.size());
                        sendToTeachers(query.makeSaveLine() + "\n");



                    } else {
                        ClassqueDebug.logLineServer("Q " + currentSerialNumber);
                        sendToTeachers(query.makeSaveLine() + "\n");
                    }

                   // After every survey query, teachers get the new size and unreleased barrier
                   // count, and students get the size. The return skips the normal path, so
                   // students never get the setup string of a non-first survey query.
                   String surveySizeString = "TOTEACHERSURVEYSIZE `" + getSurveySize() + "\n";
                   sendToTeachers(surveySizeString);
                   int unreleasedCount = getUnreleasedBarrierCount();
                   sendToTeachers("TOTEACHERUNRELEASEDBARRIER `" +
                                   unreleasedCount + "\n");

                   surveySizeString = "TOSTUDENTSURVEYSIZE `" + getSurveySize() + "\n";
                    sendToStudents(surveySizeString);

                    return;

                }


                // A regular query arriving while survey queries are still active ends them. Both
                // sides are told before endSurveyQueries runs, and only then does the new query
                // become current.
                if (getSurveyQueriesActive()) {
                   sendToStudents("TOSTUDENTSURVEYEND \n");
                   sendToTeachers("TOTEACHERSURVEYEND \n");
                   endSurveyQueries();
                }


                currentQuery = query;
                ClassqueDebug.logLineServer("Q " + currentSerialNumber);

                String clientString = query.getStudentSetupString(false, false, false);
                sendToStudents(clientString);

                sendSetupToTeachers(query, currentSerialNumber, connectedHistoryList.size());
                sendToTeachers(query.makeSaveLine() + "\n");


             } else if (info.command.equals("TEACHERRESPONSEHISTOURYSTART ")) {

                if (info.tokens.size() == 0) {
                    return;
                }
                String login = info.tokens.get(0);


                // Responses from every saved query are gathered for this login and sorted in
                // StudentResponse order. With none found, only the start and end lines are sent.
                ArrayList<StudentResponse> list = new ArrayList<StudentResponse>();

                for (int i = 0; i < savedQueries.size(); i++) {
                    savedQueries.get(i).appendResposnesByLogin(login, list);
                }

                Collections.sort(list);

                teacherSend("TOTEACHERRESPONSEHISTORYSTART \n");
                for (int i = 0; i < list.size(); i++) {
                    teacherSend("TOTEACHERRESPONSEHISTORY `" +
                                list.get(i).getTokenDescriptor() + "\n");
                }

                teacherSend("TOTEACHERRESPONSEHISTORYEND `" + login + "\n");

            } else if (info.command.equals("TEACHERREMOVESTUDENT ")) {
                // Only the exact string "true" in token 1 counts as true, and two tokens are
                // required.
                removeStudent(info.tokens.get(0), "true".equals(info.tokens.get(1)));


            } else if (info.command.equals("TEACHERADDSTUDENT ")) {


                if (info.tokens.size() != 2) {
                    return;
                }

                // A name that is already connected is ignored. Token 1 is the login.
                for (int i = 0; i < studentListeners.size(); i++) {
                    if (studentListeners.get(i).username.equals(info.tokens.get(1))) {
                        return;
                    }
                }

                // Any removed listener with this name is deleted before the simulated student is
                // added.
                deleteRemovedStudentListener(info.tokens.get(1));


                SimulationMain.addStudent(info.tokens.get(1), info.serialNumber);

            } else if (info.command.equals("TEACHERHIDESTUDENT ")) {
                debugOut("Server got COMMAND_TEACHER_HIDE_STUDENT with size " + info.tokens.size());


                if (info.tokens.size() != 2) {
                    return;
                }

                // Token 0 is the student, and token 1 is passed through as the visibility value.
                sendToStudent(info.tokens.get(0),
                              "TOSTUDENTSETVISIBILITY `" +
                              info.tokens.get(1) + "\n");


            } else if (info.command.equals("TEACHERSETSTUDENTVISIBITILITYALL ")) {

                if (info.tokens.size() != 1) {
                    return;
                }

                // This reaches connected students only, not removed ones.
                for (int i = 0; i < studentListeners.size(); i++) {
                    sendToStudent(studentListeners.get(i).username,
                              "TOSTUDENTSETVISIBILITY `" +
                              info.tokens.get(0) + "\n");
                }

                return;


            } else if (info.command.equals("TEACHERSTARTDISCUSSION ")) {

                int querySn = info.serialNumber;
                // Serial numbers of 0 or less are ignored. An unknown positive one still writes
                // the log line but sends nothing.
                if (querySn <= 0) {
                    return;
                }


                Query q = findSavedQueryGivenSerialNumber(querySn);

                if (q != null) {
                    q.setDiscussionStarted(true);
                    sendToStudents("TOSTUDENTFORCEREFRESH `" + querySn + "\n");
                }

                ClassqueDebug.logLineServer("Z " + querySn);


            } else if (info.command.equals("TEACHERSTARTPLAYBACKFILE ")) {

                // At least one token is required: the playback file.
                startPlayback(info.tokens.get(0));

            } else if (info.command.equals("TEACHERSTARTPLAYBACKRESUMEFILE ")) {
                if (info.tokens.size() != 3) {
                    debugOut("Playback resume requires 3 tokens");
                    return;
                }
                startPlaybackResume(info.tokens.get(0), info.tokens.get(1), info.tokens.get(2));

            } else if (info.command.equals("TEACHERGREETING ")) {

                String greeting = info.makeStringFromRemaining(0);
                greeting = greeting.replace('`', '\n');

            } else if (info.command.equals("TEACHERRELEASEBARRIER ")) {
                debugOut("Must handle release barrier command");

                // After the release, all teachers get the new unreleased count.
                releaseBarrier();

                int unreleasedCount = getUnreleasedBarrierCount();
                sendToTeachers("TOTEACHERUNRELEASEDBARRIER `" +
                                unreleasedCount + "\n");

            } else if (info.command.equals("TEACHERGETJOINSHARELIST ")) {
                StringBuilder commandList = new StringBuilder();

                commandList.append("TOTEACHERJOINSHARELIST `" +
                                   info.serialNumber);

                for (int i = 0; i < shareList.size(); i++) {
                    ShareData shareData = shareList.get(i);


                    // Listed are the shares this teacher has not joined, as owner and name pairs
                    // after the echoed serial number.
                    if (!shareData.isTeacherJoined(teacherId)) {
                       commandList.append("`" + shareData.owner + "`" +
                               shareData.name);
                    }
                }

                debugOut("Sending join share list to teacher: " + commandList.toString());
                teacherSend(commandList.toString() + "\n");
                return;



            } else if (info.command.equals("TEACHERGETINVITELIST ")) {

                if (info.tokens.size() != 3) {
                    return;
                }
                int inviteListCount = 0;
                String owner = info.tokens.get(1);
                String shareName = info.tokens.get(2);
                ShareData sd = findShareFromName(owner, shareName);
                if (sd == null) {
                    debugOut("Cannot find share with name " + shareName);
                    return;
                }

                StringBuilder sb = new StringBuilder();

                debugOut("Number of student listeners is " + studentListeners.size());

                sb.append("TOTEACHERINVITELIST `" + info.serialNumber);
                // Listed are connected students other than the owner, those already invited and
                // current users, all as full names. Token 0 is not read.
                for (int i = 0; i < studentListeners.size(); i++) {
                    String thisUser = studentListeners.get(i).username;
                    if (owner.equals(thisUser)) {
                        debugOut("  Not including owner: " + thisUser);
                    } else if (sd.checkInvited(thisUser)) {
                        debugOut("  Not including invited " + thisUser);
                    } else if (sd.checkUser(thisUser)) {
                        debugOut("  Not including checked " + thisUser);
                    } else {
                        inviteListCount++;
                        sb.append("`" + loginToFull(studentListeners.get(i).username));
                    }
                }

                debugOut("Number of students in invite list: " + inviteListCount);

                debugOut("Sending invite list to teacher: " + sb.toString());
                teacherSend(sb.toString() + "\n");
                return;

            } else if (info.command.equals("TEACHERSETSHAREOWNER ")) {

                if (info.tokens.size() != 3) {
                    return;
                }
                String owner = info.tokens.get(0);
                String shareName = info.tokens.get(1);
                String newOwner = info.tokens.get(2);

                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }

                // A share is identified by owner plus name, so the new owner must not already have
                // a share with this name.
                if (findShareFromName(newOwner, shareName) != null) {
                    System.out.println("A share already exists with this name for new owner");
                    return;
                }

                int index = shareList.indexOf(shareData);
                if (index == -1) {
                    debugOut("Cannot find share data in list");
                    return;
                }

                // The share is replaced by a copy with the new owner, at the same index in
                // shareList. The old object is not kept.
                ShareData newShareData = shareData.duplicateOwner(newOwner);
                shareList.set(index, newShareData);

                // the new owner is no longer a user; the old owner becomes one
                newShareData.removeUser(newOwner);
                // After the swap, the users list holds the old owner and no longer holds the new
                // one. So the loop below reaches the old owner, and the new owner gets a single
                // message.
                newShareData.forceAddUser(owner);

                debugOut("Server must set new owner for " + owner + ":" +
                          shareName + " to " + newOwner);

                // send the change of owner to the new owner, the users and the teachers

                String subCommand = "`" + owner + "`" +
                                    shareName + "`" + newOwner + "\n";

                sendToStudent(newOwner, "TOSTUDENTCHANGESHAREOWNER " + subCommand);

                String[] sList = newShareData.getUserList();
                for (int i = 0; i < sList.length; i++) {
                    sendToStudent(sList[i], "TOSTUDENTCHANGESHAREOWNER " + subCommand);
                }

                int[] tList = newShareData.getTeacherList();
                for (int i = 0; i < tList.length; i++) {
                    sendToTeacher(tList[i], "TOTEACHERCHANGESHAREOWNER " + subCommand);
                }

                return;


            } else if (info.command.equals("TEACHERSUBMITSHARE ")) {

                if (info.tokens.size() != 2) {
                    return;
                }
                String owner = info.tokens.get(0);
                String shareName = info.tokens.get(1);

                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }

                // The share is logged under this teacher's username before it is marked logged and
                // the submit notice is sent.
                serverStateLog.logSubmitShare(shareData, username, 1);
                shareData.setLogged();
                sendShareSubmitted(shareData);

            } else if (info.command.equals("TEACHERGETREMOVELIST ")) {

                if (info.tokens.size() != 3) {
                    return;
                }
                // When the serial number is 2, this teacher is listed among the share's teachers
                // too. Otherwise this teacher is left out.
                int which = info.serialNumber;

                String owner = info.tokens.get(1);
                String shareName = info.tokens.get(2);

                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }

                StringBuilder sb = new StringBuilder();

                String[] inviteList = shareData.getInviteList();

                // Two reply lines are built: the invite list, where every full name is followed by
                // a backquote, and then the users list.
                sb.append("TOTEACHERREMOVEINVITELIST `" + owner +
                          "`" + shareName + "`");
                for (int i = 0; i < inviteList.length; i++) {
                    sb.append(loginToFull(inviteList[i]) + "`");
                }

                sb.append("\n");

                sb.append("TOTEACERREMOVEUSERLIST `" + which +
                          "`" + owner + "`" + shareName);


                int[] teacherList = shareData.getTeacherList();
                for (int i = 0; i < teacherList.length; i++) {
                    // with which == 2 this teacher is listed too
                    if (which == 2 || teacherList[i] != teacherId) {
                        sb.append("`" + teacherIdToName(teacherList[i]));
                    }
                }

                String[] userList = shareData.getUserList();
                for (int i = 0; i < userList.length; i++) {
                    sb.append("`" + loginToFull(userList[i]));
                }

                teacherSend(sb.toString() + "\n");
                return;

            } else if (info.command.equals("TEACHERGETADDLIST ")) {

                if (info.tokens.size() != 3) {
                    return;
                }
                String owner = info.tokens.get(1);
                String shareName = info.tokens.get(2);

                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }

                // simply create list of all students except for those in user list + owner

                StringBuilder sb = new StringBuilder();

                // Unlike the invite list, this list includes students who are invited but not yet
                // users. It excludes only the owner and current users.
                sb.append("TOTEACHERADDLIST `" + info.serialNumber);


                for (int i = 0; i < studentListeners.size(); i++) {
                    String thisUser = studentListeners.get(i).username;
                    if (!owner.equals(thisUser) && !shareData.checkUser(thisUser)) {
                        sb.append("`" + loginToFull(studentListeners.get(i).username));
                    }
                }

                teacherSend(sb.toString() + "\n");
                return;


            } else if (info.command.equals("TEACHERJOINSHARE ")) {

                if (info.tokens.size() != 3) {
                    return;
                }
                String owner = info.tokens.get(1);
                String shareName = info.tokens.get(2);


                ShareData sd = findShareFromName(owner, shareName);

                if (sd == null) {
                    return;
                }

                debugOut("Found share data");
                // Joining adds only this teacher. The reply carries the share's submit tooltip.
                sd.addTeacher(teacherId);
                debugOut("Number of teachers now " + sd.getTeacherList().length);

                teacherSend("TOTEACHERJOINSHARE `" + info.serialNumber + "`" +
                            owner + "`" + shareName + "`" +
                            sd.getSubmitTooltip() + "`" + "\n");


            } else if (info.command.equals("TEACHERCREATESHARE ")) {
                debugOut("Server got create share: " + info.descriptor());

                if (info.tokens.size() != 2) {
                    return;
                }
                // owner is this teacher
                String user = teacherIdToName(teacherId);
                String shareName = info.tokens.get(1);

                if (findShareFromName(user, shareName) != null) {
                    teacherSend("TOTEACHERDUPLICATESHARE  `" +
                                info.serialNumber + "`" + shareName + "\n");
                    return;
                }

                ShareData shareData = new ShareData(user, shareName);

                // The share is added to the list before the creating teacher joins it.
                addShare(shareData);

                shareData.addTeacher(teacherId);

                teacherSend("TOTEAHCERCRNEWSHARE `" +
                            info.serialNumber + "`" + shareName +
                            "\n");



            } else if (info.command.equals("TEACHERSHAREDESTROY ")) {

                if (info.tokens.size() != 2) {
                    return;
                }
                String owner = info.tokens.get(0);
                String shareName = info.tokens.get(1);

                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }

                removeShare(shareData);

                // The member lists are read from the share object after it has left shareList, so
                // the owner, users and teachers are still notified.
                String[] userList = shareData.getUserList();
                int[] teacherList = shareData.getTeacherList();

                sendToStudent(owner, "TOSTUDENTSHAREKILL `" +
                                        owner + "`" + shareName + "\n");

                for (int i = 0; i < userList.length; i++) {
                    sendToStudent(userList[i], "TOSTUDENTSHAREKILL `" +
                                  owner + "`" + shareName + "\n");
                }


                for (int i = 0; i < teacherList.length; i++) {
                    sendToTeacher(teacherList[i], "TOTEACHERSHAREKILL `" +
                                        owner + "`" + shareName + "\n");
                }

            } else if (info.command.equals("TEACHERLOGALLSHARES ")) {


                // Every share is marked, announced and logged under this teacher's username.
                for (int i = 0; i < shareList.size(); i++) {
                    ShareData shareData = shareList.get(i);
                    shareData.setAllLogged();
                    sendShareSubmitted(shareData);

                    serverStateLog.logSubmitShare(shareData, username, 1);

                }

            } else if (info.command.equals("TEACHERINVITEUSER ")) {
                // for server, this just adds user to invite list

                if (info.tokens.size() != 3) {
                    return;
                }
                String owner = info.tokens.get(0);
                String shareName = info.tokens.get(1);
                String user = info.tokens.get(2);

                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }

                // The teacher may send a full name, and the invite list stores the login.
                user = fullToLogin(user);
                shareData.addInvite(user);

            } else if (info.command.equals("TEACHERREMOVESHAREUSER ")) {

                if (info.tokens.size() != 3) {
                    return;
                }
                String owner = info.tokens.get(0);
                String shareName = info.tokens.get(1);
                String user = info.tokens.get(2);
                // The user may be a student or a teacher. userToTeacherId returns -1 for a
                // student, and that value picks which kind of kill message is sent.
                user = fullToLogin(user);

                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }

                shareData.removeUser(user);

                // remember, this might be a teacher!

                int id = userToTeacherId(user);
                if (id == -1) {
                    sendToStudent(user, "TOSTUDENTSHAREKILL `" +
                                  owner + "`" + shareName + "\n");
                } else {
                    sendToTeacher(id, "TOTEACHERSHAREKILL `" +
                                  owner + "`" + shareName + "\n");
                }


            } else if (info.command.equals("TEACHERREMOVESHAREUSERS ")) {

                System.out.println("Remove users tokens: " + info.tokens.size());

                if (info.tokens.size() != 2) {
                    return;
                }
                String owner = info.tokens.get(0);
                String shareName = info.tokens.get(1);

                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }

                // The user list is captured before removeAllUsers so the removed users can still
                // be told. Only students are notified here, not the share's teachers.
                String[] users = shareData.getUserList();
                debugOut("Number of users: " + users.length);


                shareData.removeAllUsers();

                String command = "TOSTUDENTSHAREKILL `" +
                                  owner + "`" + shareName + "\n";

                sendToStudent(owner, command);
                for (int i = 0; i < users.length; i++) {
                    sendToStudent(users[i], command);
                }

            } else if (info.command.equals("TEACHERREMOVEALLSHAREUSERS ")) {


                for (int i = 0; i < shareList.size(); i++) {
                    ShareData shareData = shareList.get(i);
                    String command = "TOSTUDENTSHAREKILL `" +
                                      shareData.owner + "`" + shareData.name + "\n";

                    System.out.print("Command to send to all users: " + command);

                    String[] users = shareData.getUserList();
                    debugOut("Number of users to send to: " + users.length);

                    // For each share, the owner and users are notified first and the users are
                    // cleared afterwards.
                    sendToStudent(shareData.owner, command);

                    for (int j = 0; j < users.length; j++) {
                        sendToStudent(users[j], command);
                    }

                    shareData.removeAllUsers();
                }

                return;



            } else if (info.command.equals("TEACHERSENDCHAT ")) {

                // At least three tokens are required, and the contents are the text from token 3
                // on.
                if (info.tokens.size() < 3) {
                    return;
                }
                String idString = info.tokens.get(0);   // just pass to other end point
                String owner = info.tokens.get(1);
                String shareName = info.tokens.get(2);
                String contents = info.makeStringFromRemaining(3);


                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }

                // Chat is stored under this teacher's username. It is sent to the owner, the users
                // and every teacher of the share, the sender included.
                shareData.addToChat(username, contents);

                String userList[] = shareData.getUserList();
                int teacherList[] = shareData.getTeacherList();

                String subCommand = "`" + idString + "`" +
                                    owner + "`" + shareName +
                                    "`" + contents + "\n";

                String studentCommand = "TOSTUDENTADDCHAT " + subCommand;
                String teacherCommand = "TOTEACHERADDCHAT " + subCommand;

                sendToStudent(owner, studentCommand);
                for (int i = 0; i < userList.length; i++) {
                    sendToStudent(userList[i], studentCommand);
                }

                debugOut("Sending add chat to teachers: " + teacherList.length);
                for (int i = 0; i < teacherList.length; i++) {
                    sendToTeacher(teacherList[i], teacherCommand);
                }


               return;

            } else if (info.command.equals("TEACHERSHAREAREACHANGED ")) {

                if (info.tokens.size() < 3) {
                    return;
                }
                String idString = info.tokens.get(0);   // just pass to other end point
                String owner = info.tokens.get(1);
                String shareName = info.tokens.get(2);
                String contents = info.makeStringFromRemaining(3);


                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }

                // The contents are stored before broadcasting. The sending teacher is skipped and
                // the owner is sent to last.
                shareData.setShareContents(contents);

                String userList[] = shareData.getUserList();
                int teacherList[] = shareData.getTeacherList();

                String subCommand = "`" + idString + "`" +
                                    owner + "`" + shareName +
                                    "`" + contents + "\n";

                String studentCommand = "TOSTUDENTSHAREAREACHANGED " + subCommand;
                String teacherCommand = "TOTEACHERSHAREAREACHANGED " + subCommand;

                for (int i = 0; i < userList.length; i++) {
                    sendToStudent(userList[i], studentCommand);
                }

                debugOut("Number of teachers in share: " + teacherList.length);
                for (int i = 0; i < teacherList.length; i++) {
                    if (teacherList[i] != teacherId) {
                        sendToTeacher(teacherList[i], teacherCommand);
                    }
                }

                sendToStudent(shareData.owner, studentCommand);


                return;


            } else if (info.command.equals("TEACHERREFRESHCHAT ")) {

                if (info.tokens.size() != 2) {
                    return;
                }
                String owner = info.tokens.get(0);
                String shareName = info.tokens.get(1);

                debugOut("Got refresh chat");

                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }

                // Stored chat is replayed to this teacher only. Each entry's first string fills
                // the slot that idString fills in TEACHERSENDCHAT.
                TwoStrings list[] = shareData.getChatList();
                for (int i = 0; i < list.length; i++) {
                    teacherSend("TOTEACHERADDCHAT `" +
                                list[i].s1 + "`" + owner + "`" +
                                shareName + "`" + list[i].s2 + "\n");
                }

                return;


            } else if (info.command.equals("TEACHERREFRESHSHAREAREA ")) {

                if (info.tokens.size() != 2) {
                    return;
                }
                String owner = info.tokens.get(0);
                String shareName = info.tokens.get(1);
                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }


                // Here this teacher's username fills the id slot of the area-changed message.
                String command = "TOTEACHERSHAREAREACHANGED `" +
                                 username + "`" + owner + "`" +
                                 shareName + "`" +
                                 shareData.getShareContents() + "\n";

                teacherSend(command);


            } else if (info.command.equals("TEACHERREMOVEMYSHARE ")) {

                if (info.tokens.size() != 3) {
                    return;
                }
                // This local teacherId shadows the field. The teacher removed is the one named by
                // the serial number, which need not be this connection's teacher.
                int teacherId = info.serialNumber;
                String owner = info.tokens.get(1);
                String shareName = info.tokens.get(2);

                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }

                shareData.removeTeacher(teacherId);



            } else if (info.command.equals("TEACHERCREATESHARES ")) {
                debugOut("Server got create shares: " + info.descriptor());

                // Tokens are read as (owner, share name) pairs, and an odd last token is ignored.
                // For example, a, x, b, y, c creates (a, x) and (b, y). The first duplicate ends
                // the whole command, but shares already created by it stay in the list.
                for (int i = 0; i < info.tokens.size() - 1; i+=2) {
                    // This local username shadows the teacher's username field for the rest of the
                    // loop body.
                    String username = info.tokens.get(i);
                    String shareName = info.tokens.get(i + 1);

                    debugOut("!!!  Server must create share here!");

                    ShareData shareData = findShareFromName(username, shareName);

                    if (shareData != null) {
                        debugOut("   !!!   Duplicate share owned by " + username + ": " + shareName);
                        teacherSend("TOTEACHERINFO `Share already exists`" +
                                shareName + ": " + username + "\n");
                        return;
                    }

                    shareData = new ShareData(username, shareName);
                    shareData.setPendingOwner(true);
                    addShare(shareData);

                    String command = "TOSTUDENTCREATESHARE `" + shareName + "\n";
                    // A share is kept even when its owner is not connected (sendToStudent returns
                    // -1). Only a warning is printed.
                    if (sendToStudent(username, command) == -1) {
                        System.out.println("Warning, cannot create share for unknown student " + username);
                    }


                }
                return;



            } else if (info.command.equals("TEACHERSTUDENTJOINSHARE ")) {

                debugOut("Server got join share: " + info.descriptor());

                if (info.tokens.size() != 3) {
                    return;
                }

                // the user may be given by full name, so get the login from it
                String user = info.tokens.get(0);
                String owner = info.tokens.get(1);
                String shareName = info.tokens.get(2);

                user = fullToLogin(user);

                debugOut("server using user " + user + " for " + owner + ": " + shareName);

                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    debugOut("!!!   COMMAND_TEACHER_JOIN_SHARE does not exist");
                    return;
                }

                // A login that is already a user of the share is ignored.
                if (shareData.checkUser(user)) {
                    debugOut("!!!   COMMAND_TEACHER_USER already in share");
                    return;
                }

                // The server does not add the user here. A connected owner is required, and the
                // user is then asked to create and join the share. If the owner is not connected,
                // the request only produces a debug line.
                if (isStudentConnected(owner)) {
                    String command = "TOSTUDENTCREATEANDJOINSHARE `" +
                                         owner + "`" + shareName + "\n";

                    debugOut("Sending command to student !" + user + "! to create share: " +
                              command);

                    sendToStudent(user, command);

                } else {
                    debugOut("owner " + owner + " is not connected");
                }

            } else if (info.command.equals("TEACHERRENAMESHARE ")) {

                if (info.tokens.size() != 3) {
                    return;
                }
                String owner = info.tokens.get(0);
                String shareName = info.tokens.get(1);
                String newName = info.tokens.get(2);

                ShareData shareData = findShareFromName(owner, shareName);
                if (shareData == null) {
                    return;
                }

                // Same rule as for owners: an owner cannot hold two shares with one name.
                if (findShareFromName(owner, newName) != null) {
                    debugOut("This name already exists");
                    return;
                }


                int index = shareList.indexOf(shareData);
                if (index == -1) {
                    debugOut("Cannot find share data in list");
                    return;
                }

                // Renaming follows the same pattern as an owner change. The new name must be free
                // for this owner, and the copy replaces the original at the same index.
                ShareData newShareData = shareData.duplicateName(newName);
                shareList.set(index, newShareData);


                debugOut("Server must set new owner for " + owner + ":" +
                          shareName + " to " + newName);


                String subCommand = "`" + owner + "`" +
                                    shareName + "`" + newName + "\n";

                sendToStudent(owner, "TOSTUDENTHCHANGESHAREANME " + subCommand);

                String[] sList = newShareData.getUserList();
                for (int i = 0; i < sList.length; i++) {
                    sendToStudent(sList[i], "TOSTUDENTHCHANGESHAREANME " + subCommand);
                }

                int[] tList = newShareData.getTeacherList();
                for (int i = 0; i < tList.length; i++) {
                    sendToTeacher(tList[i], "TOTEACHERCHANGESHARENAME " + subCommand);
                }

                return;




            } else if (info.command.equals("TEACHERGETCONNECTEDSTUDENTSFORGROUPMANAGER ")) {
                StringBuilder sb = new StringBuilder();
                sb.append("TOTEACHERCONNECTEDSTUDENTSFORGROUPMANAGER ");

                for (int i  = 0; i < studentListeners.size(); i++) {
                    sb.append("`" + studentListeners.get(i).username);
                }

                teacherSend(sb.toString() + "\n");
                return;


            } else if (info.command.equals("TEACHERALLOWHELP ")) {
                // Only 0 and 1 change the flag, and any other value keeps it. Students are still
                // sent the help state every time.
                if (info.serialNumber == 1) {
                    allowHelp = true;
                } else if (info.serialNumber == 0) {
                    allowHelp = false;
                }
                sendHelpToStudents();


            } else if (info.command.equals("TEACHERSHOWREVIEW ")) {
                if (info.serialNumber == 1) {
                    useReviews = true;
                } else if (info.serialNumber == 0) {
                    useReviews = false;
                }


            } else if (info.command.equals("TEACHERSETREVIEWEVALUATION ")) {

                int reviewSerialNumber = info.serialNumber;
                int value = info.getNumber(1);
                String name = "teacher" + teacherId;

                debugOut("Server must set teacher evaluation of review " +
                          reviewSerialNumber + " by " + username + " to " + value);

                // The evaluation is logged before it is applied, under the reviewer name "teacher"
                // plus the id.
                serverStateLog.logReviewEvaluation(reviewSerialNumber, name, reviewerType, value);
                StudentResponseReview.setEvaluation(reviewSerialNumber, name, reviewerType, value);

                return;


            } else if (info.command.equals("TEACHERSERVERTERMINATEINFO ")) {
                debugOut("Got COMMAND_TEACHER_GET_SERVER_TERMINATE_INFO");

                String s;
                if (terminationThread == null) {
                    s = "Server will run forever\n";
                } else {
                    s = "Server will terminate at " + terminationThread.getEndTimeString() + "\n";
                }

                teacherSend("TOTEACHERINFO `" + s);
                return;


            } else if (info.command.equals("TEACHERKEEPSERVERALIVE ")) {
                // Negative minutes become 1, and zero is kept. The value passed is 60 times the
                // minutes, so 5 minutes passes 300.
                int minutes = info.serialNumber;
                if (minutes < 0) {
                    minutes = 1;
                }


                debugOut("Got COMMAND_TEACHER_KEEP_SERVER_ALIVE");
                // Without a termination thread the server has no end time, so nothing is extended.
                if (terminationThread == null) {
                    teacherSend("TOTEACHERINFO `" +
                               "Server will run forever\n");
                    return;
                } else {
                    terminationThread.addToEndTime(60 * minutes);
                    teacherSend("TOTEACHERINFO `" +
                                "Server will terminate at " + terminationThread.getEndTimeString()
                                + "\n");
                }

            } else if (info.command.equals("TEACHERCREATESIMULATEDSTUDENT ")) {

                SimulationMain.createTestStudent();

            } else if (info.command.equals("TEACHERSHOWEVALUATIONS ")) {
                if (info.serialNumber == 1) {
                    showEvaluations = true;
                } else if (info.serialNumber == 0) {
                    showEvaluations = false;
                }

            } else if (info.command.equals("TEACHERWRAPREVIEW ")) {
                 System.out.println("Got COMMAND_WRAP_REVIEW wisth serial number  " + info.serialNumber);
                // Here 2 toggles the flag. Values other than 0, 1 and 2 leave it unchanged.
                if (info.serialNumber == 1) {
                    wrapReviews = true;
                } else if (info.serialNumber == 0) {
                    wrapReviews = false;
                } else if (info.serialNumber == 2) {
                    wrapReviews = !wrapReviews;
                }
                debugOut("wrapReviews = " + wrapReviews);



            } else if (info.command.equals("TEACHERRESPONSEDETAIL ")) {
                debugOut("   responseDetailType was " + responseDetailType);
                // The value is stored unchanged and passed to this teacher's setup and statistics
                // strings.
                responseDetailType = info.serialNumber;
                debugOut("   responseDetailType set to " + responseDetailType);


            } else if (info.command.equals("TEACHERSTUDENTNEWMESSAGE ")) {
                debugOut("Got COMMAND_TEACHER_NEW_MESSAGE_TO_STUDENT with sn " + info.serialNumber);


                if (info.tokens.size() < 3) {
                    return;
                }

                // Only serial number 1 allows replies. Token 1 is a comma-separated list of
                // logins, and the text starts at token 2.
                boolean useReply = (info.serialNumber == 1);

                String studentList = info.tokens.get(1);
                String messageText = info.makeStringFromRemaining(2);
                // The decoded text is what the Message stores. Students receive the text still
                // backquote-encoded.
                String messageTextDecoded = messageText.replace('`', '\n');

                Message message = new Message(messageTextDecoded, teacherId, useReply);

                // The message is kept and logged before any sending, so names that are not
                // connected are still recorded as pending.
                messageList.add(message);
                StringTokenizer stk = new StringTokenizer(studentList, ",");

                debugOut("Trying to send message using names !" + studentList + "!");

                 serverStateLog.logMessageCreated(message);


                while (stk.hasMoreTokens()) {
                    String studentName = stk.nextToken();

                    message.addReceiver(studentName);

                    // sendToStudent returns the student's seat number, or a negative value when
                    // the student cannot be reached. For example, "ann,bob" with only ann
                    // connected marks ann sent and logs bob as pending.
                    int seatNum = sendToStudent(studentName,
                                    "TOSTUDENTTEACHERMESSAGE `" +
                                    message.serialNumber + "`" + teacherId +
                                    "`" + info.tokens.get(0) + "`" +
                                    messageText + "\n");

                    if (seatNum >= 0) {
                        message.setStatusSent(studentName, seatNum);
                        serverStateLog.logMessageSent(message, studentName, seatNum);

                    } else {

                        serverStateLog.logMessagePending(message, studentName);
                    }
                }

                debugOut("Sending teachers force update");
                teacherSend(message.makeUpdateCommand("TOTEACHERMESSAGEFORCEUPDATE "));



            } else if (info.command.equals("TEACHERMESSAGEUPDATE ")) {

                if (info.tokens.size() < 2) {
                    return;
                }

                int messageSerialNumber = info.serialNumber;
                // A negative serial number is raised to 0, and token 1 is passed as the increment
                // to findMessage.
                if (messageSerialNumber < 0) {
                    messageSerialNumber = 0;
                }

                int increment = info.getNumber(1);

                Message message = findMessage(messageSerialNumber, increment);
                if (message != null) {
                    teacherSend(message.makeUpdateCommand("TOTEACHERMESSAGEFORCEUPDATE "));
                }


            } else if (info.command.equals("TEACHERSTUDENTOLDMESSAGE")) {

                debugOut("Need to implement old message to student");

                // This resends an existing message to more names, using the message's own reply
                // flag and text. Unlike a new message, successful sends are not written to
                // serverStateLog.
                int msgSn = info.serialNumber;
                String replyString = "0";

                Message message = findMessage(msgSn);
                if (message == null) {
                    System.out.println("Cannot find message with serial number " + info.serialNumber);
                    return;
                }
                if (message.useReply) {
                    replyString = "1";
                }

                int seatNum;


                StringTokenizer stk = new StringTokenizer(info.tokens.get(1), ",");
                while (stk.hasMoreTokens()) {
                    String studentName = stk.nextToken();
                    message.addReceiver(studentName);
                    seatNum = sendToStudent(studentName, "TOSTUDENTTEACHERMESSAGE `" +
                                msgSn + "`" + teacherId +
                                "`" + replyString + "`" + message.text + "\n");

                    if (seatNum >= 0) {
                        message.setStatusSent(studentName, seatNum);
                    } else {
                       serverStateLog.logMessagePending(message, studentName);
                    }
                }

                teacherSend(message.makeUpdateCommand("TOTEACHERMESSAGEFORCEUPDATE "));
                return;

            } else if (info.command.equals("TEACHERSTUDENTLIST ")) {

                StringBuilder sb = new StringBuilder();
                sb.append("TOTEACHERSTUDENTLISTSTART \n");

                for (int i = 0; i < studentListeners.size(); i++) {
                    sb.append("TOTEACHERSTUDENTLISTENTRY `" +
                              studentListeners.get(i).teacherDescriptor() + "\n");
                }

                for (int i = 0; i < removedStudentListeners.size(); i++) {
                    sb.append("TOTEACHERSTUDENTLISTREMOVEDENTRY `" +
                              removedStudentListeners.get(i).teacherDescriptor() + "\n");
                }



                sb.append("TOTEACHERSTUDENTLISTEND \n");

                // During a playback resume the list is built but not sent.
                if (!playbackResumeFlag) {
                    teacherSend(sb.toString());
                }
                return;

            } else if (info.command.equals("TEACHERSTUDENTMESSAGELIST ")) {

                StringBuilder sb = new StringBuilder();
                sb.append("TOTEACHERSTUDENTLISTSTART \n");

                for (int i = 0; i < studentListeners.size(); i++) {
                    sb.append("TOTEACHERSTUDENTLISTENTRY `" +
                              studentListeners.get(i).teacherDescriptor() + "\n");
                }

                for (int i = 0; i < removedStudentListeners.size(); i++) {
                    sb.append("TOTEACHERSTUDENTLISTREMOVEDENTRY `" +
                              removedStudentListeners.get(i).teacherDescriptor() + "\n");
                }

                // This has the same entries as TEACHERSTUDENTLIST but a different end marker, and
                // it is sent even during playback resume.
                sb.append("TOTEACHERSTUDENTMESSAGELISTEND \n");

                teacherSend(sb.toString());

                return;

             } else if (info.command.equals("TEACHERORIGINALSTUDENTLIST ")) {

                String s = info.makeStringFromRemaining(0);
                String originalS = s;

                // The list is stored raw, with backquote separators, so
                // TEACHERGETORIGINALSTUDENTLIST can send it back unchanged. Nothing is sent back
                // before the first list arrives.
                latestOriginalStudentList = s;

                s = s.replace('`', '\n');
                debugOut("Making student list: " + s);

                teacherSend("TOTEACHERSTUDENTLISTRECEIVED \n");


                 // During a playback resume the raw list is echoed back to the teacher.
                 if (playbackResumeFlag) {
                    debugOut("we need to send this list back to the teacher: " + originalS);
                    teacherSend("TOTEACHERSETORIGINALSTUDENTLIST `" + originalS + "\n");

                 }



            } else if (info.command.equals("TEACHERGETORIGINALSTUDENTLIST ")) {

                 if (latestOriginalStudentList != null) {
                    teacherSend("TOTEACHERSETORIGINALSTUDENTLIST `" +
                                latestOriginalStudentList + "\n");
                 }


            } else if (info.command.equals("TEACHERSEATSIZE ")) {

                // Seat size, positions and left/right seat commands are applied only when
                // studentPort is negative. Otherwise they are ignored.
                if (studentPort >= 0) {
                    return;
                }

                if (info.tokens.size() != 2) {
                    return;
                }

                TeacherClient.setDefaultSeatSize(info.getNumber(0), info.getNumber(1));

            } else if (info.command.equals("TEACHERSEATPOSITIONSCLEAR ")) {
                if (resumeSeatInfo != null) {
                    resumeSeatInfo.clear();
                }



            } else if (info.command.equals("TEACHERSEATPOSITION ")) {
                if (studentPort >= 0) {
                    return;
                }

                if (info.tokens.size() != 3) {
                    return;
                }

                // The serial number and tokens 1 and 2 are joined with spaces, and token 0 is not
                // read. For example, serial 4 with tokens x, 3, 7 gives "4 3 7".
                String s = info.serialNumber + " " + info.tokens.get(1) + " " + info.tokens.get(2);

                addResumeSeatPositionInfo(SeatPositionInfo.makeFromString(s));

            } else if (info.command.equals("TEACHERSEATLEFT ")) {
                if (info.tokens.size() != 1) {
                    return;
                }

                if (studentPort >= 0) {
                    return;
                }


                resumeLeftSeats = ClassqueUtility.get2DimArray(info.tokens.get(0));

            } else if (info.command.equals("TEACHERSEATRIGHT ")) {
                if (info.tokens.size() != 1) {
                    return;
                }

                if (studentPort >= 0) {
                    return;
                }

                // Only the right-seat command resets SeatingPanelFixed, and the reset happens
                // before the new seats are stored.
                SeatingPanelFixed.reset();


                resumeRightSeats = ClassqueUtility.get2DimArray(info.tokens.get(0));




            } else if (info.command.equals("TEACHERGETREVISEQUERY ")) {
                debugOut("revise query " + info.serialNumber);

                if (info.serialNumber < 0) {
                    return;
                }

                Query q = findSavedQueryGivenSerialNumber(info.serialNumber);
                if (q == null) {
                    return;
                }

                debugOut("revise query " + q);

                String s = q.makeReviseLine() + "\n";

                debugOut("Revise line is " + s);

                teacherSend(s);

            } else if (info.command.equals("TEACHERREVISEQUERY ")) {
                debugOut("Must revise query from:" + info.makeStringFromRemaining(0));

                // The saved query is looked up by the descriptor's name. Clients are told to
                // refresh only when revise reports a change.
                QueryDescriptor qd = QueryDescriptor.makeFromTokens(info.serialNumber, info.tokens);
                Query q = findSavedQueryGivenName(qd.getName());
                if (q == null) {
                    return;
                }

                debugOut("saved query is " + q.getLongDescriptor());
                if (q.revise(qd)) {
                    sendToTeachers("TOTEACHERFORCEREFRESH \n");
                    sendToStudents("TOSTUDENTFORCEREFRESH \n");
                }

            } else if (info.command.equals("TEACHERGETSTUDENTPASSWORDS ")) {


                // One line is sent per student password entry.
                ArrayList<TwoStrings> list = passwordManager.getPasswordList();
                debugOut("Password list has size " + list.size());
                for (int i = 0; i < list.size(); i++) {
                    teacherSend("TOTEACHERSTUDENTPASSWORD `" +
                                list.get(i).s1 + "`" + list.get(i).s2 + "\n");
                }

            } else if (info.command.equals("TEACHERCLEARSTUDENTPASSWORD ")) {

                if (info.tokens.size() != 1) {
                    return;
                }

                // The single token is the student's login.
                passwordManager.clearStudentPassword(info.tokens.get(0));

                return;

            } else if (info.command.equals("TEACHERLOGREPORTCONFIGURATION ")) {
                debugOut("Server got log report configuration with token count " + info.tokens.size());
                if (info.tokens.size() < 3) {
                    return;
                }
                String teacherName = info.tokens.get(0);
                String defaultString = info.tokens.get(1);
                // Only the exact string "true" chooses the default configuration file. The
                // contents start at token 2, and backquotes become newlines.
                boolean defaultConfig = defaultString.equals("true");


                String contents = info.makeStringFromRemaining(2);
                contents = contents.replace('`', '\n');

                // The teacher name and date are only written to the debug output.
                String dateString = ClassqueUtility.getTodayString();

                debugOut("    teacherName: " + teacherName);
                debugOut("    defaultConfig: " + defaultConfig);
                debugOut("    dateString: " + dateString);
                debugOut("    contents: !" + contents + "!");

                if (defaultConfig) {
                    writeReportConfigurationFile(contents);
                } else {
                    writeReportConfigurationFileNext(contents);
                }

            } else {
                // Unmatched commands are logged and have no other effect.
                debugOut("Invalid command from teacher: " + info.descriptor());


            }
        }

    }
}
