package edu.solrovex.cs.classque.common;

public interface MyUpDownButtonListener
{
	// downFlag is true for the down arrow; x, y is the click on the screen
	public void upDownButtonPushed(MyUpDownButton button, boolean downFlag, int x, int y);
}
