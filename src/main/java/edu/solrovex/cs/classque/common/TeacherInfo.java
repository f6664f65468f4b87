/*
 * Records one teacher or assistant by username and id, with counters for the reviews and messages
 * credited to them. Equality and hashCode use only username and id, so changing the counters or
 * assistantFlag never changes lookups.
 */
package edu.solrovex.cs.classque.common;

public class TeacherInfo
{
	public final String username;
	public final int id;
	public final boolean assistantFlag;
	private int reviewCount;
	private int messageCount;
	
	public TeacherInfo(String username, int id, boolean assistantFlag) {
		this.username = username;
		this.id = id;
		this.assistantFlag = assistantFlag;
		reviewCount = 0;
		messageCount = 0;
		return;
	}
	
	public void incrementMessageCount() { messageCount++; } 
	public void incrementReviewCount() { reviewCount++; }
	public int getMessageCount() { return messageCount; }
	public int getReviewCount() { return reviewCount; }
	public int getCounts() { return (reviewCount + messageCount); }
	
	
	public boolean equals(Object other) {
		if(!(other instanceof TeacherInfo)) return false;
		// A null username makes this unequal to everything, including itself.
		if(username == null) return false;
		TeacherInfo otherInfo = (TeacherInfo)other;
		if(username.equals(otherInfo.username) && id == otherInfo.id) return true;
		else return false;
	}
	
	public int hashCode() {
		return 31 * (username == null ? 0 : username.hashCode()) + id;
	}
	
	/**
	 * For example, id 3, an assistant, two reviews and one message give "3:ta1 true(2,1)".
	 */
	public String toString() {
	    return id + ":" + username + " " + assistantFlag +
	    	"(" + reviewCount + "," + messageCount + ")";
	}
}
