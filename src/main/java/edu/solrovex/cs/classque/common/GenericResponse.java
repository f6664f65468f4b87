/*
 * Holds one answer in one of three forms (a set of selected flags, a single chosen index, or free
 * text), together with reviews of that answer keyed by reviewer username. Reviews are added with
 * one entry per username, then read back by name for grade, text or correction type.
 * updateKnownTeachers folds teacher and assistant reviews into a caller-owned list across many
 * responses, and the consolidate methods rename those reviewers to one name. getResponseList turns
 * whichever form is held into label strings.
 */
package edu.solrovex.cs.classque.common;

import java.util.ArrayList;

public class GenericResponse implements ClassqueValues
{
	/**
	 * The serial number comes from StudentResponse's counter as each object is built, so
	 * construction order sets the numbers.
	 */
	public final int serialNumber = StudentResponse.getNextSerialNumber();
	/**
	 * Each constructor sets exactly one form: the others are null, and which is -1 when no single
	 * choice is held.
	 */
	public final boolean[] flags;
	public final int which;
	public final String s;
	private ArrayList<StudentResponseReview> reviews;
	
	public GenericResponse(boolean[] flg)
	{
		flags = flg;
		s     = null;
		which = -1;
		reviews = new ArrayList<StudentResponseReview>();
	}
	
	public GenericResponse(int w)
	{
		s     = null;
		flags = null;
		which = w;
		reviews = new ArrayList<StudentResponseReview>();
	}
	
	public GenericResponse(String string)
	{
		s     = string;
		flags = null;
		which = -1;
		reviews = new ArrayList<StudentResponseReview>();
	}	
	
	// Assumes user name is correct
	public void addReview(StudentResponseReview rv)
	{
		// A second review from the same username replaces the first in place, so the order and
		// count stay the same; e.g. reviews [a, b] plus a new b gives [a, b'].
		for (int i = 0; i < reviews.size(); i++)
		{
			if (reviews.get(i).getUsername().equals(rv.getUsername()))
			{
				reviews.set(i, rv);
				return;
			}
		}
		reviews.add(rv);
	}
	
	public boolean alreadyReviewed(String uName)
	{
		for (int i = 0; i < reviews.size(); i++)
		{
			if (reviews.get(i).checkUsername(uName)) return true;
		}
		return false;
	}
	
	/**
	 * Lookups return the first review whose checkUsername matches, or -1 (null for getReviewBy)
	 * when none does.
	 */
	public int getReviewGrade(String uName)
	{
		for (int i = 0; i < reviews.size(); i++)
		{
			if (reviews.get(i).checkUsername(uName)) return reviews.get(i).grade;
		}
		return -1;
	}

	public int getReviewCount()
	{
		return reviews.size();
	}

	/**
	 * Each teacher or assistant review becomes a TeacherInfo whose id is read from the end of the
	 * username; if an equal entry is already known, that entry's count goes up, otherwise the new
	 * one is added with a count of one.
	 */
	public void updateKnownTeachers(ArrayList<TeacherInfo> knownTeachers) {
		for (int i = 0; i < reviews.size(); i++)
		{
			// Reviewer types 1 and 2 are teachers and teaching assistants
			if (
					(reviews.get(i).reviewerType == 1)       ||
					(reviews.get(i).reviewerType == 2)
				)
			{
				String u = reviews.get(i).getUsername();
				int id = ClassqueUtility.getTrailingInteger(u, 0);
				TeacherInfo newTeacher = new TeacherInfo(reviews.get(i).getUsername(), id,
						reviews.get(i).reviewerType == 2);
				newTeacher.incrementReviewCount();
				for (int j = 0; j < knownTeachers.size(); j++) {
					if (knownTeachers.get(j).equals(newTeacher)) {
						knownTeachers.get(j).incrementReviewCount();
						newTeacher = null;
						break;
					}
				}
				if (newTeacher != null) knownTeachers.add(newTeacher);
			}
		}		
	}

	/**
	 * After this, every type-1 review shares one name, so name lookups return only the first of
	 * them.
	 */
	public void consolidateTeachers(String primaryTeacher) // Teacher's name and id
	{
		for (int i = 0; i < reviews.size(); i++)
		{
			if (reviews.get(i).reviewerType == 1) {
				reviews.get(i).setUsername(primaryTeacher);
			}
		}
	}

	public void consolidateAssistants(String primaryTeacher) // Teacher's name and id
	{
		for (int i = 0; i < reviews.size(); i++)
		{
			if (reviews.get(i).reviewerType == 2) {
				reviews.get(i).setUsername(primaryTeacher);
			}
		}
	}

	/**
	 * The student view passes level 0 to getConvertedStudentResponse; with no reviews both methods
	 * return the same fixed placeholder.
	 */
	public String getStudentReviewString(String userName, boolean getInfo, boolean refreshCache)
	{
		if (reviews.size() == 0) return "<hr/>No reviews<br><hr/>";
		StringBuilder sb = new StringBuilder();
		sb.append("<hr/>");
		for (int i = 0; i < reviews.size(); i++)
		{
			sb.append(reviews.get(i).getConvertedStudentResponse(getInfo, userName, 0, refreshCache) + "<br><hr>");
		}
		return sb.toString();
	}
	
	public String getReviewString(boolean getInfo, String userName, int userLevel, boolean refreshCache)
	{
		if (reviews.size() == 0) return "<hr/>No reviews<br><hr/>";
		StringBuilder sb = new StringBuilder();
		sb.append("<hr/>");
		for (int i = 0; i < reviews.size(); i++)
		{
			sb.append(reviews.get(i).getConvertedResponse(getInfo, userName, userLevel, refreshCache) + "<br><hr/>");
		}
		return sb.toString();
	}

	public boolean reviewedBy(String name)
	{
		for (int i = 0; i < reviews.size(); i++)
		{
			if (reviews.get(i).checkUsername(name)) return true;
		}
		return false;
	}
	
	public String getReviewBy(String name)
	{
		for (int i = 0; i < reviews.size(); i++)
		{
			if (reviews.get(i).checkUsername(name)) return reviews.get(i).response;
		}
		return null;
	}
	
	public int getGradeBy(String name)
	{
		for (int i = 0; i < reviews.size(); i++)
		{
			if (reviews.get(i).checkUsername(name)) return reviews.get(i).grade;
		}
		return -1;
	}
	
	public int getCorrectionBy(String name)
	{
		for (int i = 0; i < reviews.size(); i++)
		{
			if (reviews.get(i).checkUsername(name)) return reviews.get(i).correctType;
		}
		return -1;
	}

	/**
	 * False when either array is null or the lengths differ; otherwise true only if every position
	 * matches.
	 */
	public boolean equalFlags(boolean[] f)
	{
		if (flags == null) return false;
		if (f     == null) return false;
		if (flags.length != f.length) return false;
		for (int i = 0; i < f.length; i++)
		{
			if (flags[i] != f[i]) return false;
		}
		return true;
	}
	
	/**
	 * A single choice wins over text, which wins over flags. An index with no matching label gives
	 * an empty array, and for flags labels must be at least as long as the flags; e.g. flags
	 * {true, false, true} with labels {A, B, C} gives [A, C].
	 */
	public String[] getResponseList(String[] labels)
	{
		String[] list;
		if (which >= 0) {
			list = new String[1];
			if ((labels != null) && (which < labels.length)) {
				list = new String[1];
				list[0] = labels[which];
			}
			else
			{
				list = new String[0];
			}
		}
		else
		{
			if (s != null)
			{
				list = new String[1];
				list[0] = s;
			}
			else
			{
				if (flags != null)
				{
					ArrayList<String> list1 = new ArrayList<String>();
					for (int i = 0; i < flags.length; i++)
					{
						if (flags[i]) list1.add(labels[i]);
					}
					list = new String[list1.size()];
					for (int i = 0; i < list.length; i++) {
						list[i] = list1.get(i);
					}
				}
				else
				{
					list = new String[0];
				}
			}
		}
		return list;
	}
}
