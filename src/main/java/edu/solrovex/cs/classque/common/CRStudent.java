package edu.solrovex.cs.classque.common;

public interface CRStudent {
	public void handleNetworkInput(String line);

		// The passed string is an entire line.

	public String getUsername();

	public int getSeatNum();

	public boolean getHidden();
}
