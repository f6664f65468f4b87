/*
 * Declares two callbacks, each given a GroupInfo: one returns a command string, and the other
 * creates shares.
 */
package edu.solrovex.cs.classque.common;

public interface GroupManagerCallback 
{
public String getCreateSharesCommand ( GroupInfo gpInfo );
public void createShares ( GroupManagerFrame frame, String joinListFile, GroupInfo gpInfo );
}
