/*
 * Records server events as backtick-delimited text lines, most starting with an event token and a
 * number field, and writes them to a timestamped log file. Log methods build a line and pass it
 * through logLineLocal to the transfer thread, which is built with this instance as its handler;
 * handleAsynchronousTransfer does the writing, opening the file on first use, optionally prefixing
 * a timestamp, keeping an in-memory copy when saving is on, and writing the bytes. The enable
 * flag, output stream and file location are static, so every instance shares one file and one
 * on/off switch. Several event methods also append their line to an injected fixed state log when
 * that log's header version is older than a threshold.
 */
package edu.solrovex.cs.classque.common;

import edu.solrovex.cs.classque.common.query.Query;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Log of server changes to a specific log file for
 * debug, recovery, analysis, and replay.
 */
public class ServerStateLog implements ClassqueValues, AsynchronousTransferHandler {



   //================= data members =================
   private static boolean useLog = true;
   /**
    * While true, the first file open replaces logFilenameBase with a logs directory beside the
    * working directory; logReset clears it so a directory set there is kept.
    */
   private static boolean useRelativeBase = true;
   /**
    * Shared by all instances; null means the next transfer opens a fresh file, which resetLog and
    * a failed write rely on.
    */
   private static DataOutputStream logOutputStream = null;
   public final static String LOG_FILENAME_EXTENSION = ".txt";
   public final static String LOG_FILENAME_STATE = "_server_state_log_";
   private static String logDirectory = "logs";
   /**
    * Default location only; it is overwritten before opening while useRelativeBase is still true.
    */
   private static String logFilenameBase 
      = "D:\\eclipse-classque\\" + logDirectory;
   private static String logFilenamePrefix = "unnamed-course";
   /**
    * Constructed with this instance as its handler.
    */
   private AsynchronousTransferThread transferThread;
   /**
    * Filled only while saveLogFlag is set, in write order.
    */
   private ArrayList<String> savedLog;
   private boolean saveLogFlag = false;
   /**
    * Injected by setFixedStateLog; its first line must be a header whose last backtick field is a
    * version string.
    */
   private ArrayList<String> fixedStateLog = null;
   /**
    * Lexical version thresholds for addToFixedState: query, response, survey and message lines use
    * the first, review lines the second.
    */
   private String fixedOkVersion = "1.04t";
   private String fixedOkReviewVersion = "1.06b";
   /**
    * Set only by logServerTerminate; after that every write is flushed at once.
    */
   private boolean forceFlush = false;

   //================= constructor =================
   public ServerStateLog () {
      transferThread = new AsynchronousTransferThread (this);
      savedLog = new ArrayList<String> ();
   }

   /* 
    * Resume from an old log by starting a new log file and engaging
    * state logging.
    */
   public static ServerStateLog makeForResume (String oldFilename,
         int teacherId) {
      //------ create log filename
      if (oldFilename.endsWith (LOG_FILENAME_EXTENSION)) {
         // Strips the extension so the resume suffix goes before it, e.g. "course_log.txt" becomes
         // "course_log" and then "course_log_resume_<now>.txt".
         oldFilename = oldFilename.substring (0, 
            oldFilename.length () - LOG_FILENAME_EXTENSION.length ());
      }
      String nowStringName = "_resume_" + ClassqueUtility.getNowString() 
         + LOG_FILENAME_EXTENSION;
      // The local file keeps only the file name, placed under logFilenameBase, while the remote
      // name keeps the full old path.
      String localFilename = ClassqueUtility.getFileFromPath (oldFilename);
      File localFile = new File (logFilenameBase,
         localFilename + nowStringName);
      String remoteFilename = oldFilename + nowStringName;
      ClassqueUtility.setResumeFilename (remoteFilename);
      //------ create server state log
      ServerStateLog log = new ServerStateLog ();
      //------ open hard file and write log
      try {
         // Opening the shared stream here means handleAsynchronousTransfer finds it non-null and
         // writes to this resume file instead of creating one.
         logOutputStream = new DataOutputStream (
            new FileOutputStream (localFile, true));
         //---- engage immediately
         useLog = true;
         // Saving is on so the resumed session's lines can be read back with getSavedLogString.
         log.saveLogFlag = true;
         
         //---- generate log entry to describe teacher
         log.logNewTeacher (teacherId, "playback teacher " + teacherId,
            "dummy", false);
      }
      catch (Exception ex) {
         System.out.println ("Error making resume state log");
         // useLog is static, so a failure here turns off logging for every instance, and the
         // returned log records nothing.
         useLog = false;
      }
      return log;
   }

   //================= class methods =================
   public static String labelString (int type) {
      // Out-of-range types, including the -1 from tokenToType, map to "unknown" instead of
      // throwing.
      if (type < 0)  return "unknown";
      if (type >= STATE_TOKEN_LIST.length)  return "unknown";
      return STATE_TOKEN_LIST [type];
   }

   /**
    * Linear search over STATE_TOKEN_LIST; the index found is the type, so
    * labelString(tokenToType(t)) returns t for any listed token, and -1 marks an unlisted one.
    */
   public static int tokenToType (String s) {
      for (int i = 0; i < STATE_TOKEN_LIST.length; i++) {
         if (STATE_TOKEN_LIST [i].equals (s))  return i;
      }
      return -1;
   }

   /**
    * Each call reads the current time, so a reopened stream gets a new file name and earlier files
    * are not appended to.
    */
   private static File makeLogFile () {
      return new File (logFilenameBase,
         logFilenamePrefix + LOG_FILENAME_STATE
         + ClassqueUtility.getNowString ()
         + LOG_FILENAME_EXTENSION);
   }

   /**
    *  Set filename prefix.
    */
   public static void setFilenamePrefix (String s) {
      logFilenamePrefix = s;
   }

   /**
    *  Set saved state log, to be appended at given events.
    */
   public void setFixedStateLog (ArrayList<String> fixedStateLog) {
      this.fixedStateLog = fixedStateLog;
   }
   // Turn off logging.
   public void inhibit () {
      useLog = false;
   }

   public void logServerStart (boolean useEncryption, 
         String courseName, String startTime) {
      // Lines take the form token`number`payload`, and the encryption flag fills the number field
      // as 1 or 0.
      if (!useLog)  return;
      // encryption flag
      int id;
      if (useEncryption)  id = 1;
      else id = 0;
      logLineLocal ("serverStart`" + id + '`' 
                          + "2.00, August 15, 2011" + '`');
      if (courseName != null) {
         logLineLocal ("course`0`" + courseName + '`');
      }
      if (startTime != null) {
         logLineLocal ("start`0`" + startTime + '`');
      }
   }

   public static boolean checkValidStartStateLine (String s) {
      StateInfo info = StateInfo.makeFromString (s);
      if (info == null)  return false;
      // Accepts only a line whose parsed type is 0, the first token in STATE_TOKEN_LIST;
      // unparsable lines give false.
      if (info.type == 0)  return true;
      else return false;
   }


   public void logNewStudent (int seatNum, String username) {
      if (!useLog)  return;
      logLineLocal ("newStudent`" + seatNum + '`' + username + '`');
   }

   /* assistantFlag marks an assistant teacher.
    */
   public void logNewTeacher (int teacherId, String username, String challenge,
         boolean assistantFlag) {
      if (!useLog)  return;

      // Empty unless the teacher is an assistant, so the last field is either "true" or blank.
      String assistantString = "";
      if (assistantFlag) {
         assistantString = "true";
      }

      logLineLocal ("newTeacher`" + teacherId + '`' 
         + username + '`' + challenge + '`' + assistantString);
   }

   public void logTeacher (int teacherId, String s) {
      if (!useLog)  return;
      logLineLocal ("teacher`" + teacherId + '`' + '`' + s);
   }

   // teacherId is teacher who is becoming assistant
   public void logAssistant (int teacherId) {
      if (!useLog)  return;
      logLineLocal ("teacherassistant`" + teacherId + '`' + '`');
   }

   public void logStudent (String username, String s) {
      if (!useLog)  return;
      // Student events have no numeric id here, so -1 fills the number field and the username goes
      // in the third field.
      logLineLocal ("student`" + -1 + '`' + username + '`' + s);
   }

   public void logTeacherSignout (int teacherId) {
      if (!useLog)  return;
      logLineLocal ("teacherSignout`" + teacherId + '`' + '`');
   }

   public void logStudentSignout (String username) {
      if (!useLog)  return;
      logLineLocal ("studentSignout`" + -1 + '`' + username + '`');
   }

   // called for student currently logged in
   public void logStudentAlreadyLoggedIn (String username) {
      if (!useLog)  return;
      logLineLocal ("studentLoggedIn`" + -1 + '`' + username + '`');
   }

   /**
    * Drops one trailing delimiter first, so "a`b`1.05`" yields "1.05"; with no delimiter left the
    * result is an empty string.
    */
   private static String getLastToken (String s, char delim) {
      if (s.endsWith (delim + ""))  s = s.substring (0, s.length () - 1);
      int ind = s.lastIndexOf (delim);
      if (ind == -1)  return "";
      return s.substring (ind + 1);
   }

    /**
     * Add to the log of the fixed server state. Only if this state
     *    is for a problem version.
     */
   private void addToFixedState (String s, String versionOk) {
      // Does nothing until a non-empty fixed state log has been set.
      if (fixedStateLog == null)  
         return;

      // The header version is compared as a string: a header "serverStart`0`1.03`" yields "1.03",
      // which sorts before "1.04t", so the line is added; a version at or above the threshold adds
      // nothing.
      if (fixedStateLog.size () == 0)  
         return;

      // get version from header
      String logVersion = getLastToken (fixedStateLog.get (0), '`');
      // skip when the log version is not older than versionOk
      if (logVersion.compareTo (versionOk) >= 0)  
         return;

      // The new line reuses the first two backtick fields of the current last line, e.g. last line
      // "response`7`bob`..." and s "newSurvey`3`Quiz`" give "response`7`newSurvey`3`Quiz`"; a last
      // line with fewer than two backticks adds nothing.
      String lastLine = fixedStateLog.get (fixedStateLog.size () - 1);
      int ind = lastLine.indexOf ('`');
      if (ind == -1)  return;
      ind = lastLine.indexOf ('`', ind + 1);
      if (ind == -1)  return;

      fixedStateLog.add (lastLine.substring (0, ind + 1) + s);
   }

   public void logNewQuery (Query query) {
      String s = "newQuery`" + query.serialNumber + '`'
         + query.getName () + '`' + query.getSurveySerialNumber () + '`'
         + query.getSaveString () + '`';

      // The fixed state is updated before the useLog check, so it is kept even after inhibit or a
      // failed file open.
      addToFixedState (s, fixedOkVersion);
      if (!useLog)  return;

      logLineLocal (s);
   }


   public void logReview (int responseSerialNumber, int reviewSerialNumber, 
         String username, String review, int reviewerType, int reviewType,
         int correctionType, int grade) {

      // Review lines carry the response serial number in the number field and end with the grade.
      String s = "newReview`" + responseSerialNumber + '`' 
         + reviewSerialNumber + '`'
         + username + '`' + review + '`'
         + reviewerType + '`' + reviewType + '`' + correctionType + '`'
         + grade + '`';

      addToFixedState (s, fixedOkReviewVersion);
      if (!useLog)  return;

      logLineLocal (s);
   }

   public void logReviewEvaluation (int reviewSerialNumber, String username,
         int evaluationUserType, int value) {

      String s = "reviewEvaluation`" + reviewSerialNumber + '`'
         + username + '`' + evaluationUserType + '`' + value + '`';

      addToFixedState (s, fixedOkReviewVersion);
      if (!useLog)  return;

      logLineLocal (s);
   }

   public void logStudentResponse (int serialNumber, 
         int genericSerialNumber, String userName, String response, Query query) {

      String s = "response`" + query.serialNumber + '`'
         + userName + '`' + genericSerialNumber 
         + '`' + serialNumber + '`' + response + '`';

      addToFixedState (s, fixedOkVersion);
      if (!useLog)  return;

      logLineLocal (s);
   }

   public void logGenericResponse (int responseSn, Query query) {
      // Returns without logging anything, including to the fixed state, when the serial number has
      // no generic response.
      GenericResponse gResponse 
         = query.getGenericResponseFromSerialNumber (responseSn);
      if (gResponse == null) {
         System.out.println ("ServerStateLog cannot determine generic response");
         return;
      }

      String [] rList = gResponse.getResponseList (query.getResponseLabels ());
      // Layout is query serial, response serial, the label count n, then n label`position pairs,
      // e.g. labels A and B give "...`2`A`p`B`q`".
      String s = "genericResponse`" + query.serialNumber + '`'
         + responseSn
         + '`' + rList.length + '`';
      for (int i = 0; i < rList.length; i++) {
         s += rList [i] + '`' + query.getResponsePosition (rList [i]) + '`';
      }

      addToFixedState (s, fixedOkVersion);
      if (!useLog)  return;

      logLineLocal (s);
   }



public void logNewSurvey (int serialNumber, String surveyName) {
   String s = "newSurvey`" + serialNumber + '`' 
      + surveyName + '`';

   addToFixedState (s, fixedOkVersion);
   if (!useLog)  return;

   logLineLocal (s);
}




   /**
    * new File("") resolves canonically to the working directory, so for s = "" the base becomes a
    * logs folder in its parent directory.
    */
   private static void makeRelativeBase (String s) throws Exception {
      File file = new File (s);
      File canFile = file.getCanonicalFile ();
      File parent = canFile.getParentFile ();
      File base = new File (parent, logDirectory);
      logFilenameBase = base.toString ();
   }



   public void logMessageCreated (Message message) {
      String s = "messageCreated`" + message.serialNumber + '`'
         + message.senderNumber + '`' + message.text.replace ('\n', '`') + '`';
      addToFixedState (s, fixedOkVersion);
      if (!useLog)  return;

      logLineLocal (s);
   }


   // message has been sent to specified user number
   public void logMessageSent (Message message, String username,
         int studentNum) {
      String s = "messageSent`" + message.serialNumber + '`' 
         + username + '`' + studentNum + '`';

      addToFixedState (s, fixedOkVersion);
      if (!useLog)  return;

      logLineLocal (s);
   }


   // message added to pending list of specified student
   public void logMessagePending (Message message, String studentName) {
      String s = "messagePending`" + message.serialNumber + '`' 
         + studentName + '`';

      addToFixedState (s, fixedOkVersion);
      if (!useLog)  return;

      logLineLocal (s);
   }


   // queue line for asynchronous write to the log file
   private void logLineLocal (String s) {
      // Only queues the line; the file write is done by handleAsynchronousTransfer.
      transferThread.add(s);
   }

   public String getSavedLogString () {
      // Entries are joined with no separator; timestamped entries already end in CRLF.
      StringBuilder sb = new StringBuilder ();
      if (savedLog == null)  return null;

      for (int i = 0; i < savedLog.size (); i++) {
         sb.append (savedLog.get (i));
      }
      return sb.toString ();
   }

   public void logReset (String directory, String s) {
      // Clearing useRelativeBase keeps the given directory from being replaced when the next file
      // is opened.
      logFilenameBase = directory;
      useRelativeBase = false;
      // The reset marker is queued ahead of the start line.
      transferThread.add ("!!! RESETSTART !!!" + s + "!!! RESETEND !!!");
      logServerStart (false, null, null);
   }


   /**
    *  Close the current log file and write the given string to a new one.
    */
   public void resetLog (String s) {
      try {
         // Close errors are ignored since the stream is discarded either way.
         logOutputStream.close ();
      }
      catch (Exception ex) {
      }
      logOutputStream = null;

      // With the stream null, this call opens a new timestamped file and writes s as given, with
      // no time prefix or line ending added.
      handleAsynchronousTransfer (s, false);
   }


   /**
    *  Log the given share data.
    *  @param shareData is sharing state
    *  @param submitterName is submitting owner or updating user
    *  @param submitType is type of submission
    */
   public void logSubmitShare (ShareData shareData, String submitterName,
         int submitType) {
      System.out.println ("Log submit share now being debugged");

      // Share lines are not added to the fixed state log, unlike query and message lines.
      int shareSerialNumber = shareData.serialNumber;
      String shareName = shareData.name;
      String shareOwner = shareData.owner;
      String [] users = shareData.getUserList ();
      String content = shareData.getShareContents ();

      String s = "submitShare`" + shareSerialNumber + '`' + shareOwner + '`'
         + submitterName + '`' + shareName + '`' + submitType + '`'
         + userArrayToList (users) + '`' 
         + content.replace ('\n', '`');

      if (!useLog)  return;

      logLineLocal (s);
   }


   /**
    * Log a server shutdown and force flushing of the log.
    */
   public void logServerTerminate () {
      if (!useLog)  return;
      // Set before queueing, so the terminate line and all later writes are flushed.
      forceFlush = true;
      logLineLocal ("serverTerminate`" + 0  + "``\n");
   }

   private static String userArrayToList (String [] users) {
      StringBuilder sb = new StringBuilder ();
      // An empty array gives "[]", which userListToArray turns back into an empty list.
      if (users.length == 0) 
         return "[]";

      sb.append ("[");
      for (int i = 0; i < users.length - 1; i++) {
         sb.append (users [i] + ",");
      }
      sb.append (users [users.length - 1] + "]");
      return sb.toString ();
   }

   /** 
    * Get list of strings for sharing user list.
    */
   public static ArrayList<String> userListToArray (String s) {
      ArrayList<String> list = new ArrayList<String> ();
      // Input not enclosed in brackets yields an empty list rather than an error.
      if (!(s.startsWith ("[") && s.endsWith ("]")))  return list;
      s = s.substring (1, s.length () - 1);
      // StringTokenizer skips empty tokens, so "[]" gives no entries and "[a,,b]" gives a and b.
      StringTokenizer stk = new StringTokenizer (s, ",");
      while (stk.hasMoreTokens ()) {
         list.add (stk.nextToken ());
      }
      return list;
   }


   /**
    *  Asynchronously handle the transfer of the given string. If useTime
    *  is set, the system time is prepended to the string for write to the log.
    *  <br>
    *  This is used to force the log to a hard file.
    *  <br>
    *  Called by AsynchronousTransferThread.
    */
   @Override
   public void handleAsynchronousTransfer (String s, boolean useTime) {
      Date date = new Date ();
      long time = date.getTime ();
      // The timestamp prefix holds a readable date and the epoch milliseconds as two backtick
      // fields.
      String dateString = date.toString () + '`' + time;

      if (logOutputStream == null) {
         // Opens lazily on the first write after construction, resetLog or a failed write.
         try {
            if (useRelativeBase) {
               makeRelativeBase ("");
            }
            File fileBase = new File (logFilenameBase);
            fileBase.mkdirs ();
            File file = makeLogFile ();
            logOutputStream = new DataOutputStream (
               new FileOutputStream (file, true));

         }
         catch (Exception ex) {
            if (!ClassqueUtility.appletFlag) {
               System.out.println ("!!! Error creating server state log file");
            }
            // Turns off logging for all instances; this line is dropped.
            useLog = false;
            return;
         }
      }

      try {
         if (useTime) {
            // Only timestamped lines get a CRLF ending; untimed strings are written exactly as
            // passed.
            s = dateString + '`' + s + "\r\n";
         }

         if (saveLogFlag) {
            savedLog.add (s);
         }

         // getBytes uses the platform default charset.
         logOutputStream.write (s.getBytes ());
         if (forceFlush) {
            logOutputStream.flush ();
         }
      }
      catch (Exception ex) {
         // After a failed write the stream is dropped, so the next call opens a new file with a
         // new name; the failed line is not retried.
         try {
            logOutputStream.close ();
         }
         catch (Exception closeEx) {
         }
         logOutputStream = null;
      }
   }
}
