/*
 * Builds a plain-text class report from a list of StudentSeatingInfo records. Five comparators
 * define the orders used: last name, first name, login, sign-in seat and assigned seat, and all
 * but the login order put missing names or seat -1 last. appendFullNameList copies the input and
 * prints the full table under four of those orders. It then prints filtered tables, missing
 * picture names and the off-version students it gets from the TeacherClient. appendFullList and
 * its helpers lay out each table in fixed-width columns sized to the longest name and login.
 */
package edu.solrovex.cs.classque.teacher;

import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.StudentInfo;
import edu.solrovex.cs.classque.common.ThreeStrings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/*********************************************************************/
public class StudentList
{
	/**
	 * Equal seats, including two unassigned ones, are ordered by login; -1 sorts after every real
	 * seat, so seats 3, -1, 1 become 1, 3, -1.
	 */
	private static class StudentSeatingInfoAssignedSeatComparator implements Comparator<StudentSeatingInfo>
	{
		public int compare(StudentSeatingInfo o1, StudentSeatingInfo o2)
		{
			if (o1.assignedSeat == o2.assignedSeat) return o1.login.compareTo(o2.login);
			if (o1.assignedSeat == (-1)) return Integer.MAX_VALUE;
			if (o2.assignedSeat == (-1)) return Integer.MIN_VALUE;
			return o1.assignedSeat - o2.assignedSeat;
		}
	}

	/**********************************************************************/
	private static class StudentSeatingInfoFirstNameComparator implements Comparator<StudentSeatingInfo>
	{
		/**
		 * Sorts by first name, then by last name, with a null last name placed after a known one;
		 * when both first names are null, login decides.
		 */
		public int compare(StudentSeatingInfo o1, StudentSeatingInfo o2)
		{
			// unknown names at the end of the list
			if (o1.first == null && o2.first == null) return o1.login.compareTo(o2.login);
			if (o1.first == null) return 1;
			if (o2.first == null) return -1;

			if (o1.first.equals(o2.first))
			{
				if (o1.last == null && o2.last == null) return o1.login.compareTo(o2.login);
				if (o1.last == null) return 1;
				if (o2.last == null) return -1;
				return o1.last.compareTo(o2.last);
			}
			return o1.first.compareTo(o2.first);
		}
	}

	/**********************************************************************/
	private static class StudentSeatingInfoLoginComparator implements Comparator<StudentSeatingInfo>
	{
		public int compare(StudentSeatingInfo o1, StudentSeatingInfo o2)
		{
			return o1.login.compareTo(o2.login);
		}
	}

	/**********************************************************************/
	private static class StudentSeatingInfoNameComparator implements Comparator<StudentSeatingInfo>
	{
		/**
		 * A last name that is blank or only spaces counts as missing, so "Smith" sorts before "
		 * ", and two such students are ordered by login.
		 */
		public int compare(StudentSeatingInfo o1, StudentSeatingInfo o2)
		{
			String name1 = o1.last;
			String name2 = o2.last;
			if (name1 != null &&  name1.trim().length() == 0) name1 = null;
			if (name2 != null &&  name2.trim().length() == 0) name2 = null;
			if (name1 == null && name2 == null) return o1.login.compareTo(o2.login);

			// unknown names at the end of the list
			if (name1 == null) return 1;
			if (name2 == null) return -1;

			if (name1.equals(name2))
			{
				// With equal last names, first names decide, and a null first name goes after a
				// known one.
				if (o1.first == null && o2.first == null) return o1.login.compareTo(o2.login);
				if (o1.first == null) return 1;
				if (o2.first == null) return -1;
				return o1.first.compareTo(o2.first);
			}
			return name1.compareTo(name2);
		}
	}

	/**********************************************************************/
	private static class StudentSeatingInfoSeatComparator implements Comparator<StudentSeatingInfo>
	{
		/**
		 * Same ordering as the assigned-seat comparator but on the sign-in seat, so students who
		 * are not signed in come last.
		 */
		public int compare(StudentSeatingInfo o1, StudentSeatingInfo o2)
		{
			if (o1.signinSeat == o2.signinSeat) return o1.login.compareTo(o2.login);
			if (o1.signinSeat == (-1)) return Integer.MAX_VALUE;
			if (o2.signinSeat == (-1)) return Integer.MIN_VALUE;
			return o1.signinSeat - o2.signinSeat;
		}
	}

	// sorted by last name, then first name
	public static final Comparator<StudentSeatingInfo> nameComparator      = new StudentSeatingInfoNameComparator();

	// unknown names listed last in alphabetical of login
	public static final Comparator<StudentSeatingInfo> firstNameComparator = new StudentSeatingInfoFirstNameComparator();
	public static final Comparator<StudentSeatingInfo> loginComparator     = new StudentSeatingInfoLoginComparator();
	public static final Comparator<StudentSeatingInfo> signinComparator    = new StudentSeatingInfoSeatComparator();
	public static final Comparator<StudentSeatingInfo> assignedComparator  = new StudentSeatingInfoAssignedSeatComparator();

	/**********************************************************************/
	public static void appendFullNameList(ArrayList<StudentSeatingInfo> students, StringBuilder sb, TeacherClient teacher)
	{
		// Works on a copy so that sorting and removal never reorder or shrink the caller's list.
		ArrayList<StudentSeatingInfo> list = new ArrayList<StudentSeatingInfo>();

		for (int i=0; i<students.size(); i++)
		{
			list.add(students.get(i));
		}

		Comparator<StudentSeatingInfo> comp = new StudentSeatingInfoNameComparator();
		// Every sort reorders the same copy, so each section reflects only the comparator applied
		// just before it.
		Collections.sort(list,comp);
		sb.append("\r\nList by name\r\n");
		appendFullList(list,sb);

		comp = new StudentSeatingInfoLoginComparator();
		Collections.sort(list,comp);
		sb.append("\r\nList by login\r\n");
		appendFullList(list,sb);

		comp = new StudentSeatingInfoAssignedSeatComparator();
		Collections.sort(list,comp);
		sb.append("\r\nList by assigned seat\r\n");
		appendFullList(list,sb);

		comp = new StudentSeatingInfoSeatComparator();
		Collections.sort(list,comp);
		sb.append("\r\nList by seat\r\n");
		appendFullList(list,sb);

		//////////////////////////////////////////////////////////////
		for (int i=0; i<list.size(); i++)
		{
			// Keeps only students who signed in somewhere other than their assigned seat; assigned
			// -1 with sign-in seat 7 stays, and assigned 4 with sign-in seat 4 is removed. The i--
			// rechecks the element that shifted into the freed index, and the survivors keep the
			// sign-in seat order from the last sort.
			if (list.get(i).signinSeat == (-1) || list.get(i).assignedSeat == list.get(i).signinSeat)
			{
				list.remove(i);
				i--;
			}
		}
		sb.append("\r\nList of students in incorrect seat\r\n");
		appendFullList(list,sb);

		//////////////////////////////////////////////////////////////
		list.clear();
		// Rebuilt from the original input, so this section and the next follow the caller's order,
		// not a sorted one.
		for (int i=0; i<students.size(); i++)
		{
			if (students.get(i).assignedSeat == (-1)) list.add(students.get(i));
		}
		sb.append("\r\nList of students without assigned seats\r\n");
		appendFullList(list,sb);

		//////////////////////////////////////////////////////////////
		list.clear();
		for (int i=0; i<students.size(); i++)
		{
			// Collects students whose inInitialListFlag is false.
			if (!students.get(i).inInitialListFlag) list.add(students.get(i));
		}
		sb.append("\r\nList of students not in teachers's list\r\n");
		appendFullList(list,sb);

		//////////////////////////////////////////////////////
		sb.append("\r\nList of missing pictures:\r\n");
		for (int i=0; i<students.size(); i++)
		{
			// Logins with no StudentInfo are skipped; the others are listed by pictureName when
			// getPicture returns null.
			StudentInfo info = teacher.findStudentInfoFromLogin(students.get(i).login);
			if (info != null && info.getPicture() == null)
			{
				sb.append(info.pictureName+"\r\n");
			}
		}

		//////////////////////////////////////////////////////
		String vString = ClassqueUtility.resumeVersion;
		// When ClassqueUtility.resumeVersion is null, a fixed version text is used in the heading
		// instead.
		if (vString == null) vString = "2.00, August 15, 2011";
		sb.append("\r\nStudents using version other than "+vString+"\r\n");
		ArrayList<ThreeStrings> bsl = teacher.getBadStudentList();
		for (int i=0; i<bsl.size(); i++)
		{
			// Each entry prints as "s1: s2 s3" on its own line.
			sb.append(bsl.get(i).s1+": "+bsl.get(i).s2+" "+bsl.get(i).s3+"\r\n");
		}
	}

	/**********************************************************************/
	private static void appendFullList(ArrayList<StudentSeatingInfo> list, StringBuilder sb)
	{
		// Columns are the longest entry, with a floor of 10, plus 4 spaces of gap; a longest name
		// of 13 characters gives 17, and all-short names give 14.
		int maxNameLength  = getMaxNameLength(list) + 4;
		int maxLoginLength = getMaxLoginLength(list) + 4;
		int assignedLength = 8;

		// Name and login are left-aligned; the assigned and seat columns are right-aligned to 8
		// characters.
		sb.append(padRight("Name",maxNameLength)+padRight("Login",maxLoginLength)+padLeft("Assigned",assignedLength)+padLeft("Seat",assignedLength)+"   List         Connected\r\n");
		sb.append(padRight("----",maxNameLength)+padRight("-----",maxLoginLength)+padLeft("--------",assignedLength)+padLeft("----",assignedLength)+"   ----         ---------\r\n");

		for (int i=0; i<list.size(); i++)
		{
			sb.append(padRight(list.get(i).getFullName(),maxNameLength));
			sb.append(padRight(list.get(i).login,maxLoginLength));
			sb.append(padLeft(list.get(i).assignedSeat,assignedLength));
			sb.append(padLeft(list.get(i).signinSeat,assignedLength));
			// Each flag becomes a fixed-width word so the last two columns line up.
			sb.append("    "+booleanReplace("Yes  "," No  ",list.get(i).inInitialListFlag));
			sb.append("   "+booleanReplace("    Connected","Not Connected",list.get(i).currentFlag));
			sb.append("\r\n");
		}
	}

	/**********************************************************************/
	private static int getMaxNameLength(ArrayList<StudentSeatingInfo> list)
	{
		// The floor of 10 keeps short columns wider than the "Name" and "Login" headers.
		int maxLength = 10;
		for (int i=0; i<list.size(); i++)
		{
			int thisLength = list.get(i).getFullName().length();
			if (thisLength > maxLength) maxLength = thisLength;
		}
		return maxLength;
	}

	/**********************************************************************/
	private static int getMaxLoginLength(ArrayList<StudentSeatingInfo> list)
	{
		int maxLength = 10;
		for (int i=0; i<list.size(); i++)
		{
			int thisLength = list.get(i).login.length();
			if (thisLength > maxLength) maxLength = thisLength;
		}
		return maxLength;
	}

	/**********************************************************************/
	private static String booleanReplace(String s1, String s2, boolean flag)
	{
		if (flag) return s1;
		return s2;
	}

	/**********************************************************************/
	private static String padRight(String s, int len)
	{
		while (s.length() < len) s = s + " ";
		// Strings already at or beyond len come back unchanged, so an overlong entry pushes later
		// columns to the right instead of being cut.
		return s;
	}

	/**********************************************************************/
	private static String padLeft(int value, int len)
	{
		// Numbers are right-aligned in decimal, so seat -1 becomes six spaces followed by "-1".
		return padLeft(""+value,len);
	}

	/**********************************************************************/
	private static String padLeft(String s, int len)
	{
		while (s.length() < len) s = " " + s;
		return s;
	}
}
