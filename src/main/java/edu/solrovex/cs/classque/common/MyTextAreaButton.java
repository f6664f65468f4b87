package edu.solrovex.cs.classque.common;

/**
 * The send button of a MyJTextArea. getStringIfNew gives the area's text once per change.
 */
public class MyTextAreaButton extends MyJButton
{
private MyJTextArea area;

public MyTextAreaButton ( String text, MyJTextArea area )
	{
	super ( text );
	this.area = area;
	}

// return text in area if new, else null; the returned text counts as sent
public String getStringIfNew ()
	{
	return area.getStringIfNew();
	}

// the character that stands for a line break when the text is sent as one line
public char getConvertChar ()
	{
	return area.getConvertChar();
	}

} // end MyTextAreaButton
