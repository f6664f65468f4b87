package edu.solrovex.cs.classque.common;

// ReportConfigurationValues

/*
 * A list of the types of reports currently available.
 */

/*
 * This class is meant to hold information and functions related to a given
 * type of report.  These do not have to do with information about the
 * underlying computer system report, but about the different types of reports
 * that can be created or edited.
 */

public interface ReportConfigurationValues {
    /**
     * These values are indexes into every array below; a new type needs an entry at the same
     * position in each.
     */
    public static final int REPORT_TYPE_ATTENDANCE_SUMMARY = 0;
    public static final int REPORT_TYPE_PARTICIPATION_SUMMARY = 1;
    public static final int REPORT_TYPE_SINGLE_LOG_SUMMARY = 2;
    public static final int REPORT_TYPE_QUERY = 3;
    public static final int REPORT_TYPE_REPORT = 4;
    public static final int REPORT_TYPE_STUDENT_ATTENDANCE = 5;
    public static final int REPORT_TYPE_STUDENT_PARTICIPATION = 6;
    public static final int REPORT_TYPE_STUDENT = 7;
    
    // These values correspond to the order of the REPORT_TYPE_x values above.
    
    public static final String REPORTTYPE_VALUES[] = {
        "AttendanceSummary",
        "ParticipationSummary",
        "SingleLogSummary",
        "QueryReport",
        "ReportReport",
        "StudentAttendance",
        "StudentParticipation",
        "StudentReport"
    };
    
    // The "long name" to be used in reports and programs.  This should correspond
    // to the REPORTTYPE_VALUES above.
    
    public static final String REPORTTYPE_LONG_NAMES[] = {
        "Attendance Summary",
        "Participation Summary",
        "Single Log Summary",
        "Query Report",
        "Report Report",
        "Student Attendance",
        "Student Participation",
        "Student Report"
    };
    
    // Configuration flags for each report type, in the order of the REPORT_TYPE_x values above.
    
    public static final boolean[][] REPORTTYPE_CONFIGURATION_FLAGS = new boolean[][] {
        
        /* AttendanceSummary */
        { false, false, false, true, false, false, false, false },
        /* ParticipationSummary */
        { false, false, false, true, true, true, false, false },
        /* SingleLogSummary */
        { true, true, true, true, true, true, true, true },
        /* QueryReport */
        { true, true, false, true, false, false, false, false },
        /* ReportReport */
        { false, false, false, false, false, false, false, false },
        /* StudentAttendance */
        { true, true, false, true, false, false, false, false },
        /* StudentParticipation */
        { true, true, true, true, true, true, false, false },
        /* StudentReport */
        { true, true, true, true, true, true, true, true }
    };
    
    // A boolean flag that determines which types of reports are saved in CSV mode (comma-separated),
    // instead of the standard table format.
    
    public static final boolean REPORTTYPE_CSV_FLAGS[] = {
        true, true, false, false, false, false, false, false
    };
}
