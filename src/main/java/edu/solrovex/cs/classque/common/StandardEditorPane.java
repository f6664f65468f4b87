/*
 * Read-only HTML pane on the standard background; its links go to a PromptHyperlinkListener. With
 * useScrollPaneWidth set, its preferred, minimum and maximum widths all follow an enclosing width
 * component. That component is the one passed to setWidthComponent, or else the nearest
 * JScrollPane ancestor. The pane also listens to its window's resizes so it lays out again when
 * that width changes.
 */
package edu.solrovex.cs.classque.common;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

public class StandardEditorPane extends JEditorPane implements ClassqueSwingValues, ComponentListener
{
	private boolean useScrollPaneWidth = false;
	private Window window = null;
	private Component widthComponent = null;

	public StandardEditorPane(Component comp)
	{
		this(comp,false);
	}

	public StandardEditorPane(Component comp, boolean useScrollPaneWidth)
	{
		super("text/html","");

		this.useScrollPaneWidth = useScrollPaneWidth;
		
		setBackground(standardBackground);
		setEditable(false);

		addHyperlinkListener(new PromptHyperlinkListener(comp));
	}

		/**
		 * Any exception from setText is ignored.
		 */
		public void trySettingText(String s)
		{
			try
			{
				setText(s);
			}
			catch ( Exception e )
			{
			}
		}

	public void setWidthComponent(Component comp)
	{
		this.widthComponent = comp;
	}

	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	/**
	 * Suppose the pane sits at absolute x 110 inside a scroll pane at x 100: widthDelta is 2*10+2
	 * = 22, so a scroll pane 400 wide gives width 378. A delta below 5 is raised to 5. The height
	 * stays as the superclass computes it.
	 */
	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		if ( ! useScrollPaneWidth )
			return d;

		if ( widthComponent == null )
			widthComponent = findScrollPane();

		if ( widthComponent == null )
			return d;

		// The window is looked up until one is found, and the listener is added to it only once.
		if ( window == null )
		{
			window = findParentWindow();
			if ( window == null ) { } else
				window.addComponentListener(this);
		}

		int widthDelta = 2*(ClassqueSwingUtility.getAbsoluteLocation(this).x - ClassqueSwingUtility.getAbsoluteLocation(widthComponent).x) + 2;
		if ( widthDelta < 5 )
			widthDelta = 5;

		d.width = widthComponent.getWidth() - widthDelta;

		// fall back when the width component has no usable width yet
		if ( d.width <= 0 )
			d.width = widthDelta;

		return d;
	}
	public Dimension getMaximumSize()
	{
		return getPreferredSize();
	}

	private Component findScrollPane()
	{
		Component parent;
		parent = getParent();
		while ( parent != null )
		{
			if ( parent instanceof JScrollPane )
				return parent;
			parent = parent.getParent();
		}
		return null;
	}
	private Window findParentWindow()
	{
		Component parent;
		parent = getParent();
		while ( parent != null )
		{
			if ( parent instanceof Window )
				return (Window) parent;
			parent = parent.getParent();
		}
		return null;
	}

	//////////////////////////////
	// ComponentListener methods
	//
	public void componentHidden(ComponentEvent event)
	{
	}
	public void componentMoved(ComponentEvent event)
	{
	}
	/**
	 * Invalidates the chain so that validating the window asks getPreferredSize again against the
	 * new width.
	 */
	public void componentResized(ComponentEvent event)
	{
		widthComponent.invalidate();
		invalidate();
		window.invalidate();
		window.validate();
		window.repaint();
	}
	public void componentShown(ComponentEvent event)
	{
	}
}
