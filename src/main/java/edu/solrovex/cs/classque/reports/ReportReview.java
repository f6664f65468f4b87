/*
 * Represents one review of a response: who wrote it, the reviewer role, the grade (-1 when none),
 * the correction type and the commentary. The role is the string compared against "assistant",
 * "student" or "teacher". The review keeps only the newest evaluation given to it. It can also
 * format a short grade line for reports.
 */
package edu.solrovex.cs.classque.reports;

import edu.solrovex.cs.classque.common.ClassqueValues;

public class ReportReview implements ClassqueValues {
  public final int responseSerialNumber;
  public final int reviewSerialNumber;
  public final String reviewerName; // user name of the reviewer
  public final String reviewerType;
  public final String reviewType;
  public final String correctionType;
  public final int grade;
  public final String commentary;
  private ReviewEvaluation rEval;
  public final long time;

  public ReportReview(int responseSerialNumber, int serialNumber, String revName, String revType,
                      String reviewType, String correctionType, int grade, String commentary, long sentTime) {
    this.responseSerialNumber = responseSerialNumber;
    this.reviewSerialNumber = serialNumber;
    this.reviewerName = revName;
    this.reviewerType = revType;
    this.reviewType = reviewType;
    this.correctionType = correctionType;
    this.grade = grade;
    this.commentary = commentary;
    this.time = sentTime;
  }

  public boolean isAssistantReview() {
    return reviewerType.equals("assistant");
  }

  public boolean isStudentReview() {
    return reviewerType.equals("student");
  }

  public boolean isTeacherReview() {
    return reviewerType.equals("teacher");
  }

  public void setEvaluation(ReviewEvaluation e) {
    // Keeps the evaluation with the greatest time; on equal times the one already stored stays.
    if (rEval == null || rEval.time < e.time) {
      rEval = e;
    }
  }

  public ReviewEvaluation getEvaluation() {
    return rEval;
  }

  public String getReviewGradeString() {
    // Returns null when there is nothing to show, meaning no grade and a correction type equal to
    // the first entry of REVIEW_CORRECTION_TYPES. Example: grade 7 with a different correction
    // type "X" gives "grade: 7 X " followed by a newline.
    if(grade == -1 && correctionType.equals(REVIEW_CORRECTION_TYPES[0])) {
      return null;
    }
    String s = "";
    if (grade != -1) {
      s += "grade: " + grade + " ";
    }
    if (!correctionType.equals(REVIEW_CORRECTION_TYPES[0])) {
      s += correctionType + " ";
    }
    s += "\n";
    return s;
  }
}
