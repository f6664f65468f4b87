package edu.solrovex.cs.classque.common;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.JFrame;

/** A frame that registers itself in a list of frames and listens
 * for right mouse button presses and releases on itself.
 */
public class PeggableFrame extends JFrame {
    private JFrame me;
    /**
     * Frames are appended in construction order and nothing here removes them, so findFrame
     * returns the earliest-created frame containing the point when frames overlap.
     */
    private static ArrayList<PeggableFrame> frameList = new ArrayList<PeggableFrame>();

    public PeggableFrame(String s){
	super(s);
	ClassqueSwingUtility.setStandardFrameIcon(this);
	me = this;
	addMouseListener(new RightClickListener());
	addFrameToList(this);
    }

    /** new frames go at the end of the list */
    private synchronized static void addFrameToList(PeggableFrame frame) {
	frameList.add(frame);
    }

    /** return the first registered frame that this point falls within */
    private synchronized static PeggableFrame findFrame(int x, int y) {
	for(int i=0; i<frameList.size(); i++) {
	    if(frameList.get(i).getBounds().contains(x,y)) {
		return frameList.get(i);
	    }
	}
	return null;
    }

    private class RightClickListener implements MouseListener {
	    public void mouseClicked(MouseEvent event) {}
	    public void mouseEntered(MouseEvent event) {}
	    public void mouseExited(MouseEvent event) {}
	  
	    public void mousePressed(MouseEvent mouseEvent) {
		PegWindowManager manager = PegWindowManager.getManager();
		if(manager == null) return;
		if(PegWindowManager.enabled==false) return;
		// Presses without the third (right) button are ignored. So are presses that arrive before
		// a PegWindowManager exists or while pegging is disabled.
		if((mouseEvent.getModifiers() & InputEvent.BUTTON3_MASK) != InputEvent.BUTTON3_MASK)  return;
	    }
	    
	    public void mouseReleased(MouseEvent mouseEvent) {
		PegWindowManager manager = PegWindowManager.getManager();
		if(manager == null) return;
		if(PegWindowManager.enabled==false) return;
		if((mouseEvent.getModifiers() & InputEvent.BUTTON3_MASK) != InputEvent.BUTTON3_MASK)  return;

		int x = mouseEvent.getX();
		int y = mouseEvent.getY();
		// The event coordinates are relative to this frame, while findFrame compares against
		// screen bounds, so they are converted first.
		Point p = ClassqueSwingUtility.getAbsolutePosition(x,y,me);
		// p has absolute position on the screen

		findFrame(p.x,p.y);
	    }
    }
}
