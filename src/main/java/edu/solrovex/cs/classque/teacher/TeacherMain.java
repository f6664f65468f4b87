/*
 * Command-line entry for the teacher client. main loads settings lines from three config names,
 * takes recognised dash options out of the arguments and applies each as a settings line, then
 * reads each leftover argument as a settings file name. Settings lines are "token value" pairs or
 * bare flag words, handled by handleInfoLine, which either stores values in the static fields here
 * or calls TeacherClient's static setters directly. Because each line overwrites, later sources
 * win over earlier ones. Finally the stored fields are pushed into TeacherClient and one
 * TeacherClient is constructed.
 */
package edu.solrovex.cs.classque.teacher;

import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.SeatPositionInfo;
import edu.solrovex.cs.classque.common.query.QueryDescriptor;

import java.awt.HeadlessException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class TeacherMain implements ClassqueValues {

  /**
   * Options that take no value: "-usl" becomes the settings line "usl".
   */
  private static final String[] SINGLE_ARG_LIST =
      {"stattoolbar", "anonymousresponse", "usl", "nogui", "verbose"};
  /**
   * Options that take one value: "-port 12700" becomes the settings line "port 12700".
   */
  private static final String[] DOUBLE_ARG_LIST =
      {"server", "port", "password", "course", "user", "userfile",
      "userenv", "x", "y", "fontsize", "left", "right", "seatconfig",
      "seatposition", "seatfile", "emaildomain", "emailsender",
      "queries", "initialqueries", "wait", "students", "pictures",
      "seatoffset"
      };
  /**
   * Options that take two values: "-seatsize 40 30" becomes "seatsize 40 30".
   */
  private static final String[] TRIPLE_ARG_LIST = {"seatsize"};

  /**
   * Read in this order at startup; a name that yields no text is skipped.
   */
  private static String userResource = "cqteacherconfig.txt";
  private static String userResource1 = "cqteacherconfig1.txt";
  private static String userResource2 = "cqteacherconfig2.txt";
  private static String username = null;
  private static String password = null;
  private static int port = 12651;
  private static String serverName = "localhost";
  private static int posX = 0;
  private static int posY = 0;
  /**
   * Null means no seat layout was given, and the matching TeacherClient setter is not called.
   */
  private static int[][] left = null;
  private static int[][] right = null;
  private static String course = "test course";
  private static String defaultEmailDomain = null;
  private static String emailSender = null;


  public static void main(String[] args) {

    ClassqueUtility.outputType = 2;
    // "-version" is honoured only as the sole argument; anywhere else it is treated like any other
    // leftover argument.
    if (args.length == 1 && args[0].equals("-version")) {
      System.out.println("ClassQue Teacher version 2.00, August 15, 2011");
      return;
    }

    QueryDescriptor.setImmutable();

    // normal operation, read a file:

    setupParameters(userResource);
    setupParameters(userResource1);
    setupParameters(userResource2);

    ArrayList<String> argList = new ArrayList<String>();
    for (int i=0; i<args.length; i++) {
      argList.add(args[i]);
    }


    handleArgList(argList);
    showArgList(argList);

    handleRemainingArgs(argList);
    showArgList(argList);

    // Each leftover argument is read as a settings file here as well as in handleRemainingArgs, so
    // its lines are applied a second time.
    for (int i=0; i<argList.size(); i++) {
      setupParameters(argList.get(i));
    }

    // x and y default to 0, so the frame position is set unless a negative x or y is supplied.
    if (posX>=0 && posY>=0) {
      TeacherClient.setFramePosition(posX, posY);
    }
    if (left != null) {
      TeacherClient.setLeftSeats(left);
    }
    if (right != null) {
      TeacherClient.setRightSeats(right);
    }

    if (defaultEmailDomain != null) {
      TeacherClient.setDefaultEmailDomain(defaultEmailDomain);
    }

    if (emailSender != null) {
      TeacherClient.setEmailSender(emailSender);
    }

    try{
      new TeacherClient(username, port, serverName, course, password, false);
    }
    catch (HeadlessException e) {
      e.printStackTrace();
    }

  }

  private static void showArgList(ArrayList<String> argList) {
  }

  /**
   * After a match the consumed entries are removed and i steps back, so the element that slid into
   * position i is checked next. The size checks require the values to be present:
   * ["-port","12700","a.txt"] applies "port 12700" and leaves ["a.txt"], while a trailing "-port"
   * with no value stays in the list as an ordinary argument.
   */
  private static void handleArgList(ArrayList<String> list) {
    for (int i=0; i<list.size(); i++) {
      if (checkInList(list.get(i), "-", SINGLE_ARG_LIST)) {
        ClassqueUtility.debugOut("Handling command line arg: "+list.get(i));
        handleInfoLine(list.get(i).substring(1));
        list.remove(i);
        i--;
      }
      else if (i < list.size() -1 && checkInList(list.get(i), "-", DOUBLE_ARG_LIST)) {
        ClassqueUtility.debugOut("Handling command line arg: "+list.get(i)+" "+list.get(i+1));
        handleInfoLine(
            list.get(i).substring(1)+" "+list.get(i+1));
        list.remove(i);
        list.remove(i);
        i--;
      }
      else if (i < list.size() -2 && checkInList(list.get(i), "-", TRIPLE_ARG_LIST)) {
        ClassqueUtility.debugOut("Handling command line arg: "+list.get(i)+" "+list.get(i+1));
        handleInfoLine(
            list.get(i).substring(1)+" "+list.get(i+1)+
            " "+list.get(i+2));
        list.remove(i);
        list.remove(i);
        list.remove(i);
        i--;
      }
    }

  }

  private static void handleRemainingArgs(ArrayList<String> list) {
    for (int i=0; i<list.size(); i++) {
      setupParameters(list.get(i));
    }
  }

  /**
   * Matching is exact and case-sensitive on prefix plus name, so "-Port" does not match.
   */
  private static boolean checkInList(String s, String prefix, String[] list) {
    for (int i=0; i<list.length; i++) {
      if (s.equals(prefix + list[i])) { return true; }
    }
    return false;
  }

  private static void setupParameters(String resourceName) {
    // A null result means nothing was found under that name, and the method returns without
    // changes.
    String s = ClassqueUtility.readFileTryResource(resourceName);
    ClassqueUtility.debugOut("File "+resourceName+" is "+s);
    if (s == null) {
      return;
    }
    // Splitting on both CR and LF handles either line ending; StringTokenizer yields no empty
    // tokens, so blank lines are skipped.
    StringTokenizer stk = new StringTokenizer(s, "\n\r");
    while (stk.hasMoreTokens()) {
      handleInfoLine(stk.nextToken());
    }
  }

  /**
   * Handles text already read from a seatconfig file line by line, so such a file may hold any
   * setting, including another seatconfig.
   */
  private static void handleSeatConfig(String s) {
    StringTokenizer stk = new StringTokenizer(s, "\n\r");
    while (stk.hasMoreTokens()) {
      handleInfoLine(stk.nextToken());
    }
  }

  private static void handleInfoLine(String s) {
    String[] parsedString = ClassqueUtility.parse2Strings(s);
    // A null from parse2Strings means the line is taken as a single flag word; unknown words, like
    // unknown tokens below, are ignored.
    if (parsedString == null) {
      if ("usl".equals(s)) { TeacherClient.setUniqueStudentList(true); }
      else if ("stattoolbar".equals(s)) { TeacherClient.showInitialStatsToolbar(true); }
      else if (s.equals("anonymousresponse")) { TeacherClient.setDefaultAnonymousResponse(true); }
      else if (s.equals("debug")) {ClassqueUtility.debugMode = true;}
      else if (s.equals("standard")) {ClassqueUtility.outputType = 0; }
      else if (s.equals("verbose")){ClassqueUtility.outputType = 0;}
      return;
    }
    String token = parsedString[0];
    String result = parsedString[1];

    if (token.equals("user")) { username = result; }
    else if (token.equals("userenv")) { TeacherClient.setUsernameEnv(result); }
    else if (token.equals("userfile")) { TeacherClient.setUsernameFile(result); }
    else if (token.equals("server")) { serverName = result; }
    else if (token.equals("port")) { port = ClassqueUtility.getNumber(result); }
    else if (token.equals("course")) { course = result; }
    else if (token.equals("x")) {posX = ClassqueUtility.getNumber(result); }
    else if (token.equals("y")) {posY = ClassqueUtility.getNumber(result); }
    else if (token.equals("left")) { left = ClassqueUtility.get2DimArray(result); }
    else if (token.equals("right")) {
      right = ClassqueUtility.get2DimArray(result);
      // Unlike left, an unparsable right value becomes an empty array, so main still calls
      // setRightSeats with zero rows, whereas a bad left stays null and left seats are not set.
      if (right == null) {
        right = new int[0][0];
      }
    }
    else if (token.equals("password")) {
      password = result;
    }
    else if (token.equals("statfont")) {
      TeacherClient.setInitialFontSize(ClassqueUtility.getNumber(result));
    }
    else if (token.equals("statsize")) {
      TeacherClient.setStatsDialogSize(ClassqueUtility.getNumber1(result),
          ClassqueUtility.getNumber2(result));
    }
    else if (token.equals("seatsize")) {
      int sW = ClassqueUtility.getNumber1(result);
      int sH = ClassqueUtility.getNumber2(result);
      // Both dimensions must exceed 1; "seatsize 1 30" is ignored.
      if (sW > 1 && sH > 1) {
        TeacherClient.setDefaultSeatSize(sW, sH);
      }
    }
    else if (token.equals("seatconfig")) {
      String seatConfig = ClassqueUtility.readFileTryResource(result);
      // A seat config name that yields no text is ignored.
      if (seatConfig != null) {
        handleSeatConfig(seatConfig);
      }

    }
    else if (token.equals("seatposition")) {
      TeacherClient.setSeatPositionInfo(SeatPositionInfo.makeFromString(result));
    }

    else if (token.equals("emaildomain")) {
      TeacherClient.setDefaultEmailDomain(result);
    }

    else if (token.equals("emailsender")) {
      TeacherClient.setEmailSender(result);
    }

    else if (token.equals("queries")) {
            ClassqueUtility.preparedQueriesFilename = result;
    }

    else if (token.equals("initialqueries")) {
      TeacherClient.setInitialQueryFile(result);
    }

    else if (token.equals("wait")) {
      int waitTime = ClassqueUtility.getNumber1(result);
      // Only positive wait times are applied; zero or negative keeps TeacherClient's current
      // value.
      if (waitTime > 0) {
        TeacherClient.setConnectionWaitTime(waitTime);
      }
    }

    else if (token.equals("seatoffset")) {
      TeacherClient.setSeatOffset(ClassqueUtility.getNumber(result, 0) );
    }

    else if (token.equals("students")) {
      ClassqueUtility.studentsFilename = result;
    }

    else if (token.equals("pictures")) {
      ClassqueUtility.picturesDirectory = result;
    }

  }

}
