/*
 * Callbacks for setting trace types, fetching trace lists and showing one student's trace.
 */
package edu.solrovex.cs.classque.common;

public interface TraceFrameCallback {
	public void setTraceType(int type, int key2);
	public void setStudentTraceType(int type, String student);
	public void getTraceLists();
	public void showStudentTrace(String student);
}
