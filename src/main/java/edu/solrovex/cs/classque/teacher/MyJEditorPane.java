/*
 * An HTML editor pane that keeps its own copy of the text, so text can be set or appended without
 * redrawing and shown later through updateMyText. Equality compares only that saved copy. When a
 * link callback is set, an inner listener tracks the link under the mouse. It reports left
 * activations through linkActive and right-button presses on a link through rightLinkClick, with
 * absolute coordinates. It also records where each click lands.
 */
package edu.solrovex.cs.classque.teacher;

import edu.solrovex.cs.classque.common.ClassqueSwingUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class MyJEditorPane extends JEditorPane implements ClassqueValues {
    private String textContents = "";
    private Dimension minDimen = new Dimension(300, 300);
    private LinkCallback linkCallback;
    /**
     * Refers to this same pane and is what the inner listener passes to the callback.
     */
    private MyJEditorPane pane;
    /**
     * Stays at -1 until the first click is recorded, and then holds pane-relative coordinates.
     */
    private int lastHyperlinkX = -1;
    private int lastHyperlinkY = -1;

    public MyJEditorPane(double fontSize) {
	super("text/html", "");
	pane = this;
	//allows JLabel and JEditorPane fonts to coincide
	putClientProperty("JEditorPane.honorDisplayProperties", true);
	// Rounds the size half up, so 13.5 becomes 14.
	setTextFontSize((int)(fontSize + 0.5));
	setPreferredSize(minDimen);
    }

    public void setLinkCallback(LinkCallback cb) {
	linkCallback = cb;
	// A null callback adds no listener. Listeners added earlier stay in place but do nothing once
	// the callback is null.
	if (cb != null) {
	    MyHyperlinkListener listener = new MyHyperlinkListener();
	    addHyperlinkListener(listener);
	    addMouseListener(listener);
	}
    }

    /** Returns the location of the last mouse click in this pane. */
    public Point getLastHyperlinkPoint() {
	return new Point(lastHyperlinkX, lastHyperlinkY);
    }

    public void setTextFontSize(int fontSize) {
	Font f = getFont();
	Font f1 = ClassqueSwingUtility.getNewFont(f, fontSize);
	setFont(f1);
    }
    
    public Dimension getMinimumSize() {
	return minDimen;
    }

    public void clear(boolean update) {
	setIt("", update);
    }

    /**
     * Always stores the text, but pushes it to the display only when update is true. The stored
     * copy and the display can differ until updateMyText runs.
     */
    private synchronized void setIt(String s, boolean update) {
	textContents = s;
	if (update)
	    setText(s);
    }
    public synchronized void updateMyText() {
	setText(textContents);
    }
    
    public void setAreaText(String s) {
	setIt(s, true);
    }
    public synchronized String getSavedText() { return textContents; }
    
   /** Append the string without converting some of the characters which are unique
	to HTML.  The argument "update" decides whether to actually force a redrawing of
	the underlying text.  This can be costly if done too often.
     */
    public synchronized void appendMyTextNoConvert(String s, boolean update) {
	System.out.println("Appending text to editor pane: !" + s + "!");
	// The first entry gets no separator. Appending "a" and then "b" to an empty pane stores
	// "a<br>b".
	if (textContents.length() == 0)
	    setIt(s, update);
	else
	    setIt(textContents + "<br>" + s, update);
    }
    @Override
    public synchronized boolean equals(Object other) {
	if (!(other instanceof MyJEditorPane))
	    return false;
	MyJEditorPane otherPane = (MyJEditorPane)other;
	boolean result = textContents.equals(otherPane.textContents);
	return result;
    }

    public void linkActive(String s) {}
    
    private class MyHyperlinkListener implements HyperlinkListener, MouseListener {

	/**
	 * Holds the link the mouse is over, from its ENTERED event until its EXITED event, so that
	 * mousePressed knows which link a right press hit.
	 */
	private HyperlinkEvent enteredEvent = null;

	public void hyperlinkUpdate(HyperlinkEvent event) {
	    if (event.getEventType() == HyperlinkEvent.EventType.ENTERED)
		enteredEvent = event;
	    if (event.getEventType() == HyperlinkEvent.EventType.EXITED)
		enteredEvent = null;
	    if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
		if (linkCallback != null)
		    linkCallback.linkActive(event.getDescription(), pane);
	    }
	}

	public void mouseClicked(MouseEvent event) {
	    lastHyperlinkX = event.getX();
	    lastHyperlinkY = event.getY();
	}
	public void mouseEntered(MouseEvent event) { ;}
	public void mouseExited(MouseEvent event) { ; }
	/**
	 * Acts only for a right-button press while the mouse is over a link. The position is converted
	 * from pane coordinates to absolute ones before the callback.
	 */
	public void mousePressed(MouseEvent e) {
	    if (enteredEvent == null || linkCallback == null)
		return;
	    if ((e.getModifiers() & InputEvent.BUTTON3_MASK) ==
		InputEvent.BUTTON3_MASK) {
		Point p = ClassqueSwingUtility.getAbsolutePosition(e.getX(), e.getY(), pane);
		linkCallback.rightLinkClick
		    (enteredEvent.getDescription(), p.x, p.y);
	    }
	}
	public void mouseReleased(MouseEvent event) {}
	
    }

}
