/*
 * Declares calls for sending new or earlier messages and requesting message updates.
 */
package edu.solrovex.cs.classque.teacher;

public interface StudentSender
{
	void sendNewMessage(String seat, String chosenMessage, boolean cancelFlag);
	void sendOldMessage(String login, int messageNumber);
	void getMessageUpdate(int seat, int lastIndex);
}
