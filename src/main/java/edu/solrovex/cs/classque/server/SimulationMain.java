package edu.solrovex.cs.classque.server;

import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.SeatPositionInfo;
import edu.solrovex.cs.classque.common.StudentInfo;
import edu.solrovex.cs.classque.common.query.QueryDescriptor;
import edu.solrovex.cs.classque.student.StudentClient;
import edu.solrovex.cs.classque.student.StudentSwingGui;
import edu.solrovex.cs.classque.student.StudentSwingNewGui;
import edu.solrovex.cs.classque.teacher.TeacherClient;

import java.awt.EventQueue;
import java.awt.HeadlessException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JApplet;

/**
 *  A simulation of a classque - a teacher and three students, all on the same application.
 */
public class SimulationMain extends JApplet implements ClassqueValues {
	private static final String[] SINGLE_ARG_LIST = {"usl", "debug", "standard", "oldstudentgui", "assistant"};    // single word flags that are included on command line
	private static final String[] DOUBLE_ARG_LIST = {"tx", "ty", "sx", "sy", "seatconfig", "masterserver", "masterport", "password", "emaildomain", "emailsender"}; // command line arguments
	private static final String[] TRIPLE_ARG_LIST = {"seatposition"};  // command line arguments

	private static final String[] studentList = new String[] {"bobama", "gbush", "bclinton", "ghwbush", "rreagan", "jcarter", "gford", "rnixon"};
	private static final int[] studentSeatList = new int[] {1, 13, 26, 21, 18, 10, 12, 9};

	private static boolean useAssistant = false;

	private static int studentPosX=-1;  // initial position of the student frame
	private static int studentPosY=-1;
	private static int teacherPosX=0;  // initial position of the teacher frame
	private static int teacherPosY=550;
	private static int initStudentX;  // initial position of the student frame, to be reset on "stop" in applet mode 
	private static int initStudentY;
	private static int studentFramePositionIncrement = 450;
	private static int[][] left = null;
	private static int[][] right = null;
	
	private static ClassqueServer server;  // server, runs on the same computer

	private static int nextTestStudent = 1;  // increments when test student added

	private static String course = "CS 1013";  // course name
	private static String startTime = "9:00";  // time for start of class
	private static String password = "abcxyz";     // teacher password
	
	private static String defaultDomain = null;  // default email domain for the teacher client
	private static String emailSender = null;    // email sender for the teacher client

	private static String passwordAssistant = "abcxyz1";  // assistant password -  teacher is assumed

	private static String serverName = "simulated server";
	private static int port = -1;  // server uses a port of -2 

	private static int teacherNum = 1;

	private static int numStudents = 3;  // how many students there are

	public static void main(String[] args) {
		ClassqueUtility.outputType = 2;
		if (args.length == 1 && args[0].equals("-version")) {
			System.out.println("ClassQue Simulation version 2.00, August 15, 2011");
			return;
		}

      // write out debug information
		ClassqueUtility.debugOut("SimulationMain written by J. Doe");
		ClassqueUtility.debugOut("version 2.00, August 15, 2011");
      ClassqueUtility.debugOut("Simulation Java version: " + System.getProperty("java.version") );

      QueryDescriptor.setImmutable();
      
      // put command line arguments in an arraylist
		ArrayList<String> argsList = new ArrayList<String>();
		for (int i=0; i<args.length; i++) {
			argsList.add(args[i]);
		}

      // use command line arguments, to change default variables from above
		setupArgsParameters(argsList);

		setupParameters("cqsimulationconfig.txt");

		ClassqueUtility.studentsFilename = "simulationstudents.txt";
		ClassqueUtility.picturesDirectory = "simulationpictures";
		ClassqueUtility.preparedQueriesFilename = "query01.txt";

		ClassqueUtility.debugOut("   Simulation starting server");
		server = new ClassqueServer(-2, 0, password, passwordAssistant, course, startTime);            	// create server, using port -2 for simulation
		TeacherClient.setSimulatedServer(server);

		if (teacherPosX != -1  &&  teacherPosY != -1) {
			TeacherClient.setFramePosition(teacherPosX, teacherPosY);
		}
		else {
			TeacherClient.setFramePosition(400, 0);
		}

		initStudentX = studentPosX;
		initStudentY = studentPosY;
		ClassqueUtility.debugOut("Student positions are " + studentPosX + " and " + studentPosY);
		if (studentPosX != -1  &&  studentPosY != -1) {
			StudentSwingGui.setFramePosition(studentPosX, studentPosY);
			StudentSwingNewGui.setFramePosition(studentPosX, studentPosY);
		}

		if (left != null) {
			TeacherClient.setLeftSeats(left);
		}
		if (right != null) {
			TeacherClient.setRightSeats(right);
		}
		if (defaultDomain != null) {
			TeacherClient.setDefaultEmailDomain(defaultDomain);
		}
		if (emailSender != null) {
			TeacherClient.setEmailSender(emailSender);
		}

		makeTeacher(false);                                // create teacher, do not try to read a playback file
		if (useAssistant) {
			makeAssistant(false);				                // create assistant, do not try to read a playback file
		}
		StudentClient.setSimulatedServer(server);

		if (numStudents > studentList.length) {
			numStudents = studentList.length;
		}
		if (numStudents < 0) {
			numStudents = 0;
		}

		if (ClassqueUtility.useNewStudentGui) {
			for (int i=0; i<numStudents; i++) {
				new StudentClient(studentList[i], studentSeatList[i], port, "simulatedServer", course, new StudentSwingNewGui(studentList[i]), false, false, false, false); // create students whose names are on the list
				StudentSwingNewGui.addToFramePositionX(450);
			}
		}
		else {
			for (int i=0; i<numStudents; i++) {
				new StudentClient(studentList[i], studentSeatList[i], port, "simulatedServer", course, new StudentSwingGui(), false, false, false, false); // create students whose names are on the list
				StudentSwingGui.addToFramePositionX(400);
			}
		}
	}

	/**
	 *  In applet mode, this resets the student frame position when the applet is stopped.
	 */ 
	@Override
	public void stop() {
		ClassqueUtility.debugOut("Applet got stop");
		StudentSwingGui.setFramePosition(initStudentX, initStudentY); 
		ClassqueUtility.debugOut("Resetting student positions to " + initStudentX + " and" + initStudentY);
	}

	@Override
	public void start() {
	}

	public static TeacherClient makeTeacher(boolean fromPlayback) {
		TeacherClient client;
		try {
			client = new TeacherClient(("sim teacher " + teacherNum), port, serverName, course, password, fromPlayback);
			teacherNum++;
		}
		catch (HeadlessException he) {
			ClassqueUtility.debugOut("No graphics display available");
			return null;
		}
		TeacherClient.addToFramePositionY(400);
		return client;
	}

	/**
	 *  Make a new teacher client, set up to be an assistant.
	 */
	public static void makeAssistant(boolean fromPlayback) {
		String teacFirst = ("sim assistant " + teacherNum);
		TeacherClient client = new TeacherClient(teacFirst, port, serverName, course, passwordAssistant, fromPlayback);
		teacherNum++;
		TeacherClient.addToFramePositionY(400);
		client.setAsAssistant();
		server.setTeacherAsAssistant(teacFirst);
	}

	public static void createTestStudent(boolean create) {
		String numberString = "" + nextTestStudent;
		if (nextTestStudent < 10) {
			numberString = "0" + numberString;
		}
		if (nextTestStudent > 1) {
			studentFramePositionIncrement = 5;
		}
		StudentInfo info = new StudentInfo(-1, "~Last" + numberString, "First" + numberString);
		String studentLogin = "~login" + numberString;
		info.setLogin(studentLogin);
		if (create) {
			int seatNumber = server.findVacantSeat();
			addStudent(studentLogin, seatNumber);
		}
		nextTestStudent++;
	}

   public static void addStudent(String username, int seatNum) {
   	// this should check all the student names, and if this student is not in the list, then add it
   	ClassqueUtility.debugOut("This must check if student " + username + " already exists");
   	StudentSwingGui.addToFramePositionX(studentFramePositionIncrement);
		StudentSwingNewGui.addToFramePositionX(studentFramePositionIncrement);
		final StudentClient sc;
		if (ClassqueUtility.useNewStudentGui) {
			sc = new StudentClient(username, seatNum, -1, "simulatedServer", course, new StudentSwingNewGui(username), false, false, false, false); // create students whose names are on the list
		}
		else {
			sc = new StudentClient(username, seatNum, -1, "simulatedServer", course, new StudentSwingGui(), false, false, false, false); // create students whose names are on the list
		}
		
      EventQueue.invokeLater(new Runnable() {
          public void run() {
             sc.forceRefresh();
              }
              });
   }


   private static void setupArgsParameters(ArrayList<String> list) {
   	// go through the list, looking for known flags and their arguments.
   	for (int i=0; i<list.size(); i++) {
   		if (checkInList(list.get(i), "-", SINGLE_ARG_LIST)) {  // remove the dash, call handleInfo() with the remainder
   			handleInfoLine(list.get(i).substring(1));
   			list.remove(i);
   			i--;
   		}
   		else if (i<list.size()-1  &&  checkInList(list.get(i), "-", DOUBLE_ARG_LIST)) {
   			handleInfoLine(list.get(i).substring(1) + " " + list.get(i+1));
   			list.remove(i);
   			list.remove(i);
   			i--;
   		}
   		else if (i<list.size()-2  &&  checkInList(list.get(i), "-", TRIPLE_ARG_LIST)) {
   			ClassqueUtility.debugOut("Handling command line arg: " + list.get(i) + " " + list.get(i+1));
   			handleInfoLine(list.get(i).substring(1) + " " + list.get(i+1) + " " + list.get(i+2));
   			list.remove(i);
   			list.remove(i);
   			list.remove(i);
   			i--;
   		}
   	}
   }

   private static boolean checkInList(String s, String prefix, String[] list) {
   	for (int i=0; i<list.length; i++) {
   		if (s.equals(prefix + list[i])) {
   			return true;
   		}
   	}
   	return false;
   }

   private static void setupParameters(String resourceName) {
   	String s = ClassqueUtility.readFileTryResource(resourceName);
   	ClassqueUtility.debugOut("s is " + s);
   	if (s == null) {
   		return;
   	}
   	ClassqueUtility.debugOut("Found " + resourceName);
   	StringTokenizer stk = new StringTokenizer(s, "\n\r");
   	while (stk.hasMoreTokens()) {
   		handleInfoLine(stk.nextToken());
   	}
   }

	private static void handleSeatConfig(String s) {
		ClassqueUtility.debugOut("   !!!!!!!   SimulationMain using seat configuration " + s);
   	StringTokenizer stk = new StringTokenizer(s, "\n\r");
   	while (stk.hasMoreTokens()) {
   		handleInfoLine(stk.nextToken());
   	}
	}

   private static void handleInfoLine(String s) {
   	String[] parsedString = ClassqueUtility.parse2Strings(s);
   	
   	// handle single word elements
   	if ("usl".equals(s)) {
   		TeacherClient.setUniqueStudentList(true);
   		return;
   	}
   	if ("debug".equals(s)) {
   		ClassqueUtility.debugMode = true;
   		return;
   	}
	   if ("standard".equals(s)) {
	   	ClassqueUtility.outputType = 0;
	   	return;
	   }
	   if ("assistant".equals(s)) {  // also start an assistant
	   	useAssistant = true;
	   	return;
	   }
	   if ("oldstudentgui".equals(s)) {
	   	System.out.println("Starting to use old student GUI");
	   	ClassqueUtility.useNewStudentGui = false;
	   	return;
	   }

   	if (parsedString == null) {
   		return;
   	}
   	
   	String token = parsedString[0];
   	String result = parsedString[1];
   	if (token.equals("tx")) {  // x position of teacher frame
   		teacherPosX = ClassqueUtility.getNumber(result);
   	}
   	else if (token.equals("ty")) {  // y position of teacher frame
   		teacherPosY = ClassqueUtility.getNumber(result);
   	}
   	else if (token.equals("sx")) {  // x position of first student frame
   		studentPosX = ClassqueUtility.getNumber(result);
   	}
   	else if (token.equals("sy")) {  // y position of first student frame
   		studentPosY = ClassqueUtility.getNumber(result);
   	}
		else if (token.equals("left")) {
			left = ClassqueUtility.get2DimArray(result);
			TeacherClient.clearSeatPositionInfo();
		}
		else if (token.equals("right")) {
			right = ClassqueUtility.get2DimArray(result);
			if (right == null) {
				right = new int[0][0];
			}
			TeacherClient.clearSeatPositionInfo();
		}
		else if (token.equals("seatconfig")) {
			String seatConfig = ClassqueUtility.readFileTryResource(result);
			if (seatConfig != null) {
				handleSeatConfig(seatConfig);
			}
		}
		else if (token.equals("seatposition")) {
			TeacherClient.setSeatPositionInfo(SeatPositionInfo.makeFromString(result));
		}
		else if (token.equals("seatsize")) {
			int sW = ClassqueUtility.getNumber1(result);
			int sH = ClassqueUtility.getNumber2(result);
			if (sW > 1  &&  sH > 1) {
				TeacherClient.setDefaultSeatSize(sW, sH);
			}
		}
		else if (token.equals("masterserver")) {
			TeacherClient.setMasterServer(result);
		}
		else if (token.equals("masterport")) {
			TeacherClient.setMasterPort(ClassqueUtility.getNumber(result));
		}
		else if (token.equals("password")) {  // use this password, if it is set here
			password = result;
		}
		else if (token.equals("emaildomain")) {
			defaultDomain = result;
		}
		else if (token.equals("emailsender")) {
			emailSender = result;
		}
	}

	@Override
	public void init() {
		ClassqueUtility.appletFlag = true;
		try {
			jbInit();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void jbInit() {
		String debugString = getParameter("DEBUG");
		if (debugString != null  &&  debugString.equalsIgnoreCase("true")) {
			System.out.println("init using debug");
			String[] params = new String[1];
			params[0] = "-debug";
			main( params );
		}
		else {
			main(new String[0]);
		}
	}
}
