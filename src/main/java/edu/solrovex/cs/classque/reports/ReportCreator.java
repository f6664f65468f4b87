/*
 * Builds class reports from logs fetched from a master server, using a report configuration file
 * and command-line flags. The constructor feeds command-line arguments and configuration lines
 * through handleInfoLine into a default configuration and a list of per-report-type
 * configurations, then sends a reset request. Replies arrive in handleMasterResult, which pulls
 * logs one at a time, each request carrying the count received so far, and sorts them into
 * processed and unprocessed lists. When the server reports no more logs, createReports runs each
 * configuration through a ReportMaker, saves and optionally distributes the results, and may ask
 * the server to mark logs processed.
 */
package edu.solrovex.cs.classque.reports;

import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.ReportConfigurationValues;
import edu.solrovex.cs.classque.common.ReportMessages;
import edu.solrovex.cs.classque.masterserver.MasterServerRequest;
import edu.solrovex.cs.classque.masterserver.MasterServerResultHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

// This system uses the command line and also uses the configuration file.
//
// A -configfiletoday config file may also be given.  If it exists it is read instead of the
// regular configuration file, and it is deleted after reading.
//
public class ReportCreator implements ClassqueValues, ReportConfigurationValues, MasterServerResultHandler {

    /**
     * Printed by -version and by the constructor's start-up banner.
     */
    public static final String rcversion = "1.00";
    
    /**
     * Flags that may stand alone or be followed by a true/false style word; handleArgList consumes
     * one token or two. Each name also has a matching no-value branch in handleInfoLine.
     */
    private static final String[] SINGLE_ARG_LIST = {
        "distribute", "individual", "compendium", 
        "privatecompendium", "reverse", "grades", 
        "reviews", "shares", "messages", 
        "tostudents", "toothers", "blindtoothers", 
        "latest", "processed", "unprocessed",
        "attachtext", "attachhtml", "attachcsv",
        "bodynone", "bodytext", "bodyhtml", "bodycsv",
        "createtext", "createhtml", "createcsv",
        "processedlatest", "processedall"
    };
    /**
     * Options that always take the next token as their value, so "-port 1234" becomes the info
     * line "port 1234".
     */
    private static final String[] DOUBLE_ARG_LIST = {
        "password", "port", "course", "server", "outputdir", "studentoutputdir", "type",
        "sender", "send", "blindsend"  // NOTE: "send", "blindsend" can be given MULTIPLE times!!!
    };
    /**
     * Empty, so the three-token branch of handleArgList never matches.
     */
    private static final String[] TRIPLE_ARG_LIST = {
    };

    /**
     * Static and replaced by handleConfigFileTodayArg before setupParameters reads it; when this
     * file is read, it is deleted and the regular file is skipped.
     */
    private static String configFilenameToday = "cqreportconfigtoday.txt";
    private static String configFilename = "cqreportconfig.txt";
    /**
     * Static flag set by an invalid report type or a missing course; once set, the parse loops
     * stop and the constructor returns before any server request is sent.
     */
    private static boolean seriousError = false;
    /**
     * Must be given by a "course" line or a -course argument, otherwise the constructor stops with
     * a serious error.
     */
    private String courseName = null;

    /**
     * Connection settings passed with every master server request; the port stays -1 until a
     * "port" line is seen.
     */
    private String masterPassword = "";
    private String masterServer = "";
    private int masterPort = -1;

    private ReportMessages rMessages;  // for error messages
    /**
     * Each parsed log is added here and to exactly one of the two lists below, chosen by
     * isProcessed.
     */
    private ArrayList<ClassLog> logs;  // all logs
    private ArrayList<ClassLog> processedLogs;
    private ArrayList<ClassLog> unprocessedLogs;
    
    /**
     * One entry per "type" line, in the order seen; value lines after a type line change the
     * newest entry.
     */
    private ArrayList<ReportConfigurationFull> configs;

    /**
     * When null, distributeReports writes no files.
     */
    private String outputDir; // may be null
    /**
     * Copied from the default configuration once parsing ends; it acts as a global switch that
     * must be true together with each configuration's own distribute flag.
     */
    private boolean distribute = false; // taken from the default configuration
        
    private String htmlStyles;  // for all HTML reports
    /**
     * Subdirectory of outputDir for reports flagged individual; when empty they go into outputDir
     * itself.
     */
    private String studentOutputDir = ""; // default is nothing
    
    /**
     * Separates the first MASTERREPLYINFO, which starts fetching logs, from later ones such as the
     * reply to the reset sent after moving logs.
     */
    private boolean firstReply = true; // the first reply answers the reset

    /**
     * Global settings, not per configuration; when both are true createReports moves all logs.
     */
    private boolean setProcessedAll = false;  // processedall configuration value
    private boolean setProcessedLatest = false; // processedlatest configuration value

    /**
     * Target of every setting given before the first "type" line, and the starting settings handed
     * to each new ReportConfigurationFull.
     */
    private ReportConfigurationFull defaultConfiguration;
    

    /**
     * The constructor does all setup and sends the first request; the rest of the run continues
     * through handleMasterResult as replies arrive.
     */
    public static void main(String[] args) {

        // "-version" -- prints the version and exits
        if (args.length == 1) {
            // -version is only recognised when it is the sole argument.
            if (args[0].equals("-version")) {
                System.out.println("Classque Report Creator " + rcversion + " based on Classque 2.00, August 15, 2011");
                System.exit(0);
            }
        }
        
        showDate();
        
        // Copied into a mutable list because the parsing steps remove each argument they consume.
        ArrayList<String> argList = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            argList.add(args[i]);
        }

        new ReportCreator(argList);

        if (seriousError) {
            return;
        }

    }

    
    public ReportCreator(ArrayList<String> args) {

        MasterServerRequest.setHeadless();
        
        configs = new ArrayList<>();
        defaultConfiguration = new ReportConfigurationFull(0);
        
        System.out.println("Classque Report Creator " + rcversion + " based on Classque 2.00, August 15, 2011");

        System.out.println("Using configuration file " + configFilename);

        // Get our styles
        
        htmlStyles = ClassqueUtility.readFileTryResource("reportstyles.txt");
        // A missing styles file gives an empty string so later code can still call length on it.
        if (htmlStyles == null) {
            htmlStyles = "";
        }

        System.out.println("args has size " + args.size());

        // first pass over the command line; handled arguments are removed from the list

        handleArgList(args);

        // Shows what the first pass left; for "-course cs1 -configfile f.txt -grades" the pass
        // consumes -course, cs1 and -grades, leaving the two configuration-file tokens, size 2.
        System.out.println("args has size " + args.size());

        
        // get the configuration file names
        handleConfigFileArg(args);
        // Both file-name options must be taken out before setupParameters, since they change the
        // static names it reads; removing them also keeps them out of the second pass.
        handleConfigFileTodayArg(args);
        
        
        // Get configuration file info and set info as defaults

        setupParameters(configFilenameToday, configFilename);

        // An invalid "type" line in the configuration file ends the run here.
        if (seriousError) {
            return;
        }


        // Now execute the remaining manipulation of the command line

        handleArgList(args);

        // The second pass sees only arguments the first pass left; anything it handles is applied
        // after the file, so it can override file values and attaches to the last type the file
        // added.
        if (seriousError) {
            return;
        }
        
        if (seriousError) {
            return;
        }
        
        // Checked after both passes, so the course may come from either source.
        if (courseName == null) {
            System.out.println("No course configured");
            seriousError = true;
            return;
        }
        

        // initial message
        
        distribute = defaultConfiguration.distribute;
        // Taken only now, so a distribute setting from either the command line or the file counts.
        System.out.println("distribute = " + distribute);
        System.out.println("outputdir = " + outputDir);
        
        System.out.println("default configuration:");
        System.out.println(defaultConfiguration);

        System.out.println("Number of report configurations found: " + configs.size());
        for (int i = 0; i < configs.size(); i++) {
            System.out.println(configs.get(i));
        }

        // Must have configured the course name at this point

        rMessages = new ReportMessages();
        // Report messages are also echoed to standard output.
        rMessages.setEchoStandardOutput(true);
        
        logs = new ArrayList<>();
        processedLogs = new ArrayList<>();
        unprocessedLogs = new ArrayList<>();

        System.out.println("Using course " + courseName);

        System.out.println("Sending master server reset");
        showDate();
        // The reply to this reset starts the log fetch chain in handleMasterResult.
        sendMasterServerRequest("MASTERREQUESTRESET \n", 0);
    }

    
    /**
     * Takes the value of the first "-configfile" and removes both tokens; removing index i twice
     * drops the flag, then the value that shifted into its place. The loop bound skips a trailing
     * "-configfile" with no value, which stays in the list.
     */
    private void handleConfigFileArg(ArrayList<String> args) {
        for (int i = 0; i < args.size() - 1; i++) {
            if (args.get(i).equals("-configfile")) {
                configFilename = args.get(i + 1);
                args.remove(i);
                args.remove(i);
                return;
            }
        }
    }

    /**
     * Same as handleConfigFileArg but for the one-run file named by "-configfiletoday".
     */
    private void handleConfigFileTodayArg(ArrayList<String> args) {
        for (int i = 0; i < args.size() - 1; i++) {
            if (args.get(i).equals("-configfiletoday")) {
                configFilenameToday = args.get(i + 1);
                args.remove(i);
                args.remove(i);
                return;
            }
        }
    }
    
    
    /**
     * Reads filename1 if it can be read, else filename2, and sends each line to handleInfoLine,
     * stopping at the first serious error. If neither can be read, only defaults and command-line
     * values apply.
     */
    private void setupParameters(String filename1, String filename2) {

        // The first file, if present, is used instead of the second and then deleted
        
        String s = ClassqueUtility.readFileTryResource(filename1);
        if (s != null) {
            File file = new File(filename1);
            // Deleting the file means the next run falls back to the regular configuration file.
            file.delete();
        }
        else {
            s = ClassqueUtility.readFileTryResource(filename2);
        }
        
        if (s == null) return;

        // With both CR and LF as delimiters, a CRLF pair acts as one separator and blank lines
        // yield no token.
        StringTokenizer stk = new StringTokenizer(s, "\n\r");
        while (stk.hasMoreTokens() && !seriousError) {
            handleInfoLine(stk.nextToken());
        }
    }

    /**
     * Turns each recognised "-name" token, with its value if any, into an info line without the
     * dash and removes the consumed tokens. Decrementing i makes the token that shifted into
     * position i be examined next; unrecognised tokens are left in place.
     */
    private void handleArgList(ArrayList<String> list) {
        // for any arguments in the format "-something other stuff" convert to a report configuration line
        for (int i = 0; i < list.size() && !seriousError; i++) {
            if (checkInList(list.get(i), "-", SINGLE_ARG_LIST)) {  // individual, grades, etc.
                ClassqueUtility.debugOut("Handling command line arg: " + list.get(i));
                // A single flag swallows the next token only if it is a true/false word: "-grades
                // off" becomes "grades off" and sets showGrades false, while "-grades cs1" becomes
                // "grades" and leaves cs1.
                if (i < list.size() - 1 && isTrueFalse(list.get(i + 1))) {
                    handleInfoLine(list.get(i).substring(1) + " " + list.get(i + 1));
                    // Removes the flag here; the value then shifts to index i and is removed
                    // below.
                    list.remove(i);                    
                }
                else {
                    handleInfoLine(list.get(i).substring(1)); // flag without a value
                }
                list.remove(i);
                i--;
            }
            else if (i < list.size() - 1 && checkInList(list.get(i), "-", DOUBLE_ARG_LIST)) {  // password, port, course, ...
                ClassqueUtility.debugOut("Handling command line arg: " + list.get(i) + " " + list.get(i + 1));
                handleInfoLine(list.get(i).substring(1) + " " + list.get(i + 1));
                list.remove(i);
                list.remove(i);
                i--;
            }
            else if (i < list.size() - 2 && checkInList(list.get(i), "-", TRIPLE_ARG_LIST)) {  // currently is none
                ClassqueUtility.debugOut("Handling command line arg: " + list.get(i) + " " + list.get(i + 1));
                handleInfoLine(list.get(i).substring(1) + " " + list.get(i + 1) + " " + list.get(i + 2));
                list.remove(i);
                list.remove(i);
                list.remove(i);
                i--;
            }
        }
    }

    /**
     * Exact, case-sensitive match against prefix plus each name, so "-Grades" does not match.
     */
    private static boolean checkInList(String s, String prefix, String[] list) {
        for (int i = 0; i < list.length; i++) {
            if (s.equals(prefix + list[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared by the configuration file and command line. A null result from parse2Strings is
     * treated as a line with no value, any other result as a keyword and value pair.
     */
    private void handleInfoLine(String s) {

        // used by both configuration file and command line
        
        String[] parsedString = ClassqueUtility.parse2Strings(s);

        ReportConfigurationFull currentConfiguration = defaultConfiguration;

        // always can ignore comments lines
        if (s.startsWith(";")) {
            // Lines starting with ";" are dropped here, after parsing, so the parsed result is
            // simply discarded.
            return;
        }

        // settings apply to the most recently added report type, if any
        
        if (configs.size() > 0) {
            // Lines before the first "type" change the defaults; later lines change the newest
            // configuration. For "grades", "type X", "reviews", the default gets showGrades and X
            // gets showReviews.
            currentConfiguration = configs.get(configs.size() - 1);
        }

        // here is the list of lines without a value

        if (parsedString == null) {
            
            // Each value-less name sets its flag true; the body names instead set bodyType, so the
            // last one given wins.
            if ("distribute".equals(s)) {
                currentConfiguration.distribute = true;
            }
            else if ("individual".equals(s)) {
                currentConfiguration.individual = true;
            }
            else if ("compendium".equals(s)) {
                currentConfiguration.compendium = true;
            }
            else if ("privatecompendium".equals(s)) {
                currentConfiguration.privateCompendium = true;
            }
            else if ("reverse".equals(s)) {
                currentConfiguration.logOrder = true;
            }
            else if ("grades".equals(s)) {
                currentConfiguration.showGrades = true;
            }
            else if ("reviews".equals(s)) {
                currentConfiguration.showReviews = true;
            }
            else if ("shares".equals(s)) {
                currentConfiguration.showShares = true;
            }
            else if ("messages".equals(s)) {
                currentConfiguration.showMessages = true;
            }
            else if ("tostudents".equals(s)) {
                currentConfiguration.sendToStudents = true;
            }
            else if ("toothers".equals(s)) {
                currentConfiguration.sendToOthers = true;
            }
            else if ("blindtoothers".equals(s)) {
                currentConfiguration.blindSendToOthers = true;
            }
            else if ("latest".equals(s)) {
                currentConfiguration.latestFlag = true;
            }
            else if ("processed".equals(s)) {
                currentConfiguration.setProcessed(true);
            }
            else if ("unprocessed".equals(s)) {
                currentConfiguration.setUnprocessed(true);
            }
            else if ("attachtext".equals(s)) {
                currentConfiguration.attachmentText = true;
            }
            else if ("attachhtml".equals(s)) {
                currentConfiguration.attachmentHtml = true;
            }
            else if ("attachcsv".equals(s)) {
                currentConfiguration.attachmentCsv = true;
            }
            else if ("createtext".equals(s)) {
                currentConfiguration.createText = true;
            }
            else if ("createhtml".equals(s)) {
                currentConfiguration.createHtml = true;
            }
            else if ("createcsv".equals(s)) {
                currentConfiguration.createCsv = true;
            }
            else if ("bodynone".equals(s)) {
                currentConfiguration.bodyType = ReportDistributionOptions.BODY_TYPE_NONE;
            }
            else if ("bodytext".equals(s)) {
                currentConfiguration.bodyType = ReportDistributionOptions.BODY_TYPE_TEXT;
            }
            else if ("bodyhtml".equals(s)) {
                currentConfiguration.bodyType = ReportDistributionOptions.BODY_TYPE_HTML;
            }
            else if ("bodycsv".equals(s)) {
                currentConfiguration.bodyType = ReportDistributionOptions.BODY_TYPE_CSV;
            }
            else if ("processedall".equals(s)) {
                // These two are global, not stored on the current configuration.
                setProcessedAll = true;
            }
            else if ("processedlatest".equals(s)) {
                setProcessedLatest = true;
            }
            else {
                // An unknown value-less line is reported only; parsing continues.
                System.out.println("Got invalid Report Creator configuration line: " + s);
            }
            return;
        }

        // here are the lines with a value
        String token = parsedString[0];
        String result = parsedString[1];
        
        if (token.equals("password")) {
            masterPassword = result;
        }
        else if (token.equals("server")) {
            masterServer = result;
        }
        else if (token.equals("port")) {
            masterPort = ClassqueUtility.getNumber(result);
        }
        else if (token.equals("course")) {
            courseName = result;
        }
        else if (token.equals("outputdir")) {
            outputDir = result;
        }
        else if (token.equals("type")) {
            // Starts a new configuration; an unknown type name is a serious error that stops the
            // run.
            handleNewReportType(result);
        }
        else if (token.equals("distribute")) {
            // Anything other than true, on or yes in any case sets false, so "distribute maybe"
            // turns distribution off.
            currentConfiguration.distribute = isExtendedTrueString(result);
        }
        else if (token.equals("individual")) {
            currentConfiguration.individual = isExtendedTrueString(result);
        }
        else if (token.equals("compendium")) {
            currentConfiguration.compendium = isExtendedTrueString(result);
        }
        else if (token.equals("privatecompendium")) {
            currentConfiguration.privateCompendium = isExtendedTrueString(result);
        }
        else if (token.equals("reverse")) {
            currentConfiguration.logOrder = isExtendedTrueString(result);
        }
        else if (token.equals("reviews")) {
            currentConfiguration.showReviews = isExtendedTrueString(result);
        }
        else if (token.equals("grades")) {
            currentConfiguration.showGrades = isExtendedTrueString(result);
        }
        else if (token.equals("shares")) {
            currentConfiguration.showShares = isExtendedTrueString(result);
        }
        else if (token.equals("messages")) {
            currentConfiguration.showMessages = isExtendedTrueString(result);
        }
        else if (token.equals("processed")) {
            currentConfiguration.setProcessed(isExtendedTrueString(result));
        }
        else if (token.equals("unprocessed")) {
            currentConfiguration.setUnprocessed(isExtendedTrueString(result));
        }
        else if (token.equals("latest")) {
            currentConfiguration.latestFlag = isExtendedTrueString(result);
        }
        else if (token.equals("attachtext")) {
            currentConfiguration.attachmentText = isExtendedTrueString(result);
        }
        else if (token.equals("attachhtml")) {
            currentConfiguration.attachmentHtml = isExtendedTrueString(result);
        }
        else if (token.equals("attachcsv")) {
            currentConfiguration.attachmentCsv = isExtendedTrueString(result);
        }
        else if (token.equals("tostudents")) {
            currentConfiguration.sendToStudents = isExtendedTrueString(result);
        }
        else if (token.equals("toothers")) {
            currentConfiguration.sendToOthers = isExtendedTrueString(result);
        }
        else if (token.equals("blindtoothers")) {
            currentConfiguration.blindSendToOthers = isExtendedTrueString(result);
        }
        else if (token.equals("createtext")) {
            currentConfiguration.createText = isExtendedTrueString(result);
        }
        else if (token.equals("createhtml")) {
            currentConfiguration.createHtml = isExtendedTrueString(result);
        }
        else if (token.equals("createcsv")) {
            currentConfiguration.createCsv = isExtendedTrueString(result);
        }
        else if (token.equals("bodynone")) {
            // Unlike the other flags, a false value for a body option leaves bodyType unchanged.
            if (isExtendedTrueString(result)) currentConfiguration.bodyType = ReportDistributionOptions.BODY_TYPE_NONE;
        }
        else if (token.equals("bodytext")) {
            if (isExtendedTrueString(result)) currentConfiguration.bodyType = ReportDistributionOptions.BODY_TYPE_TEXT;
        }
        else if (token.equals("bodyhtml")) {
            if (isExtendedTrueString(result)) currentConfiguration.bodyType = ReportDistributionOptions.BODY_TYPE_HTML;
        }
        else if (token.equals("bodycsv")) {
            if (isExtendedTrueString(result)) currentConfiguration.bodyType = ReportDistributionOptions.BODY_TYPE_CSV;
        }
        else if (token.equals("processedall")) {
            setProcessedAll = isExtendedTrueString(result);
        }
        else if (token.equals("processedlatest")) {
            setProcessedLatest = isExtendedTrueString(result);
        }
        else if (token.equals("send")) {
            // Send and blindsend lists grow with each line, so repeating the option adds more
            // entries.
            currentConfiguration.sendList.add(result);
        }
        else if (token.equals("blindsend")) {
            currentConfiguration.blindSendList.add(result);
        }
        else if (token.equals("sender")) {
            currentConfiguration.sender = result;
        }
        else if (token.equals("studentoutputdir")) {
            // Global, shared by every configuration's saved reports.
            studentOutputDir = result;
        }
        
        else {
            // An unknown keyword is reported only and is not a serious error.
            System.out.println("Found unknown Report Creator configuration line: " + s);
        }
    }

    // case-insensitive true/false
    
    private boolean isExtendedTrueString(String s) {
        // Lower-casing lets "YES" or "On" match.
        s = s.toLowerCase();
        if (s.equals("true")) {
            return true;
        }
        if (s.equals("on")) {
            return true;
        }
        if (s.equals("yes")) {
            return true;
        }
        return false;
    }
    
    /**
     * Used only by isTrueFalse to decide whether a command-line flag takes the next token.
     */
    private boolean isExtendedFalseString(String s) {
        s = s.toLowerCase();
        if (s.equals("false")) {
            return true;
        }
        if (s.equals("off")) {
            return true;
        }
        if (s.equals("no")) {
            return true;
        }
        return false;
    }
    
    /**
     * True only for the six words true, on, yes, false, off and no, in any case.
     */
    private boolean isTrueFalse(String s) {
        if (isExtendedTrueString(s) || isExtendedFalseString(s)) {
            return true;
        }
        return false;
    }
    
    /**
     * Matches the name exactly against REPORTTYPE_LONG_NAMES and passes its index on as the report
     * type.
     */
    private void handleNewReportType(String result) {
        for (int i = 0; i < REPORTTYPE_LONG_NAMES.length; i++) {
            if (result.equals(REPORTTYPE_LONG_NAMES[i])) {
                addDefaultConfiguration(i);
                return;
            }
        }
        System.out.println("Invalid report type: " + result);
        seriousError = true;
    }


    /**
     * Adds the new configuration at the end of configs, making it the target of later value lines.
     */
    private void addDefaultConfiguration(int which) {  // new configuration starts from the default settings
        ReportConfigurationFull config = new ReportConfigurationFull(which, defaultConfiguration);
        configs.add(config);
    }
    

    /**
     * Each request takes the password, server and port as they are at call time; every call here
     * uses delay 0.
     */
    private void sendMasterServerRequest(String s, long delay) {
        new MasterServerRequest(this, s, masterPassword, masterServer, masterPort, delay);
    }

    
    /**
     * Acts on the first reply line, which includes a trailing space: an info reply starts
     * fetching, each contents reply adds a log and asks for the next, no-more-logs builds the
     * reports, and an error stops the chain with no reports.
     */
    public void handleMasterResult(ArrayList<String> contents) {

        showDate();
        System.out.println("Got master server result, number of lines is " + contents.size());

        if (contents.size() == 0) {
            return;  // should not happen
        }

        String resultCommand = contents.get(0);
        System.out.println("   first line: !" + resultCommand + "!");
        // Prints at most the first four lines after the command.
        for (int i = 1; i < contents.size(); i++) {
            System.out.println("     " + i + ": " + contents.get(i));
            if (i >= 4) {
                break;
            }
        }
        
        if (resultCommand.equals("MASTERREPLYINFO ")) {
            if (firstReply) {
                System.out.println("Returned from reset");
                // The request carries the count of logs received so far, 0 at this point.
                sendMasterServerRequest("MASTERREQUESTLATESTALLCONENTS " + courseName + "`" + logs.size() + "\n", 0);
            }
            // Cleared so later info replies, such as the one after the closing reset, do not start
            // another fetch.
            firstReply = false;
            return;
        }

        ////////////////////////

        else if (resultCommand.equals("MASTERREPLYERROR ")) {   // if error getting logs, simply show logs we've gotten   

            System.out.println("Error receiving logs from server:");
            for (int i = 1; i < contents.size(); i++) {
                System.out.println(contents.get(i));
            }
            // Only the logs received so far are listed; no reports are made.
            showLogs();
        }

        ////////////////////////

        else if (resultCommand.equals("MASTERREPLYNOMORELOGS ")) {   // now do reports

            System.out.println("Got all logs");
            createReports();
        }

        ////////////////////////
        
        else if (resultCommand.equals("MASTERREPLYCONTENTS ")) {

            // Dropping the command line leaves the log text starting at index 0; the backquote in
            // its first line is replaced only for the printed message.
            contents.remove(0);
            System.out.println("Received log file, about to parse it.");
            ClassLog log;
            ClassLogStateParser parser = new ClassLogStateParser(rMessages);
            try {
                String s = contents.get(0);
                s = s.replace("`", "\n             resumed at ");
                System.out.println("\n\n\nAbout to parse log " + s);
                // Any exception is handled like a null result below: the fetch chain stops and no
                // reports are created.
                log = parser.getClassLog(contents, s);
            }
            catch (Exception e) {
                log = null;
            }           

            if (log == null) {
                System.out.println("Error creating log server reply");
                showLogs();
                return;
            }

            System.out.println("Report Creator successfully parsed Class Log");

            logs.add(log);
            if (log.isProcessed()) {
                processedLogs.add(log);
            }
            else {
                unprocessedLogs.add(log);
            }
            System.out.println("\n\ngot log with file " + log.logFile);
            // Asks for the next log with the updated count, e.g. 3 after the third log has been
            // added.
            sendMasterServerRequest("MASTERREQUESTLATESTALLCONENTS " + courseName + "`" + logs.size() + "\n", 0);
        }

        ////////////////////////

        else {
            // Unknown replies are printed and otherwise ignored.
            System.out.println("Received unexpected reply from server:");
            for (int i = 0; i <  contents.size(); i++) {
                System.out.println(contents.get(i));
            }
        }

    }
    

    private static void showDate() {
        System.out.println(ClassqueUtility.getMillisecondTimeString());
    }
        

    /**
     * Lists every received log by its filename string.
     */
    private void showLogs() {
        System.out.println("Number of logs found: " + logs.size());
        for (int i = 0; i < logs.size(); i++) {
            System.out.println("    " + i + ": " + logs.get(i).getMultilineFilenameString());
        }
    }

    /**
     * Same listing for a given list, such as the logs chosen for one configuration.
     */
    private void showLogs(ArrayList<ClassLog> logs) {
        System.out.println("Number of logs found: " + logs.size());
        for (int i = 0; i < logs.size(); i++) {
            System.out.println("    " + i + ": " + logs.get(i).getMultilineFilenameString());
        }
    }

    private void showConfigs() {
        System.out.println("Number of configs: " + configs.size());
        System.out.println("Course name:       " + courseName);
        System.out.println("Output directory:  " + outputDir);
        System.out.println("Distribute Flag:   " + distribute);
        for (int i = 0; i < configs.size(); i++) {
            System.out.println(configs.get(i));
        }
    }
    
    
    /**
     * Runs each configuration in order, then, if asked, moves logs to processed on the server and
     * sends a reset.
     */
    private void createReports() {

        showDate();
        
        System.out.println("\n\nAbout to create reports");
        System.out.println("htmlStyles has size " + htmlStyles.length());

        showLogs();
        showConfigs();

        // With no logs, no reports are made and no logs are moved.
        if (logs.size() == 0) {
            System.out.println("No logs were found");
            return;
        }
        
        for (int i = 0; i < configs.size(); i++) {
            ArrayList<Report> reports = createReports(configs.get(i));
            // A null result stops all remaining configurations and skips the processed move.
            if (reports == null) {
                return;
            }
            System.out.println("   Number of reports created(" + i + "): " + reports.size());
            System.out.println("    IndividualFlags follow:");
            for (int j = 0; j < reports.size(); j++) {
                System.out.println("                     " + reports.get(j).getIndividualFlag());
            }
            distributeReports(reports, configs.get(i).distribute, configs.get(i).sender);
            showDate();
        }

        if (setProcessedAll) {
            System.out.println("Must move all logs to processed");
            // processedall takes priority; processedlatest is used only when it is not set.
            sendMasterServerRequest("MASTERREQUESTMOVEALLPROCESSED `" + courseName + "\n", 0);
        }
        else if (setProcessedLatest) {
            System.out.println("Must move latest log to processed");
            sendMasterServerRequest("MASTERREQUESTMOVELATESTPROCESSED `" + courseName + "\n", 0);
        }

        if (setProcessedAll || setProcessedLatest) {
            // Its info reply arrives with firstReply already false, so no new fetch begins.
            sendMasterServerRequest("MASTERREQUESTRESET \n", 0);
        }
    }
    

    /**
     * Builds course, distribution and report option objects from the configuration, picks the logs
     * it covers and has a ReportMaker build the reports.
     */
    private ArrayList<Report> createReports(ReportConfigurationFull config) {

        System.out.println("In createReports for " + config.reportType);
        System.out.println("    sendList has size " + config.sendList.size());
        
        ReportCourseConfiguration courseConfig = new ReportCourseConfiguration(outputDir, courseName, null);
        // Receives the global distribute switch, not the configuration's own distribute flag.
        ReportDistributionOptions distributionOptions =
            new ReportDistributionOptions(distribute, config.sendToStudents,
                    config.sendToOthers, config.blindSendToOthers, config.attachmentText,
                    config.attachmentHtml, config.attachmentCsv, config.bodyType, config.reportType);
        distributionOptions.setLists(config.sendList, config.blindSendList);
        ReportReportConfiguration reportConfig =
            new ReportReportConfiguration(config.individual, config.compendium, config.privateCompendium, config.logOrder, config.showGrades,
                    config.showReviews, config.showShares, config.showMessages, config.reportType);

        // Starts from all logs; the choice below replaces this list when a processed type is set.
        ArrayList<ClassLog> mylogs = new ArrayList<>();

        for (int i = 0; i < logs.size(); i++) {
            mylogs.add(logs.get(i));
        }
        
        // copies, so restricting to the latest log does not change the shared lists
        if (config.processedType == 2) {
            // processedType 2 selects processed logs, 1 unprocessed logs, and any other value
            // keeps all logs.
            mylogs = new ArrayList<>(processedLogs);
        }
        else if (config.processedType == 1) {
            mylogs = new ArrayList<>(unprocessedLogs);
        }

        // Also true when, e.g., only processed logs are wanted and none exist, so this
        // configuration gives no reports.
        if (mylogs.size() == 0) {
            System.out.println("No logs to process");
            return new ArrayList<>();
        }

        System.out.println("Using logs:");
        showLogs(mylogs);

        // Keeps only the first element of the chosen list, so with three logs only index 0
        // remains; which log that is follows the order they were received.
        if (config.latestFlag) {
            while (mylogs.size() > 1) {
                mylogs.remove(1);
            }
        }
        
        if (config.latestFlag) {
            System.out.println("Restricting to latest log:");
            showLogs(mylogs);
        }
        ReportMaker maker = new ReportMaker(config.reportType, courseConfig, distributionOptions,
                reportConfig, mylogs, rMessages, htmlStyles,
                config.createText, config.createHtml, config.createCsv);

        ArrayList<Report> reports = maker.makeReport();

        if (reports != null) {  // null indicates a problem
            System.out.println("Number of reports created: " + reports.size());
        }
        return reports;
    }


    /**
     * Saves each report as a file when outputDir is set, then sends them out only if both the
     * global and the local distribute flags are true.
     */
    private void distributeReports(ArrayList<Report> reports, boolean localDistribute, String sender) {

        if (outputDir != null) {
            File dir = new File(outputDir);
            File studentDir = dir;
            System.out.println("In distributeReports, number of reports: " + reports.size());
            System.out.println("Trying to save reports in " + dir);
            dir.mkdirs();

            if (studentOutputDir.length() > 0) {
                studentDir = new File(dir, studentOutputDir);
                studentDir.mkdirs();
            }
            for (int i = 0; i < reports.size(); i++) {
                String filename = reports.get(i).getOutputFileName();
                System.out.println("Saving file with name " + filename);
                File file;
                // Individual reports go to the student directory, e.g. out/students/name for
                // outputDir "out" and studentOutputDir "students"; others go to out/name.
                if (reports.get(i).getIndividualFlag()) {
                    file = new File(studentDir, filename);
                }
                else {
                    file = new File(dir, filename);
                }
                System.out.println("Using file " + file);
                boolean result = ClassqueUtility.writeFile(file.toString(), reports.get(i).getText());
                System.out.println("File save result is " + result);
            }
        }
                    
        System.out.println("distribute is " + distribute + " and local distribute is " + localDistribute);
        if (distribute && localDistribute) {
            System.out.println("Trying to distribute reports");
            for (int i = 0; i < reports.size(); i++) {
                System.out.println("Must distribute report " + reports.get(i).getReportName());
                // Passing this makes any server replies from distribution arrive in
                // handleMasterResult.
                ReportUtility.distributeReport(reports.get(i), sender, this, masterPassword, masterServer, masterPort);
            }
        }
    }

}
