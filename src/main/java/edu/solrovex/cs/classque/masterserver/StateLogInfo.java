package edu.solrovex.cs.classque.masterserver;

import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

/**
 Class StateLogInfo extracts useful information from the state log
 filenames and displays a brief descriptor of each state log.
 */

public class StateLogInfo implements Comparable<StateLogInfo>, ClassqueValues {

    public String workingDir;
    public String filename;
    public String directory;
    public String course;
    public String dateString;
    public String timeString;
    public boolean processed;
    private char processedChar;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    private int millisecond;

    public boolean valid = false;

    private ArrayList<String> resumeFiles;

    public static final String descriptor = "server_state_log_";
    public static final String extension = ".txt";
    public static final char separator = '_';
    public static final String resume = "_resume_";

    private StateLogInfo(String workingDir,
                         String dir, String fn) {
        directory = dir;
        filename = fn;
        this.workingDir = workingDir;
        resumeFiles = new ArrayList<>();
        // parseFilename sets valid only when all seven fields parse; otherwise course, date and
        // time keep their "unknown" values.
        parseFilename(filename);
        processed =  ClassqueUtility.isProcessedDirectory(directory);
        // The leading '1' makes descriptors of processed logs sort before those of unprocessed
        // ones ('2').
        if (processed) processedChar = '1';
        else processedChar = '2';

    }

    /**
     Instantiates a StateLogInfo object

     @param workingDir Classque working directory
     @param dir Directory of the state log
     @param fn Filename of the state log
     @return A StateLogInfo for the directory and
     filename of the state log, or null if the filename is not valid
     */
    public static StateLogInfo makeStateLogInfo(String workingDir,
                                                String dir, String fn) {

        StateLogInfo info = new StateLogInfo(workingDir, dir, fn);
        if (info.valid) return info;
        else return null;
    }

    /**
     Gets the number of resume files for the directory

     @return the number of resume files in the directory
     */
    public int getResumeFilesCount() {
        return resumeFiles.size();
    }

    /**
     Returns the names of the resume files created within this
     directory of logs

     @param index The zero-based index of the resume file
     being obtained
     @return The filename of the resume file
     */
    public String getResumeFile(int index) {
        // Returns null for an index past the end.
        if (index >= resumeFiles.size()) return null;
        return resumeFiles.get(index);
    }

    // s is the descriptor of the resume file; returns its index or -1
    public int findResumeFile(String s) {
        for (int i=0; i<resumeFiles.size(); i++) {
            if (s.equals(getResumeFileDescriptor(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     Gives a description of a resume file
     @param index resume file index
     @return A descriptor of the resume files, null if not
     converted
     */
    public String getResumeFileDescriptor(int index) {
        // A resume filename holds one or more "_resume_" markers, each followed by a timestamp;
        // each timestamp is rendered and appended after a backquote.
        String s = resumeFiles.get(index);
        String des =descriptor();
        int ind = s.indexOf(resume);
        // A name without any "_resume_" marker yields null.
        if (ind == -1) return null;
        s = s.substring(ind + resume.length());
        while ((ind = s.indexOf(resume)) != -1) {
            String t = s.substring(0, ind);
            s = s.substring(ind + resume.length());
            t = getResumeDescriptor(t);
            if (t == null) return null;
            des += '`' + t;
        }
        String t = s.substring(0, s.length() - extension.length());
        t = getResumeDescriptor(t);
        if (t == null) return null;
        des += '`' + t;
        return des;
    }

    /**
     * Seven '_'-separated integers become the same date and time text as the log itself, or null
     * if they do not parse or do not number seven.
     */
    private static String getResumeDescriptor(String s) {
        int[] values = parseInts(s, "_");
        if (values == null) return null;
        if (values.length != 7) return null;

        String dateString = makeDateString(values[0], values[1], values[2]);
        String timeString = makeTimeString(values[3], values[4], values[5],
                values[6]);
        return dateString + " at " + timeString;
    }

    /**
     Add filename to the list of resumed files

     @param s Resume filename
     */
    public void addResumeFile(String s) {
        resumeFiles.add(s);
    }

    /**
     Sorts the resume files
     */
    public void sortResumeFiles() {
        // Plain string order; getLatestResumeId takes the last entry in whatever order this
        // leaves.
        Collections.sort(resumeFiles);
    }


    private void parseFilename(String s) {

        course = "unknown";
        dateString = "unknown date";
        timeString = "unknown time";

        if (!s.endsWith(extension)) return;
        s = s.substring(0, s.length() - extension.length());

        // The course runs up to the first '_', so a course name cannot itself contain '_'.
        int ind = s.indexOf(separator);
        if (ind == -1) return;
        course = s.substring(0, ind);
        s = s.substring(ind+1);

        if (!s.startsWith(descriptor)) return;
        s = s.substring(descriptor.length());

        int[] values = parseInts(s, "" + separator);
        if (values == null) return;

        if (values.length != 7) return;
        year = values[0];
        month = values[1];
        day = values[2];
        hour = values[3];
        minute = values[4];
        second = values[5];
        millisecond = values[6];

        dateString = makeDateString(year, month, day);
        timeString = makeTimeString(hour, minute, second, millisecond);

        valid = true;
    }

    /**
     * Months are 1-based; 0, negative or over 12 give "???".
     */
    private static String getMonth(int month) {
        String[] MONTHS = {"???", "Jan",	"Feb", "Mar", "Apr",
                "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        if (month < 0) return MONTHS[0];
        if (month >= MONTHS.length) return MONTHS[0];
        return MONTHS[month];
    }

    private static String makeDateString(int year, int month, int day) {
        return getMonth(month) + " " + padLeft(day, 2) + ", " + year;
    }

    private static String makeTimeString(int hour, int minute, int second,
                                         int millisecond) {
        // Hour is space-padded and the rest zero-padded; hour 9, minute 7, second 2, millisecond
        // 45 give " 9:07:02.045".
        return padLeft(hour, 2) + ":"+
                padZero(minute, 2) + ":" +
                padZero(second, 2) + "." +
                padZero(millisecond, 3);
    }

    private static String padLeft(int value, int width) {
        String s = ""+value;
        while (s.length() < width) s = " " + s;
        return s;
    }

    private static String padZero(int value, int width) {
        String s = ""+value;
        while (s.length() < width) s = "0" + s;
        return s;
    }

    /**
     * StringTokenizer skips empty tokens, so repeated delimiters count as one; no tokens gives an
     * empty array, and any non-numeric token gives null.
     */
    private static int[] parseInts(String s, String delims) {
        StringTokenizer stk = new StringTokenizer(s, delims);
        int count = stk.countTokens();
        if (count == 0) return new int[0];

        int[] values = new int[count];

        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = Integer.parseInt(stk.nextToken());
            }
            return values;
        }
        catch (NumberFormatException e) { return null; }
    }

    /**
     State log descriptor specifying file by processed status, course, and date on which it began.
     */
    public String descriptor() {
        return processedChar + course + " " + dateString + " at "+timeString;
    }

    /**
     Returns the full path of the state log file
     @return the full filename
     */
    public String getFullName() {
        String fullName = workingDir + File.separator +
                directory + File.separator + filename;
        return fullName;
    }


    /**
     * Returns the full directory name
     * @return the full directory name
     */
    public String getFullDirectory() {
        return workingDir + File.separator + directory;
    }

    /**
     Gets the full filename of a resume file

     @param index The zero-based index of the resume file for which
     to get the full filename
     @return The full filename of the resume file
     */
    public String getFullResumeName(int index) {
        String fullName = workingDir + File.separator +
                directory + File.separator + resumeFiles.get(index);
        return fullName;
    }


    /**
     Returns the contents of the file

     @return Contents of log event and state dump
     */
    public String getContents() {
        String fullName = getFullName();
        System.out.println("Trying to read file "+fullName);
        String s = ClassqueUtility.readFile(fullName);
        return s;
    }

    /**
     Get the latest resume id.

     @return An int giving the resume file with the most recent timestamp
     */
    public int getLatestResumeId() {
        // Index of the last resume file in the current order, or -1 when there are none.
        return resumeFiles.size() - 1;
    }

    /**
     Returns the contents of resume files or null if fatal error encountered

     @param index The resume file
     @return The file contents concatenated
     */
    public String getResumeContents(int index) {
        String s = getFullResumeName(index);
        if (s == null) return null;
        System.out.println("   getting resume contents for "+s);

        // Each "_resume_" marks an earlier file: the path up to that marker plus ".txt".
        int ind = s.indexOf(resume);
        if (ind == -1) return null;
        String filenameWithoutExtension = s.substring(0, ind);
        // Contents are joined oldest first: the base log, then each intermediate file, then the
        // resume file itself; any unreadable file makes the whole result null.
        String thisContents = ClassqueUtility.readFile(
                filenameWithoutExtension + extension);
        if (thisContents == null) return null;
        String contents = thisContents;

        // Searching from ind+1 moves past the marker just used.
        while((ind = s.indexOf(resume, ind+1)) != -1) {
            filenameWithoutExtension = s.substring(0, ind);

            thisContents = ClassqueUtility.readFile(
                    filenameWithoutExtension + extension);
            if (thisContents == null) return null;
            contents += thisContents;
        }

        thisContents = ClassqueUtility.readFile(s);
        if (thisContents == null) return null;
        contents += thisContents;
        return contents;
    }

    public String toString() {
        String s = directory+":"+filename+":"+course+":"+
               dateString+":"+timeString;
        return s;
    }


    /**
     * Orders newest first; entries that never parsed have all fields 0 and sort last.
     */
    public int compareTo(StateLogInfo other) {

        // most recent date and time first

        if (year != other.year) return other.year - year;
        if (month != other.month) return other.month - month;
        if (day != other.day) return other.day - day;

        if (hour != other.hour) return other.hour - hour;
        if (minute != other.minute) return other.minute - minute;
        if (second != other.second) return other.second - second;
        return other.millisecond - millisecond;
    }


}
