/*
 * Holds one evaluation of a review as immutable public fields, with time taken from sentTime. The
 * three predicates compare evaluatorType with exact lowercase strings, so any other type makes all
 * three false and a null type throws NullPointerException.
 */
package edu.solrovex.cs.classque.reports;

public class ReviewEvaluation {
	public final int reviewSerialNumber;
	public final String evaluatorName;
	public final String evaluatorType;
	public final int evaluation;
	public final long time;
	public ReviewEvaluation(int reviewSerialNumber, String evaluatorName, String evaluatorType, int evaluation, long sentTime) {
		this.reviewSerialNumber = reviewSerialNumber;
		this.evaluatorName = evaluatorName;
		this.evaluatorType = evaluatorType;
		this.evaluation = evaluation;
		time = sentTime;
	}
	
	public boolean isAssistantEvaluator() {
		return evaluatorType.equals("assistant");
	}
	
	public boolean isStudentEvaluator() {
		return evaluatorType.equals("student");
	}	
	
	public boolean isTeacherEvaluator() {
		return evaluatorType.equals("teacher");
	}		
}
