/*
 * Read-only window that shows the given text, either as HTML in a JEditorPane or as monospaced
 * plain text in a JTextArea. Both are scrollable with 10-pixel side margins. In HTML mode,
 * activated links scroll within the same document.
 */
package edu.solrovex.cs.classque.common;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class ShowDataFrame extends JFrame implements HyperlinkListener
{
	/**
	 * Only set and read through setForStudent and isForStudent; the frame itself does not act on
	 * it.
	 */
	private boolean studentFrame = false;
	private JEditorPane area;

	public ShowDataFrame(String title, String contents, boolean htmlFlag)
	{
		super(title);

		JScrollPane pane;
		if ( htmlFlag )
		{
			area = new JEditorPane("text/html", "");

			// Lets setText accept HTML that declares its own charset in a meta tag instead of
			// failing on it.
			area.getDocument().putProperty("IgnoreCharsetDirective", true);
			area.setText(contents);
			area.setCaretPosition(0);
			area.setEditable(false);
			area.addHyperlinkListener(this);

			pane = new JScrollPane(area);
			pane.setBorder(BorderFactory.createMatteBorder(0,10,0,10,area.getBackground()));
		}
		else
		{
			// Shadows the field, so area stays null for plain text; only the HTML branch registers
			// as link listener.
			JTextArea area;
			area = new JTextArea(20,20);
			Font font = new Font("Monospaced", Font.PLAIN, 12);
			area.setFont(font);
			area.setText(contents);
			area.setCaretPosition(0);
			area.setEditable(false);
			pane = new JScrollPane(area);
			pane.setBorder(BorderFactory.createMatteBorder(0,10,0,10,area.getBackground()));
		}

		add(pane);
	}

	public void setForStudent()
	{
		studentFrame = true;
	}
	public boolean isForStudent()
	{
		return studentFrame;
	}

	public void hyperlinkUpdate(HyperlinkEvent event)
	{
		if ( event.getEventType() == HyperlinkEvent.EventType.ACTIVATED )
		{
			System.out.println("got link: " + event.getDescription());
			// Drops the first character of the link description, so "#intro" scrolls to the anchor
			// named intro.
			area.scrollToReference(event.getDescription().substring(1));
		}
	}
}
