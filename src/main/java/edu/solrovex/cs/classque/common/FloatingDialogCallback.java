package edu.solrovex.cs.classque.common;

/**
 * The interface that defines the method for performing a callback when a button is pressed.
 *
 */
public interface FloatingDialogCallback
{
	/**
	 * id identifies the dialog. Within FloatingDialog, n is -1 and s is the chosen label.
	 */
	public void floatingDialogResult(int id, int n, String s);
}
