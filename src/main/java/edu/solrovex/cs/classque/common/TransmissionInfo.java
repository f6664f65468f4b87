/*
 * Splits backtick-separated text into a command and its argument tokens, and reads the first
 * argument as a serial number. The accessors fetch tokens by index and return null, -1, false or a
 * caller's default instead of throwing.
 */
package edu.solrovex.cs.classque.common;

import java.util.ArrayList;

public class TransmissionInfo
  implements ClassqueValues
{
	public final String command;
	public final int serialNumber;
	public final ArrayList<String> tokens;  // note tokens does not include command
	public TransmissionInfo(String text) {
		tokens = ClassqueUtility.parseIntoTokens(text, '`');
		// With no tokens, command stays null, serialNumber is -1 and tokens is empty.
		if(tokens.size() == 0) { command = null; serialNumber = -1; return; }
		command = tokens.get(0);
		tokens.remove(0);  // so all tokens are accessed using same index
		// If the first argument token is "12", serialNumber becomes 12; a non-numeric or missing
		// token keeps -1.
		int sn = -1;  // assume serial number of -1 unless there is a number
		if(tokens.size() > 0) {
			try {
				sn = Integer.parseInt(tokens.get(0));
			}
			catch(NumberFormatException e) { }
		}
		serialNumber = sn;
		return;
	}
	public int getTokenCount() { return tokens.size(); }
	/**
	 * Rejoins the tokens from index which onward with backticks, restoring text that itself
	 * contained the separator. A which past the end yields an empty string.
	 */
	public String makeStringFromRemaining(int which) {
		if(which == tokens.size() - 1) return tokens.get(which);
		StringBuilder sb = new StringBuilder();
		if(which < tokens.size()) sb.append(tokens.get(which));
		for(int i = which + 1; i < tokens.size(); i++) {
			sb.append('`' + tokens.get(i));
		} // end for
		return sb.toString();
	} // end makeStringFromRemaining()
	public String getToken(int which) { try { return tokens.get(which); } catch (Exception e) { return null; } }
	public int getNumber(int which) { try { return Integer.parseInt(tokens.get(which)); } catch(Exception e) { return -1; } }
	public int getNumber(int which, int defaultValue) {
		try { return Integer.parseInt(tokens.get(which)); } catch(Exception e) { return defaultValue; }
	}
	public long getLong(int which) { try { return Long.parseLong(tokens.get(which)); } catch(Exception e) { return -1; } }
	public boolean getBoolean(int which) { try { return Boolean.parseBoolean(tokens.get(which)); } catch(Exception e) { return false; } }
	/**
	 * Rebuilds the full text as the command followed by each token, each joined with a backtick; a
	 * null command appears as "null".
	 */
	public String descriptor() { 
	    String result = command;
        	for(int i = 0; i < tokens.size(); i++) {
            	result += '`' + tokens.get(i);
        	}  // end for
        	return result;
	}
} // end class TransmissionInfo
