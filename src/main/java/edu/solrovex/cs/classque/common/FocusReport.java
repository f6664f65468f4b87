package edu.solrovex.cs.classque.common;

import java.awt.Component;

/**
 * Interface that must be implemented to allow a Component to report when focus has
 * been gained.
 *
 */
public interface FocusReport
{
	/**
	 * Called with the component that has just gained focus.
	 */
	void reportFocusGained(Component focusComponent);
}
