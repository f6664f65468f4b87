/*
 * Holds a fixed set of choices for distributing a report (whether to send, to whom, which
 * attachments and which body type), plus two recipient lists that start empty and are filled
 * afterwards through setLists.
 */
package edu.solrovex.cs.classque.reports;

import java.util.ArrayList;

/**
 * Simple options record for how a report is to be distributed.
 */

public class ReportDistributionOptions
{
	public static final int BODY_TYPE_NONE = 0;
	public static final int BODY_TYPE_TEXT = 1;
	public static final int BODY_TYPE_HTML = 2;
	public static final int BODY_TYPE_CSV = 3;
	/**
	 * Indexed by the BODY_TYPE constants, so BODY_TYPE_HTML (2) gives "html".
	 */
	public static final String[] BODY_TYPES = {"no body", "text", "html", "csv"};
	
	public final boolean distribute;
	public final boolean sendToStudents;
	public final boolean sendToOthers;
	public final boolean blindSendToOthers;
	public final boolean attachmentText;
	public final boolean attachmentHtml;
	public final boolean attachmentCsv;
	public final int bodyType;
	public final int which;

	public ReportDistributionOptions(int which)
	{
		// Default: nothing is distributed and the body type is text.
		this(false,false, false, false, false, false, false, BODY_TYPE_TEXT, which);
	}
	
	public ReportDistributionOptions(boolean distribute, boolean sendToStudents, boolean sendToOthers,
		boolean blindSendToOthers, boolean attachmentText, boolean attachmentHtml, boolean attachmentCsv,
		int bodyType, int which)
	{
		this.distribute = distribute;
		this.sendToStudents = sendToStudents;
		this.sendToOthers = sendToOthers;
		this.blindSendToOthers = blindSendToOthers;
		this.attachmentText = attachmentText;
		this.attachmentHtml = attachmentHtml;
		this.attachmentCsv = attachmentCsv;
		this.bodyType = bodyType;
		this.which = which;
		// Both lists start empty so setLists can append to them.
		sendList = new ArrayList<String>();
		blindSendList = new ArrayList<String>();
	}
	
	public ArrayList<String> sendList;
	public ArrayList<String> blindSendList;
	
	/**
	 * Appends entries in order and keeps duplicates. A second call adds to the lists rather than
	 * replacing them, and a null argument throws NullPointerException.
	 */
	public void setLists(ArrayList<String> sList, ArrayList<String> bList)
	{
		int k;
		for (k=0; k<sList.size(); k++)
		{
			sendList.add(sList.get(k));
		}
		for (k=0; k<bList.size(); k++)
		{
			blindSendList.add(bList.get(k));
		}
	}
}
