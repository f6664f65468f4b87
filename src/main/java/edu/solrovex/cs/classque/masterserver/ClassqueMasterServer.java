/*
 * Listens on a TCP port and serves each accepted connection on its own thread, which checks the
 * client by a challenge and reply, handles one request, writes a text reply and closes the socket.
 * The reply is decrypted with the master-password encryption; if it equals the challenge the
 * connection may use every course, otherwise each CourseInfo judges the challenge and reply
 * itself, giving a per-connection access array that every handler consults. Listing, fetching,
 * moving and reset requests run while holding the server object's monitor, the same lock fillLogs
 * and showCourses take, so log lists are not read while being rebuilt. Save-log and mail-log
 * requests read further lines or counted characters from the socket and run outside that lock.
 * Every reply begins with a line holding a MASTERREPLY keyword.
 */
package edu.solrovex.cs.classque.masterserver;

import edu.solrovex.cs.classque.common.ClassqueEncryption;
import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.ReportMessages;
import edu.solrovex.cs.classque.common.TwoStrings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

/**
 * The main part of the master server.
 */
public class ClassqueMasterServer extends Thread implements ClassqueValues {
    /**
     * Printed at startup and included in the reply to a reset request.
     */
    private String version = "1.00, August 15, 2011";
    
    /** The encryption made from the master password */
    private ClassqueEncryption masterEncryption;
    
    /** Each individual course that is serviced. */
    private CourseInfo[] courses;
    
    /** The port on which the server will operate */
    private int port;
    
    /** Helper class to send log files as emails */
    private ReportMailer mailer = null;

    /** Logging destination */
    private ReportMessages rm;
    
    /**
     * Constructor.
     * 
     * @param courses        The array of courses to be serviced.
     * @param port           The port to listen on.
     * @param masterPassword The master password string.
     * @param mailHost       The mail host used for sending logs.
     */
    public ClassqueMasterServer(CourseInfo[] courses, int port, 
                                String masterPassword, String mailHost) {
        this.courses = courses;
        this.port = port;
        // Built once here and shared by all connection threads, which only call decrypt on it to
        // test whether a reply came from the master password.
        masterEncryption = ClassqueEncryption.makeEncryption(masterPassword);
        System.out.println("Master server version " + version +
                           " on port " + port + "\n");
        
        rm = new ReportMessages();
        // Messages go to standard output as well; the same ReportMessages is handed to the mailer.
        rm.setEchoStandardOutput(true);
        // If the mailer cannot be built, mailer stays null and mail-log requests get an
        // informational reply instead of a send attempt.
        try { 
            mailer = new ReportMailer(rm, mailHost); 
        } catch (Exception e) {
            System.out.println("Cannot make mailer");
        }
        // The accept thread is started only after every field is set, because run() reads port and
        // connection threads read courses, masterEncryption and mailer.
        start();
    }
    
    /**
     * Read the logs for all the courses.
     */
    public synchronized void fillLogs() {
        // Runs under the server's monitor, so no connection handler sees a course's log list while
        // it is being refilled.
        for (int i=0; i<courses.length; i++)
            courses[i].fillLogs();
    }
    
    /**
     * Debugging printout of the courses.
     */
    public synchronized void showCourses() {
        System.out.println("Number of courses is " + courses.length);
        for (int i=0; i<courses.length; i++)
            System.out.println(courses[i]);
    }
    
    /**
     * Main server loop. Create a separate thread for each connection.
     */
    public void run() {
        Socket socket;
        ServerSocket server = null;
        // Numbers connections from 1; the number only labels log messages.
        int count = 0;
        System.out.println("Waiting for connection on port " + port);
        // If the port cannot be bound, this thread ends and no connection is ever accepted,
        // although the constructor has already returned.
        try {
            server = new ServerSocket(port);
        } catch (Exception e) {
            System.out.println("Failed to created socket for port " + port);
            return;
        }
        // The loop has no exit; the thread runs for the life of the process.
        while (true) {
            try {
                socket = server.accept();
                count++;
                // ConnectionThread starts itself in its constructor, so this loop goes straight
                // back to accept().
                new ConnectionThread(socket, count);
            } catch (Exception e) {
                System.out.println("Error accepting connection: " + e);
                // A one-second pause keeps a repeating accept failure from spinning the loop at
                // full speed.
                try { Thread.sleep(1000); } catch (InterruptedException ie) {}
            }
        }
    }
    
    // ---------------------------------------------------------------------

    /**
     * Private class which runs as a thread on each conenction.
     */
    private class ConnectionThread extends Thread {
        /**
         * Replies are written as raw bytes; input is read as decoded characters, both by line and
         * by counted characters.
         */
        private DataOutputStream out;
        private BufferedReader in;
        
        private Socket socket;
        /**
         * Sequence number from the accept loop, used only in log messages.
         */
        private int which;
        
        /**
         * The decoded reply, kept so each course can test it again when the master password does
         * not match.
         */
        private byte[] passwordReplyBytes;
        private String passwordChallengeHex;
        /**
         * Set true when the reply decrypts under the master password to exactly the challenge.
         */
        private boolean fullAccess = false;
        
        /**
         * Indexed like courses and filled in run() before any handler is called; every handler
         * assumes it is set.
         */
        private boolean[] access; // whether user can access each course 
        
        public ConnectionThread(Socket socket, int which) {
            System.out.println("Got connection " + which);
            this.which = which;
            this.socket = socket;
            // If the streams cannot be set up, the thread is never started and the connection gets
            // no challenge.
            try {
                out = new DataOutputStream(socket.getOutputStream());
                in = new BufferedReader(new InputStreamReader(
                                            socket.getInputStream()));
            } catch (IOException e) {
                System.out.println("Exception setting up connection");
                return;
            }
            start();
        }
        
        /**Check password, setup access, handle one request and close. */
        public void run() {
            System.out.println("Starting connection thread " + which);
            // A challenge is made for each connection; the reply is judged against this exact
            // string, both for the master password and for each course.
            passwordChallengeHex = ClassqueEncryption.makeChallengeString();
            try {
                // Send challenge
                
                out.write((passwordChallengeHex + "\n").getBytes());
                System.out.println("Sent challenge !" 
                                   + passwordChallengeHex + "!");  
                
                // Get response and check
                
                String passwordReply = in.readLine();
                // The client closed the stream before replying; the finally block still closes the
                // connection.
                if (passwordReply == null) {
                    System.out.println("Teacher's password reply is null"); 
                    return;
                }
                System.out.println("passwordReply is !" +
                                   passwordReply + "!");
                // The reply arrives as hex text and is turned back into bytes before decryption.
                passwordReplyBytes = 
                        ClassqueEncryption.hexStringToArray(passwordReply);
                String masterPasswordTest = 
                        masterEncryption.decrypt(passwordReplyBytes);
                System.out.println("masterPasswordTest is !" + 
                                   masterPasswordTest + "!");
                // Exact string equality: any decryption result other than the challenge itself
                // gives no full access.
                fullAccess = passwordChallengeHex.equals(masterPasswordTest);
                if (fullAccess)
                    System.out.println("This connection has full access");
                else
                    System.out.println(
                        "This connection does not have full access");
                
                // With full access every entry is true and no course test runs; otherwise
                // testPasswordResponse decides each course separately, so a client may see some
                // courses and not others.
                access = new boolean[courses.length];
                for (int i=0; i<access.length; i++) {
                    if (fullAccess)
                        access[i] = true;
                    else
                        access[i] = courses[i].testPasswordResponse(
                                                    passwordChallengeHex,
                                                    passwordReplyBytes);
                }
                for (int i=0; i<courses.length; i++)
                    System.out.println(courses[i].name + ": " + access[i]);
                
                // Depending on the request, we may have to read more lines
                // with additional information.
                String request = in.readLine();
                String reply;
                // The request line carries the target filename after the keyword; the following
                // lines up to one starting with MASTERREQUESTSAVEEND are the file body, each given
                // a CRLF ending. If the stream ends first, the lines read so far are kept.
                // Example: "MASTERREQUESTSAVELOG /w/logs/a.txt" gives filename "/w/logs/a.txt".
                if (request.startsWith("MASTERREQUESTSAVELOG ")) {
                    request = request.substring("MASTERREQUESTSAVELOG ".length());
                    System.out.println("Got save log request for file !" +
                                       request + "!");
                    ArrayList<String> contents = new ArrayList<String>();
                    String line;
                    while ((line=in.readLine()) != null &&
                           !line.startsWith("MASTERREQUESTSAVEEND "))
                        contents.add(line + "\r\n");
                    System.out.println("   Number of lines in file to save: " +
                                       contents.size());
                    // The body is read before the permission check, so the stream is always
                    // consumed; canSave alone decides whether the file is written.
                    if (canSave(request))
                        reply = handleSaveLogRequest(request, contents);
                    else
                        reply = "MASTERREPLYERROR \n" +
                                "You do not have access to " + request + "\n";
                }
                else if (request.startsWith("MASETERREQUESTMAILLOG ")) {
                    // Skips the keyword, its space and one further character before the
                    // backquote-separated fields are parsed.
                    request = request.substring(
                                  "MASETERREQUESTMAILLOG ".length() + 1);
                    // Mailing needs access to at least one course, whichever it is.
                    if (hasAnyAccess())
                        reply = handleEmailRequest(request);
                    else
                        reply = "MASTERREPLYERROR \n" +
                                "You do not have access to any courses\n";
                }
                // one request at a time reads or changes the log lists, as in fillLogs
                else synchronized (ClassqueMasterServer.this) {
                    if (request.startsWith("MASTERREQUESTRESET "))
                        reply = handleResetRequest();
                    else
                        reply = handleRequest(request);
                }
                // A null reply, which the mail handler gives when there is no body or the body
                // cannot be read, means nothing is written before the socket closes.
                if (reply != null)
                    out.write(reply.getBytes());
            } catch (Exception e) {
                // Any exception from reading, handling or writing ends the request with no reply;
                // the finally block still closes the connection.
                System.out.println("Error handling request " + which);
                return;
            } finally {
                // Runs on every path out of the try, including the early returns.
                closeConnection();
            }
            // Reached only when the try block finishes without returning early.
            System.out.println("Ending connection thread " + which);
        }
        
        /**
         * Handle a request to email a log, reading the body and the
         * attachments that follow the request line.
         */
        private String handleEmailRequest(String request) {
            System.out.println("Got email log request: " + request);
            // Exactly 12 fields are expected: sender, subject, to list, blind list, HTML flag,
            // three filename and length pairs, and the body length. StringTokenizer drops empty
            // fields, so an empty field between two backquotes changes the count.
            StringTokenizer stk = new StringTokenizer(request, "`");
            if (stk.countTokens() != 12) {
                System.out.println("Number of tokens is " +
                                    stk.countTokens() +
                                    " instead of 12");
                // A wrong field count is answered before any body or attachment characters are
                // read from the stream.
                return "MASTERREPLYINFO \n" +
                       "request to mail log has " +
                       stk.countTokens() + " instead of 12\n";
            }
            String sender = stk.nextToken();
            String subject = stk.nextToken();
            String toList = stk.nextToken();
            String blindList = stk.nextToken();
            String bodyHtmlString = stk.nextToken();
            String attachmentTextFilename = stk.nextToken();
            String attachmentTextLengthString = stk.nextToken();
            String attachmentHtmlFilename = stk.nextToken();
            String attachmentHtmlLengthString = stk.nextToken();
            String attachmentCsvFilename = stk.nextToken();
            String attachmentCsvLengthString = stk.nextToken();
            System.out.println("Got 6 attachment tokens: " +
                               attachmentTextFilename + " " +
                               attachmentTextLengthString + " " +
                               attachmentHtmlFilename + " " +
                               attachmentHtmlLengthString + " " +
                               attachmentCsvFilename + " " +
                               attachmentCsvLengthString);
                               
            // Each length is parsed with 0 as the fallback; a length that comes out as 0 means
            // that attachment is not read from the stream at all.
            int attachmentTextSize = ClassqueUtility.getNumber(
                                                    attachmentTextLengthString, 
                                                    0);
            int attachmentHtmlSize = ClassqueUtility.getNumber(
                                                    attachmentHtmlLengthString,
                                                    0);
            int attachmentCsvSize = ClassqueUtility.getNumber(
                                                    attachmentCsvLengthString,
                                                    0);
            System.out.println("Attachment sizes are " + 
                               attachmentTextSize + " " +
                               attachmentHtmlSize + " " +
                               attachmentCsvSize);
            
            // Only the exact text "true" marks the body as HTML.
            boolean html = bodyHtmlString.equals("true");
            String countString = stk.nextToken();
            System.out.println("countstring is " + countString);
            // The twelfth field gives the body length, parsed with 0 as the fallback.
            int count = ClassqueUtility.getNumber(countString, 0);
            System.out.println("count is " + count);
            // With no body the method returns null, so no reply is sent and any attachment
            // characters are left unread.
            if (count == 0) {
                System.out.println("No content");
                return null;
            }
            
            // Now we need to read 'count' bytes of content
            String contents = readBytes(count);
            // A short or failed body read gives null, so no mail is sent and no reply is written.
            if (contents == null) {
                System.out.println("Error reading content for email");
                return null;
            }
            
            // Now the attachments...
            String attachmentText = "";
            if (attachmentTextSize > 0) {
                System.out.println("Trying to read text attachment of size " +
                                   attachmentTextSize);
                attachmentText = readBytes(attachmentTextSize);
                if (attachmentText == null) {
                    System.out.println("Error reading text attachment");
                    attachmentText = "";
                }
            }
            String attachmentHtml = "";
            if (attachmentHtmlSize > 0) {
                System.out.println("Trying to read html attachment of size " +
                                   attachmentHtmlSize);
                attachmentHtml = readBytes(attachmentHtmlSize);
                if (attachmentHtml == null) {
                    System.out.println("Error reading html attachment");
                    attachmentHtml = "";
                }
            }
            String attachmentCsv = "";
            if (attachmentCsvSize > 0) {
                System.out.println("Trying to read csv attachment of size " +
                                   attachmentCsvSize);
                attachmentCsv = readBytes(attachmentCsvSize);
                if (attachmentCsv == null) {
                    System.out.println("Error reading csv attachment");
                    attachmentCsv = "";
                }
                else
                    System.out.println("Number of bytes read for csv attachment: " + attachmentCsv.length());
            }
            
            // Only non-empty attachments are passed on, each as a filename and content pair.
            ArrayList<TwoStrings> attachments = new ArrayList<TwoStrings>();
            if (attachmentText.length() > 0)
                attachments.add(new TwoStrings(
                                     attachmentTextFilename,
                                     attachmentText));
            if (attachmentHtml.length() > 0)
                attachments.add(new TwoStrings(
                                     attachmentHtmlFilename,
                                     attachmentHtml));
            if (attachmentCsv.length() > 0)
                attachments.add(new TwoStrings(
                                     attachmentCsvFilename,
                                     attachmentCsv));
            System.out.println("Number of attachments is " +
                               attachments.size());

            // The outcome of the send, or of the recipient check, becomes this connection's reply.
            return handleEmailLogRequest(sender, subject, toList, blindList, 
                                         html, contents, attachments);
        }
        
        // Reading attachments requires reading a fixed number of bytes
        // rather than reading to a newline at the end.
        private String readBytes(int count) {
            // The reader yields decoded characters, so count is a number of characters, and the
            // buffer below holds exactly that many.
            if (count == 0)
                return "";
            int bytesLeft = count;
            int bytesRead;
            int bytesDone = 0;
            char[] buf = new char[count];
            // read may return fewer characters than asked, so the loop keeps filling the buffer at
            // the next offset. Example: count 10, a first read of 6 leaves bytesLeft 4 and
            // bytesDone 6; a second read of 4 ends the loop with bytesDone 10.
            while (bytesLeft > 0) {
                try {
                    bytesRead = in.read(buf, bytesDone, bytesLeft);
                } catch (Exception e) {
                    System.out.println("Error reading email contents");
                    return null;
                }
                System.out.println("Number of bytes read: " + bytesRead);
                // End of stream (-1) or an empty read stops the loop early.
                if (bytesRead <= 0)
                    break;
                bytesLeft -= bytesRead;
                bytesDone += bytesRead;
            }
            System.out.println("Total number of bytes read: " + bytesDone);
            // A partial read returns null and discards whatever did arrive.
            if (bytesDone != count) {
                return null;
            }
            String ret = new String(buf);
            return ret;
        }
        
        /**
         * Handle a request to email one or more logs to some recipients.
         * 
         * @param sender   The sender.
         * @param subject  The subject line for the email.
         * @param tList    The list of recipients.
         * @param bList    The list of blind copy recipients.
         * @param html     True if the email body has html, false otherwise.
         * @param contents The text for the email body.
         * @param attachments The list of files to be attached to the email.
         */
        private String handleEmailLogRequest(String sender, 
                                             String subject, 
                                             String tList,
                                             String bList, 
                                             boolean html,
                                             String contents,
                                             ArrayList<TwoStrings> attachments) {
            System.out.println("handleEmailLogRequest not fully implemented");
            System.out.println("Sender: " + sender);
            System.out.println("Subject: " + subject);
            System.out.println("toList: " + tList);
            System.out.println("blindList: " + bList);
            System.out.println("Body has size " + contents.length());
            
            // Both lists are decoded from their bracketed form; if either cannot be decoded, the
            // whole request is refused and nothing is sent.
            ArrayList<String> toList = ClassqueUtility.decodeBracketedList(tList);
            ArrayList<String> blindList = ClassqueUtility.decodeBracketedList(bList);
            if (toList == null || blindList == null) {
                System.out.println("No recipients");
                return "MASTERREPLYINFO \n" +
                       "invalid send list\n";
            }
            System.out.println("List sizes are " + toList.size() 
                               + " and " + blindList.size());
            
            // mailer is null only when the constructor could not build it.
            if (mailer == null)
                return "MASTERREPLYINFO \n" + 
                       "Email Log not yet implemented\n";
            // No carbon-copy list is passed; recipients come only from the to and blind lists.
            boolean ret = mailer.sendMail(sender, toList, null, blindList,
                                          subject, contents, html,
                                          attachments);
            System.out.println("Mailer return value is " + ret);
            // The boolean from sendMail is reported as text in an informational reply.
            return "MASTERREPLYINFO \n" +
                   " mail sent: " + ret + "\n";
        }
        
        /** True if the file lies in a log directory of a course this connection may access. */
        private boolean canSave(String filename) {
            // The canonical parent directory of the requested file must equal one course log
            // directory, canonicalised after resolving it against that course's workingDir.
            // Canonical forms resolve ".." and links, so the path text alone cannot match.
            // Example: workingDir /w and logDirs ["logs"] accept /w/logs/a.txt but not
            // /w/logs/sub/a.txt, since subdirectories do not match.
            try {
                File dir = new File(filename).getCanonicalFile().getParentFile();
                for (int i=0; i<courses.length; i++)
                    for (int j=0; access[i] && j<courses[i].logDirs.size(); j++)
                        if (dir.equals(new File(courses[i].workingDir,
                                           courses[i].logDirs.get(j)).getCanonicalFile()))
                            return true;
            } catch (IOException e) {}
            // Also reached when canonicalisation throws an IOException.
            return false;
        }
        
        private boolean hasAnyAccess() {
            // True as soon as any course is accessible; used to gate mail requests.
            for (int i=0; i<access.length; i++)
                if (access[i])
                    return true;
            return false;
        }
        
        private String handleResetRequest() {
            System.out.println("Got reset request");
            
            // Counts the accessible courses first so a client with no access gets an error and
            // nothing is reset.
            int count = 0;
            for (int i=0; i<access.length; i++)
                if (access[i])
                    count++;
                    
            if (count == 0)
                return "MASTERREPLYERROR \n" + 
                       "You do not have access to any courses\n";
            
            // Only accessible courses are reset. Callers hold the server's monitor, including the
            // move handlers that call this and ignore its reply.
            for (int i=0; i<courses.length; i++) {
                if (access[i])
                    courses[i].reset();
            }
            return "MASTERREPLYINFO \n" +
                   "Master Server version " + version + "\n" +
                   "Number of courses reset: " + count + "\n";
        }
        
        private String handleSaveLogRequest(String filename, 
                                            ArrayList<String> contents) 
        {
            System.out.println("handleSaveLogRequest for file named " +
                               filename + " with contents lines " +
                               contents.size());
            // Each stored line already ends in CRLF, so plain concatenation rebuilds the file.
            // Example: lines "a" and "bc" give "a\r\nbc\r\n", reported as size 7.
            StringBuilder sb = new StringBuilder();
            for (int i=0; i<contents.size(); i++)
                sb.append(contents.get(i));
            String output = sb.toString();
            // writeFile's boolean chooses between the success reply and the error reply.
            if (ClassqueUtility.writeFile(filename, output)) {
                return "MASTERREPLYINFO \n" +
                       "Successfully saved file of size " + 
                        output.length() + "\n" +
                       "Name: " + filename;
            }
            else {
                return "MASTERREPLYERROR " +
                       "Error saving file " + filename;
            }
        }

        /** Handle a request already read from the socket. */
        private String handleRequest(String request) {
            System.out.println("Got request: !" + request + "!");
            // The keyword ends at the first space; no space, or a space at the very start, makes
            // the request invalid.
            int ind = request.indexOf(" ");
            if (ind <= 0)
                return "MASTERREPLYINVALID \n";
            // The token keeps its trailing space so it can match the keyword strings exactly.
            // Example: "MASTERREQUESTSTATECOURSELIST CS1" gives the token with its space and the
            // argument "CS1".
            String token = request.substring(0, ind + 1);
            request = request.substring(ind + 1);
            System.out.println("Got token !" + token + "!");
            if (token.equals("MASTERREQUESTCOURSELIST ")) 
                return handleRequestCourseList();
            if (token.equals("MASTERREQUESTSTATELIST ")) 
                return handleRequestStateList();            
            if (token.equals("MASTERREQUESTSTATECOURSELIST ")) 
                return handleRequestCourseStateList(request);
            if (token.equals("MASTERREQUESTLATESTCONENTS "))
                return handleRequestLatestContents(request);
            // The two flags choose which logs count when indexing: unprocessed only here,
            // processed only next, and both for the all-contents request.
            if (token.equals("MASTERREQUESTLATESTUNPROCESSEDCONTENTS "))
                return handleRequestLatestUnprocessedContents(request, false, true);
            if (token.equals("MASTERREQUESTLATESTPROCESSEDCONTENTS "))
                return handleRequestLatestUnprocessedContents(request, true, false);
            if (token.equals("MASTERREQUESTLATESTALLCONENTS "))
                return handleRequestLatestUnprocessedContents(request, true, true);
            if (token.equals("MASTERREQUESTCONTENTS "))
                return handleRequestContents(request);
            if (token.equals("MASTERREQUESTMOVEPROCESSED "))
                return handleRequestMoveProcessed(request);
            if (token.equals("MASTERREQUESTMOVEUNPROCESSED "))
                return handleRequestMoveUnprocessed(request);           
            if (token.equals("MASTERREQUESTMOVELATESTPROCESSED "))
                return handleRequestMoveLatestProcessed(request);           
            if (token.equals("MASTERREQUESTMOVEALLPROCESSED "))
                return handleRequestMoveAllProcessed(request);           

            // Any keyword not listed above, such as a save or mail request whose form did not
            // match earlier, ends here.
            return "MASTERREPLYUNKNOWN \n";
        }
        
        /** Return a list of names of accessible courses */
        private String handleRequestCourseList() {
            StringBuilder sb = new StringBuilder();
            sb.append("MASTERREPLYCOURSELIST \n");
            // Only names of courses this connection may access are listed, one per line.
            for (int i=0; i<courses.length; i++)
                if (access[i])
                    sb.append(courses[i].name + "\n");
            return sb.toString();
        }
        
        /** Return a list of descriptors of all accessible state logs. */
        private String handleRequestStateList() {
            StringBuilder sb = new StringBuilder();
            sb.append("MASTERREPLYSTATELIST \n");
            // For each log of each accessible course, its descriptor is followed by the
            // descriptors of its resume files, with null descriptors skipped; inaccessible courses
            // add nothing.
            for (int i=0; i<courses.length; i++) {
                for (int j=0; j<courses[i].logs.size(); j++) {
                    if (access[i]) {
                        StateLogInfo info = courses[i].logs.get(j);
                        String descriptor = info.descriptor();
                        sb.append(descriptor + "\n");
                        int resumeCount = info.getResumeFilesCount();
                        for (int k=0; k<resumeCount; k++) {
                            String resume = info.getResumeFileDescriptor(k);
                            if (resume != null)
                                sb.append(resume + "\n");
                        }
                    }
                }
            }
            return sb.toString();
        }
        
        /** Handle a request to move some log files to 'processed' */
        private String handleRequestMoveProcessed(String list) {
            int moved = 0;
            int unmoved = 0;
            // The argument is a backquote-separated list of descriptors; each is resolved only
            // among accessible courses, and unknown ones count as not moved.
            StringTokenizer stk = new StringTokenizer(list, "`");
            while (stk.hasMoreTokens()) {
                boolean success = moveProcessed(stk.nextToken());
                if (success)
                    moved++;
                else
                    unmoved++;
            }
            // After any successful move every accessible course is reset so its log list shows the
            // new file locations; the reset reply is discarded. Example: three descriptors, two
            // moved, gives moved 2 and unmoved 1.
            if (moved > 0)
                handleResetRequest();
            return "MASTERREPLYINFO \n" +
                   "Number of logs moved to processed: " + moved + "\n" +
                   "Number of logs not moved: " + unmoved + "\n";
        }
        
        /** Handle a request to move some log files to 'unprocessed' */
        private String handleRequestMoveUnprocessed(String list) {
            int moved = 0;
            int unmoved = 0;
            StringTokenizer stk = new StringTokenizer(list, "`");
            while (stk.hasMoreTokens()) {
                boolean success = moveUnprocessed(stk.nextToken());
                if (success)
                    moved++;
                else
                    unmoved++;
            }
            if (moved > 0)
                handleResetRequest();
            return "MASTERREPLYINFO \n" +
                   "Number of logs moved to unprocessed: " + moved + "\n" +
                   "Number of logs not moved: " + unmoved + "\n";
        }
           
        /** Move the files of a log to the processed directory.
          * Return true for success.
          */
        private boolean moveProcessed(String s) {
            System.out.println("Must move to processed: " + s);
            // Descriptors are looked up only in courses this connection may access.
            StateLogInfo info = getInfoFromDescriptor(s);
            if (info == null)
                return false;
            return moveProcessed(info);
        }
        
        private boolean moveProcessed(StateLogInfo info) {
            // The destination is the "processed" subdirectory of the directory holding the log,
            // created first if it is missing.
            File sourceDir = new File(info.getFullDirectory());
            File destDir = new File(sourceDir, "processed");
            String baseFilename = info.filename;
            destDir.mkdirs();
            return moveFiles(sourceDir, destDir, baseFilename);
        }
        
        /** Handle request to move latest log file to 'processed' */
        private String handleRequestMoveLatestProcessed(String course) {
            // Backquotes become spaces and the result is trimmed, so "CS1`" names course "CS1".
            course = course.replace('`', ' ').trim();
            System.out.println("Must move latest to processed for !" + course + "!");
            for (int i=0; i<courses.length; i++) {
                if (courses[i].name.equals(course)) {
                    System.out.println("Found course with access " + access[i]);
                    if (!access[i])
                        return "MASTERREPLYINFO \n" +
                               "Course " + course + " cannot be accessed" + "\n";
                    // Only logs not yet marked processed are candidates.
                    ArrayList<StateLogInfo> logs = new ArrayList<StateLogInfo>();
                    for (int j=0; j<courses[i].logs.size(); j++)
                        if (!courses[i].logs.get(j).processed)
                            logs.add(courses[i].logs.get(j));
                    System.out.println("Number of unprocessed logs is " + logs.size());
                    if (logs.size() == 0)
                        return "MASTERREPLYINFO \n" + 
                               "No unprocessed logs\n";
                    // Sorting uses StateLogInfo's natural order; the element that sorts first is
                    // the one moved.
                    Collections.sort(logs);
                    moveProcessed(logs.get(0));
                    courses[i].reset(); // the log list must show the move
                    return "MASTERREPLYINFO \n" +
                           "moved latest log to processed\n";
                }
            }
            return "MASTERREPLYINFO \n" +
                   "Course " + course + " not found" + "\n";
        }
        
        /** Handle request to move all log files to 'processed' */
        private String handleRequestMoveAllProcessed(String course) {
            course = course.replace('`', ' ').trim();
            System.out.println("Must move all to processed for course !" +
                               course + "!");
            // Counted before each move, so the count is the number of unprocessed logs a move was
            // attempted for.
            int count = 0;
            for (int i=0; i<courses.length; i++) {
                if (courses[i].name.equals(course)) {
                    System.out.println("Found course with access " + access[i]);
                    if (!access[i])
                        return "MASTERREPLYINFO \n" +
                               "Course " + course + " cannot be accessed" + "\n";
                    // The loop walks the live list; moves change only files on disk, and the list
                    // is rebuilt by the reset below.
                    for (StateLogInfo log : courses[i].logs) {
                        System.out.println("Looking at log " + log);
                        if (!log.processed) {
                            count++;
                            System.out.println("   Log is not processed");
                            moveProcessed(log);
                        }
                    }
                    courses[i].reset(); // the log list must show the moves
                    return "MASTERREPLYINFO \n" +
                           "Number of logs moved to processed: " + count + "\n";
                }
            }
            return "MASTERREPLYINFO \n" +
                   "Course " + course + " not found" + "\n";
        }
            
        private boolean moveUnprocessed(String s) {
            System.out.println("Must move to unprocessed: " + s);
            // Only logs of accessible courses can be found, as with moveProcessed.
            StateLogInfo info = getInfoFromDescriptor(s);
            if (info == null)
                return false;
            File sourceDir = new File(info.getFullDirectory());
            // Files move up one level to the parent of the directory holding the log, which
            // reverses moveProcessed when the log lies in a "processed" subdirectory.
            File destDir = sourceDir.getParentFile();
            String baseFilename = info.filename;
            return moveFiles(sourceDir, destDir, baseFilename);
        }
            
        private boolean moveFiles(File sourceDir, 
                                  File destDir, 
                                  String baseFilename) {
            System.out.println("   Must move files from\n   " + sourceDir
                                + " to \n   " + destDir +
                                " with base\n   " + baseFilename);
            // Every file in the source directory whose name starts with the log filename minus its
            // last extension moves together. Example: base "run3.txt" gives prefix "run3", which
            // also takes "run3.resume1" and "run30.txt".
            String prefix = baseFilename;
            int ind = baseFilename.lastIndexOf(".");
            if (ind != -1)
                prefix = baseFilename.substring(0, ind);
            String[] files = sourceDir.list();
            for (int i=0; i<files.length; i++) {
                if (files[i].startsWith(prefix)) {
                    File oldFile = new File(sourceDir, files[i]);
                    File newFile = new File(destDir, files[i]);
                    // The first failed rename stops the loop and returns false; files already
                    // renamed stay moved.
                    if (!oldFile.renameTo(newFile)) {
                        System.out.println("            Failed to rename " +
                                           oldFile + " to " + newFile);
                        return false;
                    }
                }
            }
            return true;
        }

        /** Look for the StateLogInfo corresponding to a descriptor string.
         *  Returns null if not found.
         */
        private StateLogInfo getInfoFromDescriptor(String s) {
            // Returns the first match among accessible courses, or null when only inaccessible
            // courses hold the descriptor.
            for (int i=0; i<courses.length; i++) {
                for (int j=0; j<courses[i].logs.size(); j++) {
                    StateLogInfo info = courses[i].logs.get(j);
                    if (access[i] && info.descriptor().equals(s))
                        return info;
                }
            }
            return null;
        }
        
        /**
         * Same format as the full state list but for one named course; an unknown or inaccessible
         * course yields only the header line.
         */
        private String handleRequestCourseStateList(String name) {
            StringBuilder sb = new StringBuilder();
            sb.append("MASTERREPLYSTATELIST \n");
            for (int i=0; i<courses.length; i++) {
                if (courses[i].name.equals(name)) {
                    for (int j=0; j<courses[i].logs.size(); j++) {
                        if (access[i]) {
                            StateLogInfo info = courses[i].logs.get(j);
                            String descriptor = info.descriptor();
                            sb.append(descriptor + "\n");
                            int resumeCount = info.getResumeFilesCount();
                            for (int k=0; k<resumeCount; k++) {
                                String resume = info.getResumeFileDescriptor(k);
                                if (resume != null)
                                    sb.append(resume + "\n");
                            }
                        }
                    }
                }
            }
            return sb.toString();
        }
        
        private String handleRequestContents(String s) {
            System.out.println("server got handleRequestContents: !"
                               + s + "!");
            
            // Allow separate method for case of resume log.
            if (s.indexOf('`') != -1)
                return handleRequestContentsResume(s);
                
            // All courses are searched, so a descriptor that belongs to an inaccessible course
            // gets a no-access error rather than not-found.
            for (int i=0; i<courses.length; i++) {
                for (int j=0; j<courses[i].logs.size(); j++) {
                    StateLogInfo info = courses[i].logs.get(j);
                    if (info.descriptor().equals(s)) {
                        System.out.println("Found info with descriptor " + s);
                        if (!access[i])
                            return "MASTERREPLYERROR \n" +
                                   "You do not have access to " + 
                                   courses[i].name + "\n";
                        String contents = info.getContents();
                        // A successful reply holds four parts: keyword line, the requested
                        // descriptor, the log's full name, and its contents.
                        if (contents != null)
                            return "MASTERREPLYCONTENTS \n" +
                                   s + "\n" +
                                   info.getFullName() + "\n" +
                                   contents + "\n";
                        else
                            return "MASTERREPLYERROR \n" +
                                   "Error reading file\n";
                    }
                }
            }
            return "MASTERREPLYERROR \n" +
                   "Cannot find log\n";

        }
        
        private String handleRequestContentsResume(String s) {
            System.out.println("handleRequestContentsResume for !" + s + "!");
            for (int i=0; i<courses.length; i++) {
                for (int j=0; j<courses[i].logs.size(); j++) {
                    StateLogInfo info = courses[i].logs.get(j);
                    // Each log reports -1 when the descriptor is not one of its resume files; the
                    // first log that claims it is used.
                    int which = info.findResumeFile(s);
                    if (which != -1) {
                        if (!access[i])
                            return "MASTERREPLYERROR \n" +
                                   "You do not have access to " + 
                                   courses[i].name + "\n";
                        String contents = info.getResumeContents(which);
                        if (contents != null)
                            return "MASTERREPLYCONTENTS \n" +
                                   s + "\n" +
                                   info.getFullResumeName(which) + "\n" +
                                   contents + "\n";
                        else
                            return "MASTERREPLYERROR \n" +
                                   "Error reading file\n";
                    }
                }
            }
            return "MASTERREPLYERROR \n" +
                   "Cannot find log\n";
        }
        
        private String handleRequestLatestContents(String s) {
            System.out.println("server got handleRequestLatestContents: !"
                               + s + "!");
            for (int i=0; i<courses.length; i++) {
                if (courses[i].name.equals(s)) {
                    if (!access[i])
                        return "MASTERREPLYERROR \n" +
                               "You do not have access to " + 
                               courses[i].name + "\n";
                    ArrayList<StateLogInfo> logs = courses[i].logs;
                    if (logs.size() == 0)
                        return "MASTERREPLYERROR \n" +
                               "No state logs for course " + s + "\n";
                    // Sorts the course's own list in place, so the new order is what later
                    // requests and listings see; the first element is returned whether or not it
                    // is processed.
                    Collections.sort(logs);
                    StateLogInfo info = logs.get(0);
                    System.out.println("Returning " + info);
                    String contents = info.getContents();
                    if (contents != null)
                        return "MASTERREPLYCONTENTS \n" +
                               info.descriptor() + "\n" +
                               info.getFullName() + "\n" +
                               contents + "\n";
                    else
                        return "MASTERREPLYERROR \n" +
                               "Error reading file\n";
                }
            }
            return "MASTERREPLYERROR \n" +
                   "Cannot find course " + s + "\n";
        }
        
        private String handleRequestLatestUnprocessedContents(String s,
                                                              boolean processed,
                                                              boolean unprocessed) {
            System.out.println("server got handleRequestLatestUnprocessedContents: !"
                               + s + "!");
            // The argument is a course name, optionally followed by a backquote and a zero-based
            // index among the logs the flags select; with no index, the first selected log is
            // used.
            int ind = s.indexOf('`');
            String name;
            int which = 0;
            if (ind == -1)
                name = s;
            else {
                name = s.substring(0, ind);
                which = ClassqueUtility.getNumber(s.substring(ind+1).trim(), -1);
            }
            // getNumber is given -1 as its fallback here, and -1 is refused as an index.
            if (which == -1)
                return "MASTERREPLYERROR \n" +
                       "Invalid log number: " + s.substring(ind+1);
            System.out.println("Couse name: " + name + " for log " + which);
            for (int i=0; i<courses.length; i++) {
                if (courses[i].name.equals(name)) {
                    if (!access[i])
                        return "MASTERREPLYERROR \n" +
                               "You do not have access to " + 
                               courses[i].name + "\n";
                    ArrayList<StateLogInfo> logs = courses[i].logs;
                    if (logs.size() == 0)
                        return "MASTERREPLYERROR \n" +
                               "No state logs for course " + name + "\n";
                    // Sorted in place, so indexes count over the same order
                    // handleRequestLatestContents uses.
                    Collections.sort(logs);
                    StateLogInfo info = null;
                    // Each selected log decrements which, and the one taking it to -1 is chosen.
                    // Example: sorted logs unprocessed, processed, unprocessed, unprocessed with
                    // unprocessed only and index 2: which goes 1, stays at the processed log, then
                    // 0, then -1 at the fourth log.
                    for (int j=0; j<logs.size(); j++) {
                        if ((logs.get(j).processed && processed) ||
                            (!logs.get(j).processed && unprocessed)) {
                        if (--which == -1) {
                            info = logs.get(j);
                            break;
                        }
                        }
                    }
                    // An index past the selected logs gives MASTERREPLYNOMORELOGS, which a client
                    // can take as the end of paging.
                    if (info == null)
                        return "MASTERREPLYNOMORELOGS \n" +
                               "No unprocessed logs for " + name;
                    System.out.println("Returning " + info);
                    // An id of -1 sends the main log; any other id sends that resume file, with
                    // its own descriptor and full name.
                    int id = info.getLatestResumeId();
                    String contents = null;
                    if (id == -1) {
                        contents = info.getContents();
                        if (contents != null)
                            return "MASTERREPLYCONTENTS \n" +
                                   info.descriptor() + "\n" +
                                   info.getFullName() + "\n" +
                                   contents + "\n";
                    }
                    else {
                        contents = info.getResumeContents(id);
                        if (contents != null)
                            return "MASTERREPLYCONTENTS \n" +
                                   info.getResumeFileDescriptor(id) + "\n" +
                                   info.getFullResumeName(id) + "\n" +
                                   contents + "\n";
                    }
                    return "MASTERREPLYERROR \n" +
                           "Error reading file\n";
                }
            }
            return "MASTERREPLYERROR \n" +
                   "Cannot find course " + name + "\n";
        }
       
        /**
         * Each close is tried separately so a failure on one stream does not stop the socket from
         * closing.
         */
        public void closeConnection() {
            try { in.close(); } catch (Exception e) {};
            try { out.close(); } catch (Exception e) {};
            try { socket.close(); } catch (Exception e) {};         
        }
                                         
    }
}
