/*
 * Holds one outgoing text, its sender, a serial number and one StudentMessage record per receiver.
 * Responses and sent status are looked up by username, and makeUpdateCommand flattens the whole
 * state into a single backquote-separated line.
 */
package edu.solrovex.cs.classque.common;

import java.util.ArrayList;

public class Message implements ClassqueValues
{
public static final int TYPE_ACK = 0;
public static final int TYPE_REPLY = 1;

/**
 * Shared by all instances, and each constructor takes the value and then increments it, so serial
 * numbers start at 1 in each run.
 */
private static int nextSerialNumber = 1;
public final String text;
public final long generationTime;
public final int serialNumber;
public final boolean useReply;
public final int senderNumber;
private ArrayList <StudentMessage> list;

public Message ( String text, int senderNumber, boolean useReply )
	{
	this.text = text;
	generationTime = System.currentTimeMillis();
	serialNumber = nextSerialNumber++;
	this.useReply = useReply;
	this.senderNumber = senderNumber;
	list = new ArrayList <StudentMessage> ();
	}

public void addReceiver ( String username )
	{
	list.add ( new StudentMessage ( this, username ) );
	}

/**
 * Only the first receiver with that username is updated; an unknown username is ignored.
 */
public void setResponse ( String username, int seatNum, String response )
	{
	for ( int i=0; i<list.size(); ++i )
		{
		if ( list.get(i).getUsername().equals(username) )
			{
			list.get(i).setResponse ( response, seatNum );
			return;
			}
		}
	}

/**
 * True if any entry for the username has a negative response time.
 */
public boolean isUnanswered ( String username )
	{
	for ( int i=0; i<list.size(); ++i )
		{
		if ( list.get(i).getUsername().equals(username) )
			if ( list.get(i).getResponseTime() < 0 ) return true;
		}
	return false;
	}

/**
 * Unlike setResponse, this marks every entry with a matching username.
 */
public void setStatusSent ( String username, int seatNum )
	{
	for ( int i=0; i<list.size(); ++i )
		{
		if ( list.get(i).getUsername().equals(username) )
			{
			list.get(i).setSent ( seatNum );
			}
		}
	}

private String nullToEmpty ( String value )
	{
	if ( value == null ) return "";
	return value;
	}

/**
 * Layout: prefix`serial`useReply`encoded text`, then username`sendTime`responseTime`response` for
 * each receiver, then a newline. A null response becomes empty, so each receiver always has four
 * fields.
 */
public String makeUpdateCommand ( String prefix )
	{
	StringBuilder sb = new StringBuilder ();
	sb.append ( prefix + '`' + serialNumber + '`' + useReply + '`' + ClassqueUtility.encodeAnnotation(text) + '`' );
	for ( int i=0; i<list.size(); ++i )
		sb.append ( list.get(i).getUsername() + '`' + list.get(i).getSendTime() + '`' + 
			list.get(i).getResponseTime() + '`' + nullToEmpty ( list.get(i).getResponse() ) + '`' );
	sb.append ( "\n" );
	return sb.toString();
	}

} // end Message
