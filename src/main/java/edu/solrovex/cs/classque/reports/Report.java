package edu.solrovex.cs.classque.reports;

import edu.solrovex.cs.classque.common.ReportConfigurationValues;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A class for holding the required information for a report,
 * including the report text (plain and html) and information
 * needed to send it as e-mail.
 */
public class Report implements ReportConfigurationValues {
  
    /* The html header to be used.  This must be explicitly set in
     * any program that uses instances of this class. */
  private static  String htmlHeader = "";
    
    /* The name of the report */ 
    private String reportName; 
    
    /* The output file to be used when saving a copy of the report
     * to a file.  If it ends in ".txt", then the generated names of
     * the html version (if being created) will substitute ".txt" by
     * ".html".  Otherwise, the names will have ".html" appended
     * to them.  (Note: The html text has meaningful content only if
     * the html header text has been set.) */
    private String outputFileName = "";
    
    private String reportText = "";
    
    private String reportHtml = "";
    
    private String reportCsv = "";
    
    /* Sender e-mail */
    private String sender = "";
    
    /* E-mail subject */
    private String subject = "";
    
    /* E-mail salutation */
    private String salutation = "";
    
    /* E-mail header text */
    private String emailHeader = "";
    
    /* E-mail footer text */
    private String emailFooter = "";
    
    /* File header text */
    private String fileHeader = "";
    
    /* File footer text */
    private String fileFooter = "";
    
    /* List of blind copy recipients */
    private ArrayList<String> bccList;
    
    /* List of additional recipients */
    private ArrayList<String> ccList;
    
    /* List of `to' recipients */
    private ArrayList<String> toList;
    
    /* Username needed for student set (names extracted from username) */
    private String username = null;
    
    /* Student's e-mail address */
    private String studentEmail = null;
    
    /* True if body should be empty */
    private boolean emptyBody = false;
    
    /* Display (ie, privacy) version of the name */
    private String displayName = null;
    
    /* The type of body for a message: 1 for the plain text
     * transcript, 2 for html, 3 for csv */
    private int bodyType = 1;
    
    /* Flag for transcript attachment */
    private boolean attachmentText = false;
    
    /* Flag for html attachment */
    private boolean attachmentHtml = false;
    
    /** Flag for csv attachment */
    private boolean attachmentCsv = false;
     
    /** Type of report */
    private int reportType = -1;
    
    /* Flag for common or individual report */
    private boolean individualFlag = false;
    
    /* Flag for creation of text report */
    private boolean createText = true;
    /* Flag for creation of html report */
    private boolean createHtml = false;
    /* Flag for creation of csv report */
    private boolean createCsv = false;
    
    /* Whether to send */
    private boolean distributionFlag = false;
  
    // Methods
    
    /* Constructor */
    
    public Report(int reportType, boolean individualFlag, String name, String text) {
      // Recipient lists start empty, never null, so fixEmailDomains and the size logging can run
      // before distribution is set.
      this.reportType = reportType;
      this.individualFlag = individualFlag;
      reportName = name;
      reportText = text;
      bccList = new ArrayList<String>();
      ccList = new ArrayList<String>();
      toList = new ArrayList<String>();
    }
    
    /* Set the html header to be used in generating the html
     * text for the report.  This method needs to be called by
     * any program that is using instances of this class and needs
     * an html version. */
    public static synchronized void setHtmlHeader(String s) {
      // Static, so one header serves every report in the JVM.
      htmlHeader = s;
    }
    
    /* Set which type of report to create */
    public void setCreate(boolean createText, boolean createHtml, boolean createCsv) {
      this.createText = createText;
      this.createHtml = createHtml;
      this.createCsv = createCsv;
    }
    
    /* True if text report version to be created */
    public boolean getCreateText() {
      return createText;
    }
    
    /* True if html report version to be created */
    public boolean getCreateHtml() {
      return createHtml;
    }
    
    /** True if csv report version to be created */
    public boolean getCreateCsv() {
      // An empty or null csv text counts as not requested, whatever createCsv says.
      if (reportCsv == null  ||  reportCsv.length() == 0)
        return false;
      return createCsv;
    }
    
    /** Set the distribution type */
    public void setDistribution (
            int bodyType,
            boolean attachmentText,
            boolean attachmentHtml,
            boolean attachmentCsv) {
      this.bodyType = bodyType;
      this.attachmentText = attachmentText;
      this.attachmentHtml = attachmentHtml;
      this.attachmentCsv = attachmentCsv;
    }
    
    /* Get the body type */
    public int getBodyType() {
      return bodyType;
    }
    
    /* Save the html report text (without header) */
    public void setHtmlText(String s) {
      reportHtml = s;
    }
    
    /* Save the csv report text */
    public void setCsvText(String s) {
      reportCsv = s;
    }
    
    /* Get the html text, including htmlHeader */
    public String getHtmlText() {
      // String.valueOf renders a null header as "null"; the header is expected to open the
      // document, since only the body and closing tags are added here.
      return new StringBuilder(String.valueOf(htmlHeader)).append(
              "<body><div>\n").append(reportHtml).append(
                      "</div></body></html>\n").toString();
    }
    
    /* Get the non-header html text (e.g., no <html><head>... tags) */
    public String getBareHtmlText() {
      return reportHtml;
    }
    
    /* Get the csv text */
    public String getCsvText() {
      return reportCsv;
    }
    
    /* Set the displayName */
    public void setDisplayName(String s) {
      displayName = s;
    }
    
    /* Get the displayName */
    public String getDisplayName() {
      return displayName;
    }
    
    /* Make it so that there is no body */
    public void setAsEmptyBody() {
      emptyBody = true;
    }
    
    /* Returns true in the case of empty body */
    public boolean getEmptyBody() {
      return emptyBody;
    }
    
    /* Get the transcript if desired as an attachment, else
     * return the empty string. */
    public String getAttachmentText() {
      // Disabled attachments return an empty string, never null.
      if (attachmentText)
        return reportText;
      return "";
    }
    
    /* Generate the output html file name.  It will either end
     * in "html" or it will substitute "html" for "txt" in an
     * output file name that ends in ".txt". */
    public String getOutputHtmlFileName() {
      String filename = outputFileName;
      // Case-sensitive: "r.txt" becomes "r.html", "r" becomes "r.html", "r.TXT" becomes
      // "r.TXT.html", and an empty name gives ".html".
      if (filename.endsWith(".txt"))
        filename = filename.substring(0, filename.length() - 4) + ".html";
      else
        filename = filename + ".html";
      return filename;
    }
    
    /* Generate the output csv file name.  It will either end
     * in "csv" or it will substitute "csv" for "txt" in an
     * output file name that ends in ".txt". */
    public String getOutputCsvFileName() {
      String filename = outputFileName;
      // Same rule as the html name, with ".csv": "r.txt" becomes "r.csv".
      if (filename.endsWith(".txt"))
        filename = filename.substring(0, filename.length() - 4) + ".csv";
      else
        filename = filename + ".csv";
      return filename;
    }
    
    /* Get the html report as an attachment if desired, else
     * return the empty string. */
    public String getAttachmentHtml() {
      if (attachmentHtml)
        return getHtmlText();
      return "";
    }
    
    /** Get the csv report as an attachment if desired, else
     * return the empty string. */
    public String getAttachmentCsv() {
      if (attachmentCsv  &&  reportCsv != null)
        return reportCsv;
      return "";
    }
    
    /* Get the body of the e-mail, based on bodyType */
    public String getReportBody() {
System.out.println("In report body with type " + bodyType);
      // 1 is plain text, 2 html with header, 3 csv; any other value gives an empty body.
      if (bodyType == 1)
        return reportText;
      if (bodyType == 2)
        return getHtmlText();
      if (bodyType == 3)
        return reportCsv;
      return "";
    }
    
    /** Get the full name of the report */
    public String getName() {
      // Covers the default of -1 and any index past the name table.
      if (reportType < 0  ||  reportType >= REPORTTYPE_LONG_NAMES.length)
        return "unknown report name";
      return REPORTTYPE_LONG_NAMES[reportType];
    }
    
    /** Distribution options */
    public void setDistribution (ReportDistributionOptions options) {
System.out.println("In setDistribution of Report with distributeFlag " +
        options.distribute);
System.out.println("   sendToStudents is " + options.sendToStudents);
System.out.println("   sendToOthers is " + options.sendToOthers);
System.out.println("   sendList has size " + options.sendList.size());
System.out.println("   body type is " + options.bodyType);
System.out.println("   attachment flags: " + options.attachmentText + " " +
        options.attachmentHtml + " " + options.attachmentCsv);
      // When distribute is false the recipient lists and distribution fields keep their earlier
      // values.
      distributionFlag = options.distribute;
      if (distributionFlag) {
          
        // The list is replaced only when sendToOthers is set; copyList gives a new list, so later
        // changes to the options lists do not reach this report.
        if (options.sendToOthers)
          this.toList = copyList(options.sendList);
        if (options.blindSendToOthers)
          this.bccList = copyList(options.blindSendList);
        
        // Add student's email
        if (options.sendToStudents  &&  studentEmail != null)
          this.toList.add(0, studentEmail);
        
        bodyType = options.bodyType;
        attachmentText = options.attachmentText;
        attachmentHtml = options.attachmentHtml;
        attachmentCsv = options.attachmentCsv;
      }
System.out.println("    toList has size " + toList.size());
    }
    
      /*
       * Given the default domain for the reports, fix any missing
       * domain names in the toList, ccList, and bccList.
       */
      public void fixEmailDomains(String defaultDomain) {
        // A null domain leaves all lists as they are; entries already holding "@" are never
        // changed.
        if (defaultDomain == null)
          return;
        // An entry "abc" with domain "d" becomes "abc@d"; lists passed to the setters are the
        // caller's own, so they change too.
        for (int i = 0; i < toList.size(); i++)
          if (toList.get(i).indexOf("@") == -1)
              toList.set(i, toList.get(i) + "@" + defaultDomain);
        for (int i = 0; i < ccList.size(); i++)
          if (ccList.get(i).indexOf("@") == -1)
              ccList.set(i, ccList.get(i) + "@" + defaultDomain);
        for (int i = 0; i < bccList.size(); i++)
          if (bccList.get(i).indexOf("@") == -1)
              bccList.set(i, bccList.get(i) + "@" + defaultDomain);
      }
      
    /** Set username */
    public void setUsername(String username) {
      this.username = username;
    }
    
    /** Get username */
    public String getUsername() {
      return username;
    }
    
    /** Set studentEmail, e.g., when this data not previously known */
    public void setStudentEmail(String email) {
      studentEmail = email;
    }
    
    /** Get distributionFlag */
    public boolean getDistributionFlag() {
      return distributionFlag;
    }
    
    /** Get the blind copy list */
    public ArrayList<String> getBccList() {
      return bccList;
    }
    
    /** Get the copy list */
    public ArrayList<String> getCcList() {
      return ccList;
    }
    
    /** Get the e-mail footer */
    public String getEmailFooter() {
      return emailFooter;
    }
    
    /** Get the e-mail header */
    public String getEmailHeader() {
      return emailHeader;
    }
    
    /** Get the file footer */
    public String getFileFooter() {
      return fileFooter;
    }
    
    /** Get the file header */
    public String getFileHeader() {
      return fileHeader;
    }
    
    /** Get the output file name */
    public String getOutputFileName() {
      return outputFileName;
    }
    
    /** Get the report name */
    public String getReportName() {
      return reportName;
    }
    
    /** Get the report type */
    public int getReportType() {
      return reportType;
    }
    
    /** Get the individual flag */
    public boolean getIndividualFlag() {
      return individualFlag;
    }
    
    /** Get the e-mail salutation */
    public String getSalutation() {
      return salutation;
    }
    
    /** Get the e-mail sender */
    public String getSender() {
      return sender;
    }
    
    /** Get the e-mail subject */
    public String getSubject() {
      return subject;
    }
    
    /** Get the report text */
    public String getText() {
      return reportText;
    }
    
    /** Get the e-mail primary recipients */
    public ArrayList<String> getToList() {
      return toList;
    }
    
    /** Set the e-mail blind copy recipients */
    public void setBccList(ArrayList<String> bccList) {
      this.bccList = bccList;
    }
    
    /** Set the e-mail copy recipients */
    public void setCcList(ArrayList<String> ccList) {
      this.ccList = ccList;
    }
    
    /** Set the e-mail footer */
    public void setEmailFooter(String emailFooter) {
      this.emailFooter = emailFooter;
    }
    
    /** Set the e-mail header */
    public void setEmailHeader(String emailHeader) {
      this.emailHeader = emailHeader;
    }
    
    /** Set the file footer */
    public void setFileFooter(String fileFooter) {
      this.fileFooter = fileFooter;
    }
    
    /** Set the file header */
    public void setFileHeader(String fileHeader) {
      this.fileHeader = fileHeader;
    }
    
    /** Set the output file name */
    public void setOutputFileName(String outputFileName) {
      this.outputFileName = outputFileName;
    }
    
    /** Set the salutation */
    public void setSalutation(String salutation) {
      this.salutation = salutation;
    }
    
    /** Set the e-mail subject */
    public void setSubject(String subject) {
      this.subject = subject;
    }
    
    /** Set the report text */
    public void setText(String reportText) {
      this.reportText = reportText;
    }
    
    /** Set the e-mail primary recipients */
    public void setToList(ArrayList<String> toList) {
      this.toList = toList;
    }
    
    /** Create an ArrayList<String> copy of the input list.
     * If it is null, an empty list is created. */
    private ArrayList<String> copyList(ArrayList<String> origList) {
      // Always a new list, empty when the input is null or empty.
      ArrayList<String> myList = new ArrayList<String>();
      if (origList != null  &&  !origList.isEmpty())
        myList.addAll(origList);
      return myList;
    }
  
    /** Compares by plain text report */
    private static class ReportTextComparator implements Comparator<Report> {
        public int compare(Report r1, Report r2) {
            // Plain String ordering; both reports need non-null text or compareTo throws.
            return r1.reportText.compareTo(r2.reportText);
        }
    }
    
    /** Plain text comparator for reports */
    public static Comparator<Report> reportTextComparator = new ReportTextComparator();
    
  }
