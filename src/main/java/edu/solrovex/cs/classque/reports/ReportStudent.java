/*
 * Records a student's presence in a session: a lower-cased user name, a student number, and start
 * and end times, where the end starts equal to the start and moves forward through setEndTime.
 */
package edu.solrovex.cs.classque.reports;

public class ReportStudent {
  public final String userName;
  public final long time;
  private int studentNumber;
  private long endTime;

  public ReportStudent(String userName, int studentNumber, long time) {
    // Lower-casing makes user-name comparisons insensitive to case.
    this.userName = userName.toLowerCase();
    this.studentNumber = studentNumber;
    this.time = time;
    this.endTime = time;
  }

  public long getEndTime() {
    return endTime;
  }

  public int getStudentNumber() {
    return studentNumber;
  }

  public void setEndTime(long lTime) {
    this.endTime = lTime;
  }

  public void setStudentNumber(int studentNumber) {
    this.studentNumber = studentNumber;
  }
}
