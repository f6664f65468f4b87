/*
 * Receives requests to join one share, given by owner and share name.
 */
package edu.solrovex.cs.classque.common;

public interface ShareMultipleCallback
{
	public void addShareToMultiple(String shareOwner, String shareName);
}
