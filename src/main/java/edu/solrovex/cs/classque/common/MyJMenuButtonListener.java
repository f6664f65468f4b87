package edu.solrovex.cs.classque.common;

public interface MyJMenuButtonListener
{
	// text is the button's text, source the MyJMenuButton
	public void jMenuButtonAction(String text, Object source);
}
