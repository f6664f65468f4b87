package edu.solrovex.cs.classque.server;

import edu.solrovex.cs.classque.common.Message;
import edu.solrovex.cs.classque.common.ShareData;
import edu.solrovex.cs.classque.common.StudentInfo;
import edu.solrovex.cs.classque.common.query.Query;

import java.util.ArrayList;

/**
 * Log Info class for logging events
 */
public class LogInfo
{
	////////////////////////////////////////
	// allowable logfile types and contents
	
	
	
	// informational constructor events:
	
	// log header
	public static final int LOG_INFO_TYPE_HEADER							= 0;

	// log footer
	public static final int LOG_INFO_TYPE_FOOTER							= 1;
	
	// informational events:
	
	// adding a new student
	public static final int LOG_INFO_TYPE_NEW_STUDENT						= 2;
	
	// logging content of a student response
	public static final int LOG_INFO_TYPE_STUDENT_RESPONSE					= 3;
	
	// generic response
	public static final int LOG_INFO_TYPE_GENERIC_RESPONSE					= 4;
	
	// adding a new teacher
	public static final int LOG_INFO_TYPE_NEW_TEACHER						= 5;
	
	// start of discussion 
	public static final int LOG_INFO_TYPE_START_DISCUSSION					= 6;
	
	// logged when a new query is issued
	public static final int LOG_INFO_TYPE_NEW_QUERY							= 7;
	
	// logged when a query is continued
	public static final int LOG_INFO_TYPE_CONTINUE_QUERY					= 8;
	
	// a query has been reset
	public static final int LOG_INFO_TYPE_RESET_QUERY						= 9;
	
	// message sent to client
	public static final int LOG_INFO_TYPE_MESSAGE_SENT						= 10;
	
	// message acknowledged
	public static final int LOG_INFO_TYPE_MESSAGE_ACK						= 11;
	
	// response reviewed
	public static final int LOG_INFO_TYPE_REVIEW							= 12;
	
	// new survey
	public static final int LOG_INFO_TYPE_NEW_SURVEY						= 13;
	
	// a student has signed out
	public static final int LOG_INFO_TYPE_STUDENT_SIGNOUT					= 14;
	
	// message created
	public static final int LOG_INFO_TYPE_MESSAGE_CREATED					= 15;

	// message pending
	public static final int LOG_INFO_TYPE_MESSAGE_PENDING					= 16;

	// greeting from client
	public static final int LOG_INFO_TYPE_GREETING							= 17;
	
	// revise query
	public static final int LOG_INFO_TYPE_REVISE_QUERY						= 18;
	
	// submitted data to be shared
	public static final int LOG_INFO_TYPE_SUBMIT_SHARE						= 19;
	
	// student list
	public static final int LOG_INFO_TYPE_STUDENT_LIST						= 20;
	
	// reset of log file
	public static final int LOG_INFO_TYPE_RESET_LOG_FILE					= 21;
	
	// student help request
	public static final int LOG_INFO_TYPE_HELP_REQUEST						= 22;
	
	// review evaluation
	public static final int LOG_INFO_TYPE_REVIEW_EVALUATION					= 23;
	
	// inhibit answers logging
	public static final int LOG_INFO_TYPE_INHIBIT_ANSWERS					= 24;
	
	// report configuration logging
	public static final int LOG_INFO_TYPE_REPORT_CONFIGURATION				= 25;	
	
	
	
	
	
	///////////////////////////
	// the contents of the log
	
	
	
	public final int serialNumber;
	/**
	 * Slot meaning depends on type; for REVIEW, serialNumber is the response serial, studentNumber
	 * the student, teacherNumber the accept status, and int1..int3 connection type, grade and
	 * review serial. Unused slots hold -1 or null.
	 */
	public final int studentNumber;
	public final int teacherNumber;
	public final String teacherName;
	public final String studentName;
	public final Query query;
	public final ShareData shareData;
	public final Message message;
	public final String response;
	/**
	 * The list is stored by reference; final stops reassignment, not changes to the list's
	 * contents.
	 */
	public final ArrayList<StudentInfo> studentList;


	/**
	 * One of the LOG_INFO_TYPE_ constants, 0 through 25.
	 */
	public final int type;
	public final int int1;
	public final int int2;
	public final int int3;
	
	/**
	 * Private so every instance comes from a factory below, which fixes the slots each type fills.
	 */
	private LogInfo(int type, int serialNumber, int studentNumber, int teacherNumber, String studentName, String teacherName,
			String response, Query query, Message message, ShareData shareData, ArrayList<StudentInfo> studentList,
			int int1, int int2, int int3)
	{
		this.type = type;
		this.serialNumber = serialNumber;
		this.studentNumber = studentNumber;
		this.teacherNumber = teacherNumber;
		this.teacherName = teacherName;
		this.studentName = studentName;
		this.response = response;
		this.query = query;
		this.message = message;
		this.shareData = shareData;
		this.studentList = studentList;
		this.int1 = int1;
		this.int2 = int2;
		this.int3 = int3;
	}
	
	
	/**
	 * Create a log info header
	 */
	static public LogInfo makeLogInfoHeader()
	{
		// Header and footer carry only their type; every other slot is -1 or null.
		return new LogInfo(LOG_INFO_TYPE_HEADER,-1,-1,-1,null,null,null,null,null,null,null,-1,-1,-1);
	}
	

	/**
	 * Create a log info footer
	 */
	static public LogInfo makeLogInfoFooter()
	{
		return new LogInfo(LOG_INFO_TYPE_FOOTER,-1,-1,-1,null,null,null,null,null,null,null,-1,-1,-1);
	}
	
	/**
	 * Create a log info greeting (from client)
	 */
	static public LogInfo makeLogInfoGreeting(String data)
	{
		// The greeting text is kept in the response slot.
		return new LogInfo(LOG_INFO_TYPE_GREETING,-1,-1,-1,null,null,data,null,null,null,null,-1,-1,-1);
	}
	
	
	/**
	 * Create a new student message
	 */
	static public LogInfo makeLogInfoNewStudent(int seatNum, String studentName)
	{
		// The seat number is stored in studentNumber.
		return new LogInfo(LOG_INFO_TYPE_NEW_STUDENT,-1,seatNum,-1,studentName,null,null,null,null,null,null,-1,-1,-1);
	}
	
	
	/**
	 * Create student response message
	 */
	static public LogInfo makeLogInfoStudentResponse(int responseSn, int genericSerialNumber, String studentName,
			String responseString, boolean setFlag, Query query)
	{
		// studentNumber holds the generic serial number and teacherNumber holds setFlag as 1 or 0.
		return new LogInfo(LOG_INFO_TYPE_STUDENT_RESPONSE,responseSn,genericSerialNumber,setFlag?1:0,studentName,null,
				responseString,query,null,null,null,-1,-1,-1);
	}
	
	
	/**
	 * Create generic response message
	 */
	static public LogInfo makeLogInfoGenericResponse(int responseSn, Query query)
	{
		return new LogInfo(LOG_INFO_TYPE_GENERIC_RESPONSE,responseSn,-1,-1,null,null,null,query,null,null,null,-1,-1,-1);
	}
	
	
	/**
	 * Create new teacher message
	 */
	static public LogInfo makeLogInfoNewTeacher(String username, int teacherNum)
	{
		// The username goes into teacherName.
		return new LogInfo(LOG_INFO_TYPE_NEW_TEACHER,-1,-1,teacherNum,null,username,null,null,null,null,null,-1,-1,-1);
	}
	
	
	/**
	 * Create start discussion message
	 */
	static public LogInfo makeLogInfoStartDiscussion(int serialNumber)
	{
		return new LogInfo(LOG_INFO_TYPE_START_DISCUSSION,serialNumber,-1,-1,null,null,null,null,null,null,null,-1,-1,-1);
	}
	
	
	/**
	 * Create new query message
	 */
	static public LogInfo makeLogInfoNewQuery(Query query)
	{
		return new LogInfo(LOG_INFO_TYPE_NEW_QUERY,-1,-1,-1,null,null,null,query,null,null,null,-1,-1,-1);
	}
	
	/**
	 * Create revise query message
	 */
	static public LogInfo makeLogInfoReviseQuery(Query query)
	{
		return new LogInfo(LOG_INFO_TYPE_REVISE_QUERY,-1,-1,-1,null,null,null,query,null,null,null,-1,-1,-1);
	}
	

	/**
	 * Create continue query message
	 */
	static public LogInfo makeLogInfoContinueQuery(int serialNumber)
	{
		return new LogInfo(LOG_INFO_TYPE_CONTINUE_QUERY,serialNumber,-1,-1,null,null,null,null,null,null,null,-1,-1,-1);
	}
	
	
	/**
	 * Create reset query message
	 */
	static public LogInfo makeLogInfoResetQuery(int serialNumber)
	{
		return new LogInfo(LOG_INFO_TYPE_RESET_QUERY,serialNumber,-1,-1,null,null,null,null,null,null,null,-1,-1,-1);
	}
	
	
	/**
	 * Create a message sent to student message
	 */
	static public LogInfo makeLogInfoMessageSent(
		Message message, String studentName, int seatNumber)
	{
		// The seat number is stored in studentNumber.
		return new LogInfo(LOG_INFO_TYPE_MESSAGE_SENT,-1,seatNumber,-1,studentName,null,null,null,message,null,null,-1,-1,-1);
	}
	

	/**
	 * Create a message created message
	 */
	static public LogInfo makeLogInfoMessageCreated(Message message)
	{
		return new LogInfo(LOG_INFO_TYPE_MESSAGE_CREATED,-1,-1,-1,null,null,null,null,message,null,null,-1,-1,-1);
	}


	/**
	 * Create a message pending message
	 */
	static public LogInfo makeLogInfoMessagePending(Message message, String studentName)
	{
		return new LogInfo(LOG_INFO_TYPE_MESSAGE_PENDING,-1,-1,-1,studentName,null,null,null,message,null,null,-1,-1,-1);
	}
	
	
	/**
	 * Create a message acknowledged message
	 */
	static public LogInfo makeLogInfoMessageAck(int serialNumber, int seatNumber, String studentName, String response)
	{
		// The acknowledgement text goes in the response slot.
		return new LogInfo(LOG_INFO_TYPE_MESSAGE_ACK,serialNumber,seatNumber,-1,studentName,null,response,null,null,null,null,-1,-1,-1);
	}
	
	
	/**
	 * Create review message
	 */
	static public LogInfo makeLogInfoReview(
		int responseSerialNumber, int reviewSerialNumber, String studentName, String content, int studentNumber, int acceptStatus, 
		int connectionType, int grade)
	{
		return new LogInfo(
			LOG_INFO_TYPE_REVIEW,responseSerialNumber, studentNumber, acceptStatus,
			studentName,null,content,null,null,null,null,
			connectionType,grade,reviewSerialNumber);
	}
	
	
	/**
	 * Create review evaluation message
	 */
	static public LogInfo makeLogInfoReviewEvaluation(
		int reviewSerialNumber, String studentName, int studentRole, int value)
	{
		// value is stored in studentNumber and studentRole in teacherNumber.
		return new LogInfo(
			LOG_INFO_TYPE_REVIEW_EVALUATION,reviewSerialNumber, value, studentRole,
			studentName,null,null,null,null,null,null,
			-1,-1,-1);
	}
	

	/**
	 * Create inhibit answers message
	 */
	static public LogInfo makeLogInfoInhibitAnswers(String teacherName, boolean inhibit)
	{
		// The inhibit flag is stored in serialNumber as 1 or 0.
		return new LogInfo(LOG_INFO_TYPE_INHIBIT_ANSWERS,booleanToInt(inhibit),-1,-1,
			null,teacherName,null,null,null,null,null,-1,-1,-1);
	}
	
	
	/**
	 * Create new survey message
	 */
	static public LogInfo makeLogInfoNewSurvey(int serialNumber, String surveyName)
	{
		// The survey name is stored in studentName.
		return new LogInfo(LOG_INFO_TYPE_NEW_SURVEY,serialNumber,-1,-1,surveyName,null,null,null,null,null,null,-1,-1,-1);
	}
	
	
	/**
	 * Create a student signout message
	 */
	static public LogInfo makeLogInfoStudentSignout(int studentNumber, String studentName)
	{
		return new LogInfo(LOG_INFO_TYPE_STUDENT_SIGNOUT,-1,studentNumber,-1,studentName,null,null,null,null,null,null,-1,-1,-1);
	}
	
	
	/**
	 * Create a submit share message
	 */
	static public LogInfo makeLogInfoSubmitShare(ShareData shareData, String contributorName, int studentNumber)
	{
		// The contributor's name goes in studentName and the share data in its own slot.
		return new LogInfo(LOG_INFO_TYPE_SUBMIT_SHARE,-1,studentNumber,-1,contributorName,null,null,null,null,shareData,null,-1,-1,-1);
	}
	
	
	/**
	 * Create a student list message
	 */
	static public LogInfo makeLogInfoStudentList(boolean adminFlag, int teacherNumber, String name, ArrayList<StudentInfo> list)
	{
		// adminFlag is stored in serialNumber as 1 or 0.
		return new LogInfo(LOG_INFO_TYPE_STUDENT_LIST,adminFlag?1:0,-1,teacherNumber,null,name,null,null,null,null,list,-1,-1,-1);
	}
	
	
	/**
	 * Create a reset log file message
	 */
	static public LogInfo makeLogInfoResetLogFile(String oldFilename, String prefix, String suffix, String courseName)
	{
		// oldFilename goes in studentName, the course name in response, and teacherName holds the
		// joined name, e.g. "cs" and "log" give "cs_log".
		return new LogInfo(LOG_INFO_TYPE_RESET_LOG_FILE,-1,-1,-1,oldFilename,prefix+"_"+suffix,courseName,null,null,null,null,-1,-1,-1);
	}
	

	/**
	 * Create a student help request
	 */
	static public LogInfo makeLogInfoHelpRequest(String studentName, String teacherName, int type)
	{
		// The help request type is stored in serialNumber.
		return new LogInfo(LOG_INFO_TYPE_HELP_REQUEST,type,-1,-1,studentName,teacherName,null,null,null,null,null,-1,-1,-1);
	}
	

	/**
	 * Create report configuration
	 */
	static public LogInfo makeLogInfoReportConfiguration(
			String teacherName, boolean customConfiguredFlag, String fileName, String configurationString)
	{
		// The flag is stored in serialNumber as 1 or 0, the filename in studentName and the
		// configuration text in response.
		return new LogInfo(LOG_INFO_TYPE_REPORT_CONFIGURATION,booleanToInt(customConfiguredFlag),-1,-1,
			fileName,teacherName,configurationString,null,null,null,null,-1,-1,-1);
	}
		
	
	/**
	 * Convert boolean flag to integer
	 */
	static private int booleanToInt(boolean flag)
	{
		return flag?1:0;
	}

}
