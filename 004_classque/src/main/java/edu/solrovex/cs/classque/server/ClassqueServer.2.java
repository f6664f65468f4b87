package edu.solrovex.cs.classque.server;

import edu.solrovex.cs.classque.common.CRServer;
import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.DebugTrace;
import edu.solrovex.cs.classque.common.GenericResponse;
import edu.solrovex.cs.classque.common.GenericResponseLogger;
import edu.solrovex.cs.classque.common.Message;
import edu.solrovex.cs.classque.common.PlaybackCallback;
import edu.solrovex.cs.classque.common.ServerStateLog;
import edu.solrovex.cs.classque.common.ShareData;
import edu.solrovex.cs.classque.common.StringsInt;
import edu.solrovex.cs.classque.common.StudentResponse;
import edu.solrovex.cs.classque.common.TransmissionInfo;
import edu.solrovex.cs.classque.common.query.Query;
import edu.solrovex.cs.classque.common.query.QueryDescriptor;
import java.util.ArrayList;

/**
 * ClassqueServer handles the logic for communicating with teachers and
 * students and keeping track of query and response data.
 */
public class ClassqueServer implements Runnable, ClassqueValues, 
                                       CRServer, GenericResponseLogger,
                                       PlaybackCallback {

    private ArrayList<StudentListener> studentListeners;    // list of student connections   
    private ArrayList<TeacherListener> teacherListeners;    // list of teacher/assistant connections
    private ArrayList<String>     connectedHistoryList;     // list of users who have connected

    private ArrayList<Message>    messageList;              // list of server messages
  
    private Query                 currentQuery         = null;     // current query being asked

    private ArrayList<Query>      savedQueries;                    // list of queries that have been asked

    // these three flags control server side review actions
    private boolean reviewAllowSee         = false;
    private boolean reviewAllowCreate      = false;
    private boolean reviewAllowEvaluate    = false;


    // these two flags control server side sharing actions
    private boolean shareAllowCreate      = false;
    private boolean shareAllowJoin        = false;

    private boolean disableAnswers        = false;

    private ServerStateLog serverStateLog;

    private ArrayList<ShareData> shareList;

    //--------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------
    // methods for sending information to all or one student or teacher: 

    private synchronized boolean getStudentConnected(String username) {      
        // Uses the first listener with a matching name and returns false when there is none.
        debugOut(ClassqueUtility.getDateString() + " getStudentConnected entered for " + username);
        for (int i = 0; i < studentListeners.size(); i++) {
            if (studentListeners.get(i).username.equals(username)) {
                debugOut("getStudentConnected found student " + username);
                boolean status = studentListeners.get(i).isConnected();
                debugOut(    "   now connected: " + status);
                return status;
            }
        }
        return false;
    }

    private synchronized boolean isStudentConnected(String username) {
        // Teacher and assistant names count as connected without a lookup. For students, true only
        // means a listener with that name exists; getStudentConnected is the method that asks
        // whether the connection is live.
        if (username.startsWith("teacher") || username.startsWith("assistant")) {
            return true;
        }
        for (int i = 0; i < studentListeners.size(); i++) {          
            if (studentListeners.get(i).username.equals(username)) {
                return true;
            }
        }
        return false;
    }

    private int booleanToInt(boolean b) {
        if (b)
            return 1;
        else
            return 0;
    }

    private synchronized void sendCurrentFlagsToStudent(StudentListener stu) {
        // send the current share and review flags
        String command = "TOSTUDENTSETFLAGS `" + booleanToInt(shareAllowCreate) + 
               "`" + booleanToInt(shareAllowJoin) +
               "`" + booleanToInt(reviewAllowCreate) + 
               "`" + booleanToInt(reviewAllowEvaluate) +
               "`" + booleanToInt(reviewAllowSee) + 
               "\n";
        stu.send(command);
    }

    private synchronized void sendCurrentFlagsToTeacher(TeacherListener tch) {
        // send the current share and review flags
        String command = "TOTEACHERSETFLAGS `" + booleanToInt(shareAllowCreate) + 
               "`" + booleanToInt(shareAllowJoin) +
               "`" + booleanToInt(reviewAllowCreate) + 
               "`" + booleanToInt(reviewAllowEvaluate) +
               "`" + booleanToInt(reviewAllowSee) + 
               "\n";
        tch.teacherSend(command);
    }

    private synchronized void sendCurrentToStudent(StudentListener stud) {
        // send flags, then current query if there is one, then disable flag
        sendCurrentFlagsToStudent(stud);
        if (currentQuery != null) {
            stud.send(currentQuery.getStudentSetupString(false, false, false));
        }
        // The disable flag goes last as 1 or 0 so the client applies it after the query setup.
        String disable = "TOSTUDENTDISABLEANSWERS `" + ClassqueUtility.booleanToInt(disableAnswers) + "\n";
        stud.send(disable);
    }

    // see if any teacher listener has allowHelp
    private boolean getAllowHelp() {
        debugOut("In getAllowHelp");
        for (int i = 0; i < teacherListeners.size(); i++) {
            if (teacherListeners.get(i).allowHelp == true) {
                return true;
            }
        }
        return false;
    }

    private synchronized void sendHelpToStudents() {
        // see if any teacher allows a help request:
        boolean allowHelp = getAllowHelp();
        String help = "0";
        if (allowHelp)
            help = "1";
        String command = "TOSTUDENTALLOWHELP `" + help + "\n";
        for (int i = 0; i < studentListeners.size(); i++) {
            studentListeners.get(i).send(command);
        }
    }

    private synchronized void sendToTeachers(String command) {
        DebugTrace.trace("to all teachers", "count=" + teacherListeners.size(), command);
        for (int i = 0; i < teacherListeners.size(); i++) {
            teacherListeners.get(i).teacherSend(command);
        }
    }

    /**
     * Sends to every listener with this id, not just the first one.
     */
    private synchronized void sendToTeacher(int teacherId, String command) {
        for (int i = 0; i < teacherListeners.size(); i++) {
            if (teacherListeners.get(i).teacherId == teacherId) {
                teacherListeners.get(i).teacherSend(command);
            }
        }
    }

     /**
      * The prefix follows the listener's assistant flag. An id with no listener becomes "unknown"
      * followed by the id.
      */
     private String teacherIdToName(int teacherId) {
        for (int i = 0; i < teacherListeners.size(); i++) {
            if (teacherListeners.get(i).teacherId == teacherId) {
                if (teacherListeners.get(i).assistantFlag)
                    return "assistant" + teacherId;
                else
                    return "teacher" + teacherId;
            }
        }
        return "unknown" + teacherId;
     }


    private synchronized void sendSetupToTeachers(Query currentQuery, int response, int surveySerialNumber) {
        // send setup string to each teacher based on teacher preference:
        for (int i = 0; i < teacherListeners.size(); i++) {            
            int rdt = teacherListeners.get(i).getResponseDetailType();
            String setup = currentQuery.getTeacherSetupString(response, surveySerialNumber, rdt);            
            teacherListeners.get(i).teacherSend(setup);
        }
    }
    
    /**
     * Does nothing when no query is active.
     */
    private synchronized void saveResponse(String username, String answer, boolean fromTeacher) {
        debugOut("In saveResponses with user " + username + " and response " + answer);
        if (currentQuery == null)
           return;
        StudentResponse stuResp = currentQuery.saveStudentResponse(username, answer);
        if (stuResp != null) {
            int type = currentQuery.getQueryType();
            // strip a trailing `T or `F before logging
            if (type == 2) {
                if (answer.endsWith("`T")) {
                    answer = answer.substring(0, answer.length() - 2);
                } else if (answer.endsWith("`F")) {
                    answer = answer.substring(0, answer.length() - 2);
                }
            } 
            serverStateLog.logStudentResponse(stuResp.serialNumber, stuResp.getGenericSerialNumber(), username, answer, currentQuery);
        } else {
            debugOut("saveStudentResponse returned null");
        }
        // Statistics are pushed even when the response was not saved.
        updateTeacherStatistics(fromTeacher);
    }

    private synchronized void saveResponseForSurvey(int serialNumber, String username, String answer) {
        int position = findSavedQueryPositionGivenSerialNumber(serialNumber);
        // Responses for unknown or unavailable survey queries are dropped without logging.
        if (position == -1) {
            return;
        }
        Query query = getSavedSurveyQueryAtPosition(position, -1);
        if (query == null) {
            return;
        }
        StudentResponse stuResp = query.saveStudentResponse(username, answer);
        int type = query.getQueryType();
        // strip a trailing `T or `F before logging
        if (type == 2) {
            if (answer.endsWith("`T")) {
                answer = answer.substring(0, answer.length() - 2);
            } else if (answer.endsWith("`F")) {
                answer = answer.substring(0, answer.length() - 2);
            }
        } 
        if (stuResp != null) {
            serverStateLog.logStudentResponse(stuResp.serialNumber, stuResp.getGenericSerialNumber(), username, answer, query);
        }
    }

    /**
     * Keeps statistics from being pushed during a survey, when there is no single current query to
     * report on.
     */
    private void updateTeacherStatisticsUnlessSurvey(boolean fromTeacher) {
        if (getSurveyQueriesActive() == false) {
            updateTeacherStatistics(fromTeacher);
        }
    }

    private synchronized void updateTeacherStatistics(boolean fromTeacher) {
        if (currentQuery == null) {
            System.out.println("Cannot update all teacher statistics will null query");
            return;
        }
        // send different statistic string to different teachers based on teacher preference:
        for (int i = 0; i < teacherListeners.size(); i++) {            
            int rdt = teacherListeners.get(i).getResponseDetailType();
            String who = "teacher" + teacherListeners.get(i).teacherId;
            // The student count passed here is the number of users who have ever connected, not
            // the number connected now.
            String stats = currentQuery.getStatisticsString(connectedHistoryList.size(), rdt, 
                                                            teacherListeners.get(i).getWrapReviews(), 
                                                            teacherListeners.get(i).getShowEvaluations(),
                                                            teacherListeners.get(i).getUseReviews(),
                                                            who, 
                                                            teacherListeners.get(i).getReviewerType(), 
                                                            teacherListeners.get(i).getForceReview(),
                                                            fromTeacher);
            teacherListeners.get(i).teacherSend(stats);
        }
    }

    private synchronized void updateTeacherStatistics(TeacherListener teacher, boolean fromTeacher) {
        if (currentQuery == null) {
            System.out.println("Cannot update teacher statistics will null query");
            return;
        }
        String who = "teacher" + teacher.teacherId;
        String stats = currentQuery.getStatisticsString(connectedHistoryList.size(), teacher.getResponseDetailType(), 
                                                        teacher.getWrapReviews(), 
                                                        teacher.getShowEvaluations(),
                                                        teacher.getUseReviews(),
                                                        who, 
                                                        teacher.getReviewerType(), 
                                                        teacher.getForceReview(),
                                                        fromTeacher);

        debugOut("Update one ststistics string: !" + stats + "!");
        teacher.teacherSend(stats);
    }

    private synchronized void resetTeacherStatistics(TeacherListener teacher) {
        if (currentQuery == null) {
            System.out.println("Cannot reset teacher statistics will null query");
            return;
        }
        String setup = currentQuery.getTeacherSetupString(currentQuery.serialNumber, connectedHistoryList.size(), teacher.getResponseDetailType());
        debugOut("One teacher setup string: !" + setup + "!");
        teacher.teacherSend(setup);
    }

    /**
     * Sends only shares with a non-empty submitted string, then a count line of the form
     * sent`total. With no shares, nothing is sent, not even the count.
     */
    private synchronized void updateSubmittedShares(TeacherListener who) {
       int toSend = 0;
       // for each share that has something submitted, send it:
       if (shareList.size() == 0)
          return;
       for (int i = 0; i < shareList.size(); i++) {
          ShareData data = shareList.get(i);
          String submit = data.getSubmittedString();
          if ((submit == null) || (submit.length() <= 0))
              continue;
          toSend++;
          // send command to teacher: 
          String command = "TOTEACHERSHARESTRING `" + data.owner + "`" + 
                           data.name +  "`" + submit + "\n";
          who.teacherSend(command);
       }
       // also send total count
       String command = "TOTEACHERSHARECOUNT `" + toSend + "`" + shareList.size() + "\n";
       who.teacherSend(command);
    }


    /**
     * Same as updateSubmittedShares, but it checks the live share contents instead of the
     * submitted string.
     */
    private synchronized void updateCurrentShares(TeacherListener who) {
       int toSend = 0;
       // for each share that has current contents, send it:
       if (shareList.size() == 0)
          return;
       for (int i = 0; i < shareList.size(); i++) {
          ShareData data = shareList.get(i);
          String current = data.getShareContents();
          if (current.length() > 0) {
              toSend++;
              // send command to teacher: 
              String command = "TOTEACHERSHARESTRING `" + data.owner + "`" + 
                               data.name +  "`" + data.getShareContents() + "\n";
              who.teacherSend(command);
          }
       }
       // also send total count
       String command = "TOTEACHERSHARECOUNT `" + toSend + "`" + shareList.size() + "\n";
       who.teacherSend(command);
    }

    /**
     * Returns null when there are fewer than three tokens, when the serial number is -1, or when
     * the descriptor cannot be built from the remaining tokens.
     */
    public static Query getServerQuery(TransmissionInfo info, int thisQueryNumber) {
        if (info.tokens.size() < 3)
            return null;
        int surveyNumber = info.serialNumber;
        if (surveyNumber == -1)
           return null;
        String queryTitle = info.tokens.get(1);
        String prompt = info.tokens.get(2);
        // Each removal shifts the list left, so removing index 0 three times drops the command,
        // title and prompt. Only the descriptor tokens remain. This changes the caller's token
        // list.
        info.tokens.remove(0); // only remove command, title, and prompt
        info.tokens.remove(0);
        info.tokens.remove(0);
        QueryDescriptor qd = QueryDescriptor.makeFromTokens(surveyNumber, queryTitle, prompt, info.tokens);
        if (qd == null) {
            return null;
        }
        Query q = new Query(thisQueryNumber, qd);
        return q;
    }

    /**
     * Counts the non-barrier queries starting at the current query's saved position and stops at
     * the first query of a different survey. This assumes a survey's queries sit next to each
     * other in savedQueries. For example, entries A1, barrier A, A2, B1 starting at the current
     * query give 2.
     */
    private int getSurveySize() {
        int ret = 0;
        if (currentQuery == null)
            return 0;
        int surveySN = currentQuery.serialNumber;
        int posSN = findSavedQueryPositionGivenSerialNumber(surveySN);
        if (posSN == -1) {
            return 0;
        }
        for (int i = posSN; i < savedQueries.size(); i++) {
            int thisSurvey = savedQueries.get(i).getSurveySerialNumber();
            if (thisSurvey != surveySN)
                return ret;
            boolean barrier = savedQueries.get(i).isBarrier();
            if (barrier == false)
                ret++;
        }
        return ret;
    }

    /**
     * Builds the teacher review line: review id, query type, username, prompt, answer, grade,
     * correction, review, and a trailing separator. It returns null when the query or response
     * cannot be found.
     */
    private synchronized String getStudentAnswerAndReview(int whichQuery, String username, String who) {
        Query thisQuery = findSavedQueryGivenSerialNumber(whichQuery);
        if (thisQuery == null) {
            debugOut("Cannot find query with serial number " + whichQuery);
            return null;
        }
        StudentResponse stuResponse = thisQuery.getStudentResponse(username);
        if (stuResponse == null) {
            debugOut("Cannot find response for " + username + " for query number " + whichQuery);
        }
        // A username starting with "[" is tried as a 1-based answer number when no student has
        // that name; "[3]" would select generic response index 2.
        if ((stuResponse == null) && username.startsWith("[")) {
            // maybe it is an answer number
            int position = ClassqueUtility.parseAnswerNumber(username);
            if (position <= 0) {
                return null;
            }
            GenericResponse gr = thisQuery.getGenericResponseFromPosition(position - 1);
            if (gr == null) {
                debugOut("Cannot find this generic response");
                return null;
            } else {
                debugOut("Need to handle this by generic response");
                int reviewId = gr.serialNumber;
                String prompt = thisQuery.getPrompt();
                String answer = thisQuery.getResponseString(gr);
                // Separators inside the answer are encoded so they cannot split the fields of the
                // command.
                answer = ClassqueUtility.encodeSeparators(answer);
                String review = gr.getReviewBy(who);
                int grade = gr.getGradeBy(who);
                int correction = gr.getCorrectionBy(who);
                if (review == null)
                    review = "";
                String command = "TOTEACHERSTUDENTANSWERFORREVIEW `" + reviewId + 
                                 "`" + thisQuery.getQueryType() +
                                 "`" + username + "`" + prompt + "`" + 
                                 answer + "`" + grade + "`" + correction + 
                                 "`" + review + "`" + "\n";
                debugOut("Command is " + command);
                return command;
            }
        }
        if (stuResponse == null) {
            return null;
        }
        String reviewAnswer = stuResponse.getString();
        String prompt = "";
        int reviewId = -1;
        GenericResponse par = stuResponse.getGenericResponse();
        // Responses grouped into a generic response are reviewed under the generic serial number,
        // so one review reaches every student sharing that answer.
        if (par != null) {
            // need to use associated review id:
            debugOut("Response is generic");
            reviewId = par.serialNumber;
            // Type 2 queries show the student's positive choices in place of the raw stored
            // string.
            if (thisQuery.getQueryType() == 2) {
                reviewAnswer = thisQuery.getPositiveResponsesString(stuResponse.username);
            }
        } else {
            debugOut("Response is not generic");
            reviewId = stuResponse.serialNumber;
        }
        if (reviewAnswer == null) {
            debugOut("Answer is null");
            reviewAnswer = "";
        }
        String review = stuResponse.getReviewBy(who);
        int grade = stuResponse.getGradeBy(who);
        int correction = stuResponse.getCorrectionBy(who);
        if (review == null)
            review = "";
        prompt = thisQuery.getPrompt();
        reviewAnswer = ClassqueUtility.encodeSeparators(reviewAnswer);
        debugOut("In getStrudentAnswerAndReview:");
        debugOut("    teacher: " + who);
        debugOut("    promtp: !" + thisQuery.getPrompt() + "!");
        debugOut("     id:     " + reviewId);
        debugOut("    answer: !" + reviewAnswer + "!");
        debugOut("    current: !" + review + "!");

        String command = "TOTEACHERSTUDENTANSWERFORREVIEW `" + reviewId + 
                         "`" + thisQuery.getQueryType() +
                         "`" + username + "`" + prompt + "`" + 
                         reviewAnswer + "`" + grade + "`" + correction +
                         "`" + review + "`" + "\n";
        return command;   
    }

    /**
     * Builds the student review line. Code 5 means nothing is available to review, and code 0 with
     * a message means the student has not answered yet.
     */
    private synchronized String getReviewForStudent(int whichQuery, String username) {
        Query thisQuery = findSavedQueryGivenSerialNumber(whichQuery);
        String prompt;
        if (thisQuery == null)
            prompt = "";
        else
            prompt = thisQuery.getPrompt();
        String nothingYet = "TOSTUDENTREVIEWQUESTION `" + whichQuery + "`" + "5" +
                           "`" + "0" + "`" + prompt + "`" + "Nothing to review yet!\n";
        if (thisQuery == null)
            return nothingYet;
        debugOut("   *** Number of generic reviews for query " + thisQuery.serialNumber + " is " + thisQuery.getGenericResponseCount());
        StudentResponse checkReview = thisQuery.getStudentResponse(username);
        if (checkReview == null) {
            String review = "TOSTUDENTREVIEWQUESTION `" + whichQuery + "`" + "0" +
                           "`" + "0" + "`" + prompt + "`" + "<html><font color=#FF0000>You must answer the question before" +
                            "<br>reviewing other's answers!</font>\n";
            return review;
       }
        // Candidates are tried in order: first response, other response, then next response. The
        // one chosen is marked pending.
        StudentResponse review = thisQuery.findFirstResponse(username);
        if (review == null)
            review = thisQuery.findOtherResponse(username);
        if (review == null)
            review = thisQuery.findNextResponse(username);
        if (review == null)
            return nothingYet;
        review.setReviewPending(true);
        String reviewAnswer = review.getString();
        int reviewId;
        GenericResponse par = review.getGenericResponse();
        if (par != null) {
            reviewId = par.serialNumber;
        } else {
            reviewId = review.serialNumber;
        }
        if (thisQuery.getQueryType() == 2) {
            reviewAnswer = thisQuery.getPositiveResponsesString(review.username);
        }
        String command = "TOSTUDENTREVIEWQUESTION `" + whichQuery + "`" +
                         thisQuery.getQueryType() + "`" + reviewId + "`" +  
                         thisQuery.getPrompt() + "`" + reviewAnswer + "\n";
        return command;    
    }

    /**
     * The serial number may belong to a generic response or a single response. Each query checks
     * generic responses first.
     */
    private Query getQueryFromResponseSerialNumber(int responseSerialNumber) {
        // this serial number is either from a generic response or a response
        for (int i = 0; i < savedQueries.size(); i++) {            
            GenericResponse grep = savedQueries.get(i).getGenericResponseFromSerialNumber(responseSerialNumber);
            if (grep != null)
               return savedQueries.get(i);
            StudentResponse resp = savedQueries.get(i).getResponseFromSerialNumber(responseSerialNumber);
            if (resp != null)
               return savedQueries.get(i);
        }
        return null;
    }

    /**
     * Steps through the message list by serial number. Direction 0 returns the match, a positive
     * direction returns the next message and a negative one the previous, wrapping at both ends.
     * With three messages and a match at index 2, direction 1 returns index 0. A single-message
     * list returns that message whatever is asked, and an unknown serial number returns the first
     * message.
     */
    private Message findMessage(int sn, int direction) {
        debugOut("findMessage for " + sn + " with direction " + direction + " and size " + messageList.size());
        if (messageList.size() == 0)
            return null;
        if (messageList.size() == 1)
            return messageList.get(0);
        for (int i = 0; i < messageList.size(); i++) {
            if (messageList.get(i).serialNumber == sn) {
                if (direction == 0)
                   return messageList.get(i);
                if ((direction > 0) &&
                    (i != messageList.size() - 1))
                    return messageList.get(i + 1);
                if (direction > 0)
                    return messageList.get(0);  // wrap around
                if (i > 0)
                    return messageList.get(i - 1);
                return messageList.get(messageList.size() - 1);  // wrap around 
            }
        }
        return messageList.get(0); // serial number not found, send first message
    }

    private Message findMessage(int sn) {
        for (int i = 0; i < messageList.size(); i++) {
            if (messageList.get(i).serialNumber == sn)
                return messageList.get(i);
        }
        return null;
    }

    private Message findPendingMessage(String username) {
        for (int i = 0; i < messageList.size(); i++) {
            if (messageList.get(i).isUnanswered(username))
                return messageList.get(i);
        }
        return null; 
    }

    /**
     * Stops at the first query that removes the response, so at most one response is removed.
     */
    private void handleInappropriateResponse(int serialNumber) {
        for (int i = 0; i < savedQueries.size(); i++) {
            if (savedQueries.get(i).removeResponse(serialNumber) == true)
                return;
        }
    }

    /**
     * Returns the result from the first query that accepts the review. Its strings are the
     * affected users and its value is the review number that gets logged.
     */
    private StringsInt saveReviewResponse(String reviewer, int responseNumber, String reviewText, 
                                    int reviewType, int gradeLevel, int correctionLevel) {
        for (int i = 0; i < savedQueries.size(); i++) {
            StringsInt ret = savedQueries.get(i).saveReviewResponse(responseNumber, reviewer, reviewText, reviewType, gradeLevel, correctionLevel);
            if (ret != null)
                return ret;
        }
        debugOut("Could not find response with serial number " + responseNumber);
        return null;
    }

    /**
     * Negative response numbers are ignored. Unknown numbers return before anything is sent or
     * logged.
     */
    private void handleReceiveReview(int responseNumber, String reviewText, String username, int userType,
                                     int reviewType, int gradeLevel, int correctionLevel, boolean fromTeacher) {
        debugOut("This is review send");
        if (responseNumber < 0) {
            return;
        }
        debugOut("This is review send for response with sn " + responseNumber);
        StringsInt ret = saveReviewResponse(username, responseNumber, reviewText, userType, gradeLevel, correctionLevel);
        if (ret == null) {
            debugOut("No users have this response");
            return;
        }
        ArrayList<String> users = ret.strings;
        debugOut("Number of users corresponding to this review is " + users.size());
        debugOut("  *** here we need to handle the case of several users receiving this review");
        Query q = getQueryFromResponseSerialNumber(responseNumber);
        // now find out how many reviews this user has:
        for (int i = 0; i < users.size(); i++) {            
            String user = users.get(i);
            int count = q.getReviewCountOfUser(user);
            debugOut("   user " + user);
            debugOut("   count =  " + count);
            debugOut("    query sn is " + q.serialNumber);
            String command = "TOSTUDENTREVIEWCOUNT `" + q.serialNumber + "`" +
                         count + "\n";
            sendToStudent(user, command);
        }
        int reviewN = ret.value;
        serverStateLog.logReview(responseNumber, reviewN, username, reviewText, userType, reviewType, correctionLevel, gradeLevel);
        // Teacher statistics are not refreshed while survey queries are active.
        updateTeacherStatisticsUnlessSurvey(fromTeacher);
    }

}
