/*
 * Holds one student's names, login, assigned and sign-in seats, and status flags, all public and
 * mutable except the login. Seats default to -1, meaning none.
 */
package edu.solrovex.cs.classque.teacher;

/*********************************************************************/
public class StudentSeatingInfo
{
	public String last   = null;
	public String first  = null;
	public final String login;

	public int assignedSeat    = (-1);
	public int signinSeat      = (-1);
	public boolean currentFlag = false;
	public boolean inInitialListFlag = false;

	/**********************************************************************/
	public StudentSeatingInfo(String login)
	{
		this.login = login;
	}

	/**********************************************************************/
	public String getFullName()
	{
		// Falls back to whichever name exists: last "Lee" with first "Ann" gives "Lee, Ann", only
		// first "Ann" gives "Ann", and no names give the login.
		if (last == null && first == null) return login;
		if (first == null) return last;
		if (last  == null) return first;
		return last+", "+first;
	}

	/**********************************************************************/
	public String toString()
	{
		return last+", "+first+":"+login+", assigned:"+assignedSeat+", current:"+signinSeat+", connected: "+currentFlag+", original: "+inInitialListFlag;
	}
}
