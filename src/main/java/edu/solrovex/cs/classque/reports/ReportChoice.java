package edu.solrovex.cs.classque.reports;

/* The simple class to represent a choice on a question, a string
 * for the answer, a string for the annotation and the position
 * of the choice. */
public class ReportChoice {

  // The answer
  private String answer;
  
  // The annotation
  private String annotation;
  
  // The position of this choice on the original list
  public final int position;
  
  /** Constructor */
  public ReportChoice(String answer, int position, String annotation) {
    this.answer = answer;
    this.annotation = annotation;
    // Position is final and records the index in the original list even if choices are reordered;
    // answer and annotation stay changeable.
    this.position = position;
  }

  //  Methods
  
  // Get the answer
  public String getAnswer() {
    return answer;
  }
  

  // Get the annotation
  public String getAnnotation() {
    return annotation;
  }
  

  /** Set the annotation */
  public void setAnnotation(String newAnnotation) {
    annotation = newAnnotation;
  }

  /** Set the choice */
  public void setAnswer(String newChoice) {
    answer = newChoice;
  }

}
