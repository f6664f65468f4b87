/*
 * Holds one fixed cs1 class session as timestamped state-log lines, plus a master server that
 * serves them. lines() turns offsets in seconds from 9:00 into full log lines, which
 * ReportMakerTest parses directly. startMaster writes those lines and a course configuration under
 * a folder and launches a ClassqueMasterServer on a free port. request sends one
 * password-authenticated request to that server and waits for its reply lines.
 */
package edu.solrovex.cs.classque.reports;

import edu.solrovex.cs.classque.masterserver.ClassqueMasterServer;
import edu.solrovex.cs.classque.masterserver.CourseInfo;
import edu.solrovex.cs.classque.masterserver.MasterServerRequest;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test data: course cs1 (password coursepw) with one class session's state log, in the format
 * ServerStateLog writes, and a master server over it.
 */
public class SampleCourse {
    /**
     * The timestamp in the name matches the session's first line, 2011-08-15 09:00:00.000 as built
     * by lines().
     */
    public static final String LOG_NAME = "cs1_server_state_log_2011_08_15_09_00_00_000.txt";
    /**
     * The leading 2 is the digit that ReportCreatorTest expects to read 1 once the log has been
     * processed.
     */
    public static final String DESCRIPTOR = "2cs1 Aug 15, 2011 at  9:00:00.000";

    /** Class at 9:00; jsmith signs in at 9:01:00 and answers 4, jdoe at 9:01:30 and answers 3 and seven. */
    private static final Object[][] LINES = {
        {0, "serverStart`1`2.00, August 15, 2011`"}, {0, "course`0`cs1`"}, {0, "start`0`9:00`"},
        {10, "newTeacher`1`sim teacher 1`abc`"},
        {11, "teacher`1``TEACHERORIGINALSTUDENTLIST `1 Smith, John : login=jsmith email=jsmith@example.edu`2 Doe, Jane : login=jdoe"},
        {12, "teacher`1``TEACHERDEFAULTEMAILDOMAIN `example.edu"},
        {60, "newStudent`1`jsmith`"}, {90, "newStudent`2`jdoe`"},
        {800, "newQuery`1`Q1`-1`choice`Q1`What is 2+2?``2`3``4``1`0`1`"},
        {820, "genericResponse`1`10`1`4`1`"}, {840, "response`1`jsmith`10`12`4`"},
        {850, "genericResponse`1`11`1`3`0`"}, {860, "response`1`jdoe`11`13`3`"},
        {900, "newQuery`2`Q2`-1`freeform`Q2`Name a prime``0`0`"},
        {920, "response`2`jdoe`-1`14`seven`"},
        {3300, "serverTerminate`0``"}};

    /**
     * Each line is local date text, a backtick, epoch milliseconds, a backtick, then the record.
     * For example, offset 90 gives 9:01:30 and millis at 9:00 plus 90000.
     */
    public static ArrayList<String> lines() {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, including milliseconds, so the base time is exactly
        // 9:00:00.000 before set() fills the date and hour.
        c.clear();
        c.set(2011, Calendar.AUGUST, 15, 9, 0, 0);
        ArrayList<String> list = new ArrayList<>();
        for (Object[] line : LINES) {
            // The 1000L keeps the product in long arithmetic before it is added to the millisecond
            // base.
            long t = c.getTimeInMillis() + 1000L * (Integer) line[0];
            list.add(new Date(t) + "`" + t + "`" + line[1]);
        }
        return list;
    }

    /** Writes run/cqserverconfig.txt and logs/LOG_NAME under dir and starts a master server on a free port. */
    public static int startMaster(File dir, String mailHost) throws Exception {
        new File(dir, "run").mkdirs();
        new File(dir, "logs").mkdirs();
        // coursepw here is the password the tests give with course requests.
        Files.writeString(new File(dir, "run/cqserverconfig.txt").toPath(), "port 12650\npassword coursepw\n");
        // Records are joined with CRLF, and the last one also ends with CRLF.
        Files.writeString(new File(dir, "logs/" + LOG_NAME).toPath(), String.join("\r\n", lines()) + "\r\n");
        CourseInfo course = new CourseInfo("cs1");
        course.setWorkingDir(dir.toString());
        // Registering both logs and logs/processed lets the master list the log before and after
        // it is moved.
        course.addLogDir("logs");
        course.addLogDir("logs/processed");
        int port;
        // Binding port 0 and closing the socket at once yields a port number the system reported
        // free, which the master is then given.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        new ClassqueMasterServer(new CourseInfo[] {course}, port, "masterpw", mailHost).fillLogs();
        // Tries to connect up to 100 times, 50 ms apart (about 5 s). The first connection that
        // succeeds means the server is listening; otherwise IllegalStateException.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return port;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("master server not listening");
    }

    /** One request to the master server after its challenge; returns the reply lines. */
    public static ArrayList<String> request(String request, String password, int port) throws Exception {
        LinkedBlockingQueue<ArrayList<String>> replies = new LinkedBlockingQueue<>();
        MasterServerRequest.setHeadless();
        // The reply arrives through the callback, which adds it to the queue. poll returns null if
        // nothing comes within 10 seconds.
        new MasterServerRequest(replies::add, request, password, "127.0.0.1", port, 0);
        return replies.poll(10, TimeUnit.SECONDS);
    }
}
