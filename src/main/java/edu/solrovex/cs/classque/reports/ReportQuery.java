package edu.solrovex.cs.classque.reports;

import edu.solrovex.cs.classque.common.query.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Report data for one query: every response keyed by serial number, per-student response lists,
 * generic responses, the choices, and the time discussion started.
 */
public class ReportQuery
{
	public final int querySerialNumber;
	public final int surveySerialNumber;
	public final String queryType;
	public final String queryName;
	public final boolean allowsMultipleAnswers;
	public final long time;
	public final int gradePoints;
	public final int [] grades;
	
	/**
	 * Annotation for all questions.
	 */
	private String overallAnnotation;
	
	/**
	 * Prompt for the query.
	 */
	private String prompt;
	private long startDiscussion;
	private boolean visible;
	
	private HashMap<String, ArrayList<ReportResponse>> studentResponses;
	private HashMap<Integer, ReportResponse> responses;
	private ArrayList <ReportResponse> genericResponses;
	
	// List of choices.  Empty if this is a free-form response question.
	private ArrayList<ReportChoice> choices;
	
	
	public ReportQuery(int querySerialNumber, int surveySerialNumber,String queryType,
		String queryName, String prompt, int gradePoints, int [] grades,
		String overallAnnotation, ArrayList<ReportChoice> choices, boolean allowsMultipleAnswers, long time)
	{
		this.querySerialNumber = querySerialNumber;
		this.surveySerialNumber = surveySerialNumber;
		this.queryType = queryType;
		this.queryName = queryName;
		this.prompt = prompt;
		this.overallAnnotation = overallAnnotation;
		this.allowsMultipleAnswers = allowsMultipleAnswers;
		this.choices = choices;
		this.time = time;
		this.gradePoints = gradePoints;
		// need to clone
		this.grades = new int[grades.length];
		int k;
		for (k=0; k<grades.length; k++)
		{
			this.grades[k] = grades[k];
		}
		// -1 means no discussion has started. setStartDiscussion and the before/after lookups rely
		// on this value.
		startDiscussion = -1;
		responses = new HashMap<Integer, ReportResponse>();
		studentResponses = new HashMap<String, ArrayList<ReportResponse>>();
		genericResponses = new ArrayList<ReportResponse>();
		visible = true;
	}
	
	/**
	 * Returns the grade associated with the given choice
	 * Returns 0 if invalid choice.
	 * @param which selected choice
	 * @return the associated grade
	 */
	public int getChoiceGrade(int which)
	{
		// Indices out of range, including -1, score 0 instead of throwing.
		if (which >= 0 && which < grades.length)
		{
			return grades[which];
		}
		return 0;
	}
	public boolean isTypeCode()
	{
		// Depends on the order of Query.QUERY_SHORT_NAMES. The fourth entry is the one that marks
		// this type.
		return (queryType.equals(Query.QUERY_SHORT_NAMES[3]));
	}
	
	public boolean allowsMultipleAnswers()
	{
		return allowsMultipleAnswers;
	}
	
	public ArrayList<ReportResponse> getGenericResponses()
	{
		return genericResponses;
	}
	
	public void addResponse(ReportResponse r)
	{
		// A duplicate serial number is reported and dropped, so the first response with that
		// number is kept.
		ReportResponse tr = responses.get(r.responseSerialNumber);
		if (tr != null)
		{
			System.out.println("Warning: query "+querySerialNumber+" already has "+
				"response "+r.responseSerialNumber);
			return;
		}
		responses.put(r.responseSerialNumber, r);
		// A response whose serial equals its generic serial is a generic response. It is kept out
		// of the student lists but stays in the responses map, so getResponse still finds it.
		if (r.responseSerialNumber == r.genericSerialNumber)
		{
			genericResponses.add(r);
			return;
		}
		// Each student's list keeps arrival order. The before/after lookups take the last match,
		// so the order of addResponse calls decides which response counts.
		ArrayList <ReportResponse> ra = studentResponses.get(r.userName);
		if (ra == null)
		{
			ra = new ArrayList<ReportResponse>();
			studentResponses.put(r.userName, ra);
		}
		ra.add(r);
	}
	
	/**
	 * Return a list of all reviews done by the given user
	 * @param username
	 * @return ArrayList of reviews
	 */
	public ArrayList<ReportReview> getReviewsBy(String username)
	{
		ArrayList<ReportReview> reviews = new ArrayList<ReportReview>();
		Collection<ReportResponse> c = responses.values();
		Iterator<ReportResponse> itr = c.iterator();
		while (itr.hasNext())
		{
			ReportResponse r = itr.next();
			r.addReviewsBy(username, reviews);
		}
		return reviews;
	}
	
	/**
	 * Returns the count of all reviews in this query (other than
	 * generic reviews)
	 * 
	 * @return sum of all reviews
	 */
	public int getReviewCount()
	{
		// Responses that have a generic counterpart are left out of this and every other review
		// total, so reviews are counted once.
		int count = 0;
		Collection<ReportResponse> c = responses.values();
		Iterator<ReportResponse> itr = c.iterator();
		while (itr.hasNext())
		{
			ReportResponse r = itr.next();
			if (!r.hasGenericCounterpart())
			{
				count += r.getReviewCount();
			}
		}
		return count;
	}
	
	/**
	 * Gets the number of responses reviewed by this person
	 * @param username
	 * @return count of responses reviewed by this person
	 */
	public int getReviewCount(String username)
	{
		int count = 0;
		Collection<ReportResponse> c = responses.values();
		Iterator<ReportResponse> itr = c.iterator();
		while (itr.hasNext())
		{
			ReportResponse r = itr.next();
			if (!r.hasGenericCounterpart())
			{
				if (r.isReviewedBy(username)) count++;
			}
		}
		return count;
	}
	
	/**
	 * Return true if this question was answered by this user
	 * @param username
	 * @return true if answered, else false
	 */
	public boolean wasAnsweredBy(String username)
	{
		// A student who answered only after discussion started does not count as having answered.
		if (getStudentResponseBeforeDiscussion(username)!=null)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Sums the student review counts of all the responses in this report
	 * query.
	 * 
	 * @return sum of all student review counts
	 */
	public int getStudentReviewCount()
	{
		int count = 0;
		Collection<ReportResponse> c = responses.values();
		Iterator<ReportResponse> itr = c.iterator();
		while (itr.hasNext())
		{
			ReportResponse r = itr.next();
			if (!r.hasGenericCounterpart())
			{
				count += r.getStudentReviewCount();
			}
		}
		return count;
		
	}
	
	/**
	 * Sums the teacher review counts of all the responses in this report
	 * query.
	 * 
	 * @return sum of all teacher review counts
	 */
	public int getTeacherReviewCount()
	{
		int count = 0;
		Collection<ReportResponse> c = responses.values();
		Iterator<ReportResponse> itr = c.iterator();
		while (itr.hasNext())
		{
			ReportResponse r = itr.next();
			if (!r.hasGenericCounterpart())
			{
				count += r.getTeacherReviewCount();
			}
		}
		return count;
		
	}
	
	/**
	 * Sums the assistant review counts of all the responses in this report
	 * query.
	 * 
	 * @return sum of all assistant review counts
	 */
	public int getAssistantReviewCount()
	{
		int count = 0;
		Collection<ReportResponse> c = responses.values();
		Iterator<ReportResponse> itr = c.iterator();
		while (itr.hasNext())
		{
			ReportResponse r = itr.next();
			if (!r.hasGenericCounterpart())
			{
				count += r.getAssistantReviewCount();
			}
		}
		return count;
		
	}

	/**
	 * Returns a Map from the username of a responder to the
	 * ReportResponse object that served as their response
	 * before a discussion, or that represents the only
	 * response if a discussion did not occur
	 * @return Map from username to report response object
	 */
	public HashMap<String, ReportResponse> getBeforeDiscussionResponseMap()
	{
		Set<String> keys = studentResponses.keySet();
		HashMap<String, ReportResponse> rMap = new HashMap<String, ReportResponse>();
		for (String login : keys)
		{
			rMap.put(login,getStudentResponseBeforeDiscussion(login));
		}
		return rMap;
	}
	
	public ReportChoice getChoice(String answer)
	{
		for (ReportChoice c : choices)
		{
			if (answer.equals(c.getAnswer()))
				return c;
		}
		return null;
	}
	
	public ReportChoice getChoice(int position)
	{
		ReportChoice c = choices.get(position);
		return c;
	}
	
	public ReportChoice [] getChoices()
	{
		ReportChoice [] answers = new ReportChoice[choices.size()];
		for (int k=0; k<answers.length; k++) answers[k] = choices.get(k);
		return answers;
	}
	
	public int getNumberResponders()
	{
		return studentResponses.size();
	}
	
	public String getOverallAnnotation()
	{
		return overallAnnotation;
	}
	
	public void setOverallAnnotation(String overallAnnotation)
	{
		this.overallAnnotation = overallAnnotation;
	}
	
	/**
	 * Counts students, not individual responses, so it equals getNumberResponders.
	 */
	public int getNumberResponses()
	{
		return studentResponses.size();
	}
	
	public int [] getQueryAnswerCounts()
	{
		// Null for free-form or choiceless queries. Only each student's pre-discussion response is
		// tallied. For example, with three choices and two students whose generic responses hold
		// choices {0} and {0,2}, the counts are {2,0,1}.
		if (isFreeForm() || choices==null || choices.isEmpty()) return null;
		int [] counts = new int[choices.size()];
		int k;
		for (k=0; k<counts.length; k++) counts[k] = 0;

		Set<String> logins = studentResponses.keySet();
		ReportResponse r,gr;
		for (String s : logins)
		{
			r = getStudentResponseBeforeDiscussion(s);
			if (r==null) continue;
			// The tally uses the choices on the matching generic response. Students whose generic
			// response is not present are skipped. Every choice position must lie within 0 to
			// choices.size()-1.
			gr = responses.get(r.genericSerialNumber);
			if (gr==null) continue;
			for (ReportChoice c : gr.choices)
			{
				counts[c.position]++;
			}
		}
		return counts;
	}
	
	public String getPrompt()
	{
		return prompt;
	}
	
	public ReportResponse getResponse(int responseID)
	{
		return responses.get(responseID);
	}
	public long getStartDiscussion()
	{
		return startDiscussion;
	}
	
	public String [] getStudentLogins()
	{
		Set<String> keys = studentResponses.keySet();
		String [] logins = new String[keys.size()];
		int k=0;
		for (String lg : keys)
		{
			logins[k++] = lg;
		}
		// Sorted so callers get alphabetical order whatever the hash order.
		Arrays.sort(logins);
		return logins;
	}
	
	/**
	 * @return a hash table lookup of the list of responses for the given student.
	 */
	public ArrayList<ReportResponse> getStudentResponses(String login)
	{
		// Returns the internal list itself, or null if the student never responded. Changes made
		// by the caller affect this query.
		return studentResponses.get(login);
	}
	
	public int getNumberReviewsDone(String login)
	{
		int count = 0;
		Set<Integer> keySet = responses.keySet();
		ReportResponse r;
		for (Integer key : keySet)
		{
			r = responses.get(key);
			if (r.hasGenericCounterpart()) continue;
			count += r.getReviewsByCount(login);
		}
		return count;
	}

	public ReportResponse getStudentResponseBeforeDiscussion(String login)
	{
		long discuss = startDiscussion;
		// With no discussion, every response qualifies and the last one in the list is returned. A
		// response at exactly the start time counts as before. For example, with discussion at 100
		// and responses at 90, 100 and 110, this returns the one at 100.
		if (discuss == -1) discuss = Long.MAX_VALUE;
		ArrayList <ReportResponse> sr = studentResponses.get(login);
		if (sr == null || sr.isEmpty())
			return null;
		ReportResponse actualResponse = null;
		for (ReportResponse r : sr)
		{
			if (r.time <= discuss)
				actualResponse = r;
		}
		return actualResponse;
	}
	
	public ReportResponse getStudentResponseAfterDiscussion(String login)
	{
		long discuss = startDiscussion;
		// With no discussion, no time is greater than Long.MAX_VALUE, so the result is null. In
		// the example above, this returns the response at 110.
		if (discuss == -1) discuss = Long.MAX_VALUE;
		ArrayList <ReportResponse> sr = studentResponses.get(login);
		if (sr == null || sr.isEmpty())
			return null;
		ReportResponse actualResponse = null;
		for (ReportResponse r : sr)
		{
			if (r.time > discuss)
				actualResponse = r;
		}
		return actualResponse;
	}
	
	public boolean hasResponded(String login)
	{
		if (studentResponses.get(login) != null)
		{
			return true;
		}
		return false;
	}

	public boolean isFreeForm()
	{
		return (choices.isEmpty() );
	}

	public boolean isSkipped()
	{
		// A hidden query, or one with no student responses, counts as skipped.
		if (visible && studentResponses.size()!=0) return false;
		return true;
	}
	
	/**
	 * Returns true if this query was visible while
	 * being asked.  If the query
	 * was hidden from the student, then the query should
	 * not count in the report of incorrect answers.
	 * @return true if the query was visible
	 */
	public boolean isVisible()
	{
		return visible;
	}
	

	public void setNewChoices(ArrayList<ReportChoice> newChoices)
	{
		ReportChoice oldChoice;
		for (ReportChoice c : newChoices)
		{
			// Position -1 entries are ignored. The answer and annotation are copied onto the old
			// choice only when the answer text differs, so a change to the annotation alone is not
			// applied.
			if (c.position == -1) continue;
			oldChoice = choices.get(c.position);
			if (c.getAnswer().equals(oldChoice.getAnswer())) continue;
			oldChoice.setAnswer(c.getAnswer());
			oldChoice.setAnnotation(c.getAnnotation());
		}
	}

	public void setNewOverallAnnotation(String newOverallAnnotation)
	{
		this.overallAnnotation = newOverallAnnotation;
	}
	
	public void setNewPrompt(String newPrompt)
	{
		prompt = newPrompt;
	}
	
	public void setStartDiscussion(long time)
	{
		// Keeps the earliest start time. Later times are ignored.
		if (startDiscussion == -1 || time < startDiscussion)
			startDiscussion = time;
	}
	
	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	/**
	 * Prints the responses and their grades.
	 * This is for debug purposes.
	 */
	public void showResponseGrades()
	{
		System.out.println("Responses for query with name "+queryName);
		Set<Integer> keyset = responses.keySet();
		ArrayList<Integer> sortedSet = new ArrayList<Integer>();
		for (Integer sn : keyset)
		{
			sortedSet.add(sn);
		}
		Collections.sort(sortedSet);
		ReportResponse r;
		for (Integer sn : sortedSet)
		{
			r = responses.get(sn);
			System.out.println("  "+sn+": "+r.getGrade()+" "+r);
		}

	}
	
	/**
	 * Main grade-based count for the query.
	 */
	public int getGrade(String username)
	{
		ReportResponse responseForReview;
		// Grades the pre-discussion response only, or gives 0 when there is none.
		responseForReview = getStudentResponseBeforeDiscussion(username);
		if (responseForReview !=null)
		{
			return responseForReview.getGrade();
		}
		return 0;
	}
}
