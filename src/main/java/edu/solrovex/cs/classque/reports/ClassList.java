/*
 * Holds one course section's roster, keeping students in insertion order in a list and, for direct
 * lookup, in a map keyed by login.
 */
package edu.solrovex.cs.classque.reports;

import java.util.ArrayList;
import java.util.HashMap;

public class ClassList {
	private ArrayList<ReportStudentInfo> students;
	private HashMap<String, ReportStudentInfo> byLogin;
	private int sectionNumber;
	private String courseNumber;
	private String courseTitle;

	public ClassList(String course, String title, int section) {
		courseNumber = course;
		courseTitle = title;
		sectionNumber = section;
		students = new ArrayList<ReportStudentInfo>();
		byLogin = new HashMap<String, ReportStudentInfo>();
	}

	/**
	 * A second student with the same login is appended to the list again, but the map then points
	 * only to the later one.
	 */
	public void addStudent(ReportStudentInfo s) {
		String login = s.userName;
		students.add(s);
		byLogin.put(login, s);
	}

	public String getCourseNumber() {
		return courseNumber;
	}

	public String getCourseTitle() {
		return this.courseTitle;
	}

	public int getSectionNumber() {
		return sectionNumber;
	}

	public ReportStudentInfo getStudentByLogin(String login) {
		return byLogin.get(login);
	}

	public ArrayList<ReportStudentInfo> getStudents() {
		return students;

	}
	/**
	 * Returns "last,first", e.g. "Lee,Ana"; gives nullString when the list is null, the login is
	 * unknown or the last name is empty.
	 */
	public static String getFormattedNameByLogin(ClassList list,String login, String nullString) {
		if ( list==null ) return nullString;
		ReportStudentInfo s = list.getStudentByLogin(login);
		if ( s==null || s.lastName.isEmpty() ) return nullString;
		return new StringBuilder(s.lastName).append(",").append(s.firstName).toString();
	}

}
