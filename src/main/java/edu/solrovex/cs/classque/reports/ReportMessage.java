package edu.solrovex.cs.classque.reports;

import java.util.HashMap;
import java.util.Set;

/**
 * Record storing the contents/attributes of a report message report.
 */

public class ReportMessage
{
	/**
	 * The serial number of the message
	 */
	public final int messageSerialNumber;
	
	/**
	 * The teacher number of the originating teacher
	 */
	public final int teacherNumber;
	
	/**
	 * The message content
	 */
	public final String content;
	
	/**
	 * The time the message originally sent
	 */
	public final long time;
	
	/**
	 * Keeps track of message acknowledgements
	 */
	private HashMap<String, MessageAck> mAcks;
	
	/**
	 * Keeps track of message pending
	 */
	private HashMap<String, Long> mPending;
	
	/**
	 * Keeps track of message sent so far
	 */
	private HashMap<String, Long> mSent;
	
	public ReportMessage(int messageSerialNumber, int teacherNumber, String content, long time)
	{
		this.messageSerialNumber = messageSerialNumber;
		this.teacherNumber = teacherNumber;
		this.content = content;
		this.time = time;
		mAcks = new HashMap<String, MessageAck>();
		mPending = new HashMap<String, Long>();
		mSent = new HashMap<String, Long>();
	}
	
	/**
	 * A user counts as a recipient only once the message is pending or sent for them. An ack alone
	 * does not count.
	 */
	public boolean isRecipient (String username)
	{
		if (mPending.get(username) != null) return true;
		if (mSent.get(username) != null) return true;
		return false;
	}
	
	/**
	 * Adds (or replaces) a message ack for this message.
	 * An existing ack is only replaced by a later one.
	 * @param mAckNew an message ack
	 */
	public void addMessageAcked(MessageAck mAckNew)
	{
		MessageAck mAck = mAcks.get(mAckNew.userName);
		// An ack with the same time as the stored one does not replace it.
		if (mAck == null || (mAck != null && mAck.time < mAckNew.time))
		{
			mAcks.put(mAckNew.userName, mAckNew);
		}
	}
	
	
	/**
	 * Associates the pending time with the recipient
	 * @param userName
	 * @param pendTime
	 */
	public void addMessagePending(String userName, long pendTime)
	{
		// Once a user is marked sent, later pending notices are ignored, so a user never goes back
		// from sent to pending.
		if (mSent.get(userName) != null) return;
		Long pTime = mPending.get(userName);
		if (pTime != null && pTime < pendTime)
		{
			mPending.put(userName, pendTime);
		}
		else
		{
			mPending.put(userName, pendTime);
		}
	}
	
	
	/**
	 * Associates the delivery time with the recipient
	 * @param userName
	 * @param sentTime
	 */
	public void addMessageSent(String userName, long sentTime)
	{
		Long sTime = mPending.get(userName);
		if (sTime != null && sTime < sentTime)
		{
			mSent.put(userName, sentTime);
		}
		else
		{
			mSent.put(userName, sentTime);
		}
		// Marking a user sent removes them from pending, so after this call a user is never in
		// both maps.
		mPending.remove(userName);
	}
	
	/**
	 * Gets the message content
	 * @return the message content
	 */
	public String getMessageContent()
	{
		return content;
	}
	
	/**
	 * Gets the time that the message was sent
	 * If the student has not received, this is null.
	 * @param userName the recipient username
	 * @return time of delivery to student, else null
	 */
	public Long getMessageSentTime(String userName)
	{
		return mSent.get(userName);
	}
	
	
	/**
	 * Gets the time that the message became pending
	 * If the message is not pending for the student, this is null.
	 * @param userName the recipient username
	 * @return pending time for the student, else null
	 */
	public Long getMessagePendingTime(String userName)
	{
		return mPending.get(userName);
	}
	
	
	/**
	 * Gets the entire message ack info, which includes
	 * both the ack time and the ack type.
	 * @param userName the recipient username
	 * @return message ack for the pair, if there is one
	 */
	public MessageAck getMessageAck(String userName)
	{
		return mAcks.get(userName);
	}
	
	/**
	 * Returns a HashMap that maps a username to their message acks
	 * @return mapping from user names to ack times
	 */
	public HashMap<String, MessageAck> getUserAckStatus()
	{
		// Builds a new map in three passes: recorded acks first, then RECEIVED entries stamped
		// with the sent time for sent users without an ack, then UNDELIVERED entries stamped with
		// the pending time for pending users who have neither.
		HashMap<String, MessageAck> aMap = new HashMap<String, MessageAck>();
		Set<String> aSet = mAcks.keySet();
		for (String user : aSet)
		{
			aMap.put(user,mAcks.get(user));
		}
		Set<String> sSet = mSent.keySet();
		MessageAck mAck;
		for (String user : sSet)
		{
			mAck = aMap.get(user);
			if (mAck == null)
			{
				mAck = new MessageAck(messageSerialNumber,user,null,mSent.get(user),MessageAck.AckType.RECEIVED);
				aMap.put(user, mAck);
			}
		}
		Set<String> pSet = mPending.keySet();
		for (String user : pSet)
		{
			// Pending entries whose username is null, empty or the literal text "null" are left
			// out of the result.
			if (user == null || user.isEmpty() || user.compareTo("null")==0) continue;
			if (mSent.get(user)==null)
			{
				mAck = aMap.get(user);
				if (mAck == null)
				{
					mAck = new MessageAck(messageSerialNumber,user,null,mPending.get(user),MessageAck.AckType.UNDELIVERED);
					aMap.put(user, mAck);
				}
			}
		}
		return aMap;
	}

	
	@Override
	public String toString()
	{
		return "Message "+messageSerialNumber+" from teacher "+teacherNumber+": "+content;
	}

}
