/*
 * Records a teacher's presence in a session, much like ReportStudent: a lower-cased user name, a
 * fixed teacher number, a start time and an end time that setEndTime can change.
 */
package edu.solrovex.cs.classque.reports;

public class ReportTeacher {
  public final int teacherNumber;
  public final String userName;
  public final long time;
  private long endTime;

  public ReportTeacher(String userName, int teacherNumber, long time) {
    this.userName = userName.toLowerCase();
    this.teacherNumber = teacherNumber;
    this.time = time;
    // The end time starts equal to the start, so an untouched record spans zero time.
    this.endTime = time;
  }


  public long getEndTime() {
    return endTime;
  }

  public int getTeacherNumber() {
    return teacherNumber;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  public String toString() {
    // Example: user "lee", time 100, end 250 and number 2 give "lee[100,250]: 2".
    return userName + "[" + time + "," + endTime + "]: " + teacherNumber;
  }
}
