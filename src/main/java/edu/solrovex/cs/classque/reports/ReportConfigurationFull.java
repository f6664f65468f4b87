/*
 * Holds the settings for one report type: what to include, which files to create and attach, and
 * whom to mail them to. A new instance either starts from field defaults or copies another
 * configuration as a template, getting its own send lists. processedType is a two-bit mask kept by
 * setProcessed and setUnprocessed, and getCommand maps it to a request command. toString renders
 * the settings as aligned label lines.
 */
package edu.solrovex.cs.classque.reports;

import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.ReportConfigurationValues;

import java.util.ArrayList;

public class ReportConfigurationFull implements ClassqueValues, ReportConfigurationValues {

	/**
	 * Bit flags: UNPROCESSED and PROCESSED are separate bits and BOTH is their union (1 | 2 = 3),
	 * so processedType is changed with bitwise operators.
	 */
	final public static int PROCESS_TYPE_NONE = 0;
    final public static int PROCESS_TYPE_UNPROCESSED = 1;
    final public static int PROCESS_TYPE_PROCESSED = 2;
    final public static int PROCESS_TYPE_BOTH = 3;
	
	/**
	 * Indexed by processedType, so the order must follow the flag values; index 0 matches
	 * PROCESS_TYPE_NONE, which the setters never leave in place.
	 */
	final public static String[] PROCESSED_NAMES = {
		"invalid", "unprocessed", "processed", "all"};
	
	/**
	 * Fixed by the constructor; toString uses it as an index into REPORTTYPE_LONG_NAMES, so it
	 * must be a valid index there.
	 */
	public final int reportType;

	// selection criteria
	
	public boolean individual = false;
	public boolean compendium = true;
	public boolean privateCompendium = false;
	public boolean logOrder = false;
	public boolean showGrades = false;
	public boolean showReviews = false;
	public boolean showShares = false;
	public boolean showMessages = false;
	public boolean latestFlag = false;

	// distribution
	
	public boolean distribute = false;
	public boolean sendToStudents = false;
	public boolean sendToOthers = false;
	public boolean blindSendToOthers = false;

	// types to create or send for attachment
	
	public boolean attachmentText = false;
	public boolean attachmentHtml = false;
	public boolean attachmentCsv = false;
	public boolean createText = true;
	public boolean createHtml = false;
	public boolean createCsv = false;

	// email body type, an index into ReportDistributionOptions.BODY_TYPES
	
	public int bodyType = 1;

	public int processedType = PROCESS_TYPE_UNPROCESSED;
	
	public String sender = "";
	public ArrayList<String> sendList;
	public ArrayList<String> blindSendList;
	
	public ReportConfigurationFull(int reportType)
	{
		super();
		this.reportType = reportType;
		sendList = new ArrayList<String>();
		blindSendList = new ArrayList<String>();
	}
	
	/**
	 * Copies every setting from defaultConfig except distribute, which stays false, and takes the
	 * report type from the argument instead.
	 */
	public ReportConfigurationFull(int reportType, ReportConfigurationFull defaultConfig)
	{
		this(reportType);
		
		individual = defaultConfig.individual;
		compendium = defaultConfig.compendium;
		privateCompendium = defaultConfig.privateCompendium;
		logOrder = defaultConfig.logOrder;
		showGrades = defaultConfig.showGrades;
		showReviews = defaultConfig.showReviews;
		showShares = defaultConfig.showShares;
		showMessages = defaultConfig.showMessages;
		
		sendToStudents = defaultConfig.sendToStudents;
		sendToOthers = defaultConfig.sendToOthers;
		blindSendToOthers = defaultConfig.blindSendToOthers;
		sender = defaultConfig.sender;
		processedType = defaultConfig.processedType;
		latestFlag = defaultConfig.latestFlag;
		
		attachmentText = defaultConfig.attachmentText;
		attachmentHtml = defaultConfig.attachmentHtml;
		attachmentCsv = defaultConfig.attachmentCsv;
		createText = defaultConfig.createText;
		createHtml = defaultConfig.createHtml;
		createCsv = defaultConfig.createCsv;
		
		bodyType = defaultConfig.bodyType;
		
		// Element-by-element copy into this object's own list, so later changes to either list do
		// not affect the other.
		for (int i = 0; i < defaultConfig.sendList.size(); i++) {
			sendList.add(defaultConfig.sendList.get(i));
		}

		for (int i = 0; i < defaultConfig.blindSendList.size(); i++) {
			blindSendList.add(defaultConfig.blindSendList.get(i));
		}
	}
	
	/**
	 * Only the exact values 2 and 1 get their own commands; 3 (both) and anything else fall
	 * through to the all-contents request. Each string ends with a space.
	 */
	public String getCommand()
	{
		if (processedType == PROCESS_TYPE_PROCESSED)
			return "MASTERREQUESTLATESTPROCESSEDCONTENTS ";
		else if (processedType == PROCESS_TYPE_UNPROCESSED)
			return "MASTERREQUESTLATESTUNPROCESSEDCONTENTS ";
		else
			return "MASTERREQUESTLATESTALLCONENTS ";
	}
	
	/**
	 * Sets or clears only the PROCESSED bit. Example: 1 with f true becomes 3; 2 with f false
	 * becomes 0, which is then reset to 1.
	 */
	public void setProcessed(boolean f)
	{
		if (f)
			processedType |= PROCESS_TYPE_PROCESSED;
		else
			processedType &= ~PROCESS_TYPE_PROCESSED;
		if (processedType == PROCESS_TYPE_NONE)
			processedType = PROCESS_TYPE_UNPROCESSED;
	}
	
	/**
	 * Same as setProcessed but for the UNPROCESSED bit: 3 with f false becomes 2, while 1 with f
	 * false becomes 0 and goes back to 1, so unprocessed cannot be turned off alone.
	 */
	public void setUnprocessed(boolean f)
	{
		if (f)
			processedType |= PROCESS_TYPE_UNPROCESSED;
		else
			processedType &= ~PROCESS_TYPE_UNPROCESSED;
		if (processedType == PROCESS_TYPE_NONE)
			processedType = PROCESS_TYPE_UNPROCESSED;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		// This lookup and the bodyType lookup throw ArrayIndexOutOfBoundsException if reportType
		// or bodyType is out of range.
		sb.append(REPORTTYPE_LONG_NAMES[reportType] + "\n");
		
		sb.append("    processed: " + PROCESSED_NAMES[processedType] + "\n");
		sb.append("  create text: " + createText + "\n");
		sb.append("  create html: " + createHtml + "\n");
		sb.append("   create csv: " + createCsv + "\n");
		sb.append("   distribute: " + distribute + "\n");
		sb.append("  latest only: " + latestFlag + "\n");
		sb.append("  to Students: " + sendToStudents + "\n");
		sb.append("    to Others: " + sendToOthers + "\n");
		sb.append("   blind send: " + blindSendToOthers + "\n");
		sb.append("  attach text: " + attachmentText + "\n");
		sb.append("  attach html: " + attachmentHtml + "\n");
		sb.append("    body type: " + ReportDistributionOptions.BODY_TYPES[bodyType] + "\n");
		sb.append("   individual: " + individual + "\n");
		sb.append("   compendium: " + compendium + "\n");
		sb.append("    priv comp: " + privateCompendium + "\n");
		sb.append("      reverse: " + logOrder + "\n");
		sb.append("  show grades: " + showGrades + "\n");
		sb.append(" show reviews: " + showReviews + "\n");
		sb.append("  show shares: " + showShares + "\n");
		sb.append("show messages: " + showMessages + "\n");
		sb.append("       sender: " + sender + "\n");

		for (int i = 0; i < sendList.size(); i++) {
			sb.append("         send: "	+ sendList.get(i) + "\n");
		}
		
		for (int i = 0; i < blindSendList.size(); i++) {
			sb.append("   blind send: "	+ blindSendList.get(i) + "\n");
		}
		
		return sb.toString();
	}
}
