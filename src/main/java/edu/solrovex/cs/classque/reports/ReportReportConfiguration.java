package edu.solrovex.cs.classque.reports;

import edu.solrovex.cs.classque.common.ReportConfigurationValues;

public class ReportReportConfiguration implements ReportConfigurationValues
{
	public final boolean individual;
	public final boolean compendium;
	public final boolean privateCompendium;
	public final boolean logOrder; //order in log
	public final boolean showGrades;
	public final boolean showReviews;
	public final boolean showShares;
	public final boolean showMessages;
	
	/**
	 * A flag for whether or not a certain
	 * box should be enabled or disabled.  
	 */
	public boolean [] flags;  
	
	
	/**
	 * This is the reporttype configuration
	 * kind.
	 */
	private int which;
	
	
	public ReportReportConfiguration(boolean individual, boolean compendium, boolean privateCompendium,
		boolean logOrder, boolean showGrades, boolean showReviews, boolean showShares,
		boolean showMessages, int which)
	{
		this.individual = individual;
		this.compendium = compendium;
		this.privateCompendium = privateCompendium;
		this.logOrder = logOrder;
		this.showGrades = showGrades;
		this.showReviews = showReviews;
		this.showShares = showShares;
		this.showMessages = showMessages;
		this.which = which;
		// flags is the table's own row, not a copy, so writing to it changes the shared table.
		// which must be a valid row index.
		flags = REPORTTYPE_CONFIGURATION_FLAGS[which];
	}
	
	public ReportReportConfiguration(int which)
	{
		// Compendium, grades, reviews, shares and messages are on. Individual, private compendium
		// and log order are off.
		this(false,true,false,false,true,true,true,true,which);
	}
	
	public String getToolTipText()
	{
		StringBuilder sb = new StringBuilder();
		// Flags 0 to 2 gate the log lines, 3 the order, 5 reviews, 6 shares and 7 messages, as in
		// the options panel (4 is grades). A cleared flag hides its line whatever the field holds.
		if (flags[0] || flags[1] || flags[2])
		{
			if ((flags[0] && individual ) || (flags[1] && compendium) || (flags[2] && privateCompendium))
				sb.append(" Logs Created: \n");
			else
				sb.append(" No Logs Created \n");
			if (flags[0] && individual)
				sb.append("      Individual Report \n");
			if ( flags[1] && compendium)
				sb.append("      Compendium Report \n");
			if ( flags[2] && privateCompendium)
				sb.append("      Private Compendium Report \n");
		}
		if (flags[3]) 
		{
			// For report kind 1, logOrder means points order rather than name order. For other
			// kinds it means reversed rather than normal order.
			if (which == 1)
			{
				if (logOrder)
					sb.append(" Order by Points \n");
				else
					sb.append(" Order by Name \n");
			}
			else
			{
				if (logOrder)
					sb.append(" Revsered Order \n"); 
				else
					sb.append(" Normal Order \n");
			}
		}
		if (flags[5])
		{
			if (showReviews)
				sb.append(" Show Reviews \n");
			else
				sb.append(" Hide Reviews \n");
		}

		if (flags[6])
		{
			if (showShares)
				sb.append(" Show Shares \n");
			else 
				sb.append(" Hide Shares \n");
		}
		if (flags[7])
		{
			if (showMessages)
				sb.append(" Show Messages \n");
			else
				sb.append(" Hide Messages \n");
		}
		String s = sb.toString();
		// Drops the final newline. The text is empty when every flag is cleared.
		if (s.length()>0) s = s.substring(0, s.length()-1);
		return s;
	}
	
}
