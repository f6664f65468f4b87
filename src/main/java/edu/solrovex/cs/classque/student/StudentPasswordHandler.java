/*
 * Callbacks to show a password message text and to reset.
 */
package edu.solrovex.cs.classque.student;

public interface StudentPasswordHandler {
	public void setPasswordMessage(String msg);

	public void reset();
}
