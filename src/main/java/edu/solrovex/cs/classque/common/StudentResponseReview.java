package edu.solrovex.cs.classque.common;

import java.util.ArrayList;

/**
 * A student's response plus its review data. Every instance is recorded in the static list and
 * gets a serial number, starting at 1.
 */
public class StudentResponseReview
	implements ClassqueValues
{
	private static int globalSerialNumber = 0;
	private static final int MAX_EVALUATION = 6; // user to give 0 to MAX_EVALUATION, inclusive
	public final String response;
	public final int reviewerType, correctType, grade, serialNumber;
	private String username;
	private ArrayList<StringIntInt> evaluations;  // string represents name of evaluator
	/**
	 * Reviews are only added to this list, never removed, so it grows with every review
	 * constructed.
	 */
	private static ArrayList<StudentResponseReview> allReviews = new ArrayList<StudentResponseReview>();
	
	public StudentResponseReview(String username, String response, int reviewerType, int grade, int correctType) {
		this.username = username;
		this.response = response;
		this.reviewerType = reviewerType;
		this.correctType = correctType;
		this.grade = grade;
		evaluations = new ArrayList<StringIntInt>();
		// registers this review in the global list, so all fields are set first
		serialNumber = getNewSerialNumber(this);
		return;
	} // end StudentResponseReview()
	
	public static void showAllReviews() {
		System.out.println ("Number of reviews: " + allReviews.size());
		for(int i = 0; i < allReviews.size(); i++) {
			StudentResponseReview r = allReviews.get(i);
			System.out.println ("  " + i + " " + r.serialNumber + ": " + r.username + " !" + r.response + "!");
		}
        	return;
	}
	
	// assigns the next serial number and records the review in the global list
	private static synchronized int getNewSerialNumber(StudentResponseReview review) {
		globalSerialNumber++;
		allReviews.add(review);
		return globalSerialNumber;
	}
	
	// sets an evaluation on the review with the given serial number, if any
	public static synchronized void setEvaluation(int sn, String user, int type, int eval) {
		for(int i = 0; i < allReviews.size(); i++) {
			if(allReviews.get(i).serialNumber == sn) {
				allReviews.get(i).setEvaluation(user, type, eval);
				return;
			}
		}
		return;
	} // end setEvaluation()
	
	public String getUsername() { return username; }
	public boolean checkUsername(String other) { return username.equals(other); }
	
	public void setUsername(String name) { username = name; }
	
	/**
	 * Builds teacher, then assistant, then student text. Student values 2 and 5 give
	 * "S:2,&nbsp;&nbsp;5", while 2, 2 and 5 give "S:&nbsp;&nbsp;2:2&nbsp;&nbsp;5:1". Returns an
	 * empty string when there are no evaluations.
	 */
	private String getEvaluationsString() {
		String result = "";
		
		// See if all evaluations were zeros or ones
		boolean allZerosOrOnes = true;
		// One slot for each value from 0 to MAX_EVALUATION.
		int [] counts = new int[7];
		for(int i = 0; i <= 6; i++) {
			counts[i] = 0;
		}  // end for
		
		// Count up value2 for all students of student evaluations
		for (int i = 0; i < evaluations.size(); i++) {
			// Only type 0 entries are counted under S; values outside 0 to 6 are dropped.
			if (evaluations.get(i).value1 == 0) {
				int val = evaluations.get(i).value2;
				if (val >= 0 && val <= 6) {
					counts[val]++;
				}  // end if
			}
		 } // end for
		 
		// Go through each and find out if all zeros or ones
		for(int i = 0; i < counts.length; i++) {
			if (counts[i] > 1) {
				allZerosOrOnes = false;
			}  // end if
		}  // end for

		// If they are all zeros or ones, list each evaluation value given once
		if (allZerosOrOnes) {
			for(int i = 0; i < counts.length; i++) {
				if (counts[i] == 1) {
					if (result.length() > 0) {
						result += ",&nbsp;&nbsp;";;
					}  // end if
					result += i;
				}  // end if
			}  // end for
		} // end if allZerosOrOnes
	
		// If not all zeros or ones, show summary of evaluations
		else {
			for(int i = 0; i < counts.length; i++) {
				if (counts[i] > 0) {
					result += "&nbsp;&nbsp;" + i + ":" + counts[i];
				}  // if
			}  // end for
			
		} // end else 

		// Add the rating for the teacher, assistant as well
		if (result.length() > 0) {
			result = "S:" + result;
		}  // end if
		
		String teacherString = "";
		String assistantString = "";
		// Type 1 and type 2 values are listed one by one in insertion order, with no range check.
		for (int i = 0; i < evaluations.size(); i++) {
			if (evaluations.get(i).value1 == 1) {
				if (teacherString.length() == 0) {
					teacherString = "T:";
				}  // end if
				else {
					teacherString += ",";
				}  // end else
					
				teacherString += evaluations.get(i).value2;
			}  // end if
			
			
			else if (evaluations.get(i).value1 == 2) {
				if (assistantString.length() == 0) {
					assistantString = "A:";
				}  // end if
				else {
					assistantString += ",";
				}  // end else
					
				assistantString += evaluations.get(i).value2;
			}  // end if
		}  // end for
		
		if (teacherString.length() != 0) {
			teacherString += "&nbsp;&nbsp;&nbsp;";
		}  // end if
		
		if (assistantString.length() != 0) {
			assistantString += "&nbsp;&nbsp;&nbsp;";
		}  // end if
		
		result = teacherString + assistantString + result;
		return result;
		
	}   // end getEvaluationsString()
	
	
	/**
	 * The viewer's current value comes from their first entry of any type. It stays -1 when there
	 * is none, so no link is marked.
	 */
	private String getEvaluateLinks(String username, int userType) {
		int eval = -1;
		String links = "";
		// links have the form VVV:;serialNumber:evaluation
		int badEval = 0;
		int goodEval = MAX_EVALUATION;
		String thumbsUpName = "thumbs_up_orange_14.gif";
		String thumbsDownName = "thumbs_down_orange_14.gif";
		for(int i = 0; i < evaluations.size(); i++) {
			if(evaluations.get(i).s.equals(username)) { eval = evaluations.get(i).value2; break; }
		}
		
		// The "s" image variant marks a current value that equals one of the extremes.
		if (eval == badEval) {
			thumbsDownName = "thumbs_down_orange_14s.gif";
		} else if (eval == goodEval) {
			thumbsUpName = "thumbs_up_orange_14s.gif";
		}
		
		// Students cannot pick 0 or MAX_EVALUATION from the numbers, so the thumbs links send
		// those two values.
		if(userType == 0) {
			links += "<a href=\"" + "VVV:;" + serialNumber + ":" + badEval + "\">" +
				"<img border=0 src=\"http:\\" + thumbsDownName + "\">" + "</a>&nbsp;&nbsp;&nbsp;";
		}
		// students get 1 to 5 plus the thumbs links, others get the full range
		int min = 1;
		int max = 5;
		if(userType != 0) { min = 0; max = MAX_EVALUATION; }
		for(int i = min; i <= max; i++) {
			String evalString;
			// The current value is shown with dots around it, for example "...3...".
			if(i == eval)
				evalString = "...";
			else
				evalString = "";
			links += "<b><a href=\"" + "VVV:;" + serialNumber + ":" + i + "\">" + evalString + i + evalString +
				"</a>&nbsp;&nbsp;&nbsp;</b>";
		}
		if(userType == 0) {
			links += "<a href=\"" + "VVV:;" + serialNumber + ":" + goodEval + "\">" +
				"<img border=0 src=\"http:\\" + thumbsUpName + "\">" + "</a>";
		}
		return links;
	} // end getEvaluateLinks()
	
	// encodes the characters that have a meaning in HTML
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private String getCorrectionString(int cType) {
		// Type 1 means correct and type 2 incorrect; any other type adds nothing.
		if (cType == 1) {
			return ": Correct ";
		} else if(cType == 2) {
			return ": Incorrect ";
		}
		return "";
	} // end getCorrectionString()
	
	
	/**
	 * Keeps one entry per user and type. A repeat call replaces the value in place, so the display
	 * order is unchanged.
	 */
	public void setEvaluation(String user, int type, int eval) {
		for(int i = 0; i < evaluations.size(); i++) {
			// a user and eval type can only be counted once
			if(evaluations.get(i).s.equals(user) && evaluations.get(i).value1 == type) { 
				evaluations.set(i, new StringIntInt(user, type, eval));
				return;
			}
		}
		// if we get here, need to make a new evaluation
		evaluations.add(new StringIntInt(user, type, eval));
		return;
	}
	
	public String getConvertedStudentResponse(boolean wrapReviews, String username, int userType, boolean evaluateReviews) {
		// replace command character with displayable newlines
		String result = escapeHtml(response).replace("`", "<br>");
		if(!wrapReviews) {
			// put responses within <tt></tt> tags with non-breaking spaces
			// so that long lines are not wrapped.
			result = "<tt>" + result.replace(" ", "&nbsp;") + "</tt>";
		}
		String gradeString = "";
		// A grade of -1 means no grade is shown.
		if(grade != -1) gradeString = ", Grade: " + grade + "&nbsp;&nbsp;";
		// Type 0 gets no header; any other type indexes USER_TYPES and must be within its bounds.
		if(reviewerType != 0) {
			result = "<b><font color=\"red\">&nbsp;&nbsp; --- " + USER_TYPES[reviewerType] + " review" + 
				getCorrectionString(correctType) + gradeString + "</font></b><br>" + result;
		}
		if(evaluateReviews) result += "<br>Evaluate: " + getEvaluateLinks(username, userType); 
        return result;
	}
	
	/**
	 * Same as getConvertedStudentResponse but also appends the evaluation summary.
	 */
	public String getConvertedResponse(boolean wrapReviews, String username, int userType, boolean evaluateReviews) {
		// replace command character with displayable newlines
		String result = escapeHtml(response).replace("`", "<br>");
		if(!wrapReviews) {
			// put responses within <tt></tt> tags with non-breaking spaces
			// so that long lines are not wrapped.
			result = "<tt>" + result.replace(" ", "&nbsp;") + "</tt>";
		}
		String gradeString = "";
		if(grade != -1) gradeString = ", Grade: " + grade + "&nbsp;&nbsp;";
		if(reviewerType != 0) {
			result = "<b><font color=\"red\">&nbsp;&nbsp; --- " + USER_TYPES[reviewerType] + " review" + 
				getCorrectionString(correctType) + gradeString + "</font></b><br>" + result;
		}
		if(evaluateReviews) result += "<br>" + getEvaluateLinks(username, userType) + 
			"&nbsp;&nbsp;&nbsp;&nbsp;Evaluations: " + getEvaluationsString();
        return result;
	} // end getConvertedResponse()
	
} // end class StudentResponseReview
