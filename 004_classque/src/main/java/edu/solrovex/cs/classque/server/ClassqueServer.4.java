package edu.solrovex.cs.classque.server;

import edu.solrovex.cs.classque.common.CRServer;
import edu.solrovex.cs.classque.common.CRTeacher;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.DebugTrace;
import edu.solrovex.cs.classque.common.GenericResponseLogger;
import edu.solrovex.cs.classque.common.NetworkListener;
import edu.solrovex.cs.classque.common.PlaybackCallback;
import edu.solrovex.cs.classque.common.SendingThread;
import edu.solrovex.cs.classque.common.ServerStateLog;
import edu.solrovex.cs.classque.common.StringInt;
import edu.solrovex.cs.classque.common.StudentResponse;
import edu.solrovex.cs.classque.common.SynchronizedQueue;
import edu.solrovex.cs.classque.common.TransmissionInfo;
import edu.solrovex.cs.classque.common.query.Query;
import edu.solrovex.cs.classque.common.query.QueryDescriptor;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;

public class ClassqueServer implements Runnable,ClassqueValues,CRServer,GenericResponseLogger,PlaybackCallback
{
    private ArrayList<StudentListener> studentListeners;
    private ArrayList<StudentListener> removedStudentListeners;
    private ArrayList<TeacherListener> teacherListeners;
    private ArrayList<String> connectedHistoryList;
    private ArrayList<StringInt> helpRequestList;
    private Query currentQuery=null;
    private ArrayList<Query> savedQueries;

    private ArrayList<StringInt> startedSurveyList;

    private ClassqueServer thisServer;

    private boolean reviewAllowSee=false;
    private boolean reviewAllowCreate=false;
    private boolean reviewAllowEvaluate=false;
    private boolean shareAllowCreate=false;
    private boolean shareAllowJoin=false;

    private boolean disableAnswers=false;

    private ServerStateLog serverStateLog;


    /**
     * Only the first entry for the user is removed. Teachers are updated only when something
     * changed.
     */
    private void removeHelpRequestListEntry(String user)
    {
	for (int i=0;i<helpRequestList.size();++i)
	    {
		if (helpRequestList.get(i).s.equals(user))
		    {
			helpRequestList.remove(i);
			sendHelpRequestList();
			return;
		    }
	    }
    }

    /**
     * Only the first matching entry is changed. An unknown user produces no message.
     */
    private void setHelpRequestListEntryType(String user,int type)
    {
	for (int i=0;i<helpRequestList.size();++i)
	    {
		if (helpRequestList.get(i).s.equals(user))
		    {
			helpRequestList.get(i).value=type;
			sendHelpRequestList();
			return;
		    }
	    }
    }

    /**
     * Message is the header followed by user`type` pairs, for example "TOTEACHERHELPLIST
     * `u1`2`u2`0`". An empty list sends just the header.
     */
    private void sendHelpRequestList()
    {
	debugOut("Must send help request list to teachers");
	String s="TOTEACHERHELPLIST `";
	for (int i=0;i<helpRequestList.size();++i)
	    {
		s+=helpRequestList.get(i).s+'`'+(helpRequestList.get(i).value)+'`';
	    }
	
	sendToTeachers(s+"\n");

    }

    /**
     * Sends every saved query to one teacher between TOTEACHERQUERYLISTSTART and
     * TOTEACHERQUERYLISTEND. Consecutive queries sharing a survey serial number other than -1 are
     * grouped: a type 5 descriptor line carrying the survey name comes before the first of them,
     * and a type 6 line comes after the last. With survey serials -1,3,3,-1 the order is q1, 5,
     * q2, q3, 6, q4.
     */
    private void getAllQueries(int teacherId)
    {
	debugOut("Must send all queries to teacher "+teacherId);
	QueryDescriptor qd;

	sendToTeacher(teacherId,"TOTEACHERQUERYLISTSTART ");

	int startSurveySerialNumber=-1;

	for (int i=0;i<savedQueries.size();++i)
	    {
		Query q=savedQueries.get(i);
		if (startSurveySerialNumber==-1)
		    {
			if (q.getSurveySerialNumber()!=-1)
			    {
				startSurveySerialNumber=q.getSurveySerialNumber();
				qd=new QueryDescriptor(5,q.getSurveyName(),"",new String[0]);
				sendToTeacher(teacherId,qd.makeListLine());
			    }
		    }
		else if (startSurveySerialNumber!=q.getSurveySerialNumber())
		    {
			startSurveySerialNumber=q.getSurveySerialNumber();
			qd=new QueryDescriptor(6,"","",new String[0]);
			sendToTeacher(teacherId,qd.makeListLine());
			
			if (q.getSurveySerialNumber()!=-1)
			    {
				qd=new QueryDescriptor(5,q.getSurveyName(),"",new String[0]);
				sendToTeacher(teacherId,qd.makeListLine());
			    }
		    }
		sendToTeacher(teacherId,savedQueries.get(i).makeListLine());
	    }

	// The last saved query was still inside a survey, and nothing closed its group in the loop.
	if (startSurveySerialNumber!=-1)
	    {
		qd=new QueryDescriptor(6,"","",new String[0]);
		sendToTeacher(teacherId,qd.makeListLine());
	    }

	sendToTeacher(teacherId,"TOTEACHERQUERYLISTEND ");
    }

/* Closes a connection on a thread of its own, so the calling
 * routine will not hang while the connection is closed.
 */
private class CloseConnectionThread extends Thread
{
    private ConnectionCloser closer;
    /**
     * The thread starts from the constructor, so the caller never calls start. A null closer makes
     * it a no-op.
     */
    public CloseConnectionThread(ConnectionCloser closer)
    {
	this.closer=closer;
	start();
    }

    public void run()
    {
	if (closer==null)
	    return;
	debugOut("CloseConnectionThread starting");
	closer.closeConnection();
	debugOut("CloseConnectionThread done");
    }

}

/* The TeacherListener is a Thread that maintains the connection
 * between the server and one teacher, either a live teacher over a
 * socket or a playback teacher.
 */
private class TeacherListener extends Thread implements NetworkListener
{
    private DataOutputStream out;
    private BufferedReader in;
    private Socket socket;
    private String username;
    private SendingThread sender;
    private SynchronizedQueue inputQueue;
    private CRTeacher teacher;
    private int teacherId;

    private boolean useReviews=false;
    private boolean wrapReviews=false;
    private boolean showEvaluations=false;
    private int responseDetailType=0;
    private ArrayList<String> forceReview;

    private boolean allowHelp=false;

    private int reviewerType=1;

    private String passwordChallengeHex="";

    private boolean assistantFlag=false;

    private int teacherCommandCount=0;
    private boolean threadRunning=false;
    private int teacherRunState=-1;
    private String lastTeacherCommand=null;


    private TeacherListener(Socket sock)
    {
	teacherId=getNextTeacherId();
	forceReview=new ArrayList<String>();
	socket=sock;
	// If the streams cannot be opened, the thread is never started and sender stays null.
	try {
	    out=new DataOutputStream(socket.getOutputStream());
	    in=new BufferedReader(new InputStreamReader(socket.getInputStream()));
	} catch (IOException e) {
	    return;
	}

	sender=new SendingThread(out,this);

	start();

    }

    public boolean getAssistantFlag() { return assistantFlag; }

    public void setUsername(String s,int id)
    {
	username=s; teacherId=id;
    }

    public int getReviewerType() { return reviewerType; }

    /* Here we are a TeacherListener for a playback teacher, not a
     * listener for a live teacher
     */
    private TeacherListener(CRTeacher teacher,String username)
    {
	this.teacher=teacher;
	this.username=username;
	teacherId=getNextTeacherId();
	forceReview=new ArrayList<String>();

	socket=null;
	in=null;
	out=null;

	inputQueue=new SynchronizedQueue();
	sender=new SendingThread(thisServer,this);

	start();
    }

    /* For a teacher assistant, these settings are hard-coded. */
    public void setAssistantDefaults()
    {
	assistantFlag=true;
	responseDetailType=2;
	reviewerType=2;
    }

    public void clearForceReview() { forceReview.clear(); }
    public boolean getUseReviews() { return useReviews; }
    public boolean getShowEvaluations() { return showEvaluations; }
    public boolean getWrapReviews() { return wrapReviews; }
    public int getResponseDetailType() { return responseDetailType; }
    public ArrayList<String> getForceReview() { return forceReview; }

    public synchronized void simulateInput(String s)
    {
	inputQueue.add(s);
	notify();
    }

    /**
     * A null socket marks a playback teacher. Otherwise readLine returns null once the teacher's
     * stream ends.
     */
    private String waitForInput() throws Exception
    {
	if (socket==null)
	    {
		String s;

		s=inputQueue.get();
		return s;
	    }

	return in.readLine();
    }

    /* Passes the input on to the playback teacher. */
    public void handleNetworkInput(String s)
    {
	teacher.handleNetworkInput(s);
    }

    private void teacherSend(String s)
    {
	// Every message must be one line ending in a newline. A missing one is logged and appended
	// rather than rejected.
	if (!s.endsWith("\n"))
	    {
		debugOut("    !!!!!     !!!!!    !!!!! does not end in newline: "+s+"\n");
		s+="\n";
	    }
	DebugTrace.trace("to teacher",""+teacherId,s);
	sender.send(s);
    }

    public String getUsername() { return username; }

    /* Wait the given number of milliseconds, then close the connection with the teacher */
    public void closeConnection(long millis)
    {
	// An interrupt only cuts the wait short; the connection is still closed.
	try {
	    Thread.sleep(millis);
	} catch (InterruptedException e) {
	}
	closeConnection();
    }


    /**
     * Each close has its own catch so one failure cannot skip the others. For a playback teacher,
     * in, out and socket are null, and the resulting exceptions are swallowed.
     */
    public void closeConnection()
    {
	try {in.close();} catch (Exception e) {}
	try {out.close();} catch (Exception e) {}
	try {socket.close();} catch (Exception e) {}
	sender.abort(); 

	removeTeacherListener(this);

        serverStateLog.logTeacherSignout(teacherId);

    }

    /**
     * Returns false when the command is not one of the four survey commands, when it has no serial
     * number, or when it lands on a barrier without moving. The caller then handles it. Every
     * other case returns true, even when nothing is sent.
     */
    private boolean handleTeacherLineQueryActive(TransmissionInfo info)
    {
        int posInc=0;

        if (!info.command.equals("TEACHERSURVEYNEXT ") &&
            !info.command.equals("TEACHERSURVEYPREVIOUS ") &&
            !info.command.equals("TEACHERREQUESTUPDATE ") &&
            !info.command.equals("TEACHERREFRESHUPDATE "))
            return false;

	int sn=info.serialNumber;
        
        if (sn==-1)
            return false;
        
	int pos=findSavedQueryPositionGivenSerialNumber(sn);

	if (pos==-1)
	    return true;
        
	if (currentQuery==null)
	    return true;
        
	int surveySerialNumber=currentQuery.serialNumber;
        
        if (info.command.equals("TEACHERSURVEYNEXT "))
            posInc=1;
        else if (info.command.equals("TEACHERSURVEYPREVIOUS "))
            posInc=-1;

	pos=pos+posInc;

        Query q=getSavedSurveyQueryAtPosition(pos,surveySerialNumber);

	if (q==null)
	    {
		return true;
	    }
        
            //
            // Skip over consecutive barriers in the direction of movement.
            //
        
	if (q.isBarrier())
	    {
		// An update request that lands on a barrier is not handled here.
		if (posInc==0)
		    return false;

		// Keeps stepping in the same direction until a non-barrier query is reached. Running off
		// the survey ends the request silently.
		for (;;)    
		    {
			if (!q.isBarrier())
			    break;
			pos=pos+posInc;
			q=getSavedSurveyQueryAtPosition(pos,surveySerialNumber);
			if (q==null)
			    return true;		    
		    }
	    }

	String teacherString=q.getTeacherSetupStringNoRefresh(q.serialNumber,
							      connectedHistoryList.size(),
							      responseDetailType);
	// TEACHERREQUESTUPDATE gets only the statistics, the refresh frame and the question number,
	// not the setup string.
	if (!info.command.equals("TEACHERREQUESTUPDATE "))
	    teacherSend(teacherString);

	teacherString=q.getStatisticsString(connectedHistoryList.size(),
						   responseDetailType,
						   wrapReviews,
						   showEvaluations,
						   useReviews,
						   "teacher"+teacherId,
						   reviewerType,
						   forceReview,
						   false);
	teacherSend(teacherString);

	teacherSend("TOTEACHERREFRESHFRAME `"+q.serialNumber+"\n");

        int queryNumber=getSavedSurveyQueryNumber(pos,surveySerialNumber);

        teacherSend("TOTEACHERSURVEYQUESTION `"+queryNumber+"\n");
	return true;
    }

    private void handleAbsoluteQuestionRequest(TransmissionInfo info)
    {
        // Unlike the survey variant above, this resends the full setup string. A position outside
        // the saved list is ignored.
        if (!info.command.equals("TEACHERQUESTIONNEXT ") &&
            !info.command.equals("TEACHERQUESTIONPREVIOUS ") &&
            !info.command.equals("TEACHERUPDATEQUESTION "))
            return;
	debugOut("Absolute question request now being debugged");

	int sn=info.serialNumber;

        if (sn==-1)
            return;

	int pos=findSavedQueryPositionGivenSerialNumber(sn);
	if (pos==-1)
	    {
		return;
	    }

        if (info.command.equals("TEACHERQUESTIONNEXT "))
            ++pos;
	else if (info.command.equals("TEACHERQUESTIONPREVIOUS "))
            --pos;

        Query q=getSavedQueryAtPosition(pos);
	if (q==null)
	    return;
        
        System.out.println("Got query with serial number "+q.serialNumber);
	String teacherString=q.getTeacherSetupString(q.serialNumber,
                                                     connectedHistoryList.size(),
                                                     responseDetailType);
	teacherSend(teacherString);
	teacherString=q.getStatisticsString(connectedHistoryList.size(),
                                            responseDetailType,
                                            wrapReviews,
                                            showEvaluations,
                                            useReviews,
                                            "teacher"+teacherId,
                                            reviewerType,
                                            forceReview,
                                            false);
	teacherSend(teacherString);
	
    }

    private void handleAbsoluteQuestionNameRequest(String name)
    {
	Query q=getSavedQueryFromName(name);
	if (q==null)
            {
                return;
            }
	String teacherString=q.getTeacherSetupString(q.serialNumber,
                                                     connectedHistoryList.size(),
                                                     responseDetailType);
	teacherSend(teacherString);
	teacherString=q.getStatisticsString(connectedHistoryList.size(),
					    responseDetailType,
					    wrapReviews,
					    showEvaluations,
					    useReviews,
					    "teacher"+teacherId,
					    reviewerType,
					    forceReview,
					    false);
	teacherSend(teacherString);
	
    }

    /**
     * Returns the value stored with the first matching survey name, or -1 when none matches.
     */
    private int checkForPreviousSurvey(String s)
    {
	for (int i=0;i<startedSurveyList.size();++i)
	    {
		if (startedSurveyList.get(i).s.equals(s))
		    return startedSurveyList.get(i).value;
	    }
	return -1;
    }


    /**
     * With removed set, answers of signed-out students are sent before those of connected ones.
     * The repaint is sent last, after every answer line.
     */
    private void handleTeacherCommandInfo(int sn,boolean removed)
    {
	Query q=findSavedQueryGivenSerialNumber(sn);
	if (q==null)
	    {
		return;
	    }
        
        if (removed)
            {
                for (int i=0;i<removedStudentListeners.size();++i)
                    {
                        handleTeacherCommandInfoOne(sn,
                                                    q,
                                                    removedStudentListeners.get(i));
                    }
            }

	for (int i=0;i<studentListeners.size();++i)
	    {
		handleTeacherCommandInfoOne(sn,
					    q,
					    studentListeners.get(i));
	    }

	teacherSend("TOTEACHERREPAINTPANEL `"+sn+"\n");
    }

    private void handleTeacherCommandInfoOne(int sn,
                                             Query q,
                                             StudentListener listener)
    {
        String username=listener.getUsername();
        int seatNum=listener.getSeatNumber();

        StudentResponse response=null;

        // -1 is sent when the student has no response to a single-answer query.
        int answer=-1;
        if (q.getMultipleAnswers())
            {
		String answerString=q.getStudentAnswerListString(username);
		teacherSend("TOTEACHERSTUDENTANSWER `"+sn+'`'+seatNum+'`'+answerString+"\n");
            }
        else
            {
                response=q.getStudentResponse(username);
                if (response!=null)
                    answer=response.getInt1();
		teacherSend("TOTEACHERSTUDENTANSWER `"+sn+'`'+seatNum+'`'+answer+"\n");
            }
    }

    /**
     * The parameter order (share create, share join, review create, review see, review evaluate)
     * differs from the field order. Callers must follow the parameters.
     */
    private void setStudentFlags(boolean f1,boolean f2,boolean f3,boolean f4,boolean f5)
    {
	shareAllowCreate=f1;
	shareAllowJoin=f2;
	reviewAllowCreate=f3;
	reviewAllowSee=f4;
	reviewAllowEvaluate=f5;

	// Evaluating implies seeing. This is forced before the flags go out, so clients never receive
	// evaluate without see.
	if (reviewAllowEvaluate)
	    reviewAllowSee=true;

	debugOut("server setting student flags to "+f1+" "+f2+" "+f3+" "+f4+" "+f5);

	for (int i=0;i<studentListeners.size();++i)
	    {
		sendCurrentFlagsToStudent(studentListeners.get(i));
	    }

	for (int i=0;i<teacherListeners.size();++i)
	    {
		sendCurrentFlagsToTeacher(teacherListeners.get(i));
	    }

    }

    /**
     * Any nonzero flag disables answers. The flag itself is forwarded to students and teachers
     * unchanged.
     */
    private void disableAnswers(String teacherName,int flag)
    {
	if (flag==0)
	    {
		disableAnswers=false;
	    }
	else
	    {
		disableAnswers=true;
	    }
	sendToStudents("TOSTUDENTDISABLEANSWERS `"+flag+"\n");

	sendToTeachers("TOTEACHERDISABLEANSWERS `"+flag+"\n");
    }

    private void enableAnswers()
    {
	disableAnswers=false;
	sendToStudents("TOSTUDENTSENABLEANSWERS \n");
	// Teachers are told about re-enabling through the disable message with flag 0.
	sendToTeachers("TOTEACHERDISABLEANSWERS `0\n");
    }

    private void hideStudentReviewWindows()
    {

	for (int i=0;i<studentListeners.size();++i)
	    {
		studentListeners.get(i).send("TOSTUDENTHIDEREVIEWWINDOWS \n");
	    }
    }

    private void hideStudentShareWindows()
    {
	for (int i=0;i<studentListeners.size();++i)
	    {
		studentListeners.get(i).send("TOSTUDENTHIDESHAREWINDOWS \n");
	    }
    }

    private void setStudentTraceType(int action,String username)
    {
	debugOut("Server must set trace type for one using "+
		 "action="+action+
		 ", username="+username);


	String command="TOSTUDENTSETTRACETYPE `"+action+"\n";
	sendToStudent(username,command);
    }

    /**
     * Only which values 5, 6 and 7 are acted on, and only 7 sends anything to clients.
     */
    private void setTraceType(int which,int action)
    {
	debugOut("Server must set trace type using "+which+" and "+action);
	if (which==5)
	    setTraceTypeServer(action);
	else if (which==6)
	    setTraceTypeTeachers(action);
	else if (which==7)
	    setTraceTypeStudents(action);
    }

    private void showStudentTrace(String username)
    {
	sendToStudent(username,"TOSTUDENTSHOWTRACE \n");
    }

    private void setTraceTypeServer(int action)
    {
	debugOut("Server setting trace type for server to "+action);
    }

    private void setTraceTypeTeachers(int action)
    {
	debugOut("Server setting trace type for teachers to "+action);
    }

    private void setTraceTypeStudents(int action)
    {
	debugOut("Server setting trace type for students to "+action);
	String command="TOSTUDENTSETTRACETYPE `"+action+"\n";
	sendToStudents(command);
    }

    /**
     * Releases only the first unreleased barrier in range. Each call releases at most one.
     */
    private void releaseBarrier()
    {
	Query q=findUnreleasedBarrier();
	if (q==null)
	    return;
	q.setBarrierReleased(true);
	debugOut("Barrier has been released");

    }

    /**
     * Scans from the current query's position, inclusive, toward the end, and stops at the first
     * query of type 6. Returns null if the current query is not in the saved list.
     */
    private Query findUnreleasedBarrier()
    {
	if (currentQuery==null)
	    return null;

	int sn=currentQuery.serialNumber;
	int pos;
	for (pos=0;pos<savedQueries.size();++pos)
	    {
		if (savedQueries.get(pos).serialNumber==sn)
		    break;
	    }
	if (pos>=savedQueries.size())
	    {
		return null;
	    }

	for (int i=pos;i<savedQueries.size();++i)
	    {
		if (savedQueries.get(i).getQueryType()==6)
		    return null;
		if (savedQueries.get(i).isTeacherBarrier())
		    {
			if (!savedQueries.get(i).getBarrierReleased())
			    {
				debugOut("Found unreleased barrier");
				return savedQueries.get(i);
			    }
		    }
	    }
	debugOut("No unreleased barriers");
	return null;
    }

    /**
     * Uses the same scan range as findUnreleasedBarrier, but counts instead of stopping at the
     * first match.
     */
    private int getUnreleasedBarrierCount()
    {
	if (currentQuery==null)
	    return 0;

	int sn=currentQuery.serialNumber;
	int pos;
	for (pos=0;pos<savedQueries.size();++pos)
	    {
		if (savedQueries.get(pos).serialNumber==sn)
		    break;
	    }
	if (pos>=savedQueries.size())
	    {
		return 0;
	    }

	int count=0;

	for (int i=pos;i<savedQueries.size();++i)
	    {
		if (savedQueries.get(i).getQueryType()==6)
		    break;
		
		if (savedQueries.get(i).isTeacherBarrier())
		    {
			if (!savedQueries.get(i).getBarrierReleased())
			    ++count;
		    }
	    }

	debugOut("Number of unrelease barriers: "+count);

	return count;
    }


}
}
