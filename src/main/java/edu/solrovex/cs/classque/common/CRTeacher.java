package edu.solrovex.cs.classque.common;

public interface CRTeacher {
		// Teacher knows how to handle a protocol line from a server
	public void handleNetworkInput(String line);
		// The passed string is an entire line.

	public String getUsername();
}
