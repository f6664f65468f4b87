package edu.solrovex.cs.classque.reports;

import java.util.Comparator;

public class StudentInfoComparator implements Comparator<ReportStudentInfo> {

		/**
		 * Compares based on last names, first names and then middle names.
		 * Names without middle names come first.
		 * 
		 */
		@Override
		public int compare(ReportStudentInfo obj1, ReportStudentInfo obj2) {
			// Orders by last name, then first name, then middle name. All name fields must be
			// non-null.
			int result;
			result = obj1.lastName.compareTo(obj2.lastName);
			if (result != 0)
				return result;
			result = obj1.firstName.compareTo(obj2.firstName);
			if (result != 0)
				return result;
			// An empty middle name sorts before a non-empty one. If both are empty, the names
			// compare equal.
			if (!obj1.middleName.isEmpty() && !obj2.middleName.isEmpty())
				result = obj1.middleName.compareTo(obj2.middleName);
			else if (obj1.middleName.isEmpty() && !obj2.middleName.isEmpty())
				result = -1;
			else if (!obj1.middleName.isEmpty() && obj2.middleName.isEmpty())
				result = 1;
			return result;
		}
	};
