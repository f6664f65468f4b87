/*
 * Parses one backtick-separated playback log line into immutable fields: a time, a ServerStateLog
 * type, an id, a username and the remaining text. Only makeFromString builds an instance. It
 * returns null when a part is missing or malformed, after printing a message in most cases.
 * lineToken, lineInteger and getRest then read fields of the remaining text.
 */
package edu.solrovex.cs.classque.common;

public class StateInfo implements ClassqueValues
{
	public final int		type;
	public final long		time;
	public final String		line;
	public final int		id;
	public final String		username;

	private StateInfo(int type, long time, int id, String username, String line)
	{
		this.type = type;
		this.time = time;
		this.line = line;
		this.id = id;
		this.username = username;
	}

	public String toString()
	{
		return ServerStateLog.labelString(type) + ": time=" + time + ", id=" + id + ", username=" + username + ", rest: " + line;
	}

	/**
	 * Text before the first backtick is skipped. For example, "`1500`TK`3`u1`42`yes" gives time
	 * 1500, the type for token TK, id 3, username "u1" and line "42`yes".
	 */
	public static StateInfo makeFromString(String s)
	{
		String idString = "";
		int id = -1;
		int pos;
		int pos2;
		String username = null;

		pos = s.indexOf('`');
		if ( pos == -1 )
		{
			System.out.println("No initial CHOICE_SEP in playback line: " + "!" + s + "!");
			ClassqueUtility.showStackTrace();
			return null;
		}
		pos2 = s.indexOf('`',pos + 1);
		if ( pos2 == -1 )
		{
			System.out.println("No second CHOICE_SEP in playback line");
			return null;
		}

		long time;
		String timeString;

		timeString = s.substring(pos + 1, pos2);
		try
		{
			time = Long.parseLong(timeString);
		}
		catch ( Exception e )
		{
			System.out.println("Error parsing time in playback line");
			return null;
		}

		s = s.substring(pos2 + 1);
		pos = s.indexOf('`');
		if ( pos == -1 )
		{
			System.out.println("Cannot find type in playback line");
			return null;
		}

		int type;
		String typeToken;

		typeToken = s.substring(0,pos);
		String line = s.substring(pos + 1);

		type = ServerStateLog.tokenToType(typeToken);
		if ( type == -1 )
		{
			System.out.println("Invalid type in playback line from token " + "!" + typeToken + "!");
			return null;
		}

		pos = line.indexOf('`');
		if ( pos == -1 )
		{
			// no id or username
			return null;
		}

		pos2 = line.indexOf('`',pos + 1);
		if ( pos2 == -1 )
		{
			System.out.println("No username in playback line");
			ClassqueUtility.showStackTrace();
			return null;
		}

		// Only parseInt can fail here, since pos is below pos2.
		try
		{
			idString = line.substring(0,pos);
			id = Integer.parseInt(idString);
			username = line.substring(pos + 1,pos2);
			line = line.substring(pos2 + 1);
		}
		catch ( Exception e )
		{
			System.out.println("Invalid id in playback line: " + s);
			System.out.println("id field is !" + idString + "!");
			return null;
		}

		return new StateInfo(type,time,id,username,line);
	}

	/**
	 * Returns -1 for a non-numeric username, which a username of "-1" also gives.
	 */
	public int usernameToInt()
	{
		try
		{
			return Integer.parseInt(username);
		}
		catch ( Exception e )
		{
			return -1;
		}
	}
	/**
	 * Returns the zero-based field of line: with "42`yes", 0 gives "42", 1 gives "yes" and 2 gives
	 * null.
	 */
	public String lineToken(int n)
	{
		String s;
		int ind;
		s = line;
		for ( int i = 0; i < n; i++ )
		{
			ind = s.indexOf('`');
			if ( ind == -1 )
				return null;
			s = s.substring(ind + 1);
		}
		ind = s.indexOf('`');
		if ( ind == -1 )
			return s;
		else
			return s.substring(0,ind);
	}
	/**
	 * Returns -1 both for a missing field and for a non-numeric one.
	 */
	public int lineInteger(int n)
	{
		String s;
		s = lineToken(n);
		if ( s == null )
			return -1;
		try
		{
			return Integer.parseInt(s);
		}
		catch ( Exception e )
		{
			return -1;
		}
	}

	/**
	 * Returns the text after the first n fields, so getRest(1) of "42`yes" is "yes"; it is null
	 * when line has fewer than n backticks.
	 */
	public String getRest(int n)
	{
		String s;
		int ind;
		s = line;
		for ( int i = 0; i < n; i++ )
		{
			ind = s.indexOf('`');
			if ( ind == -1 )
				return null;
			s = s.substring(ind + 1);
		}
		return s;
	}
}
