package edu.solrovex.cs.classque.reports;

/**
 * Chat describes the text related to a share.
 *
 */
public class Chat {
	/**
	 * Both fields are stored exactly as passed, with no null or empty check.
	 */
	public final String userName;
	public final String content;

	public Chat(String userName, String content) {
		this.userName = userName;
		this.content = content;
	}
	
}
