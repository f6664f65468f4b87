/*
 * Keeps a roster of students and a list of groups, both stored as StringInt pairs whose value
 * fields link the two lists. A student's value is its group index, or -1 when unassigned. A
 * group's value is the roster index of its leader, or -1 when it has none. The distribution
 * methods shuffle the roster, assign groups in that shuffled order, and make the first student
 * placed in each leaderless group its leader. After the group count or group numbers change,
 * fixStudentGroups and fixGroupLeaders can restore the links between the two lists.
 */
package edu.solrovex.cs.classque.common;

import java.util.ArrayList;
import java.util.Random;

public class GroupInfo 
{
private ArrayList <StringInt> students;
private String groupName;
private ArrayList <StringInt> groups;
/**
 * One shared generator, used by getRandomStudentList for every shuffle.
 */
private Random rand;

public GroupInfo ( String name )
	{
	groupName = name;
	students = new ArrayList <StringInt> ();
	groups = new ArrayList <StringInt> ();
	rand = new Random();
	}

public void showStudents()
	{
	System.out.println( "Students follow" );
	for ( int i=0; i<students.size(); ++i )
		System.out.println( "   " + students.get(i).value + " " + students.get(i).s );
	}

public void showGroups()
	{
	System.out.println( "Groups follow" );
	for ( int i=0; i<groups.size(); ++i )
		System.out.println( "   " + groups.get(i).value + " " + groups.get(i).s );
	}

/**
 * Compares two students by roster index: unassigned (-1) sorts first, then ascending group number,
 * then name; e.g. values -1 and 0 give -1, and values 2 and 1 give 1.
 */
public int compareGroups ( int x, int y )
	{
	StringInt o1 = students.get(x);
	StringInt o2 = students.get(y);
	if ( o1.value == -1 && o2.value != -1 ) return -1;
	if ( o1.value != -1 && o2.value == -1 ) return 1;
	if ( o1.value != o2.value ) return o1.value - o2.value;
	return o1.s.compareTo ( o2.s );
	}

public void setGroupName ( String name )
	{
	groupName = name;
	}

public String getGroupName ()
	{
	return groupName;
	}

/**
 * Renames every group to groupName plus its 1-based position, keeping each leader index; e.g.
 * groupName "Team" gives "Team 1", "Team 2" and so on.
 */
public void resetGroupNames()
	{
	for ( int i=0; i<groups.size(); ++i )
		groups.set ( i, new StringInt ( groupName + " " + (i+1), groups.get(i).value ) );
	}

/**
 * The group number is stored without a range check; fixStudentGroups resets it later if it is
 * beyond the group list.
 */
public void addString ( String name, int groupNumber )
	{
	students.add ( new StringInt ( name, groupNumber ) );
	}

public int getNumberOfGroups ()
	{
	return groups.size();
	}

public int getNumberOfStudents ()
	{
	return students.size();
	}

public void addStudent ( String name )
	{
	students.add ( new StringInt ( name, -1 ) );
	}

// gets # of students in specified group number
public int getGroupSize ( int n )
	{
	// Returns -1 for a bad group number, so the caller can tell it apart from an empty group,
	// which gives 0.
	if ( n < 0 || n >= groups.size() ) return -1;
	int count = 0;
	for ( int i=0; i<students.size(); ++i )
		{
		if ( students.get(i).value == n ) ++count;
		}
	return count;
	}

// number of unassigned students
public int getUnassignedSize ()
	{
	int count = 0;
	for ( int i=0; i<students.size(); ++i )
		if ( students.get(i).value < 0 )
			++count;
	return count;
	}

// reset group leaders for all group but don't remove any groups
public void fixGroupLeaders ()
	{
	for ( int i=0; i<groups.size(); ++i )
		{
		int leader = groups.get(i).value;
		// A leader is kept only if its index is inside the roster and that student is still in
		// this group; otherwise the group becomes leaderless.
		if ( leader >= 0 )
			if ( leader >= students.size() || students.get(leader).value != i )
				groups.get(i).value = -1;
		}
	}

// reset group no. for all student to -1 for any invalid group
public void fixStudentGroups ()
	{
	// Only the upper bound is checked, since negative values already mean unassigned.
	for ( int i=0; i<students.size(); ++i )
		if ( students.get(i).value >= groups.size() )
			students.get(i).value = -1;
	}

// get # of group leaders
public int getLeaderCount()
	{
	int count = 0;
	for ( int i=0; i<groups.size(); ++i )
		if ( groups.get(i).value >= 0 )
			++count;
	return count;
	}

// get name of leader in specified group
public String getGroupLeaderName ( int gp )
	{
	if ( gp < 0 || gp >= groups.size() ) return null;
	int index = groups.get(gp).value;
	if ( index < 0 || index >= students.size() ) return null;
	return students.get(index).s;
	}

// set all students to unassigned
public void clear ()
	{
	// Leader indices in groups are left as they are.
	for ( int i=0; i<students.size(); ++i )
		students.get(i).value = -1;
	}

// determine if specified group has leader
public boolean hasGroupLeader ( int gp )
	{
	if ( gp < 0 || gp >= groups.size() ) return false;
	if ( groups.get(gp).value < 0 ) return false; else return true;
	}

public boolean isGroupLeader ( int n )
	{
	// A student outside the roster gets -2 here, so the result is false.
	int gp = getStudentGroup ( n );
	if ( gp < 0 || gp >= groups.size() ) return false;
	if ( groups.get(gp).value == n ) return true; else return false;
	}

// get group number of specified student
public int getStudentGroup ( int n )
	{
	// -2 marks a bad student index, kept apart from -1, which means unassigned.
	if ( n < 0 || n >= students.size() ) return -2;
	return students.get(n).value;
	}

// set student group
public void setStudentGroup ( int n, int gp )
	{
	if ( n < 0 || n >= students.size() ) return;
	// -1 only unassigns. Any other value goes through setStudentInGroup, which also makes the
	// student the leader if the group has none, so gp must be a valid group index.
	if ( gp == -1 ) students.get(n).value = gp;
	else setStudentInGroup ( students, n, gp );
	}

// set student as group leader
public void setAsGroupLeader ( int n )
	{
	if ( n < 0 || n >= students.size() ) return;
	int gp = students.get(n).value;
	if ( gp < 0 || gp >= groups.size() ) return;
	// Replaces any current leader; this only works when the student is already in a valid group.
	groups.get(gp).value = n;
	}

public String getStudentName ( int n )
	{
	if ( n < 0 || n >= students.size() ) return "unknown";
	return students.get(n).s;
	}

public String getGroupName ( int n )
	{
	if ( n < 0 || n >= groups.size() ) return "unknown";
	return groups.get(n).s;
	}

/**
 * Builds one (student, leader name, group name) triple for each student who is not a leader and is
 * in a valid group with a valid leader; leaders and unassigned students are skipped.
 */
public ArrayList <ThreeStrings> createJoinList ()
	{
	ArrayList <ThreeStrings> list = new ArrayList <ThreeStrings> ();
	for ( int i=0; i<students.size(); ++i )
		{
		if ( isGroupLeader ( i ) ) continue;
		int gp = students.get(i).value;
		if ( gp < 0 || gp >= groups.size() ) continue;
		int leaderIndex = groups.get(gp).value;
		if ( leaderIndex < 0 || leaderIndex >= students.size() ) continue;
		list.add ( new ThreeStrings ( students.get(i).s, students.get(leaderIndex).s, groups.get(gp).s ) );
		}
	return list;
	}

// this doesn't change the leaders
//    but does unassign some students if there are too many groups
public void forceNumberOfGroups ( int n )
	{
	if ( groups.size() == n ) return;
	if ( groups.size() > n )
		{
		// Removing at index n each time drops the trailing groups; e.g. going from 5 to 3 removes
		// index 3 twice. Members of removed groups then become unassigned.
		int count = groups.size() - n;
		for ( int i=0; i<count; ++i )
			groups.remove ( n );
		for ( int i=0; i<students.size(); ++i )
			if ( students.get(i).value >= n )
				students.get(i).value = -1;
		}
	else
		{
		int count = n - groups.size();
		for ( int i=0; i<count; ++i )
			groups.add ( new StringInt ( groupName + " " + ( groups.size()+1 ), -1 ) );
		}
	}

// divide students into the existing groups, giving groups of nearly equal size
//    using a random distribution of students
public void distributeByGroupSize ()
	{
	// Deals the shuffled students round-robin; 7 students in 3 groups gives sizes 3, 2 and 2.
	// Leaders are cleared first, so the first student dealt to each group becomes its leader. The
	// list holds the roster's own objects, so each assignment shows in the roster.
	int size = groups.size();
	if ( size == 0 ) return;
	clearGroupLeaders ();
	ArrayList <StringInt> list = getRandomStudentList ();
	for ( int i=0; i<list.size(); ++i )
		setStudentInGroup ( list, i, i%size );
	}  // end distributeByGroupSize


// set all groups to leader -1
private void clearGroupLeaders()
        {
	for ( int i=0; i<groups.size(); ++i )
		groups.get(i).value = -1;
        }



// find index of named student:
//    called within list of students
private int findStudentPosition ( String s )
	{
	for ( int i=0; i<students.size(); ++i )
		{
		if ( students.get(i).s.equals(s) ) return i;
		}
	return -1;
	}

/**
 * The list may be a shuffled copy, so the leader's roster index is found by name; with duplicate
 * names the first match wins.
 */
private void setStudentInGroup ( ArrayList <StringInt> list, int student, int group )
	{
	list.get(student).value = group;
	if ( group < 0 ) return;
	if ( groups.get(group).value == -1 )
		{
		int position = findStudentPosition ( list.get(student).s );
		groups.get(group).value = position;
		}
	}

/**
 * Example with 11 students, pref 3 and min 2: numGroups is 3 and extra is 2, and since extra >=
 * min a fourth group gets the leftovers, giving 3,3,3,2. With min 3 there are three groups of 3,
 * and the two leftovers go to groups 0 and 1, giving 4,4,3.
 */
public void distributeBySize ( int min, int pref, int max )
	{
	int size = students.size();
	if ( size == 0 ) return;
	ArrayList <StringInt> list = getRandomStudentList();
	// set all students to group -1:
	for ( int i=0; i<list.size(); ++i )
		list.get(i).value = -1;
	// With fewer than min students, everyone stays unassigned and the group count is unchanged.
	if ( size < min ) 
		{
		return;
		}
	int numGroups;
	int extra = 0;
	// One group holds everyone; extra stays 0, so the main loop places every student.
	if ( size < pref ) numGroups = 1;
	else
		{
		numGroups = size / pref;
		extra = size - numGroups * pref;
		if ( extra >= min ) ++numGroups;
		}
	forceNumberOfGroups ( numGroups );
	clearGroupLeaders ();
	int groupNumber = 0;
	for ( int i=0; i<size-extra; ++i )
		{
		setStudentInGroup ( list, i, groupNumber );
		if ( (i+1) % pref == 0 ) ++groupNumber;
		}
	if ( extra >= min )
		{
		for ( int i=size-extra; i<size; ++i )
			setStudentInGroup ( list, i, groupNumber );
		return;
		}
        // spread the leftover students over the existing groups
        for ( int i=0; i<numGroups*(max-pref); ++i )
		{
		if ( i >= extra ) break;
		setStudentInGroup ( list, size-extra+i, i%numGroups ) ;
		}
	}  // end distributeBySize



// get list of shuffled students, given original list order
private ArrayList <StringInt> getRandomStudentList ()
	{
	// Repeatedly moves a randomly chosen remaining student from list1 to list2, which gives a
	// random order of the same objects; the roster itself is not reordered.
	ArrayList <StringInt> list1 = new ArrayList <StringInt> ();
	ArrayList <StringInt> list2 = new ArrayList <StringInt> ();
	for ( int i=0; i<students.size(); ++i )
		list1.add ( students.get(i) );
        while ( list1.size() > 0 )
        	{
		int index = rand.nextInt(list1.size() );
		list2.add ( list1.get(index) );
		list1.remove (index);
        	}
	return list2;
	}


} // end GroupInfo
