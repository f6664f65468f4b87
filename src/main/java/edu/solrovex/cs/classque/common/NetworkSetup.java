package edu.solrovex.cs.classque.common;

/**
 * What a networked client offers its GUI: share frames, the last message ids, refresh and status.
 */
public interface NetworkSetup
{
	public void addShareFrame(ShareFrame sFrame);
	public void setCurrentShareFrame(ShareFrame sFrame);
	public int getLastMessageTeacherNumber();
	public int getLastMessageSerialNumber();
	public void refresh();
	public void resetStatusString();
}
