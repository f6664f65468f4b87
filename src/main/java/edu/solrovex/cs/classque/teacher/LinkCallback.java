package edu.solrovex.cs.classque.teacher;

/** Receives the links the user activates in the text presented in
 *  a MyJEditorPane. */
public interface LinkCallback {

    /** Provide the callback with the description of the activated link
	and the pane it belongs to. */
    void linkActive(String imageReference, MyJEditorPane pane);
    /** If there is any imageReference where the right mouse button is
	clicked instead of the left button.  The pixel locations are the
	absolute pixel locations within the JFrame containing everything.
    */
    void rightLinkClick(String imageReference, int absXNumber, int absYNumber);
}
