/*
 * Groups the queries of one survey under a serial number and name, in the order they were added.
 * The list returned by getQuestions is the live internal list, so changes made through it show up
 * in the survey.
 */
package edu.solrovex.cs.classque.reports;

import java.util.ArrayList;

public class ReportSurvey {
  public final int surveySerialNumber;
  private String surveyName;
  public final long time;
  private ArrayList<ReportQuery> queries;

  public ReportSurvey(int surveySerialNumber, String surveyName, long time) {
    this.surveySerialNumber = surveySerialNumber;
    this.surveyName = surveyName;
    this.time = time;
    this.queries = new ArrayList<ReportQuery>();
  }

  public String getSurveyName() {
    return surveyName;
  }

  public ArrayList<ReportQuery> getQuestions() {
    return queries;
  }

  public void addQuestion(ReportQuery q) {
    queries.add(q);
  }

  public String toString() {
    StringBuffer b = new StringBuffer("Survey " + surveySerialNumber +" (" + surveyName + ") questions = [");
    // The first number is written without a comma and the rest with one. Example: queries 3 and 7
    // give "questions = [3,7]"; no queries give "[]".
    if (queries.size() > 0) {
      b.append(queries.get(0).querySerialNumber);
    }
    for (int k = 1; k < queries.size(); k++) {
      b.append("," + queries.get(k).querySerialNumber);
    }
    b.append("]");
    return b.toString();
  }
}
