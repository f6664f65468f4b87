/*
 * Orders class logs by their time field, earliest first; equal times compare as 0.
 */
package edu.solrovex.cs.classque.reports;

import java.util.Comparator;

public class ClassLogComparator implements Comparator<ClassLog> {
	public int compare(ClassLog obj1, ClassLog obj2) {
		if (obj1.time < obj2.time)
			return -1;
		else if (obj1.time > obj2.time)
			return 1;
		else
			return 0;
	}
}
