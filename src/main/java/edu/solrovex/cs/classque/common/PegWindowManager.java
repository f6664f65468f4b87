package edu.solrovex.cs.classque.common;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;

import javax.swing.JFrame;

/** the PegWindowManager manages pairs of windows.  Each pair contains one parent window and
 *  one child window.  The child window is then "pegged" or anchored to the parent window.
 *  When the parent window is moved so will the child window.
 */

public class PegWindowManager {
    /**
     * The peg types must stay consecutive from 0 to MAX_PEG_TYPE, because findPeggedType tries
     * every value in that range. A new type needs a value no greater than MAX_PEG_TYPE and a
     * branch in both getPeggedDistance and getPeggedPosition.
     */
    public static final int PEG_RIGHT_TOP = 0; 
    public static final int PEG_BOTTOM_LEFT = 1;
    public static final int PEG_TOP_LEFT = 2;
    public static final int PEG_LEFT_TOP = 3;
    public static final int PEG_RIGHT_BOTTOM = 4;
    public static final int PEG_BOTTOM_RIGHT = 5;
    public static final int PEG_TOP_RIGHT = 6;
    public static final int PEG_LEFT_BOTTOM = 7;
    public static final int PEG_RIGHT_MIDDLE = 8;
    public static final int PEG_BOTTOM_MIDDLE = 9;
    public static final int PEG_TOP_MIDDLE = 10;
    public static final int PEG_LEFT_MIDDLE = 11;
    public static final int PEG_UPPER_LEFT_CORNER = 12;
    public static final int PEG_UPPER_RIGHT_CORNER = 13;
    public static final int PEG_LOWER_LEFT_CORNER = 14;
    public static final int PEG_LOWER_RIGHT_CORNER = 15;
    private static final int MAX_PEG_TYPE = 15;

    /**
     * With delta 50 the child snaps when its anchor point is within about 7 pixels of the parent's
     * point. For example, offsets of 5 and 5 give 25 + 25 = 50, which still counts, while 6 and 5
     * give 61, which does not.
     */
    private static final int delta=50; //max squared distance between parent and child to be considered pegged
    private ArrayList<NamedWindow> windows = new ArrayList<NamedWindow>();
    private ArrayList<PeggedWindowPair> list = new ArrayList<PeggedWindowPair>();
    private static PegWindowManager manager = null;
    public static boolean enabled = true;

    /**
     * The constructor records itself as the singleton, so getUniqueInstance builds only one
     * instance while manager is null. Its synchronized modifier keeps two threads from both
     * building one.
     */
    private PegWindowManager() {
	manager = this;	
    }
        
    /** get the singleton instantiation of the PegWindowManager */
    public synchronized static PegWindowManager getUniqueInstance() {
	if(manager == null) {
	    return new PegWindowManager();
	}
	else {
	    return manager;
	}
    }

    /** get the singleton instantiation, or null if it has not been constructed yet */
    public static PegWindowManager getManager() {
	return manager;
    }

    /** find the square of the distance between two (x,y) coordinate pairs */
    private static int dist2(int x1,int y1,int x2,int y2) { 
	return (x1-x2)*(x1-x2) + (y1-y2)*(y1-y2); 
    }

    /** given a potential child window, find the associated parent.  If the child window
     * does not exist on the PegList, then return null. */
    public synchronized Window getParent(Window child) {
	for(int i=0; i<list.size(); i++) {
	    if(list.get(i).child.window == child) {
		return list.get(i).parent.window;
	    }
	}
	return null;
    }

    /** assign a parent to a child.  The param 'type' determines how the child window is oriented with
     * respect to the location of the parent window (e.g. left-top, right, bottom-right etc.)*/
    public synchronized void addToPegList(Window parent, String parentName, 
					  Window child, String childName, int type) {
	// do not add a child window that has already been added. One window
	// can only have one parent.
	for(int i=0; i<list.size(); i++) {
	    // A child keeps the first parent and type it was given, and a later call for the same
	    // child is ignored even with a different parent or type.
	    if(list.get(i).child.window == child) {
		return;
	    }
	}

	NamedWindow namedParent = new NamedWindow(parent, parentName);
	NamedWindow namedChild = new NamedWindow(child, childName);
	// add skips windows already registered, so a parent shared by several children gets only one
	// listener.
	add(namedParent);
	add(namedChild);
	// The pair starts pegged with the given type, but nothing is moved until a move or resize
	// event arrives.
	list.add(new PeggedWindowPair(namedParent, namedChild, type));
    }

    /** peg the child to the parent using the frame titles as names, then let the
     * child snap to the nearest pegged position */
    public synchronized void addToPegList(JFrame parent, JFrame child) {    
	// PEG_RIGHT_TOP is only the starting type. childMoved below replaces it with whatever type the
	// current positions match, or unpegs the pair if none is within delta.
	addToPegList(parent, parent.getTitle(),
		       child, child.getTitle(), PegWindowManager.PEG_RIGHT_TOP);
	for(int i=0; i<list.size(); i++) {
	    if(list.get(i).child.window == child) {
		// childMoved keeps whatever relative position the child
		// is already close to, rather than forcing one position
		list.get(i).childMoved();
	    }
	    
	}
    }
    
    public synchronized void showList() {
	System.out.println("List has size " + list.size());
	for(int i=0; i<list.size(); i++) {
	    System.out.println("    " + list.get(i).parent.name + ":" + list.get(i).child.name);
	}
    }
    
    /** remove a child from the PegList */
    public synchronized void removeChild(Window child) {
	// Only the first pair with this child is removed, and both windows stay in the windows list
	// with their listeners attached.
	for(int i=0; i<list.size(); i++) {
	    if(list.get(i).child.window == child) {
		list.remove(i);
		return;
	    }
	}
    }

    /** add a window to the collection of all windows.  This collection is a list of 
	some of the windows that are currently on the screen. */
    private void add(NamedWindow window) {
	for(int i=0; i<windows.size(); i++) {
	    if(windows.get(i).window == window.window) {
		return;
	    }
	}
	windows.add(window);

	// someone needs to listen for changes of location and size
	// on any window.  This component listener will then determine
	// if the component is a parent or a child.
	window.window.addComponentListener
	    (new PegComponentListener(window));
    }

    /** for the two given rectangles determine the squared distance between the
     *  corresponding points of parent and child for the given peg type, or -1 if
     *  the type is unknown */
    private static int getPeggedDistance(Rectangle parentBounds, Rectangle childBounds, int type) {
	// Each branch measures between the parent point and the child point that coincide when the
	// child sits exactly at that position. For right-top that is the parent's top-right corner
	// against the child's top-left corner.
	if(type==PEG_RIGHT_TOP) {
	    return dist2(parentBounds.x + parentBounds.width, parentBounds.y,
			 childBounds.x, childBounds.y);
	}
	else if(type==PEG_BOTTOM_LEFT) {
	    return dist2(parentBounds.x, parentBounds.y + parentBounds.height,
			 childBounds.x, childBounds.y);
	}
	else if(type==PEG_TOP_LEFT) {
	    return dist2(parentBounds.x, parentBounds.y,
			 childBounds.x, childBounds.y + childBounds.height);
	}
	else if(type==PEG_LEFT_TOP) {
	    return dist2(parentBounds.x, parentBounds.y,
			 childBounds.x + childBounds.width, childBounds.y);
	}
	else if(type==PEG_RIGHT_BOTTOM) {
	    return dist2(parentBounds.x + parentBounds.width, parentBounds.y + parentBounds.height,
			 childBounds.x, childBounds.y + childBounds.height);
	}
	else if(type==PEG_BOTTOM_RIGHT) {
	    return dist2(parentBounds.x + parentBounds.width, parentBounds.y + parentBounds.height,
			 childBounds.x + childBounds.width, childBounds.y);
	}
	else if(type==PEG_TOP_RIGHT) {
	    return dist2(parentBounds.x + parentBounds.width, parentBounds.y,
			 childBounds.x + childBounds.width, childBounds.y + childBounds.height);
	}
	else if(type==PEG_LEFT_BOTTOM) {
	    return dist2(parentBounds.x, parentBounds.y + parentBounds.height,
			 childBounds.x + childBounds.width, childBounds.y + childBounds.height);
	}
	else if(type==PEG_RIGHT_MIDDLE) {
	    // The middle types center the child on the shared edge. For example, a parent height of
	    // 400 and a child height of 100 put the child's top 150 pixels below the parent's top. The
	    // integer division drops any odd pixel.
	    return dist2(parentBounds.x + parentBounds.width,
			 parentBounds.y + (parentBounds.height - childBounds.height)/2,
			 childBounds.x, childBounds.y);
	}
	else if(type==PEG_BOTTOM_MIDDLE) {
	    return dist2(parentBounds.x + (parentBounds.width - childBounds.width)/2, 
			 parentBounds.y + parentBounds.height,
			 childBounds.x, childBounds.y);
	}
	else if(type==PEG_TOP_MIDDLE) {
	    return dist2(parentBounds.x + (parentBounds.width - childBounds.width)/2, 
			 parentBounds.y,
			 childBounds.x, childBounds.y + childBounds.height);
	}
	else if(type==PEG_LEFT_MIDDLE) {
	    return dist2(parentBounds.x ,
			 parentBounds.y + (parentBounds.height - childBounds.height)/2,
			 childBounds.x + childBounds.width, childBounds.y);
	}
	else if(type==PEG_UPPER_LEFT_CORNER) {
	    return dist2(parentBounds.x, parentBounds.y,
			 childBounds.x + childBounds.width, childBounds.y + childBounds.height);
	}
	else if(type==PEG_UPPER_RIGHT_CORNER) {
	    return dist2(parentBounds.x + parentBounds.width, parentBounds.y,
			 childBounds.x, childBounds.y + childBounds.height);
	}
	else if(type==PEG_LOWER_LEFT_CORNER) {
	    return dist2(parentBounds.x, parentBounds.y + parentBounds.height,
			 childBounds.x + childBounds.width, childBounds.y);
	}
	else if(type==PEG_LOWER_RIGHT_CORNER) {
	    return dist2(parentBounds.x + parentBounds.width, parentBounds.y + parentBounds.height,
			 childBounds.x, childBounds.y);
	}
	else return -1;
    }
    
    private static boolean isPegged(Rectangle parentBounds, Rectangle childBounds, int type) {
	int dist2 = getPeggedDistance(parentBounds, childBounds, type);
	if(dist2 <= delta ) return true;
	else return false;
    }
    
    public String toString() {
	return "PegWindowManager with number of pairs: " + list.size() + ", and number of windows: "
	    + windows.size();
    }
    
    /** a window together with its display name */
    private class NamedWindow {   
	public final Window window;
	public final String name;	
	
	public NamedWindow(Window window, String name) {
	    this.window = window;
	    this.name = name;
	}
    }
    
    /** a pair of a parent and a child window */
    private class PeggedWindowPair {    
	public final NamedWindow parent;
	public final NamedWindow child;
	private int pegType;
	private boolean pegged;

	public PeggedWindowPair(NamedWindow parent, NamedWindow child, int type) {
	    this.parent = parent;
	    this.child = child;
	    pegType = type;
	    pegged = true; //assume if it is on the list then it should be pegged!
	}

	/** when the child window is moved it may become pegged.  This method
	 *  determines if it is pegged.  If so then it remembers the peg type
	 *  and snaps the child to the exact pegged position. */
	public void childMoved() {  //check for what type of peg this is
	    Rectangle childBounds = child.window.getBounds();
	    Rectangle parentBounds = parent.window.getBounds();

	    // findPeggedType returns the lowest-numbered matching type.
	    int newPeggedType = findPeggedType(parentBounds, childBounds);
	    if(newPeggedType >=0) {
		pegged = true;
	    }
	    else pegged = false;

	    // If no type is within delta the pair is unpegged, so later parent moves and resizes leave
	    // the child where it is.
	    if(newPeggedType<0) return;
	    // remember what the relative position between the parent
	    // and the child is, so that when one of them moves we can
	    // keep that position
	    pegType = newPeggedType;

	    final int peggedDist2 = getPeggedDistance(parentBounds,childBounds,pegType);
	    // Returning when the distance is already zero ends the cycle started by the setLocation
	    // below. The snap fires componentMoved again, and that second call finds distance 0 and
	    // stops here.
	    if(peggedDist2 == 0) return;
	    
	    // else move the windows close together 	     
	    // note--the PegComponentListener automatically gets
	    // called when a window is moved.  This causes the
	    // PeggedWindowPair to get a childMoved or parentMoved
	    // call (e.g. here).  So if you call setLocation
	    // you will cause another componentMoved call.
	    // Make sure that if you do call setLocation you
	    // do not cause an infinite recursion cycle!
	    child.window.setLocation(getPeggedPosition());
	}

	/** when the parent is moved, move the child to the previously
	 * selected peggedType location. */
	public void parentMoved() {	    
	    // if the two windows are not already pegged then
	    // do not move them!
	    if(pegged == false) return;
	    // getPeggedPosition returns null only for a type outside 0 to MAX_PEG_TYPE.
	    Point p = getPeggedPosition();
	    if(p != null) child.window.setLocation(p);
	}
	
	/** when the parent is resized, move the child to the previously
	 * selected peggedType location.  This is not exactly correct since
	 * the parent may be resized right-bottom (for example) while the
	 * child was previously pegged to the left-top */
	public void parentResized() {
	    if(pegged == false) return;
	    Point p = getPeggedPosition();
	    if(p != null) child.window.setLocation(p);
	}
	
	/** when the child is resized, move it back to the previously
	 * selected peggedType location. */
	public void childResized() {
	    if(pegged == false) return;
	    Point p = getPeggedPosition();
	    if(p != null) child.window.setLocation(p);
	}
	
	/** compute the location of the child's top-left corner for the current
	 * peg type, or null if the peg type is unknown. */
	private Point getPeggedPosition() {
	    // Bounds are read fresh on every call, so the types that place the child above or to the
	    // left use the child's current size after a resize.
	    Rectangle parentBounds = parent.window.getBounds();
	    Rectangle childBounds = child.window.getBounds();
	    
	    if(pegType==PEG_RIGHT_TOP) {
		return new Point(parentBounds.x + parentBounds.width,parentBounds.y);
	    }
	    else if(pegType==PEG_BOTTOM_LEFT) {
		return new Point(parentBounds.x ,parentBounds.y + parentBounds.height);
	    }
	    else if(pegType==PEG_TOP_LEFT) {
		return new Point(parentBounds.x, 
				 parentBounds.y - childBounds.height);
	    }
	    else if(pegType==PEG_LEFT_TOP) { 
		return new Point(parentBounds.x - childBounds.width, parentBounds.y);
	    }
	    else if(pegType==PEG_RIGHT_BOTTOM) {
		return new Point(parentBounds.x + parentBounds.width,
				 parentBounds.y + parentBounds.height - childBounds.height);
	    }
	    else if(pegType==PEG_BOTTOM_RIGHT) {
		return new Point(parentBounds.x + parentBounds.width - childBounds.width,
				 parentBounds.y + parentBounds.height);
	    }
	    else if(pegType==PEG_TOP_RIGHT) {
		return new Point(parentBounds.x + parentBounds.width - childBounds.width,
				 parentBounds.y - childBounds.height);
	    }
	    else if(pegType==PEG_LEFT_BOTTOM) { 
		return new Point(parentBounds.x - childBounds.width,
				 parentBounds.y + parentBounds.height - childBounds.height);
	    }
	    else if(pegType==PEG_RIGHT_MIDDLE) {
		return new Point(parentBounds.x + parentBounds.width,
				 parentBounds.y + (parentBounds.height - childBounds.height)/2);
	    }
	    else if(pegType==PEG_BOTTOM_MIDDLE) {
		return new Point(parentBounds.x + (parentBounds.width - childBounds.width)/2,
				 parentBounds.y + parentBounds.height);
	    }
	    else if(pegType==PEG_TOP_MIDDLE) {
		return new Point(parentBounds.x + (parentBounds.width - childBounds.width)/2,
				 parentBounds.y - childBounds.height);
	    }
	    else if(pegType==PEG_LEFT_MIDDLE) { 
		return new Point(parentBounds.x - childBounds.width, 
				 parentBounds.y + (parentBounds.height - childBounds.height)/2);
	    }
	    else if(pegType==PEG_UPPER_LEFT_CORNER) {
		return new Point(parentBounds.x - childBounds.width,
				 parentBounds.y - childBounds.height);
	    }
	    else if(pegType==PEG_UPPER_RIGHT_CORNER) {
		return new Point(parentBounds.x + parentBounds.width,
				 parentBounds.y - childBounds.height);
	    }
	    else if(pegType==PEG_LOWER_LEFT_CORNER) {
		return new Point(parentBounds.x - childBounds.width, 
				 parentBounds.y + parentBounds.height);
	    }
	    else if(pegType==PEG_LOWER_RIGHT_CORNER) {
		return new Point(parentBounds.x + parentBounds.width, 
				 parentBounds.y + parentBounds.height);
	    }
	    else return null;

	}

	/**
	 * Types are tried in numeric order, so the lowest one wins when several match. A child as tall
	 * as its parent, placed to the parent's right, matches right-top (0), right-bottom (4) and
	 * right-middle (8); right-top is kept.
	 */
	private int findPeggedType(Rectangle parentBounds, Rectangle childBounds) {
	    for(int i=0; i<=MAX_PEG_TYPE; i++) {
		if(isPegged(parentBounds, childBounds,i)) {
		    return i;
		}
	    }
	    return -1;
	}
    }
  
    /** listen to movements and resizing of windows.  If a change to
     * location or size is detected then the list of parents and
     * children is checked to see if a move needs to be executed.
     */
    private class PegComponentListener implements ComponentListener {
	private NamedWindow window;

	public PegComponentListener(NamedWindow window) {
	    this.window = window;
	}
        
	public void componentHidden(ComponentEvent event) { 
	    // do nothing   
	}
	
	/** move the child to its pegged location depending
	 * on how it was previously pegged to the parent. */
	public void componentMoved(ComponentEvent event) {
	    // determine if this is a child.  Once this window IS a child
	    // and once it has a peggedType relationship to its parent then
	    // this call to componentMoved will keep that relationship.

	    // determine if this guy is a child
	    for(int i=0; i<list.size(); i++) {
		// Stopping at the first match fits the rule that a child has one parent.
		if(list.get(i).child.window == window.window) {
		    list.get(i).childMoved(); //make sure child is following parent
		    break;
		}
	    }

	    // determine if this guy is a parent
	    for(int i=0; i<list.size(); i++) {
		// There is no break here because a parent may have several children, and each of them is
		// moved.
		if(list.get(i).parent.window == window.window) {
		    list.get(i).parentMoved();
		}
	    }
	}
        
	public void componentResized(ComponentEvent event) {
	    // determine if this guy is a child.  If so the only thing you need to do
	    // is to make sure that his parent still has him in a pegged position
	    for(int i=0; i<list.size(); i++) {
		// Stopping at the first match fits the rule that a child has one parent; a window that is
		// also a parent still has its children repositioned below.
		if(list.get(i).child.window == window.window) {
		    list.get(i).childResized();
		    break;
		}
	    }

	    // determine if this guy is a parent.  If so then we need to
	    // move the child so that he is still pegged.
	    for(int i=0; i<list.size(); i++) {
		if(list.get(i).parent.window == window.window) {
		    list.get(i).parentResized();
		}
	    }
	}
	
	public void componentShown(ComponentEvent event) {
	    // do nothing
	}
    }
}
