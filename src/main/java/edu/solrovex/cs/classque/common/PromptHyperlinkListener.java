package edu.solrovex.cs.classque.common;

import java.awt.Component;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/** opens each activated hyperlink in a new frame */
public class PromptHyperlinkListener implements HyperlinkListener {
    private Component parentComponent;

    /** when you create this listener, pass a component to it so that you know 
     * for the lifetime of this HyperlinkListener, what the parent component
     * was that wanted to show the links to its user.  New frames are placed
     * to the right of it.  If you do not want that, then pass null.
     */
    public PromptHyperlinkListener(Component comp) {
	parentComponent = comp;
    }

    public void hyperlinkUpdate(HyperlinkEvent event) {
	// Only activation opens a frame; ENTERED and EXITED hover events are ignored.
	if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
	    makeNewFrame(event.getURL());
	}
    }

    private void makeNewFrame(URL url) {
	    JEditorPane pane = null;
	    JFrame frame = new JFrame(url.toString());
	    // Each frame is disposed when the user closes it, since nothing here keeps a reference to
	    // it.
	    frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

	try {
	    // The URL constructor loads the page. If loading throws, the catch below returns and no
	    // frame is shown.
	    pane = new JEditorPane(url);
	    if(pane == null) {
		System.out.println("pane is null");
		return;
	    }
	    
	}
	catch(Exception e) {
	    System.out.println("Error displying " + url);
	    e.printStackTrace();
	    return;
	}

	frame.add(pane);
	pane.setEditable(false);
	frame.setSize(300,300);
	// The new frame's left edge is placed at the parent's right edge, with their top edges
	// aligned.
	if(parentComponent != null) 
	    frame.setLocation(parentComponent.getX() + parentComponent.getWidth(),
			      parentComponent.getY());
	frame.setVisible(true);
    }
}
