/*
 * A one-method callback that asks the receiver to close a panel identified by an integer type
 * code.
 */
package edu.solrovex.cs.classque.common;

public interface CloseCallback {
	public void closePanel(int type);
}
