/*
 * Builds text, HTML and CSV Report objects for one of eight report types from a list of class
 * session logs. The constructor does all preparation up front. It picks student info from the
 * newest log that has any, merges every login seen in any log into one ordered roster, and totals
 * question and review counts. It also sorts the logs and makes a copy in display order. makeReport
 * then dispatches on the report type to one maker method and stamps each resulting Report with an
 * email address, distribution options, the default email domain and the formats to create. The
 * field usn is shared by all HTML builders and only ever grows, so each log section gets a
 * distinct anchor number that its index link can target.
 */
package edu.solrovex.cs.classque.reports;

import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ReportConfigurationValues;
import edu.solrovex.cs.classque.common.ReportMessages;
import edu.solrovex.cs.classque.common.StringGetter;
import edu.solrovex.cs.classque.common.TwoStrings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The REPORTTYPE_VALUES and REPORTTYPE_LONG_NAMES arrays used below are reached unqualified
 * through the implemented interface. Both are indexed by the report type number, for progress
 * messages, titles and output file prefixes.
 */
public class ReportMaker implements ReportConfigurationValues
{
    /**
     * Lower bound for nameFieldWidth. The longest name in the chosen student info can only raise
     * it.
     */
    private static int MINIMUM_NAME_FIELD_WIDTH = 25;
    
    /**
     * Ends with a form feed, so each student or log section in a text compendium starts on a new
     * page when printed, after a dashed rule.
     */
    private static final String LOG_SEPARATOR =
 "-------------------------------------------------------------------\n\f\n";


    private ReportCourseConfiguration courseConfig; 
    private ReportReportConfiguration reportConfig;
    private ReportDistributionOptions distributionOptions;

    /**
     * Never null after construction: it is an empty list when no log carries student info.
     */
    private ArrayList<ReportStudentInfo> sortedStudentInfo; // info from the most recent log with student info

    /**
     * Maps each username to the name shown in reports. Users found only in the logs map to their
     * own username.
     */
    private DisplayNameMap allKnownStudents; // all known students
    /**
     * Roster order for every report: students from sortedStudentInfo in that list's order, then
     * the remaining log logins sorted alphabetically.
     */
    private ArrayList<String> allUsernames;
    /**
     * Built only when the private compendium option is set and stays null otherwise. Private paths
     * that read it must therefore run only with that option on.
     */
    private ArrayList<String> allPrivateUsernames; // sorted
    
    /**
     * Width of the name column in text tables, set by setMaximumNameWidth.
     */
    private int nameFieldWidth;

    private int reportType;

    /**
     * This is the caller's list itself, and the constructor sorts it in place with ClassLog's
     * natural ordering.
     */
    private ArrayList<ClassLog> logs;
    /**
     * Holds the same logs as logs, reversed when the logOrder option is set. The attendance and
     * participation tables read this list.
     */
    private ArrayList<ClassLog> sLogs; // sorted logs

    /**
     * Class start as a fractional hour, or -1 when the course setting could not be turned into an
     * hour.
     */
    private double startHour;

    /**
     * Filled by fillCounts over every log, so totalClasses ends equal to the number of logs.
     */
    private int totalClasses;
    private int totalQuestions; // all questions
    private int totalGradedQuestions;
    private int totalFreeQuestions;
    private int totalGrade; // maximum possible sum of all grades.
    private int reviewCount; // total count of reviews of student answers.
    private int studentReviewCount; // total count of reviews of students' reviews
    
    private ReportMessages rMessages;
    private PrivacyMap privacyMap;
    
    private boolean createText;
    private boolean createHtml;
    private boolean createCsv;
    
    private String defaultEmailDomain; 
    
    /**
     * Incremented once per log section before that section's anchors are written, and never reset.
     * Anchor numbers therefore stay distinct across all reports this instance builds.
     */
    private int usn = 0; // unit sequence number used for html anchors

    /**
     * The order of the preparation calls below matters. makeSortedStudentInfo must run before
     * setMaximumNameWidth and makeAll, which both read sortedStudentInfo. privacyMap must exist
     * before makePrivateUsernames sorts by it.
     */
    public ReportMaker(int reportType,
   ReportCourseConfiguration courseConfig,
   ReportDistributionOptions distributionOptions,
   ReportReportConfiguration reportConfig,
   ArrayList<ClassLog> logs,
   ReportMessages rMessages,
   String htmlStyles,
   boolean createText, boolean createHtml, boolean createCsv)
    {
  this.reportType = reportType;
  this.courseConfig = courseConfig;
  this.reportConfig = reportConfig;
  this.distributionOptions = distributionOptions;
  this.logs = logs;
  this.rMessages = rMessages;
  
  this.createText = createText;
  this.createHtml = createHtml;
  this.createCsv = createCsv;
  
  // This is a static call, so the style block given here reaches Report before any report below is
  // built.
  Report.setHtmlHeader(htmlStyles);
  
  totalQuestions = 0;
  totalGradedQuestions = 0;
  totalFreeQuestions = 0;
  totalGrade = 0;
  totalClasses = 0;
  reviewCount = 0;
  // Choosing the student info first lets the name width and the roster both come from the same
  // log.
  makeSortedStudentInfo();
  setMaximumNameWidth();
  makeAll();
  privacyMap = new PrivacyMap();
  // allPrivateUsernames is built only when this option is on; private single log summaries and
  // private attendance lists read it.
  if (reportConfig.privateCompendium) { makePrivateUsernames(); }
  fillCounts();
  startHour = ClassqueUtility.hourStringToDouble(courseConfig.startHour);
  // -1 means the course start hour was not usable, in which case each log keeps its own class
  // hour.
  if (startHour != -1) 
  {
      for (int i = 0; i < logs.size(); i++)
    {
    logs.get(i).setClassHour(startHour);
    }
  }
  // Sorts the caller's list in place. Every later method, including the log indexes and sLogs,
  // sees this order.
  Collections.sort(logs);    
  sLogs = new ArrayList<ClassLog>();
  // With logOrder set, sLogs holds the sorted logs reversed. For example, sorted logs A, B, C
  // become C, B, A.
  if (reportConfig.logOrder)
  {
      for (int i = 0; i < logs.size(); i++)
      {
    sLogs.add(logs.get(logs.size() - i - 1));
      }
  } 
  else
  {
      for (int i = 0; i < logs.size(); i++)
      {
    sLogs.add(logs.get(i));
      }
  }
  // There is no break, so the last log in sLogs order with a non-null domain wins. The field stays
  // null when no log supplies one.
  for (int i = 0; i < sLogs.size(); i++)
  {
      if (sLogs.get(i).getDefaultDomain() != null)
      {
    defaultEmailDomain = sLogs.get(i).getDefaultDomain();
      }
  }
    }

    /**
     * Copies the roster and sorts the copy by each user's private name, so private listings come
     * out in private-name order instead of real-name order.
     */
    private void makePrivateUsernames()
    {
  Comparator<String> comparator = new PrivacyComparator(privacyMap);
  allPrivateUsernames = new ArrayList<String>();
  for (int i = 0; i < allUsernames.size(); i++)
  {
      allPrivateUsernames.add(allUsernames.get(i));      
  }
  Collections.sort(allPrivateUsernames,comparator);
    }


/**
 * Orders two usernames by comparing the strings the PrivacyMap returns for each of them.
 */
private class PrivacyComparator implements Comparator<String>
{
    private PrivacyMap map;
    public PrivacyComparator(PrivacyMap map)
    {
  this.map = map;
    }

    public int compare(String s1, String s2)
    {
  return map.get(s1).compareTo(map.get(s2));
    }
}


    /**
     * Picks the log that has student info and the greatest log start time. On a tie, the log
     * earlier in logs wins because the test is strictly greater. Falls back to an empty list so
     * later loops need no null check.
     */
    private void makeSortedStudentInfo()
    {
  ClassLog latest = null;
  for (ClassLog log : logs)
  {
    if (log.hasStudentInfo() &&
       (latest == null || log.getLogStartTime() > latest.getLogStartTime()))
    {
        latest = log;
    }
  }
  if (latest != null)
  {
      sortedStudentInfo = latest.getSortedStudentInfo();
  }
  else
  {
      sortedStudentInfo = new ArrayList<ReportStudentInfo>();
  }
    }

    /**
     * Example: with names of 18 and 31 characters the width becomes 31, and with none longer than
     * 25 it stays 25. Users found only in the logs are not measured here.
     */
    private void setMaximumNameWidth()
    {
  nameFieldWidth = MINIMUM_NAME_FIELD_WIDTH;
  for (ReportStudentInfo s : sortedStudentInfo)
  {
        nameFieldWidth = Math.max(nameFieldWidth,s.getStudentNameString().length());
  }
    }

    /**
     * Builds the roster in two stages. Listed students keep the student info order, and logins not
     * in that info are appended once each, alphabetically.
     */
    private void makeAll()
    {
  allUsernames = new ArrayList<String>();
  allKnownStudents = new DisplayNameMap();
  for (ReportStudentInfo s : sortedStudentInfo)
  {
      allUsernames.add(s.userName);
      allKnownStudents.put(s.userName,s.getStudentNameString());
  }
  
  ArrayList<String> others = new ArrayList<String>();
  
  for (ClassLog log : logs)
  {
      // The logs are read in the order given to the constructor, but the later alphabetical sort
      // makes that order irrelevant.
      ArrayList<String> logUsers = log.getStudentLogins();
      
      for (String s : logUsers)
      {
    // Both lists are checked, so a login seen in several logs, or already in the student info, is
    // added only once.
    if (!allUsernames.contains(s) && !others.contains(s))
    {
        others.add(s);
    }
      }
  }
  
  Collections.sort(others);
  for (String s : others)
  {
      allUsernames.add(s);
      // No display name is known for these users, so the username doubles as the name.
      allKnownStudents.put(s,s);
  }
    }
    
    
    /**
     * Sums the per-log counts once, in the constructor, for use in the participation summary
     * headings.
     */
    private void fillCounts()
    {
  for (ClassLog log : logs)
  {
        totalClasses++;
        totalQuestions += log.getNumberVisibleQuestions();
        totalGradedQuestions += log.getNumberGradedQuestions();
        totalFreeQuestions += log.getNumberFreeQuestions();
        totalGrade += log.getTotalGrade();
        reviewCount += log.getReviewCount();
        studentReviewCount += log.getStudentReviewCount();
  }
    }

    /**
     * Returns null when the report type has no maker or the maker found no logs. Otherwise it
     * finishes every Report with delivery data and returns the same list.
     */
    public ArrayList<Report> makeReport()
    {
  ArrayList<Report> list = makeReportLocal();
  if (list == null) 
  {
      return null;
  }


  for (int i = 0; i < list.size();i++)
  {
      // Email comes only from the chosen student info. A user found just in the logs falls back to
      // the username.
      String email = findStudentEmail(list.get(i).getUsername());
      if (email == null)
      {
    // backup plan is just to use the username
    email = list.get(i).getUsername();
      }
      if (email != null) list.get(i).setStudentEmail(email);
      list.get(i).setDistribution(distributionOptions);
      
        // Called even when defaultEmailDomain is null, which happens when no log supplies a
        // domain.
        list.get(i).fixEmailDomains(defaultEmailDomain);
      
      list.get(i).setCreate(createText,createHtml,createCsv);
  }
  return list;
    }
    
    /**
     * Linear search that returns the email of the first match, or null when the username is not in
     * the student info.
     */
    private String findStudentEmail(String username)
    {
  for (int i = 0; i < sortedStudentInfo.size(); i++)
  {
      if (sortedStudentInfo.get(i).userName.equals(username))
      {
    return sortedStudentInfo.get(i).email;
      }
  }
  return null;
    }
    
    /**
     * Lays the roster out as a table with indexWidth links per row. Each link targets
     * noBlanks(username), the same anchor the compendium sections write. Example with 7 users and
     * width 3: rows open at 0, 3 and 6 and close after 2 and 5. The last row then gets blank cells
     * for positions 7 and 8 before 9 is a multiple of 3.
     */
    private String makeStudentIndex(int indexWidth)
    {
  StringBuilder index = new StringBuilder();
  int size = allUsernames.size();
  
  index.append("<table class=\"index\">");
  for (int i = 0; i < allUsernames.size(); i++)
  {
      String username = allUsernames.get(i);
      String displayName = allKnownStudents.get(username);
      if (i % indexWidth == 0) 
      {
    index.append("<tr>");
      }
      index.append("<td><a href=\"#" + noBlanks(username) + "\">" + escapeHtml(displayName) + "</a></td>" );
      if ((i+1) % indexWidth == 0)
      {
    index.append("</tr>\n");
      }
  }
  // Pads the unfinished last row with empty cells. With an empty roster nothing is padded and only
  // an empty table is written.
  if (size % indexWidth != 0)
  {
      for (int i = size; i % indexWidth != 0; i++)
      {
    index.append("<td>&nbsp;</td>");
      }
      index.append("</tr>");
  }
  index.append("</table>\n");
  return index.toString();
    }
    
    
    /**
     * Uses the same layout as makeStudentIndex, but lists the sorted private names. It links to
     * noBlanks of the private name, which is the anchor the private compendium sections use, so no
     * real name appears in the index.
     */
    private String makePrivateStudentIndex(int indexWidth)
    {
  StringBuilder index = new StringBuilder();
  int size = allUsernames.size();
  ArrayList<String> privateNames = new ArrayList<String>();
  for (String s : allUsernames)
  {
      privateNames.add(privacyMap.get(s));
  }
  Collections.sort(privateNames);
  
  index.append("<table class=\"index\">");
  for (int i = 0; i < privateNames.size(); i++)
  {
      String name = privateNames.get(i);
      if (i % indexWidth == 0) 
      {
    index.append("<tr>");
      }
      index.append("<td><a href=\"#" + noBlanks(name) + "\">" + escapeHtml(name) + "</a></td>" );
      if ((i+1) % indexWidth == 0)
      {
    index.append("</tr>\n");
      }
  }
  if (size % indexWidth != 0)
  {
      for (int i = size; i % indexWidth != 0; i++)
      {
    index.append("<td>&nbsp;</td>");
      }
      index.append("</tr>");
  }
  
  index.append("</table>\n");
  return index.toString();
    }

 
    
    /**
     * Lists one link per log in the same order the caller will process them. Link i targets anchor
     * sn+1+i, which matches because callers pass the current usn and then increment it before
     * writing each log's anchor. Example: usn 4 and three logs give targets 5, 6 and 7, each
     * followed by the identifier.
     */
    private String makeLogIndex(int sn,String logIdentifier,boolean forwardFlag)
    {
  // A single log gets no index at all.
  if (logs.size() < 2) return "";
  StringBuilder index = new StringBuilder();
  
  index.append("<b>Log Index</b><table class=\"index\">");  
  for (int i = 0; i < logs.size(); i++)
  {
      ClassLog log;
      if (forwardFlag) 
      {
    log = logs.get(i);
      }
      else
      {
    log = logs.get(logs.size() - i - 1);
      }
      index.append("<tr><td><a href=\"#" + noBlanks((sn+1+i) + logIdentifier) + "\">" + getDateString(log.time) +
      "</a></td></tr>");
  }
  index.append("</table>");
  return index.toString();
    }
            
    /**
     * Dispatches on the report type number. An unknown number prints a notice and returns null,
     * which makeReport passes on.
     */
    private ArrayList<Report> makeReportLocal()
    {
      rMessages.update("\nRequest to make report of type " 
          + REPORTTYPE_VALUES[reportType]); 
        
      if (reportType == 0) return makeReportAttendanceSummary();
      if (reportType == 5) return makeReportIndividualAttendance();
      if (reportType == 7) return makeReportIndividualLog();
      if (reportType == 6) return makeReportIndividualParticipation();
      if (reportType == 1) return makeReportParticipationSummary();
      if (reportType == 2) return makeReportSingleLogSummary();
      if (reportType == 3) return makeReportQueryLog();
      if (reportType == 4) 
      {
    return makeReportReport();
      }
      System.out.println("Have not implemented " + reportType + " yet.");
      return null;
    }
    
    // if individual then one for each student
    // if compendium then one for entire set
    
    private ArrayList<Report>  makeReportIndividualParticipation()
    {
  // Local copies of the options. individual and compendium may both be on, giving single reports
  // plus a compendium in one call.
  boolean singleFlag = this.reportConfig.individual;
  boolean compendiumFlag = this.reportConfig.compendium;
  boolean privateCompendiumFlag = this.reportConfig.privateCompendium;
  boolean showReviewsFlag = this.reportConfig.showReviews;
  boolean showGradesFlag = this.reportConfig.showGrades;
      
  ArrayList<Report> reports = new ArrayList<Report>();
  String reportName = REPORTTYPE_VALUES[6];
  String longReportName = REPORTTYPE_LONG_NAMES[6];
  
  rMessages.update("Making Individual Participation, number of logs is " + logs.size());
  
  
  String courseTitle = courseConfig.courseTitle;
    
  StringBuilder compendiumContents = new StringBuilder(); // used if compendium flag is on
  StringBuilder compendiumContentsHtml = new StringBuilder(); // used if compendium flag is on
  
  // the two strings have the private name first, the report contents second
  ArrayList<TwoStrings> privateCompendiumContents = new ArrayList<TwoStrings>();
  ArrayList<TwoStrings> privateCompendiumContentsHtml = new ArrayList<TwoStrings>();
  
  String privateCompendiumHeader = null;
  String privateCompendiumHeaderHtml = null;
  
  String indexString = "";
  String privateIndexString = "";
  String compendiumHeader = "";
  String compendiumHeaderHtml = "";
  
  // The public index has three names per row and the private index four.
  if (compendiumFlag)
  {
      indexString = makeStudentIndex(3);
        }

  if (privateCompendiumFlag)
  {
      privateIndexString = makePrivateStudentIndex(4);
  }
  
  if (compendiumFlag) 
  {
      // Both headers count every roster entry and every log in sLogs.
      compendiumHeader = REPORTTYPE_LONG_NAMES[6] + " Compendium\n"
   + "Number of students: " + allUsernames.size() + "\n"
   + "Number of classes: " + sLogs.size() +  "\n";
      compendiumHeaderHtml = "<h2>" + REPORTTYPE_LONG_NAMES[6] + " Compendium" +
    "</h2><b>" + "Number of students: " + allUsernames.size() + 
    "<br/>\nNumber of classes: " + sLogs.size() + "</b>";
  }
  
  if (privateCompendiumFlag)
  {
      privateCompendiumHeader =
   REPORTTYPE_LONG_NAMES[6] + " Private Compendium" + "\n"
   + "Number of students: " + allUsernames.size() + "\n"
   + "Number of classes: " + sLogs.size() +  "\n";
      privateCompendiumHeaderHtml =
    "<h2>" + REPORTTYPE_LONG_NAMES[6] + " Private Compendium" +
    "</h2><b>" + 
    "\nNumber of students: " + allUsernames.size() + 
    "</br>\nNumber of classes: " + sLogs.size() + "</b>";
  }

  // Each student's summary is computed once and reused in up to three outputs: a single report,
  // the public compendium and the private compendium.
  for (String username : allUsernames)
  {    
      String fullName = allKnownStudents.get(username);
      String publicContents = 
   "Participation summary in " + courseTitle + " for " + fullName + "\n";
      String publicContentsHtml = 
    "<h2>Participation summary in " + courseTitle + " for " + escapeHtml(fullName) + "</h2>\n";           
      
      String individualContents = 
   getIndividualStudentParticipationString(
        username,showGradesFlag,showReviewsFlag);
      String individualContentsHtml = 
    getIndividualStudentParticipationStringHtml(
         username,showGradesFlag,showReviewsFlag);
      
      publicContents = publicContents + individualContents;
      publicContentsHtml = publicContentsHtml + individualContentsHtml;
      
      if (singleFlag) 
      {
        // single student
        Report r = new Report(6,true, longReportName + " for " + fullName, publicContents);
        r.setHtmlText(publicContentsHtml);
        r.setUsername(username);
        reports.add(r);
        // The newest log's file name supplies the base. Example: a_server_state_log_b.txt for user
        // u becomes the type prefix plus _a_u_b.txt. With 3 logs, -3 is then inserted before the
        // extension.
        String fn = getLastLogFilename(logs);
        fn = reportName + "_" + fn.replace("_server_state_log_", "_" + username + "_");
        fn = appendLogCount(fn,logs.size());
        r.setOutputFileName(fn);        
      } 
      if (compendiumFlag)
      {
    // This anchor matches the link from makeStudentIndex, so the index jumps to this student's
    // section.
    compendiumContentsHtml.append("<a name=\"" + noBlanks(username) + "\"></a>\n");
    compendiumContentsHtml.append("<hr/>\n");
    compendiumContentsHtml.append(publicContentsHtml);
    compendiumContents.append("\n" + LOG_SEPARATOR + "\n");
    compendiumContents.append(publicContents);
      }

      if (privateCompendiumFlag)
      {
    // Only the private name appears here, in the heading and in the anchor, so the private
    // compendium carries no real names. The anchor matches the link from makePrivateStudentIndex.
    String uname = privacyMap.get(username);
    privateCompendiumContents.add(
      new TwoStrings(uname,"Participation summary in " + 
         courseTitle + " for " + uname + "\n" + individualContents));

    privateCompendiumContentsHtml.add(
      new TwoStrings(uname,"<a name=\"" + noBlanks(uname) + "\"></a>\n<h2>" + 
         "Participation summary in " + 
         courseTitle + " for " + escapeHtml(uname) + "</h2>" + individualContentsHtml));

      }
  }

  if (compendiumFlag) 
  {
      Report r = new Report(6,false, longReportName + " Compendium",
       compendiumHeader + compendiumContents.toString());
      r.setHtmlText(compendiumHeaderHtml + indexString +
      compendiumContentsHtml.toString());
      String fn = getLastLogFilename(logs);
      fn = reportName + "Compendium_" + fn.replace("_server_state_log_", "_");
      fn = appendLogCount(fn,logs.size());
      r.setOutputFileName(fn);
      reports.add(r);
  } 
  if (privateCompendiumFlag)
  {
      // Sorted after the loop, so private sections follow TwoStrings order instead of roster
      // order. The text and HTML lists are sorted separately but are built from the same names.
      Collections.sort(privateCompendiumContents);
      Collections.sort(privateCompendiumContentsHtml);
      
      StringBuilder sb = new StringBuilder();
      for (TwoStrings s2 : privateCompendiumContents)
      {
          // Each private section is preceded by LOG_SEPARATOR, which starts it on a new printed
          // page.
          sb.append(LOG_SEPARATOR + s2.s2);
      }
      Report r = new Report(6,false, longReportName + " Private Compendium",
       privateCompendiumHeader + sb.toString());

      sb = new StringBuilder();
      for (TwoStrings s2 : privateCompendiumContentsHtml)
      {
    sb.append("<hr/>\n" + s2.s2);
      }
      r.setHtmlText(privateCompendiumHeaderHtml + 
         privateIndexString + sb.toString());

      String fn = getLastLogFilename(logs);
      fn = reportName + "PrivateCompendium_" + fn.replace("_server_state_log_", "_");
      fn = appendLogCount(fn,logs.size());
      r.setOutputFileName(fn);
      reports.add(r);
      
  }
  
  return reports;      
    }
            
    /**
     * Builds the per-log rows first while summing totals, then builds the heading that needs those
     * totals. It returns heading, rows and a blank line in that order. Percent is passed as a
     * pair: 7 of 10 points gives 700 and 10 to twoPlacesFraction.
     */
    private String getIndividualStudentParticipationString(
   String username,
   boolean showGrades,
   boolean showReviews)
    {
  // totalQuestions here is a local that hides the field of the same name. It sums
  // getNumberQuestions over sLogs, while the field sums visible questions.
  int totalLogs = sLogs.size();
  int logsSignedIn = 0;
  int logsLate = 0;
  int totalQuestions = 0;
  int questionsAnswered = 0;
  int totalPoints = 0;
  int totalReviews = 0;
  
  int logTotalPoints = 0;
  
  StringBuilder sb = new StringBuilder();

  for (ClassLog log : sLogs)
  {
      questionsAnswered += log.getNumberQuestionsAnswered(username);
      totalQuestions += log.getNumberQuestions();
      totalPoints += log.getTotalGrade();
      totalReviews += log.getReviewCount(username);
      logTotalPoints += log.getTotalGrade(username);
      
      String dateString = ReportUtility.getMediumDateString(log.time);
      sb.append(ClassqueUtility.padLeft(dateString,12));
      if (log.getSignedIn(username)) logsSignedIn++;
      if (log.isLate(username)) logsLate++;
      sb.append(padRight("" + log.getNumberAnswered(username),8) +
        padRight("" + log.getNumberQuestions(),8));
      // Optional columns are appended in the same order as in the heading built below, Points and
      // Percent then Reviews, so values line up under their titles.
      if (showGrades)
      {
                sb.append(padRight("" + log.getTotalGrade(username),8) +
          padRight(ClassqueUtility.twoPlacesFraction(
         100 * log.getTotalGrade(username),log.getTotalGrade()),8));
      } 
      if (showReviews)
      {
    sb.append(padRight("" + log.getReviewCount(username),8));
      }
      sb.append("\n");
  }       
  // The dashed rule gets extra segments only for the optional columns that are shown.
  sb.append("--------        ----    ----");
  if (showGrades) sb.append("    ----  ------");       
  if (showReviews) sb.append("     ---");
  sb.append("\n");
  sb.append(padLeft("totals",12));
  sb.append(padRight(questionsAnswered,8) +
      padRight(totalQuestions,8));
      if (showGrades)
      {
          sb.append(padRight(logTotalPoints,8) +
              padRight(ClassqueUtility.twoPlacesFraction
         (100 * logTotalPoints,totalPoints),8));
      } 
      
      if (showReviews)
      {
    sb.append(padRight(totalReviews,8));
      }

      sb.append("\n");
      // Summary lines use a 17-wide label column and a 9-wide value column.
      int colWidth = 17;
      int valWidth = 9;
  String header = 
      padLeft("Total days:",colWidth) + padRight(totalLogs,valWidth) + "\n" +
      padLeft("Days signed in:",colWidth) + padRight(logsSignedIn,valWidth) + "\n" +
      padLeft("Days late:",colWidth) + padRight(logsLate,valWidth) + "\n" +
      padLeft("Total questions:",colWidth) + padRight(totalQuestions,valWidth) + "\n" +
      padLeft("Answered:",colWidth) + padRight(questionsAnswered,valWidth) + "\n";
      if (showGrades)
      {
    header = header +
        padLeft("Points:",colWidth) + 
        padRight((logTotalPoints + "/" + totalPoints),valWidth) + "\n";
      }
      if (showReviews)
      {
    header = header +
         padLeft("Reviews:",colWidth) + padRight(totalReviews,valWidth) + "\n";
      }
      
      header = header + "\n\n";
      // Column titles use the same widths as the rows: 12 for the date and 8 for each count.
      header = header + padLeft("Date:",12) + padRight("Answered",8) + padRight("Total",8);
      if (showGrades)
      {
    header = header + padRight("Points",8) + padRight("Percent",8);
      }
      if (showReviews)
      {
    header = header + padRight("Reviews",8);
      }
      header = header + "\n";
      
      return header + sb.toString() + "\n";    
    }
    
    /**
     * Needs two passes over sLogs because the HTML puts the summary table above the per-log table,
     * and that summary needs the totals before any row is written.
     */
    private String getIndividualStudentParticipationStringHtml(
   String username,
   boolean showGrades,
   boolean showReviews)
    {
  int totalLogs = sLogs.size();
  int logsSignedIn = 0;
  int logsLate = 0;
  int totalQuestions = 0;
  int questionsAnswered = 0;
  int totalPoints = 0;
  int totalReviews = 0;
  
  int logTotalPoints = 0;
  
  StringBuilder sb = new StringBuilder();

  
  // The first pass only counts, so each total is final before the summary table below is written.
  for (ClassLog log : sLogs)
  {
      questionsAnswered += log.getNumberQuestionsAnswered(username);
      totalQuestions += log.getNumberQuestions();
      totalPoints += log.getTotalGrade();
      totalReviews += log.getReviewCount(username);
      logTotalPoints += log.getTotalGrade(username);
      if (log.getSignedIn(username)) logsSignedIn++;
      if (log.isLate(username)) logsLate++;
  } 
  
  sb.append("<table class=\"individualparticipationheading\">\n");
  sb.append("<tr><td>Total days:</td><td>" + totalLogs + "</td></tr>\n");
  sb.append("<tr><td>Days signed in:</td><td>" + logsSignedIn + "</td></tr>\n");
  sb.append("<tr><td>Days late:</td><td>" + logsLate + "</td></tr>\n");
  sb.append("<tr><td>Total questions:</td><td>" + totalQuestions + "</td></tr>\n");
  sb.append("<tr><td>Answered:</td><td>" + questionsAnswered + "</td></tr>\n");
      if (showGrades)
      {
              sb.append("<tr><td>Points:</td><td>" + 
        (logTotalPoints + "/" + totalPoints) + "</td></tr>\n");
      }
      if (showReviews)
      {
        sb.append("<tr><td>Reviews:</td><td>" + totalReviews + "</td></tr>\n");
      }
  sb.append("</table>\n");
  sb.append("<br/>\n");
  sb.append("<table class=\"individualparticipation\">\n");
  sb.append("<tr><td>Date</td><td>Answered</td><td>Total</td>");
  if (showGrades)
  {
      sb.append("<td>Points</td><td>Percent</td>");
  }
      if (showReviews)
      {
    sb.append("<td>Reviews</td>");
      }
  sb.append("</tr>\n");
  // The second pass writes one row per log in sLogs order, with the same optional columns as the
  // header row above it.
  for (ClassLog log : sLogs)
  {
      String dateString = ReportUtility.getMediumDateString(log.time);
      sb.append("<tr><td>" + dateString);
      sb.append("</td><td align=\"right\">" + 
        log.getNumberAnswered(username) + "</td><td align=\"right\">" + 
        log.getNumberQuestions() + "</td>");
      if (showGrades)
      {
                sb.append("<td align=\"right\">" +
              log.getTotalGrade(username) + "</td><td align=\"right\">" + 
          ClassqueUtility.twoPlacesFraction(
            100 * log.getTotalGrade(username),log.getTotalGrade())+ "</td>");
      } 
      if (showReviews)
      {
        sb.append("<td align=\"right\">" +
        log.getReviewCount(username) + "</td>");
      }
      sb.append("</tr>\n");
  }       
  sb.append("<tr><td>totals</td><td align=\"right\">" +
        questionsAnswered + "</td><td align=\"right\">" +
        totalQuestions + "</td>");
  if (showGrades)
  {
      sb.append("<td align=\"right\">" +
            logTotalPoints + "</td><td align=\"right\">" + 
          ClassqueUtility.twoPlacesFraction
          (100 * logTotalPoints,totalPoints) + "</td>");
  } 
      if (showReviews)
      { 
        sb.append("<td align=\"right\">" + totalReviews + "</td>");
      }
      sb.append("</tr></table>\n");
    
    return sb.toString();
    }

    /**
     * These overloads let int and String values pad through the same ClassqueUtility helpers, so
     * text columns line up.
     */
    private static String padRight(int n, int m) 
    {
  return ClassqueUtility.padRight("" + n,m);
    }

private static String padLeft(String s, int n)
    {
  return ClassqueUtility.padLeft(s,n);
    }

private static String padRight(String s, int n)
    {
  return ClassqueUtility.padRight(s,n);
    }


    /**
     * The logOrder option is reused as the sort switch. When it is set, rows are ordered by points
     * descending, otherwise they keep roster order.
     */
    private ArrayList<Report> makeReportParticipationSummary()
    {
  boolean sortByPoints = this.reportConfig.logOrder;
  boolean showReviewsFlag = this.reportConfig.showReviews;
  boolean showGradesFlag = this.reportConfig.showGrades;
  
      ArrayList<Report> reports = new ArrayList<Report>();
      String reportName = REPORTTYPE_VALUES[1];
      String longReportName = REPORTTYPE_LONG_NAMES[1];
      
      rMessages.update("Making Participation Summary, number of logs is " + logs.size()); 
      
      // compendium not allowed for this one.
      
      int fieldWidth = Math.max(ReportUtility.NAME_FIELD_WIDTH,nameFieldWidth) + 2;
      
      ArrayList<ParticipationSummaryData> data = new ArrayList<ParticipationSummaryData>();
      
      StringBuilder buf = new StringBuilder();
      
      buf.append("Participation Summary for " + courseConfig.courseTitle + "\n\n");
      // Heading counts come from fillCounts and cover every log, not just those any one student
      // attended.
      buf.append("Total classes:             " + padRight(totalClasses,5) + "\n");
      buf.append("Total questions:           " + padRight(totalQuestions,5) + "\n");
      if (showGradesFlag)
      {
          buf.append("Graded questions:          " + padRight(totalGradedQuestions,5) + "\n");
          buf.append("Free questions:            " + padRight(totalFreeQuestions,5) + "\n");
          buf.append("Maximum Grade:             " + padRight(totalGrade,5) + "\n");
      }
      if (showReviewsFlag)
      {
    buf.append("Number of reviews:         " + padRight(reviewCount,5) + "\n");
    buf.append("Number of student reviews: " + padRight(studentReviewCount,5) + "\n");
      }
      // get rid of the grades if there were never any points.
      if (totalGradedQuestions + totalFreeQuestions == 0)
      {
    // The heading above already printed the grade and review totals from the configured flags, so
    // only the table columns are dropped. Example: no graded and no free questions hides Points
    // and Percent even when showGrades is set.
    showGradesFlag = false;
      }
      if (studentReviewCount == 0)
      {
    // Review columns depend on studentReviewCount alone, not on reviewCount.
    showReviewsFlag = false;
      }
      buf.append("\n" + ClassqueUtility.padLeft("Name",fieldWidth));
      buf.append("  Att   Ans");
      if (showGradesFlag) buf.append(" Points Percent");
      if (showReviewsFlag) buf.append(" Reviews");
      buf.append("\n");
      // Each entry re-reads every log for its user, so the text, HTML and CSV versions each repeat
      // this work.
      for (String username : allUsernames)
      {
    data.add(new ParticipationSummaryData(username,showGradesFlag,showReviewsFlag));
      }
      if (sortByPoints)
      {
    Collections.sort(data);
      }
      for (ParticipationSummaryData entry : data)
      {
    buf.append(entry.getTableEntry(fieldWidth,totalGrade));
      }
      
      buf.append("\n");
      
      // One report holds all three formats. The HTML and CSV strings are built below under the
      // same suppression and sorting rules, so their rows come out in the same order.
      Report r = new Report(1,false,longReportName, buf.toString());
      reports.add(r);
      String fn = getLastLogFilename(logs);
      fn = reportName + "_" + fn.replace("_server_state_log_", "_");
      fn = appendLogCount(fn,logs.size());
      r.setOutputFileName(fn);
      
      r.setHtmlText(makeParticipationSummaryHtmlString());
      r.setCsvText(makeParticipationSummaryCsvString());

      return reports;      
    }
    
    
    /**
     * Repeats the text version's logic for HTML, with the same flag suppression and the same sort,
     * so rows appear in the same order as in the text table.
     */
    private String makeParticipationSummaryHtmlString()
    {
  boolean sortByPoints = this.reportConfig.logOrder;
  boolean showReviewsFlag = this.reportConfig.showReviews;
  boolean showGradesFlag = this.reportConfig.showGrades;

  rMessages.update("Making Participation Summary, number of logs is " + logs.size()); 
  
      ArrayList<ParticipationSummaryData> data = new ArrayList<ParticipationSummaryData>();
      
      StringBuilder buf = new StringBuilder();
      
      buf.append("<h2>Participation Summary for " + courseConfig.courseTitle + "</h2>");
      buf.append("<table class=\"participationsummaryheading\">");

      buf.append("<tr><td>Total classes</td><td align=\"right\">" +
           totalClasses + "</td></tr>\n");
      buf.append("<tr><td>Total questions</td><td align=\"right\">" + 
           totalQuestions + "</td></tr>\n");
      if (showGradesFlag)
      {
          buf.append("<tr><td>Graded questions</td><td align=\"right\">" + 
         totalGradedQuestions + 
         "</td></tr>\n");
          buf.append("<tr><td>Free questions</td><td align=\"right\">" + 
         totalFreeQuestions + "</td></tr>\n");
          buf.append("<tr><td>Maximum Grade</td><td align=\"right\">" + 
         totalGrade + "</td></tr>\n");
      }
      if (showReviewsFlag)
      {
    buf.append("<tr><td>Number of reviews</td><td align=\"right\">" +
         reviewCount + "</td></tr>\n");
    buf.append("<tr><td>Number of student reviews</td><td align=\"right\">" + 
         studentReviewCount + "</td></tr>\n");
      }
      buf.append("</table>\n<br/><table class=\"participationsummary\">\n");
      // get rid of the grades if there were never any points.
      if (totalGradedQuestions + totalFreeQuestions == 0)
      {
    showGradesFlag = false;
      }
      if (studentReviewCount == 0)
      {
    showReviewsFlag = false;
      }
      buf.append("<tr><td><b>Name</b></td>");
      buf.append("<td><b>Attended</b></td><td><b>Answers</b></td>");
      if (showGradesFlag) 
      {
          buf.append("<td><b>Points</b></td><td><b>Percent</b></td>");
      }
      if (showReviewsFlag)
      {
    buf.append("<td><b>Reviews</b></td>");
      }
      buf.append("</tr>\n");
      for (String username : allUsernames)
      {
    data.add(new ParticipationSummaryData(
                                username,
                showGradesFlag,
                showReviewsFlag));
      }
      if (sortByPoints)
      {
    Collections.sort(data);
      }
      for (ParticipationSummaryData entry : data)
      {
    buf.append(entry.getTableEntryHtml(totalGrade));
      }
      
      buf.append("</table>\n");
      
      return buf.toString();
    }

    
    /**
     * Writes heading rows as label,value pairs, then a blank line and a header row whose name area
     * spans two cells, Name and an empty cell, because getTableEntryCsv always fills two cells for
     * the name.
     */
    private String makeParticipationSummaryCsvString()
    {

  boolean sortByPoints = this.reportConfig.logOrder;
  boolean showReviewsFlag = this.reportConfig.showReviews;
  boolean showGradesFlag = this.reportConfig.showGrades;


  rMessages.update("Making Participation Summary CSV, number of logs is " + logs.size()); 
  
      ArrayList<ParticipationSummaryData> data = new ArrayList<ParticipationSummaryData>();
      
      StringBuilder buf = new StringBuilder();
      
      buf.append("Total classes:,"+ totalClasses + "\n");
      buf.append("Total questions:," + totalQuestions + "\n");
      if (showGradesFlag)
      {
    buf.append("Graded questions:," + totalGradedQuestions + "\n");
    buf.append("Free questions:," + totalFreeQuestions + "\n");
    buf.append("Maximum Grade:," + totalGrade + "\n");
      }
      if (showReviewsFlag)
      {
    buf.append("Number of reviews:," + reviewCount + "\n");
    buf.append("Number of student reviews:," + studentReviewCount + "\n");
      }
      // get rid of the grades if there were never any points.
      if (totalGradedQuestions + totalFreeQuestions == 0)
      {
    showGradesFlag = false;
      }
      if (studentReviewCount == 0)
      {
    showReviewsFlag = false;
      }
      buf.append("\n\nName,,Att,Ans");
      if (showGradesFlag) buf.append(",Points,Percent");
      if (showReviewsFlag) buf.append(",Reviews");
      buf.append("\n");
      for (String username : allUsernames)
      {
    data.add(new ParticipationSummaryData(username,showGradesFlag,showReviewsFlag));
      }
      if (sortByPoints)
      {
    Collections.sort(data);
      }
      for (ParticipationSummaryData entry : data)
      {
    buf.append(entry.getTableEntryCsv(totalGrade));
      }
      
      buf.append("\n");
      
      // Prints the CSV length to standard output on every call.
      System.out.println("cvs report has size " + buf.toString().length());    
      return buf.toString();
    }
    
    
/**
 * One row of the participation summary. The constructor does all the counting over every log, so
 * it must be built only after the roster and the flags are final.
 */
private class ParticipationSummaryData implements Comparable<ParticipationSummaryData>
{
    private String username; 
    private String displayName;
    private int classesAttended = 0;
    private int questionsAnswered = 0;
    private int points = 0;
    private int reviews = 0;
    
    private boolean showGrades;
    private boolean showReviews;
    
    public ParticipationSummaryData(String username,boolean showGrades, boolean showReviews)
    {
        this.showGrades = showGrades;
        this.showReviews = showReviews;
        this.username = username;
        // Reads the enclosing ReportMaker's allKnownStudents and logs, which is why this is an
        // inner class and not a static one.
        displayName = allKnownStudents.get(username);
        for (ClassLog log : logs)
        {
            if (log.getSignedIn(username)) classesAttended++;
            questionsAnswered += log.getNumberAnswered(username);
            // Points and reviews stay zero when their flags are off, so sorting then falls back to
            // username order.
            if (showGrades) points += log.getTotalGrade(username);
            if (showReviews) reviews += log.getReviewCount(username);
        }
    }
    
    /**
     * Percent passes 100 times the points together with the overall maximum. Example: 45 points
     * out of 60 gives 4500 and 60.
     */
    public String getTableEntry(int fieldWidth,int totalPoints)
    {
  String s = ReportMaker.padLeft(displayName,fieldWidth) + 
      ReportMaker.padRight(classesAttended,5) + 
      ReportMaker.padRight(questionsAnswered,5);
  if (showGrades) s += 
      ReportMaker.padRight(points,8) +
      ReportMaker.padRight(
    ClassqueUtility.twoPlacesFraction(100 * points,totalPoints),8);
  if (showReviews)
  {
      s += ReportMaker.padRight(reviews,8);
  }
  return s + "\n";
    }


    public String getTableEntryCsv(int totalPoints)
    {
  String name = displayName;
  // A display name with no comma gets one appended, so every name fills two CSV cells. Example:
  // "Last, First" splits into "Last" and " First", while "user1" becomes "user1" and an empty
  // cell.
  if (name.indexOf(",") == -1) name += ",";
  
  String s = name + "," + 
            classesAttended + "," + 
            questionsAnswered;

        if (showGrades) s += 
           "," + points + 
           "," + ClassqueUtility.twoPlacesFraction(100 * points,totalPoints);
        if (showReviews)
        {
      s += "," + reviews;
        }
  return s + "\n";
    }
    
    public String getTableEntryHtml(int totalPoints)
    {
  String s = "<tr><td>" + escapeHtml(displayName) + "</td><td align=\"right\">" + 
      classesAttended + "</td><td align=\"right\">" + 
      questionsAnswered + "</td>";
  if (showGrades)
  {                
      s += "<td align=\"right\">" + points + "</td><td align=\"right\">" + 
    ClassqueUtility.twoPlacesFraction(100 * points,totalPoints) + "</td>";
  }
  if (showReviews)
  {
      s += "<td align=\"right\">" + reviews + "</td>";
  }
  return s + "</tr>\n";
    }
    
    /**
     * Orders by points descending, then username ascending. Example: 12 points against 9 gives 9 -
     * 12 = -3, so the 12-point student comes first. Equal points fall back to the username.
     */
    public int compareTo(ParticipationSummaryData other)
    {
  if (this.points != other.points)
  {
      return other.points - this.points;
  }
  return this.username.compareTo(other.username);
    }
}


        
    /**
     * Wraps the accumulated message text in a report. The HTML version escapes it inside a pre
     * block so its line layout and any angle brackets survive.
     */
    private ArrayList<Report> makeReportReport()
    {
        String reportName = REPORTTYPE_VALUES[4];
        String longReportName = REPORTTYPE_LONG_NAMES[4];
        ArrayList<Report> reports = new ArrayList<Report>();
        String contents = rMessages.getGlobalMsg();
        Report r = new Report(4,false,longReportName,contents);
        r.setHtmlText("<pre>" + escapeHtml(contents) + "</pre>");
        String fn = getLastLogFilename(logs);
        fn = reportName + "_" + fn.replace("_server_state_log_", "_");
        fn = appendLogCount(fn,logs.size());
        r.setOutputFileName(fn);
        reports.add(r);
        return reports;
    }
    
    
    
    /**
     * Returns null when there are no logs. The table helpers receive sLogs, so column order
     * follows the logOrder option.
     */
    private ArrayList<Report> makeReportAttendanceSummary()
    {
  ArrayList<Report> reports = new ArrayList<Report>();

  rMessages.update("Making Attendance Summary, number of logs is " + logs.size()); 
  
  String reportName = REPORTTYPE_VALUES[0];
  String longReportName = REPORTTYPE_LONG_NAMES[0];
  
      if (logs.size() == 0) 
      {
    return null;
      }

      // Falls back to the first log that knows its class hour. If none does, the field stays -1.
      if (startHour == -1) startHour = findStartHour(logs); 
      
      String reportString = "Attendance for " + 
     courseConfig.courseTitle + "\n" + 
     ReportUtility.getClassAttendanceTable(sLogs,allUsernames,allKnownStudents) + "\n";
      Report report = new Report(0,false,longReportName, reportString);
      
      String fn = getLastLogFilename(logs);
      fn = reportName + "_" + fn.replace("_server_state_log_", "_");
      fn = appendLogCount(fn,logs.size());
      report.setOutputFileName(fn);
      
      reportString = "<b>Attendance for " + 
     courseConfig.courseTitle + 
     "</b>\n" + 
     ReportUtility.getClassAttendanceTableHtml(sLogs,allUsernames,allKnownStudents);
      report.setHtmlText(reportString);
      
      reportString = ReportUtility.getCsvClassAttendanceTable(sLogs,allUsernames,allKnownStudents) + "\n";
      report.setCsvText(reportString);
      
      reports.add(report);
      return reports;
    }
    
    /**
     * Returns the class hour of the first log in list order whose hour is not -1. It returns -1
     * when the list is null or no log has an hour.
     */
    private double findStartHour(ArrayList<ClassLog> logs)
    {
  if (logs == null) return -1;
  for (int i = 0; i < logs.size(); i++)
  {
      if (logs.get(i).getClassHour() != -1) return logs.get(i).getClassHour();
  }
  return -1;
    }
    
    /**
     * Builds one report per student when individual is set and a compendium when compendium is
     * set. Both can come out of one call, or neither.
     */
    private ArrayList<Report> makeReportIndividualAttendance()
    {       
  ArrayList<Report> reports = new ArrayList<Report>();
  
  
  if (logs.size() == 0) 
  {
      return null;
  }


  boolean singleFlag = this.reportConfig.individual;
  boolean compendiumFlag = this.reportConfig.compendium;
  StringBuilder compendium = new StringBuilder();
  StringBuilder compendiumHtml = new StringBuilder();
    
  rMessages.update("Making Individual Attendance Report, number of logs is " + logs.size()); 
        
  String fn = getLastLogFilename(logs);
  int individualCount = 0;    

        String indexString = "";
        // Built whether or not a compendium is requested, though only the compendium uses it.
        indexString = makeStudentIndex(3);
        
        
      for (String username : allUsernames)
      {
    String displayName = allKnownStudents.get(username);
    
            // Both versions come from ReportUtility and read sLogs, so the per-log lines follow
            // the logOrder option.
            String reportHtmlString = ReportUtility.getIndividualStudentAttendanceStringHtml(
        courseConfig.courseTitle,username,displayName,sLogs);
      
    String reportString = ReportUtility.getIndividualStudentAttendanceString(
        courseConfig.courseTitle,username,displayName,sLogs);
    
    String thisFn;
          
    String longReportName = REPORTTYPE_LONG_NAMES[5] + " for " + displayName;

    // Counts every roster entry, so it ends equal to allUsernames.size().
    individualCount++;

    if (compendiumFlag)
    {
        // This anchor matches the link from makeStudentIndex built above.
        compendiumHtml.append("<a name=\"" + noBlanks(username) + "\"></a>\n");
        compendiumHtml.append("<br/>\n<hr/>\n" + reportHtmlString);
        compendium.append(("\n"
             + LOG_SEPARATOR
             + "\n" + reportString));
    }
    
    if (singleFlag) 
    {
        Report report = 
      new Report(5,true, longReportName, reportString);
        // Example: base a_server_state_log_b.txt for user u becomes the type prefix plus
        // _a_u_b.txt. With N logs and N above 1, -N is then inserted before the extension.
        thisFn = fn.replace(
       "_server_state_log_","_" + username + "_");
        thisFn = REPORTTYPE_VALUES[5] + "_" + thisFn;
        thisFn = appendLogCount(thisFn,sLogs.size());

        report.setOutputFileName(thisFn);
        report.setUsername(username);
        report.setHtmlText(reportHtmlString);
        reports.add(report);
    }        
      }

        if (compendiumFlag)
        {
      // The header count uses individualCount, which counts every roster entry.
      String longName = REPORTTYPE_LONG_NAMES[5] + " Compendium";
            String s = longName + "\n" +
                        "Number of students: " + individualCount + "\n" +
      "Number of classes: " + sLogs.size() + "\n" + compendium.toString();
            Report r = new Report(5,false,longName,s);
      String fnHtml = "<h2>" + longName + "</h2>" +
                "<b>Number of students: " + individualCount +
                "<br/>\nNumber of classes: " + sLogs.size() + "</b><br/>\n" +
                indexString + 
                compendiumHtml.toString();
            r.setHtmlText(fnHtml);
      String thisFn = REPORTTYPE_VALUES[5];
      thisFn += "_Compendium_" + fn.replace("_server_state_log_", "_");
      thisFn = appendLogCount(thisFn,logs.size());
      r.setOutputFileName(thisFn);
            reports.add(r);
        }       
  
  return reports;
    }
    
    
    /**
     * Makes the normal single log summaries. When privateCompendium is set, it then runs a second
     * pass that builds only a private compendium and appends that report. The second pass
     * continues usn from where the first stopped, so its anchors get new numbers.
     */
    private ArrayList<Report> makeReportSingleLogSummary()
    {
  ArrayList<Report> list = makeReportSingleLogSummary(false);
  if (!reportConfig.privateCompendium) return list;
  System.out.println("Must add private compendium to list");
  ArrayList<Report> list1 = makeReportSingleLogSummary(true);
  // The private pass forces single reports off and the compendium on, so it should return exactly
  // one report. Anything else is printed as a warning and only the public list is returned.
  if (list1.size() != 1)
  {
      System.out.println("Warning: private compendium list should have size 1");
      return list;
  }
  list.add(list1.get(0));
  return list;
    }
    
    
// builds the plain text heading of a single log summary
    private String getSingleLogSummaryHeading(ClassLog log)
    {
  StringBuilder sb = new StringBuilder();
  String dateString = getDateString(log.time);
  sb.append("Classque summary for " + 
      this.courseConfig.courseTitle + "\n");
  sb.append(dateString + "\n");
  sb.append("File: " + log.getMultilineFilenameString() + "\n");
  sb.append("Log start time: " + log.getLogStartTimeString() + "\n");
  sb.append("Log end time:   " + log.getLogEndTimeString() + "\n");
  sb.append("Log duration: " + log.getLogDurationMinutes() + " minutes\n");
  sb.append("Class start sime: " + log.getClassHourString() + "\n");
  sb.append("Total number of questions: " + log.getNumberQuestions() + 
      "\n");
        return sb.toString();
    }

    
    /**
     * Writes the anchor usn plus indexIdentifier, so it must be called after the caller increments
     * usn for this log to match the link from makeLogIndex. Its four in-log links point to anchors
     * that the caller and getLogSummaryHtml write with the same usn.
     */
    private String getSingleLogSummaryHeadingHtml(ClassLog log,String indexIdentifier)
    {
      StringBuilder sb = new StringBuilder();
      String dateString = getDateString(log.time);

      sb.append("<a name=\"" + noBlanks(usn + indexIdentifier)+ "\"></a>\n");
      sb.append("<h2>Classque summary for " +
      this.courseConfig.courseTitle + "</h2>\n");
      sb.append(dateString + "<br/>\n");
      sb.append("<table><tr><td valign=\"top\">File:</td><td>" + log.getHtmlMultilineFilenameString() + "</td></tr></table>\n");
      sb.append("<table cellpadding=\"0\">");
      sb.append("<tr><td>Log start time: </td><td>" + log.getLogStartTimeString() + "</td></tr>\n");
      sb.append("<tr><td>Log end time:</td><td>" + log.getLogEndTimeString() + "</td></tr>\n");
      sb.append("<tr><td>Log duration: </td><td>" + log.getLogDurationMinutes() + " minutes</td></tr>\n");
      sb.append("<tr><td>Class start sime: </td><td>" + log.getClassHourString() + "</td></tr>\n");
      sb.append("<tr><td>Total number of questions:&nbsp;&nbsp;&nbsp;</td><td>" + log.getNumberQuestions() + "</td></tr>\n");
      sb.append("</table>\n");
      sb.append("<b>Index for this log</b>\n<table class=\"index\">");
      sb.append("<tr><td><a href=\"#" + usn + "attendance\">Attendance</a></td></tr>");
      sb.append("<tr><td><a href=\"#" + usn + "queries\">Queries</a></td></tr>");
      sb.append("<tr><td><a href=\"#" + usn + "shares\">Shares</a></td></tr>");
      sb.append("<tr><td><a href=\"#" + usn + "messages\">Messages</a></td></tr>");
      
      sb.append("</table>");
      
      return sb.toString();
    }
    
    
    /**
     * Walks the logs forward when logOrder is off and from the end otherwise, which matches the
     * order of sLogs. Each log yields a text section and an HTML section, reused for a single
     * report and for the compendium.
     */
    private ArrayList<Report> makeReportSingleLogSummary(boolean privateCompendium)
    {
  String indexIdentifier = "CQSLSC";
  String reportName = REPORTTYPE_VALUES[2];
  String longReportName = REPORTTYPE_LONG_NAMES[2];
  
  rMessages.update("Making Single Log Summary, number of logs is " + logs.size()); 
  
  if (logs.size() == 0) 
  {
      return null;
  }
  boolean singleFlag = this.reportConfig.individual;
  boolean compendiumFlag = this.reportConfig.compendium;
  boolean showReviewsFlag = this.reportConfig.showReviews;
  boolean showGradesFlag = this.reportConfig.showGrades;
  boolean forwardFlag = !this.reportConfig.logOrder;
        
  // The private pass never makes per-log reports. It only feeds the compendium, using private
  // names throughout.
  if (privateCompendium)
  {
      singleFlag = false;
      compendiumFlag = true;
  }
 
  ArrayList<Report> reports = new ArrayList<Report>();        
  
  String fn;
  
  StringBuilder compendiumStringHtml = new StringBuilder();
  StringBuilder compendiumString = new StringBuilder();

  compendiumString.append("Classque Single Log Summary Compendium, number of logs " + 
        logs.size() + "\n\n");
  compendiumStringHtml.append("<h2>Classque Single Log Summary Compendium</h2>" +
        "<b>Number of logs " + logs.size() + "</b><br/>\n");

  // Called before the loop, so the links it computes from the current usn line up with the anchors
  // written after each increment.
  compendiumStringHtml.append(makeLogIndex(usn,indexIdentifier,forwardFlag));
  System.out.println("Starting to process logs, number = " + logs.size());
  System.out.println("   privateCompendium: " + privateCompendium);
  System.out.println("          compendium: " + compendiumFlag);
  System.out.println("              single: " + singleFlag);        
  for (int i = 0; i < logs.size(); i++)
  {
      // Incremented before any anchor for this log is written. The heading, attendance, query,
      // share and message anchors all use this value.
      usn++; // unit sequence number
      
      ClassLog log;
      if (forwardFlag) 
      {
    log = logs.get(i);
      }
      else
      {
    log = logs.get(logs.size() - i - 1);
      }
            
      StringBuilder sb = new StringBuilder();
      
      sb.append(getSingleLogSummaryHeading(log));

      StringBuilder sbHtml = new StringBuilder();
      sbHtml.append(getSingleLogSummaryHeadingHtml(log,indexIdentifier));

            sb.append("\nAttendance\n");      
      // In private mode the attendance list walks allPrivateUsernames, so students appear in
      // private-name order.
      sb.append(getClassAttendanceByName(log, privateCompendium));      
      sb.append("\n");
      sb.append(getLogSummary(log, 
            showGradesFlag, 
            showReviewsFlag,privateCompendium));
      
      sbHtml.append("<a name=\"" + noBlanks(usn + "attendance") + "\"></a>\n");
      sbHtml.append("<br/><b>Attendance:</b><br/>\n");
      sbHtml.append(getClassAttendanceByNameHtml(log, privateCompendium));      
      sbHtml.append("<br/>\n");
      sbHtml.append(getLogSummaryHtml(log,
            showGradesFlag,
            showReviewsFlag,
            privateCompendium));
      String s = sb.toString();
      String sHtml = sbHtml.toString();
      
      if (compendiumFlag)
      {
    // In text form each log section is followed, not preceded, by the dashed rule and form feed.
    compendiumString.append(s + "-------------------------------------------------------------------\n\f" + "\n");
        compendiumStringHtml.append(sHtml + "<br/><hr/>" + "<br/>\n");
      }
      if (singleFlag)
      {
    Report r = new Report(2,false,longReportName,s); 
        r.setHtmlText(sHtml);
        // A single report takes its name from its own log file and gets no log count.
        fn = log.logFile.getName();
        fn = reportName + "_" + fn.replace("_server_state_log_", "_");
        
        r.setOutputFileName(fn);
        reports.add(r);
      } 
      
      
  }

  if (compendiumFlag)
  {
      Report r = new Report(2,false, longReportName + " Compendium",
    compendiumString.toString());
      r.setHtmlText(compendiumStringHtml.toString());
      fn = getLastLogFilename(logs);
      // The private pass gets its own prefix, so its file does not share a name with the public
      // compendium.
      fn = reportName + (privateCompendium ? "PrivateCompendium_" : "Compendium_") + fn.replace("_server_state_log_", "_");
      fn = appendLogCount(fn,logs.size());
      r.setOutputFileName(fn);
      reports.add(r);
  }
  return reports;
    }
    
    
    /**
     * Formats milliseconds as full weekday, full month name, day and four-digit year, using
     * SimpleDateFormat's default locale and time zone.
     */
    private static String getDateString(long time)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM d, yyyy");
      return sdf.format(Long.valueOf(time));        
    }
    
    /**
     * Lists each log's queries. The text version gets only the prompt from QueryReport. The HTML
     * version adds the annotation and, when non-empty, the answers.
     */
    private ArrayList<Report> makeReportQueryLog()
    {
  ArrayList<Report> reports = new ArrayList<Report>();
        
  String indexIdentifier = "CQRQ";
  String reportName = REPORTTYPE_VALUES[3];
  String longReportName = REPORTTYPE_LONG_NAMES[3];
  
  rMessages.update("Making Query Log, number of logs is " + logs.size()); 
    
  if (logs.size() == 0) 
  {
      return null;
  }
  boolean singleFlag = this.reportConfig.individual;
  boolean compendiumFlag = this.reportConfig.compendium;
  boolean forwardFlag = !this.reportConfig.logOrder;

  String fn;

  StringBuilder compendiumStringHtml = new StringBuilder();
  StringBuilder compendiumString = new StringBuilder();
  compendiumString.append("Classque Query Log Compendium" + "\n" + 
        "Number of logs: " + logs.size() + "\n");
  
  compendiumStringHtml.append("<h2>Classque Query Log Compendium</h2>" +
          "<b>Number of logs: " + logs.size()  + "</b><br/>");
  compendiumStringHtml.append(makeLogIndex(usn,indexIdentifier,forwardFlag));
  for (int i = 0; i < logs.size(); i++)
  {
        usn++;
      ClassLog log;
      if (forwardFlag) 
      {
    log = this.logs.get(i);
      }
      else
      {
    log = this.logs.get(logs.size() - i - 1);
      }
      String dateString = getDateString(log.time);
      
      StringBuilder sb = new StringBuilder();
      StringBuilder sbHtml = new StringBuilder();

      // Every log section, including the first, is preceded by a dashed rule and form feed in text
      // and by a horizontal rule in HTML.
      compendiumString.append("-------------------------------------------------------------------\n\f" + "\n");
      compendiumStringHtml.append("<hr/>\n");

      // The anchor number matches the link makeLogIndex built for this position in the walk.
      compendiumStringHtml.append("<a name=\"" + noBlanks(usn + indexIdentifier)+ "\"></a>\n");
            
      
      sbHtml.append("<b>Classque Query Log for " +
          courseConfig.courseTitle + "</b><br/>\n");

      sb.append(dateString + "\n");
      sb.append("File: " + log.getMultilineFilenameString() + "\n");
      
      sbHtml.append(dateString + "<br/>\n");
      sbHtml.append("File: " + log.getHtmlMultilineFilenameString() + "<br/>\n");
      
      ArrayList<ReportQuery> queries = log.getQueries();
      sb.append("Number of queries: " + queries.size() + "\n");
      sbHtml.append("Number of queries: " + queries.size() + "<br/>\n");
      
      for (ReportQuery query : queries)
      {
          sb.append(QueryReport.getQueryPrompt(query,0) + "\n\n");
          sbHtml.append("<br/>Prompt:<div class=\"indent\"><table class=\"simplebox\"><tr><td>"
              + ClassqueUtility.removeLeadingHtml(query.getPrompt()) + "<br/>" + QueryReport.getAnnotationHtml(query) +
              "</td></tr></table></div>\n");
         String answers = QueryReport.getQueryAnswersHtml(query);
         // The Answers block is left out entirely when QueryReport returns an empty string.
         if (answers.length() > 0)
         {
           sbHtml.append("Answers:<div class=\"indent\"><table class=\"simplebox\"><tr><td>"
           + answers + "</td></tr></table></div>\n");
         }
      }
            
      String sHtml = sbHtml.toString();
      String s = sb.toString();

      if (compendiumFlag)
      {
          compendiumString.append(s);
          compendiumStringHtml.append(sHtml);
      }
      if (singleFlag)
      {
          Report r =
      new Report(3,false,longReportName,s);
          r.setHtmlText(sHtml);
          fn = log.logFile.getName();
          fn = reportName + "_" + fn.replace("_server_state_log_", "_");
          
          r.setOutputFileName(fn);
          reports.add(r);
      } 
  }
  if (compendiumFlag)
  {
      Report r = new Report(3,false, longReportName + " Compendium",
    compendiumString.toString());
      
      r.setHtmlText(compendiumStringHtml.toString());
      
      fn = getLastLogFilename(logs);
      fn = reportName + "Compendium_" + fn.replace("_server_state_log_", "_");
      fn = appendLogCount(fn,logs.size());
      r.setOutputFileName(fn);
      reports.add(r);
  }
  return reports;
    }
    
    
// one report for each student covering all logs, plus the optional compendiums
    private ArrayList<Report> makeReportIndividualLog()
    {
  // Each builder stays null unless its flag is set, and every later use is guarded by the same
  // flag.
  StringBuilder compendiumStringHtml = null;
  StringBuilder privateCompendiumStringHtml = null;
  StringBuilder compendiumString = null;
  StringBuilder privateCompendiumString = null;
  String compendiumHeader = "";
  String privateCompendiumHeader = "";
  
  boolean singleFlag = this.reportConfig.individual;
  boolean compendiumFlag = this.reportConfig.compendium;
  boolean privateCompendiumFlag = this.reportConfig.privateCompendium;
  boolean forwardFlag = !this.reportConfig.logOrder;
        
  String indexString = "";
  String privateIndexString = "";
  if (compendiumFlag)
  {
        indexString = makeStudentIndex(3);
  }
  if (privateCompendiumFlag)
  {
      privateIndexString = makePrivateStudentIndex(3);
  }
        
  rMessages.update("Making Individual Report, number of logs is " + logs.size()); 
  
  // The student indexes above are built before this check because they depend only on the roster.
  if (logs.size() == 0) 
  {
      return null;
  }

        
  if (compendiumFlag) 
  {
      compendiumString = new StringBuilder();
      compendiumStringHtml = new StringBuilder();
      compendiumHeader = "<h2>Classque Individual Report Compendium</h2>\n" + 
      "<b>Number of students: " + allUsernames.size() + "<br/>\n" +
      "Number of logs: " + logs.size() + "</b><br/>\n" +
      "<b>Student Index:</b>" + indexString;
  }
  if (privateCompendiumFlag) 
  {
      privateCompendiumString = new StringBuilder();
      privateCompendiumString.append("Classque Individual Report Private Compendium" + "\n" + 
         "Number of logs: " + logs.size() + "\n");
      privateCompendiumStringHtml = new StringBuilder();
      privateCompendiumHeader = "<h2>Classque Individual Report Private Compendium</h2>\n" + 
      "<b>Number of logs: " + logs.size() + "<br/>\n" +
      "<b>Student Index:</b>" + privateIndexString;
  }
  
  ArrayList<Report> reports = new ArrayList<Report>();
  ArrayList<Report> pcReports = new ArrayList<Report>();

  String reportName = REPORTTYPE_VALUES[7];
  String longReportName = REPORTTYPE_LONG_NAMES[7];
        
  String fn = getLastLogFilename(logs);
  

  // For each student, up to three text and HTML pairs are made with different name and detail
  // settings. Each HTML build advances usn, so the three sections get different anchor numbers.
  for (String username : allUsernames)
  {
      if (singleFlag)        
      {
    System.out.println("   Adding single report for " + username);
    // Single reports use real names and the greeting (showUserFlag true) and pass false as allInfo
    // to the review helpers.
    Report reportText = makeIndividualLogStudentReport(
         username,forwardFlag,true,false);
    Report reportHtml = makeIndividualLogStudentReportHtml(
         username,forwardFlag,true,false);
    // Only the HTML body is taken from the second report. The text report is the one kept and
    // returned.
    reportText.setHtmlText(reportHtml.getText());
                reportText.setUsername(username);
           
    String thisFn = REPORTTYPE_VALUES[7];
    thisFn = thisFn + "_" + fn.replace(
         "_server_state_log_","_" + username + "_");
    thisFn = appendLogCount(thisFn,logs.size());
      reportText.setOutputFileName(thisFn);
      reports.add(reportText);
      }
      if (compendiumFlag)
      {
    // The public compendium passes true as allInfo, unlike the single reports.
    Report reportText = makeIndividualLogStudentReport(
                    username,forwardFlag,true,true);
    Report reportHtml = makeIndividualLogStudentReportHtml(
                    username,forwardFlag,true,true);
    reportText.setHtmlText(reportHtml.getText());
    compendiumString.append(LOG_SEPARATOR + reportText.getText());                

    // This anchor matches the link from makeStudentIndex built before the loop.
    compendiumStringHtml.append("<br/><hr/><hr/><a name=\"" + noBlanks(username) + "\"></a>" + 
        reportHtml.getText() + "\n");
      }

      if (privateCompendiumFlag)
      {
    // Private sections drop the greeting and real name, use privacyMap names, and pass false as
    // allInfo.
    Report reportText = makeIndividualLogStudentReport(
                          username,forwardFlag,false,false);
    Report reportHtml = makeIndividualLogStudentReportHtml(
                    username,forwardFlag,false,false);
    reportText.setHtmlText(reportHtml.getText());
    // The display name here is the private name, used below for the anchor that matches
    // makePrivateStudentIndex.
    reportText.setDisplayName(reportHtml.getDisplayName());
                pcReports.add(reportText);
      }
  }
        
  if (compendiumFlag)
  {
      Report r = new Report(7,false, longReportName + " Compendium",
          compendiumString.toString());

      r.setHtmlText(compendiumHeader + compendiumStringHtml.toString());
      // set up fn
      fn = getLastLogFilename(logs);
      fn = reportName + "Compendium_" + fn.replace("_server_state_log_", "_");
      fn = appendLogCount(fn,logs.size());
      r.setOutputFileName(fn);
      reports.add(r);
  }
  if (privateCompendiumFlag)
  {
      // Sorted with Report.reportTextComparator before concatenation, so section order does not
      // depend on roster order.
      Collections.sort(pcReports,Report.reportTextComparator);
      for (int i = 0; i < pcReports.size(); i++)
      {
    String dispName = pcReports.get(i).getDisplayName();
    privateCompendiumString.append(LOG_SEPARATOR +
          pcReports.get(i).getText() + "\n");
    privateCompendiumStringHtml.append("<br/><hr/><hr/><a name=\"" + 
              noBlanks(dispName) + "\"></a>\n");
    privateCompendiumStringHtml.append(pcReports.get(i).getBareHtmlText() + "\n");
      }
            
      Report r = new Report(7,false, longReportName + " Private Compendium",
          privateCompendiumString.toString());
      r.setHtmlText(privateCompendiumHeader + 
        privateCompendiumStringHtml.toString());
      // set up fn
      fn = getLastLogFilename(logs);
      fn = reportName + "PrivateCompendium_" + fn.replace("_server_state_log_", "_");
      fn = appendLogCount(fn,logs.size());
      r.setOutputFileName(fn);
      reports.add(r);
  }

  return reports;
    }

    /**
     * Builds the text body for one student: a greeting or private heading, a totals block when
     * there is more than one log, then one section per log from getOneStudentInfo. The totals use
     * this student's counts but the course-wide totalQuestions field.
     */
    private Report makeIndividualLogStudentReport(
           String userName,
     boolean forwardFlag,
     boolean showUserFlag,
     boolean showOtherUsersFlag)
    {
        String longReportName = REPORTTYPE_LONG_NAMES[7];
        
        rMessages.update("Making Individual Report for " + userName + 
          ", number of logs is " + logs.size()); 
  
  StringBuilder buf = new StringBuilder();
  if (showUserFlag)
  {
      buf.append("Hello " + getSalutationName(userName) + ":\n\n");
      buf.append("Individual Report report for " + allKnownStudents.get(userName) + "\n");
  }
  else
  {
      // Without the real name only the private name appears, and there is no greeting.
      buf.append("Individual Report report for " + privacyMap.get(userName) + "\n");
  }
  int classesAttended = 0;
  int classesLate = 0;
  int questionsAnswered = 0;
  for (ClassLog log : logs)
  {
      if (log.getSignedIn(userName)) classesAttended++;
      if (log.isLate(userName)) classesLate++;
      questionsAnswered += log.getNumberQuestionsAnswered(userName);
  }
  // With a single log the totals block and separator lines are skipped. The one per-log section
  // still shows that log's counts.
  if (logs.size() > 1)
  {       
      buf.append("Number of classes: " + logs.size() + "\n");
      buf.append("Number of classes attended: " + classesAttended + "\n");
      buf.append("Classes late: " + classesLate + "\n");
      buf.append("Questions answered: " + questionsAnswered + "\n");
      buf.append("Total number of questions: " + totalQuestions + "\n\n");
  }
  
  
  // StringGetter lets the same per-log code print either real names or private names for other
  // users.
  StringGetter displayNames = allKnownStudents;
  if (!showUserFlag) 
  {
      displayNames = privacyMap;
  }
  
  for (ClassLog log : logs)
  {
    if (logs.size() > 1)
    {
        buf.append("\n--------------------------------------------------------------------\n");
    }
    buf.append(getOneStudentInfo(
         userName,
         displayNames,
         log,
         this.reportConfig.showReviews,
         this.reportConfig.showShares,
         this.reportConfig.showMessages,
         showOtherUsersFlag));
  }
  
  // The report title uses the same name source as the body, so a private report's title carries
  // only the private name.
  return new Report(7,true,longReportName + " for student " + displayNames.get(userName),buf.toString());
    }

    
    /**
     * Returns the first name from the chosen student info, or the username when the user is not
     * listed there.
     */
    private String getSalutationName(String username)
    {
  for (int i = 0; i < sortedStudentInfo.size(); i++)
  {
      if (sortedStudentInfo.get(i).userName.equals(username))
      {
    return sortedStudentInfo.get(i).firstName;
      }
  }
  return username;
    }
    
    /**
     * HTML counterpart of makeIndividualLogStudentReport. It adds a log index whose links target
     * usn+1+i plus indexString, matching the anchors the loop below writes after each usn
     * increment. indexString is the username or the private name, which keeps anchors distinct
     * between students.
     */
    private Report makeIndividualLogStudentReportHtml(
               String userName,
         boolean forwardFlag,
         boolean showUserFlag,
         boolean showOtherUsersFlag)
    {
  String longReportName = REPORTTYPE_LONG_NAMES[7];
        
  rMessages.update("Making Individual Report for " + userName + 
         ", number of logs is " + logs.size()); 
  
  StringBuilder buf = new StringBuilder();
  String indexString;
  
  if (showUserFlag)
  {
      indexString = userName;
      buf.append("Hello " + escapeHtml(getSalutationName(userName)) + ":<br/>\n");
            buf.append("<h2>Individual Report for " + escapeHtml(allKnownStudents.get(userName)) + "</h2>\n");
  }
  else
  {
      indexString = privacyMap.get(userName);
            buf.append("<h2>Individual Report for " + escapeHtml(privacyMap.get(userName)) + "</h2>\n");
  }
  int classesAttended = 0;
  int classesLate = 0;
  int questionsAnswered = 0;
  for (ClassLog log : logs)
  {
      if (log.getSignedIn(userName)) classesAttended++;
      if (log.isLate(userName)) classesLate++;
      questionsAnswered += log.getNumberQuestionsAnswered(userName);
  }
  if (logs.size() > 1)
  {
      buf.append("<table cellpadding=\"0\">\n");
      buf.append("<tr><td>Number of classes: </td><td align=\"right\">" + logs.size() + "</td></tr>\n");
      buf.append("<tr><td>Number of classes attended: </td><td align=\"right\">" + classesAttended + "</td></tr>\n");
      buf.append("<tr><td>Classes late: </td><td align=\"right\">" + classesLate + "</td></tr>\n");
      buf.append("<tr><td>Questions answered: </td><td align=\"right\">" + questionsAnswered + "</td></tr>\n");
      buf.append("<tr><td>Total number of questions: </td><td align=\"right\">" + totalQuestions + "</td></tr>\n");
      buf.append("</table><br/>\n");

      buf.append("<b>Log Index</b><table class=\"index\">");
      for (int i = 0; i < logs.size(); i++)
      {
          // Example: usn 10 and three logs give links 11u, 12u and 13u for user u. The loop writes
          // those anchors as it raises usn to 11, 12 and 13.
          buf.append("<tr><td><a href=\"#" + noBlanks((usn+1+i) + indexString)
                    + "\">" + getDateString(logs.get(i).time) + "</a></td></tr>");                     
      }
      buf.append("</table>");
  }
  
  
  StringGetter displayNames = allKnownStudents;
  if (!showUserFlag) 
  {
      displayNames = privacyMap;
  }
  
  for (ClassLog log : logs)
  {
      // The increment comes before the anchor so each log's anchor equals the number its index
      // link computed.
      this.usn++; // log unit sn
      if (logs.size() > 1)
      {
    buf.append("<hr/>");
      }
          buf.append("<a name=\"" + noBlanks(usn + indexString) + "\"></a>\n");
    buf.append(getOneStudentInfoHtml(
                   userName,
                   displayNames,
           log,
           this.reportConfig.showReviews,
           this.reportConfig.showShares,
           this.reportConfig.showMessages,
           showOtherUsersFlag));
  }
  
            Report r = new Report(7,true,longReportName + " for student " + displayNames.get(userName),buf.toString());
            // The display name is kept on the report so the private compendium can anchor each
            // section by it.
            r.setDisplayName(displayNames.get(userName));
  return r;
    }    
    
    
    
    /**
     * Builds the text section for one log: timing, counts, general greetings, this user's
     * messages, each query response with optional reviews, and shares when the user took part. It
     * is static and uses only its arguments.
     */
    private static String getOneStudentInfo(
            String userName, 
      StringGetter displayNames,
            ClassLog log, 
            boolean showReviews, 
            boolean showShares, 
      boolean showMessages,
            boolean allInfo)
    {
  StringBuilder buf = new StringBuilder();
  buf.append("Class start time: " + 
       new java.util.Date(log.getClassStartTime()) + "\n");
  // Sign-in time is shown only for a signed-in user. Late status is printed in either case.
  if (log.getSignedIn(userName))
  {
      buf.append("Signed in: " + 
           new java.util.Date(log.getStudentStartTime(userName)) + "\n");
  }
  else
  {
      buf.append("Did not sign in\n");
  }
  buf.append("Late status: " + log.getLateStatus(userName) + "\n");
  buf.append("Number questions: " + log.getNumberQuestions() + "\n");
  buf.append("Questions answered: " + log.getNumberQuestionsAnswered(userName) + "\n");
        
  String[] greetings = log.getGreetings();
  int numberPoints = 0;
  if (greetings.length != 0)
  {
      buf.append("\nGeneral comments:\n");
      for (String g : greetings)
      {
    buf.append(g + "\n\n");
      }
  }
  
  ArrayList<ReportMessage> messages = log.getMessages();     
  // The message count line is always written. Message bodies follow only when showMessages is set
  // and the count is positive.
  buf.append("\nNumber of messages for this user is " + log.getMessageCount(userName) + "\n"); 
  
  if (showMessages && log.getMessageCount(userName) > 0)
  {
      buf.append("\nSpecific messages from instructor:\n");
      for (ReportMessage m : messages)
      {
    buf.append(MessageReport.getIndividualStudentResponse(userName,m));
      }
  }
  
  buf.append("\nQueries:\n");
  ArrayList<ReportQuery> queries = log.getQueries();
  for (ReportQuery q : queries)
  {
      buf.append(QueryReport.getIndividualStudentResponse(userName,q));
      // The response may be null when the user gave none. It is still passed to the review helper.
      ReportResponse responseForReview = q.getStudentResponseBeforeDiscussion(userName);
      if (responseForReview != null)
      {
          numberPoints += responseForReview.getGrade();
      }
      
      if (showReviews)
      {
    buf.append(QueryReport.getIndentedReviews(
        userName,displayNames, responseForReview,ReportUtility.STANDARD_INDENT,allInfo));
      }            
      buf.append("\n");
      
  }
  ArrayList<ReportShare> shares = log.getShares();
  // Shares are listed only when the user appears in at least one of them and showShares is set.
  // Every share is then passed to ShareReport along with the username.
  if (ReportShare.isUserInList(shares,userName) && showShares)
  {
      buf.append("\nShares:\n");
      for (ReportShare s : shares)
      {
    buf.append(ShareReport.getIndividualStudentShare(
         userName,displayNames, s));
      }
  }
  return buf.toString();            
    }
    
    
    
    /**
     * HTML counterpart of getOneStudentInfo. It leaves out the message count line and wraps the
     * messages in an indented div.
     */
    private static String getOneStudentInfoHtml(
            String userName, 
      StringGetter displayNames,
            ClassLog log, 
      boolean showReviews, 
            boolean showShares, 
      boolean showMessages,
            boolean allInfo)
    {
  StringBuilder buf = new StringBuilder();
  buf.append("<br/>Class start time: " + 
       new java.util.Date(log.getClassStartTime()) + "<br/>\n");
  if (log.getSignedIn(userName))
  {
      buf.append("Signed in: " + 
           new java.util.Date(log.getStudentStartTime(userName)) + "<br/>\n");
  }
  else
  {
      buf.append("Did not sign in\n");
  }
  buf.append("Late status: " + log.getLateStatus(userName) + "<br/>\n");
  buf.append("Number questions: " + log.getNumberQuestions() + "<br/>\n");
  buf.append("Questions answered: " + log.getNumberQuestionsAnswered(userName) + "<br/>\n");
        
  String[] greetings = log.getGreetings();
  int numberPoints = 0;
  if (greetings.length != 0)
  {
      buf.append("\nGeneral comments:<br/>\n");
      for (String g : greetings)
      {
    buf.append(g + "<br/>\n");
      }
  }
  
  ArrayList<ReportMessage> messages = log.getMessages();     
  if (showMessages && log.getMessageCount(userName) > 0)
  {
      buf.append("<br/><b>Specific messages from instructor:</b><div class=\"indent\">\n");
      for (ReportMessage m : messages)
      {
    buf.append(MessageReport.getIndividualStudentResponseHtml(userName,m));
      }
      buf.append("</div>");
  }
  
  buf.append("<br/><b>Queries:</b><br/><br/>\n");
  ArrayList<ReportQuery> queries = log.getQueries();
  for (ReportQuery q : queries)
  {
      buf.append(QueryReport.getIndividualStudentResponseHtml(userName,q));
      ReportResponse responseForReview = q.getStudentResponseBeforeDiscussion(userName);
      if (responseForReview != null)
      {
          numberPoints += responseForReview.getGrade();
      }
      
      if (showReviews)
      {
    buf.append(QueryReport.getIndentedReviewsHtml(
        userName,displayNames, responseForReview,allInfo));
      }            
      buf.append("\n");
      
  }
  ArrayList<ReportShare> shares = log.getShares();
  if (ReportShare.isUserInList(shares,userName) && showShares)
  {
      buf.append("<br/>Shares:<br/>\n");
      for (ReportShare s : shares)
      {
    buf.append(ShareReport.getIndividualStudentShareHtml(
         userName,displayNames, s));
      }
  }
  return buf.toString();            
    }


    // if count is 1, does nothing.
    private static String appendLogCount(String fn,int count)
    {
  if (count == 1) return fn;
  // Puts -count before the last dot, or _count at the end when there is no dot. Example: count 4
  // turns r_a.txt into r_a-4.txt and r_a into r_a_4.
  int ind = fn.lastIndexOf(".");
  if (ind == -1) return fn + "_" + count;
  return fn.substring(0,ind) + "-" + count + fn.substring(ind);
    } 
    
    
    /**
     * Returns the file name of the newest log by time. An empty list gives an empty string, which
     * the callers' replace leaves empty.
     */
    private static String getLastLogFilename(ArrayList<ClassLog> logs)
    {
  if (logs.size() == 0) return ""; // should not happen
  ClassLog newest = getNewestLog(logs);
  return newest.logFile.getName();
    }
    
    
    /**
     * Scans by the time field, not by list order. With equal times the earlier entry is kept
     * because the test is strictly greater.
     */
    private static ClassLog getNewestLog(ArrayList<ClassLog> logs)
    {
  if (logs.size() == 0) return null; // should not happen
  ClassLog newest = logs.get(0);
  for (int i = 1; i < logs.size(); i++)
  {
      if (logs.get(i).time > newest.time)
      {
    newest = logs.get(i);
      }
  }
  return newest;
    }    
    
    // used by Single Log Summary
    
    private String getLogSummary(ClassLog log,boolean showGradesFlag,
         boolean showReviewsFlag,boolean privateFlag)
    {
  // Skipped queries are left out. The private path reads allPrivateUsernames, which exists only
  // when the private compendium option is on; makeReportSingleLogSummary passes true only in that
  // case.
  ArrayList<ReportQuery> queries = log.getQueries();
  
  StringBuffer buf = new StringBuffer();
  for (ReportQuery q : queries)
  {
      if (q.isSkipped()) continue;
            if (privateFlag)
            {
          buf.append(QueryReport.getQuerySummary(q,
               allPrivateUsernames,
               privacyMap, 
               nameFieldWidth, 
               showGradesFlag, 
               showReviewsFlag,
          true));
            }
            else
            {
        buf.append(QueryReport.getQuerySummary(q,
                 allUsernames, 
                 allKnownStudents, 
                 nameFieldWidth, 
                 showGradesFlag, 
                 showReviewsFlag,
                 false));
            }
      buf.append("\n");
  }
  ArrayList<ReportShare> shares = log.getShares();
  
  // Shares and messages follow the same choice of real or private names as the queries above.
  ArrayList<String> students = allUsernames;
  StringGetter displayNames = allKnownStudents;
  
  if (privateFlag)
  {
      students = this.allPrivateUsernames;
      displayNames = privacyMap;
  }
  
  for (ReportShare s : shares)
  {
      buf.append(ShareReport.getShareSummaryByName(s,students,displayNames));
  }

  
  ArrayList<ReportMessage> messages = log.getMessages();
  for (ReportMessage m : messages)
  {
      buf.append(MessageReport.getMessageSummaryByName(m,students,displayNames));
  }

  return buf.toString();
    }
    
    /**
     * Builds the query index and the body in separate buffers and returns the index first.
     * Per-query anchors combine usn with the query name, so the same query name in two logs gets
     * different anchors. With two cells per row and three queries, row one closes after the second
     * query and the third gets one blank cell.
     */
    private String getLogSummaryHtml(ClassLog log,boolean showGradesFlag,
                                                       boolean showReviewsFlag,boolean privateFlag)
    {
  ArrayList<ReportQuery> queries = log.getQueries();
  
  StringBuffer buf = new StringBuffer();

  StringBuilder index = new StringBuilder();
  // This anchor is the target of the Queries link in the log heading.
  index.append("<a name=\"" + noBlanks(this.usn + "queries") + "\"></a>\n");
  index.append("<b>Query Index</b><br/><table class=\"index\">"); 
  int queryCount = 0;
  int indexWidth = 2;
  
  for (ReportQuery q : queries)
  {
      if (q.isSkipped()) continue;
      // Counts only queries that are not skipped, so row breaks depend on the listed queries and
      // not on the query positions.
      if (queryCount % indexWidth == 0) index.append("<tr>");

      buf.append("<a name=\"" + noBlanks(this.usn + q.queryName) + "\"></a>\n");
      index.append("<td><a href=\"#" + noBlanks(this.usn + q.queryName) + "\">" + q.queryName + "</a></td>");
      queryCount++;
      if (queryCount % indexWidth == 0) index.append("</tr>");
            if (privateFlag)
            {
          buf.append(QueryReport.getQuerySummaryHtml(q,
                     allPrivateUsernames,
                     privacyMap, 
                     showGradesFlag, 
                     showReviewsFlag,
             true));
            }
            else
            {
                buf.append(QueryReport.getQuerySummaryHtml(q,
                     allUsernames, 
                     allKnownStudents, 
                     showGradesFlag, 
                     showReviewsFlag,
                     false));
            }
      buf.append("<br/><hr/>\n");
  }
  
  if ((queryCount % indexWidth) != 0)
  {
      while ((queryCount % indexWidth) != 0)
      {
    index.append("<td>&nbsp;</td>");
    queryCount++;
      }
      index.append("</tr>");
  }
  
  index.append("</table>\n");
  
  ArrayList<ReportShare> shares = log.getShares();
  
  ArrayList<String> students = allUsernames;
  StringGetter displayNames = allKnownStudents;
  
  if (privateFlag)
  {
      students = this.allPrivateUsernames;
      displayNames = privacyMap;
  }
  // Written even when there are no shares or messages, so the heading's Shares and Messages links
  // always have a target.
  buf.append("<a name=\"" + noBlanks(this.usn + "shares") + "\"></a>\n");
  
  if (shares.size() != 0)
  {
      buf.append("<hr/>Number of shares: " + shares.size() + "<br/>");
  }
  for (ReportShare s : shares)
  {
      buf.append(ShareReport.getShareSummaryByNameHtml(s,students,displayNames));
  }

  
  ArrayList<ReportMessage> messages = log.getMessages();
  
  buf.append("<a name=\"" + noBlanks(this.usn + "messages") + "\"></a>\n");
  
  if (messages.size() != 0)
  {
      buf.append("<hr/>Number of messages: " + messages.size() + "<br/>");
  }

  for (ReportMessage m : messages)
  {
      buf.append(MessageReport.getMessageSummaryByNameHtml(m,students,displayNames));
  }

  return index.toString() + buf.toString();
    }
    
    
    
    /**
     * Both anchor names and the href values that point at them go through this, so they match.
     * Spaces become underscores and the result is HTML-escaped, so "a b" becomes "a_b".
     */
    private String noBlanks(String s)
    {
        return escapeHtml(s.replace(" ","_"));
    }

    /**
     * Ampersands are replaced first, so the entities added by the later replacements are not
     * escaped a second time. Null input returns null.
     */
    private static String escapeHtml(String s)
    {
        if (s == null) return null;
        return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;")
                .replace("\"","&quot;").replace("'","&#39;");
    }
    
    /**
     * Writes one line per user: the display name plus ": " padded to nameFieldWidth, then the
     * status from getLateStatus. Private mode walks allPrivateUsernames, so users appear in
     * private-name order.
     */
    private String getClassAttendanceByName(ClassLog log,boolean privateFlag)
    {
  StringBuilder buf = new StringBuilder();
  long classStart = log.getClassStartTime();
  ArrayList<String> users;
  
  if (privateFlag)
  {
      users = allPrivateUsernames;
  }
  else
  {
      users = allUsernames;
  }
  
  for (String username : users)
  {
      String displayName;
      if (privateFlag)
    {
        displayName = privacyMap.get(username);
    }
    else
    {
        displayName = allKnownStudents.get(username);
    }

   buf.append(ClassqueUtility.padLeft(displayName + ": ",nameFieldWidth));
   long initialTime = -1;
   initialTime = log.getStudentStartTime(username);
   buf.append(getLateStatus(classStart,initialTime) + "\n");
  }
  return buf.toString();
    }


    /**
     * HTML counterpart of getClassAttendanceByName. It escapes each display name and puts the
     * status in a right-aligned cell.
     */
    private String getClassAttendanceByNameHtml(ClassLog log,boolean privateFlag)
    {
  StringBuilder buf = new StringBuilder();
  long classStart = log.getClassStartTime();
  ArrayList<String> users;
  
  if (privateFlag)
  {
      users = allPrivateUsernames;
  }
  else
  {
      users = allUsernames;
  }
  
        buf.append("<table class=\"attendance\">");
  for (String username : users)
  {
      String displayName;
      if (privateFlag)
    {
        displayName = privacyMap.get(username);
    }
    else
    {
        displayName = allKnownStudents.get(username);
    }

   buf.append("<tr><td>" + escapeHtml(displayName) + "</td>");
   long initialTime = -1;
   initialTime = log.getStudentStartTime(username);
   buf.append("<td align=\"right\">" + getLateStatus(classStart,initialTime) + "</td></tr>\n");
  }
        buf.append("</table>");
  return buf.toString();
    }


    /**
     * Times are in milliseconds. A negative sign-in time means absent, and a negative class start
     * means lateness cannot be judged. Otherwise minutes late is the difference rounded up: 90
     * seconds gives 2 and 1 ms gives 1. Any time at or before the start gives 0 or less, which
     * counts as On time.
     */
    private static String getLateStatus(long classStartTime, long time)
  {
      if (time < 0) // did not log in
      {
          return "Absent";
      }
      if (classStartTime < 0)
      {
    return "Present";
      }
      int minutes = (int) Math.ceil((time - classStartTime)/60000.0);
      if (minutes <= 0)
      {
    return "On time";
      }
      if (minutes == 1)
      {
    return minutes + " minute late";
      }
      return minutes + " minutes late";      
  }
}
