/*
 * Holds one answer to a report query: a multi-choice answer with its choices and stored grade, or
 * a text answer with its author and text, plus the reviews made of it. When genericSerialNumber is
 * neither -1 nor the response's own serial number, review lookups and grading go to the response
 * that the query returns for genericSerialNumber rather than to this object's own reviews. Reviews
 * enter only through addReview. getGrade resolves a grade in order: the teacher review grade, then
 * the assistant review grade, then the stored grade.
 */
package edu.solrovex.cs.classque.reports;

import java.util.ArrayList;

public class ReportResponse {
  public final ReportQuery query;
  public final int genericSerialNumber;
  public final int responseSerialNumber;
  public final String userName;
  public final String response;
  public final int grade;
  public final ArrayList<ReportChoice> choices;
  /**
   * Private and filled only by addReview, which replaces an existing review with the same reviewer
   * name, so the list holds at most one review per name.
   */
  private ArrayList<ReportReview> reviews;
  public final long time;

  // Minimal information about multi-choice response
  public ReportResponse(ReportQuery query, int genericSerialNumber, ArrayList<ReportChoice> choices, int grade,
                        long time) {
    this.query = query;
    this.genericSerialNumber = genericSerialNumber;
    // Both serial numbers are set to the same value, so a multi-choice response counts as generic
    // whenever that value is not -1, and toString prints its choices.
    this.responseSerialNumber = genericSerialNumber;
    this.userName = "";
    this.response = "";
    this.choices = choices;
    this.grade = grade;
    reviews = new ArrayList<ReportReview>();
    this.time = time;
  }

  // Minimal information about text response
  public ReportResponse(ReportQuery query, int genericSerialNumber, int responseSerialNumber, String userName,
                        String response, long time) {
    this.query = query;
    this.genericSerialNumber = genericSerialNumber;
    this.responseSerialNumber = responseSerialNumber;
    this.userName = userName;
    this.response = response;
    // Text responses have no choices and a stored grade of 0, so getGrade yields 0 for them unless
    // a teacher or assistant review carries a grade.
    this.choices = new ArrayList<ReportChoice>();
    this.grade = 0;
    reviews = new ArrayList<ReportReview>();
    this.time = time;
  }

  /**
   * Replaces the first review by the same reviewer in place, keeping its position, or appends a
   * new one; later grade lookups take the last matching review in this order.
   */
  public void addReview(ReportReview r) {
    for (int i = 0; i < reviews.size(); i++) {
      if (reviews.get(i).reviewerName.equals(r.reviewerName)) {
        reviews.set(i, r);
        return;
      }
    }
    reviews.add(r);
  }

  // Get query to which this response belongs to.
  public ReportQuery getQuery() {
    return query;
  }

  public ArrayList<ReportReview> getAssistantReviews() {
    ArrayList<ReportReview> aReviews = new ArrayList<ReportReview>();
    // A standalone (-1) or generic response filters its own list; otherwise the work is delegated.
    // Example: generic 5 on response 12 returns query.getResponse(5).getAssistantReviews(), or an
    // empty list if the query has no response 5.
    if (genericSerialNumber == -1 || genericSerialNumber == responseSerialNumber) {
      for (ReportReview r: reviews) {
        if (r.isAssistantReview()) {
          aReviews.add(r);
        }
      }
    } else {
      if (query.getResponse(genericSerialNumber) == null) {
        return aReviews;
      } else {
          return query.getResponse(genericSerialNumber).getAssistantReviews();
      }
    }
    return aReviews;
  }

  public ArrayList<ReportReview> getStudentReviews() {
    ArrayList<ReportReview> sReviews = new ArrayList<ReportReview>();
    // Same delegation rule as getAssistantReviews, filtering on student reviewers.
    if (genericSerialNumber == -1 || genericSerialNumber == responseSerialNumber) {
      for (ReportReview r: reviews) {
        if (r.isStudentReview()) {
          sReviews.add(r);
        }
      }
    } else {
      if (query.getResponse(genericSerialNumber) == null) {
        return sReviews;
      } else {
          return query.getResponse(genericSerialNumber).getStudentReviews();
      }
    }
    return sReviews;
  }

  public ArrayList<ReportReview> getTeacherReviews() {
    ArrayList<ReportReview> tReviews = new ArrayList<ReportReview>();
    // Same delegation rule, filtering on teacher reviewers.
    if (genericSerialNumber == -1 || genericSerialNumber == responseSerialNumber) {
      for (ReportReview r: reviews) {
        if (r.isTeacherReview()) {
          tReviews.add(r);
        }
      }
    } else {
      if (query.getResponse(genericSerialNumber) == null) {
        return tReviews;
      } else {
          return query.getResponse(genericSerialNumber).getTeacherReviews();
      }
    }
    return tReviews;
  }

  /**
   * Appends matches to the caller's list instead of returning one, so results can be gathered
   * across several responses; it follows the same delegation rule as the getters above.
   */
  public void addReviewsBy(String reviewer, ArrayList<ReportReview> list) {
    if (genericSerialNumber == -1 || genericSerialNumber == responseSerialNumber) {
      for (ReportReview r: reviews) {
        if (r.reviewerName.equals(reviewer)) {
          list.add(r);
        }
      }
    } else {
      if (query.getResponse(genericSerialNumber) == null) {
       return;
      } else {
        query.getResponse(genericSerialNumber).addReviewsBy(reviewer, list);
      }
    }
  }

  public boolean isGeneric() {
    // Example: generic 5 with response 5 is generic; generic 5 with response 12 has a counterpart;
    // generic -1 is neither.
    if(genericSerialNumber != -1 && responseSerialNumber == genericSerialNumber) {
      return true;
    }
    return false;
  }

  public boolean hasGenericCounterpart() {
    if(genericSerialNumber != -1 && responseSerialNumber != genericSerialNumber) {
      return true;
    }
    return false;
  }

  public boolean isReviewedBy(String reviewer) {
    // Unlike the getters, this and the count methods below read only this object's own reviews and
    // never delegate to a generic response.
    for (ReportReview r: reviews) {
      if (reviewer.equals(r.reviewerName)) {
        return true;
      }
    }
    return false;
  }

  public int getReviewsByCount(String reviewer) {
    int count = 0;
    for (ReportReview r: reviews) {
      // Because addReview keeps one review per reviewer name, this count is 0 or 1.
      if (reviewer.equals(r.reviewerName)) {
        count++;
      }
    }
    return count;
  }
  
  public int getReviewCount() {
    return reviews.size();
  }

  public int getStudentReviewCount() {
    int count = 0;
    for (ReportReview r: reviews) {
      if(r.isStudentReview()) {
        count++;
      }
    }
    return count;
  }

  public int getTeacherReviewCount() {
    int count = 0;
    for (ReportReview r: reviews) {
      if(r.isTeacherReview()) {
        count++;
      }
    }
    return count;
  }

  public int getAssistantReviewCount() {
    int count = 0;
    for (ReportReview r: reviews) {
      if(r.isAssistantReview()) {
        count++;
      }
    }
    return count;
  }

  private int getTeacherGrade()  {
    int grade = -1;
    // Scans every review, so the last teacher review in list order whose grade is not -1 wins;
    // returns -1 if there is none.
    for (ReportReview r: reviews) {
      if(r.isTeacherReview() && r.grade != -1) {
        grade = r.grade;
      }
    }
    return grade;
  }

  private int getAssistantGrade() {
    int grade = -1;
    for (ReportReview r: reviews) {
      if(r.isAssistantReview() && r.grade != -1) {
        grade = r.grade;
      }
    }
    return grade;
  }

  public int getGrade() {
    // A query worth zero points makes every response grade 0, whatever its reviews say.
    if(query.gradePoints == 0) {
      return 0;
    }
    ReportResponse gResponse = this;
    // A response with a generic counterpart is graded through that counterpart, and gets 0 if the
    // query lacks it.
    if(!isGeneric() && genericSerialNumber != -1) {
      gResponse = query.getResponse(genericSerialNumber);
    }
    if(gResponse == null) {
      return 0;
    }
    // Example: teacher grades -1 and 8 give 8. With no usable teacher grade, the assistant grade
    // is used. If neither exists, the stored grade is used.
    int grade = gResponse.getTeacherGrade();
    if (grade >= 0) {
      return grade;
    }
   grade = gResponse.getAssistantGrade();
    if (grade >= 0) {
      return grade;
    }
    return gResponse.grade;
  }

  public String toString() {
    StringBuilder b = new StringBuilder();
    // The choices are printed only when the serial numbers match; otherwise the text is printed.
    if (responseSerialNumber == genericSerialNumber) {
      for(ReportChoice c: choices) {
        b.append("[" + c.getAnswer() + "]");
      }
    } else {
      b.append(response);
    }
    return "Response " + responseSerialNumber+ " (" + userName + ") " + b.toString();
  }
}
