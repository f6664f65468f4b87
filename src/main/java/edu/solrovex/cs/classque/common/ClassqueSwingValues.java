/*
 * Shared colour constants for the Swing interface, including backgrounds, border colours, and
 * colours for student state such as sent, replied, connected, selected and logged out. Classes
 * pick them up by implementing this interface.
 */
package edu.solrovex.cs.classque.common;

import java.awt.Color;

public interface ClassqueSwingValues {

	static public final Color borderColor = Color.lightGray;

	static public final Color focusColor = Color.white;

	/**
	 * A light grey also used by BoxedLabel and BoxedTextArea as the inner colour of their dual
	 * border.
	 */
	public static final Color standardBackground = new Color(238, 238, 238);

	public static final Color darkerBackground = new Color(225, 225, 225);

	public static final Color topBorderColor = new Color(180, 180, 180);

	public static final Color outerBorderColor = new Color(190, 190, 255);

	public static final Color standardLineBorderColor = Color.gray;

	public static final Color messageBorderColor = Color.red;

	public static final Color standardTitledLineBorderColor = new Color(200,
			200, 200);

	public static final Color standardOuterLineBorderColor = new Color(200,
			200, 200);

	public static final Color teacherSubmenuBackground = new Color(243, 244,
			247);

	static final public Color SENT_COLOR = Color.pink;

	static final public Color REPLY_COLOR = new Color(220, 255, 220);
	// pale green

	static final public Color NOT_CONNECTED_COLOR = Color.white;

	/**
	 * A strong yellow, slightly different from CONNECTED_PICTURE_COLOR, which has no blue
	 * component.
	 */
	static final public Color CONNECTED_COLOR = new Color(255, 255, 50);

	static final public Color SELECTED_COLOR = Color.cyan;

	static final public Color LOGGED_OUT_COLOR = new Color(150, 150, 150);

	static final public Color CONNECTED_PICTURE_COLOR = new Color(255, 255, 0);

	static final public Color STUDENT_COLOR = new Color(220, 220, 220);

	/**
	 * Holds six colours, so valid indices run from 0 to 5.
	 */
	static final public Color[] CHOICE_COLORS = { Color.red, Color.blue,
			Color.green, Color.magenta, Color.cyan, Color.yellow };

}
