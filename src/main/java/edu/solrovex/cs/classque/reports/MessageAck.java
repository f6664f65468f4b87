/*
 * Records one user's acknowledgement of a message. The four-argument constructor sets the type to
 * REPLIED for a non-empty response and to ACKNOWLEDGED for a null or empty one, while the
 * five-argument constructor stores the given type as is.
 */
package edu.solrovex.cs.classque.reports;

public class MessageAck {
	final public int messageSerialNumber;
	final public String userName;
	final public String response;
	final public long time;
	final public AckType type;


	public enum AckType {
		UNDELIVERED,
		RECEIVED, ACKNOWLEDGED, REPLIED
	}


	public MessageAck(int messageSerialNumber, String userName,
			String response, long time ) {
		this.messageSerialNumber = messageSerialNumber;
		this.userName = userName;
		this.response = response;
		this.time = time;
		if ( response!=null && ! response.isEmpty() )
			type = AckType.REPLIED;
		else
			type = AckType.ACKNOWLEDGED;
	}

	public MessageAck(int messageSerialNumber, String userName,	String response,
			long time, AckType type ) {
		this.messageSerialNumber = messageSerialNumber;
		this.userName = userName;
		this.response = response;
		this.time = time;
		this.type = type;
	}

}
