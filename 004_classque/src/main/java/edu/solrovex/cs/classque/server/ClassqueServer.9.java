package edu.solrovex.cs.classque.server;

import edu.solrovex.cs.classque.common.CRServer;
import edu.solrovex.cs.classque.common.ClassqueDebug;
import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.DebugLog;
import edu.solrovex.cs.classque.common.GenericResponseLogger;
import edu.solrovex.cs.classque.common.NetworkListener;
import edu.solrovex.cs.classque.common.PlaybackCallback;
import edu.solrovex.cs.classque.common.SendingThread;
import edu.solrovex.cs.classque.common.ServerStateLog;
import edu.solrovex.cs.classque.common.TransmissionInfo;
import edu.solrovex.cs.classque.common.query.Query;
import java.io.DataOutputStream;
import java.net.Socket;

public class ClassqueServer implements Runnable, ClassqueValues, CRServer, GenericResponseLogger, PlaybackCallback {

    private Query currentQuery = null;
    private String surveyName;
    private ServerStateLog serverStateLog;
    private StudentPasswordManager passwordManager;

    private class StudentListener extends Thread implements NetworkListener, ConnectionCloser {

        private DataOutputStream out;
        private Socket socket;
        private String username;
        private int seatNum = -1;
        private volatile boolean connected = false;
        private int thisStudentListener;
        private SendingThread sender;
        private String studentVersion = "";
        private String studentVersionDate = "";
 
        public void refreshStudentResponse(Query q) {

            String s = q.getStudentFullResponse(username);
            if (s == null) return;
            s = "TOSTUDENTREFRESHRESPONSE `" + q.serialNumber + '`' + s + '\n';
            debugOut("refreshStudentFullResponse: " + s);
            sender.send(s);
        }

        public void run() {

            TransmissionInfo ti;

            debugOut("Starting StudentListener thread");

            String line;

            try {
                line = waitForInput();
            }
            catch (Exception e) {
                debugOut("Exception setting up Student connection");
                return;
            }

            if (line == null || line.length() == 0) {
                debugOut("No initial line from student");
                return;
            }
            ClassqueDebug.logLineServer("S " + line);
            DebugLog.log(0,username,line);

            ti = new TransmissionInfo(line);

            if (ti.command.equals("STUDENTSIGNINWITHPASSWORD ")) {

                debugOut("Got signin with " + ti.descriptor());

                if (ti.getTokenCount() != 6) {
                    debugOut("Got signin with password token count " + ti.getTokenCount());
                    return;
                }
                username = ti.getToken(1);
                studentVersion = ti.getToken(4);
                studentVersionDate = ti.getToken(5);

                String oldPassword = passwordManager.getStudentPassword(username);
                String newPassword = ti.getToken(2);
                int seatNum1 = ti.getNumber(3);
                if (seatNum1 >= 0) {
                    seatNum = seatNum1;
                }

                // serial number 1 means the student is creating a new password
                if (ti.serialNumber == 1) {
                    if (oldPassword != null) {
                        send("TOSTUDENTPASSWORDEXISTS \n");
                        return;
                    }
                    passwordManager.setStudentPassword(username, newPassword);
                }
                else {
                    if (oldPassword == null) {
                        debugOut("No account for " + username);
                        send("TOSTUDENTPASSWORDNOACCOUNT \n");
                        return;
                    }
                    else if (!newPassword.equals(oldPassword)) {
                        debugOut("passwords do not match");
                        send("TOSTUDENTPASSWORDINCORRECT \n");
                        return;
                    }
                    debugOut("Password is correct");
                }
            }
            else if (ti.command.equals("STUDENTSIGNIN ")) {

                debugOut("Got student signin with line " + ti.descriptor());
                debugOut("Token count is " + ti.tokens.size());
                if (ti.tokens.size() != 4) {
                    debugOut("Wrong number of tokens in user signin: " + ti.descriptor());
                    closeConnection();
                    return;
                }
                username = ti.getToken(1);
                studentVersion = ti.getToken(2);
                studentVersionDate = ti.getToken(3);

                if (ti.serialNumber == -1) {
                    if (socket != null) {
                        String hostName = socket.getInetAddress().getHostName();
                        debugOut("Connection host from student is " + hostName);
                        seatNum = seatNumFromHostname(hostName);
                    }
                    else {
                        debugOut("machingNum already set to " + seatNum);
                    }
                }
                else if (ti.serialNumber == -2) {
                    debugOut("IP address is " + socket.getInetAddress());
                    debugOut("Must set seat number from IP address: " + socket.getInetAddress().getAddress()[3]);

                    // seat number is the last octet of the student's address
                    seatNum = socket.getInetAddress().getAddress()[3];
                    if (seatNum < 0) {
                        seatNum += 256;
                    }
                    System.out.println("Student signed in with seat number " + seatNum);
                    debugOut("Setting seat number to " + seatNum);
                }
                else if (seatNum == -1) {
                    seatNum = ti.serialNumber;
                }
            }
            else {
                debugOut("Student is connecting with old version: " + line);
                closeConnection();
                return;
            }
            debugOut("Student " + username + " signed in on " + seatNum + " using version " + studentVersion + " from " + studentVersionDate);

            if (!"2.00".equals(studentVersion)) {
                debugOut("Student " + username + " is using\n" +
                    "   version " + studentVersion + " from " + studentVersionDate +
                    " instead of\n" +
                    "   version " + "2.00" + " from " + "August 15, 2011");
            }

            connected = true;
            if (socket != null && !addStudentListener(this)) {
                send("TOSTUDENTALREADYLOGGEDIN \n");
                debugOut("Student " + username + " is attempting to log in again");
                sendPingToStudent(username);
                try {sleep(3000);} catch (Exception e) {};
                debugOut("CheckStudentConnected: " + getStudentConnected(username));
                serverStateLog.logStudentAlreadyLoggedIn(username);
                closeConnection();
                return;
            }
            serverStateLog.logNewStudent(seatNum,username);
            ClassqueDebug.logLineServer("L " + seatNum + " " + username);
            send("TOSTUDENTCONNECTIONOK \n");
            
            sendToTeachers("TOTEACHERINITIALCONNECT `" + seatNum + '`' + username + "\n");
            if (!"2.00".equals(studentVersion)) {
                sendToTeachers("TOTEACHERBADSTUDENTVERSION `" + username + '`' + studentVersion + '`' + studentVersionDate + "\n");
            }
            if (getSurveyQueriesActive()) {
                send("TOSTUDENTSURVEYSTART `" + surveyName + '`' + "\n");
                if (currentQuery != null) {
                    send("TOSTUDENTSURVEYFIRST `" + currentQuery.serialNumber + "\n");
                }
                send("TOSTUDENTSURVEYSIZE `" + getSurveySize() + "\n");
            }

            sendCurrentToStudent(this);
            sendPendingMessage();

            while (true) {

                try {
                    line = waitForInput();
                }
                catch (Exception e) {
                    debugOut("Got exception trying to read line on studentListener " + thisStudentListener);
                    closeConnection();
                    return;
                }

                if (line == null) {
                    closeConnection();
                    return;
                }
                DebugLog.log(0,username, line);
                ClassqueDebug.logLineServer("S" + seatNum + " " + line);
                serverStateLog.logStudent(username,line);

                handleStudentLine(line);
            }
        }
    } //end of class StudentListener            
    
    public void logGenericResponse(int responseSn, Query query) {
        serverStateLog.logGenericResponse(responseSn,query);
    }

    public void debugOut(String s) {
        ClassqueUtility.debugOut(s);
    }
    
}
