/*
 * Parses text into a list of query descriptors, one per non-empty line, using
 * QueryDescriptor.makeFromStringNew. Lines it cannot parse are kept as numbered error entries, and
 * input with no queries at all also counts as an error. Callers check getSuccess, then read the
 * list or the errors. showQueryListErrors opens a window listing the errors, and its Dismiss
 * button closes that window through actionPerformed.
 */
package edu.solrovex.cs.classque.common;

import edu.solrovex.cs.classque.common.query.QueryDescriptor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class PreparedQueryList implements ActionListener { // An imported list of queries
	
	private ArrayList<QueryDescriptor> list;
	private ArrayList<String> errors;
	
	private JFrame         frame;
	
	public PreparedQueryList(String js) {
		StringTokenizer stk = new StringTokenizer(js, "\n\r");
		int line=0;
		list = new ArrayList<QueryDescriptor>();
		errors = new ArrayList<String>();
		while (stk.hasMoreTokens()) {
			line++;
		    String q = stk.nextToken();
		    QueryDescriptor info = QueryDescriptor.makeFromStringNew(q);
		    if (info!=null) list.add(info);
		    else {
		    	// A null descriptor marks a bad line; each entry ends in a newline so
		    	// getErrorString can join entries directly.
		    	errors.add(""+line+": "+q+"\n");
		    }
		}
		// Blank input would otherwise look successful, so it is recorded as an error.
		if (errors.size()==0 && list.size() == 0) {
			errors.add("No queries found\n");
		}
	}
	
	public ArrayList<QueryDescriptor> getList() {
		return list;
	}
	
	/**
	 * True only when every line parsed and at least one query was found.
	 */
	public boolean getSuccess() {
		if(errors.size() ==0) return true;
		else return false;
	}
	
	public ArrayList<String> getErrors() {
		return errors;
	}
	
	public String getErrorString() {
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<errors.size(); i++) sb.append(errors.get(i));
		return sb.toString();
	}
	
	/**
	 * Stores the frame that actionPerformed later disposes; a second call replaces the stored
	 * frame.
	 */
	public void showQueryListErrors(String fileName, Component com) { 
		frame = new JFrame("Errors in Query File");
		ClassqueSwingUtility.setStandardFrameIcon(frame);
		frame.setLayout(new BorderLayout());
		
		// bottom
		JButton Q = new MyJButton("Dismiss");
		Q.addActionListener(this);
		frame.add("South",Q);
		
		// top
		JLabel title = new JLabel(" file: " + fileName);
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new GridLayout(2,1));
		topPanel.add(title);

		JPanel infoPanel = new JPanel();
		topPanel.add(infoPanel);
		infoPanel.setLayout(new GridLayout(1,2));
		JLabel errorLabel = new JLabel(" Errors: " + errors.size());
		infoPanel.add(errorLabel);
		JLabel okLabel = new JLabel("Queries: " + list.size() + " ", JLabel.RIGHT);
		infoPanel.add(okLabel);
		
		frame.add("North",topPanel);
		
		// scrolling text
		int lines = errors.size();
		// Height follows the error count but stops at 30 rows; the scroll pane shows the rest.
		if (lines>30) lines = 30;
		JTextArea txf = new JTextArea(lines, 40);
		JScrollPane txfsc = new JScrollPane(txf);
		frame.add("Center",txfsc);

		// fill text
		String s = getErrorString();
		// Drops the last entry's newline so the text area does not end with an empty line.
		if(s.endsWith("\n") ) {
		    s = s.substring(0, s.length()-1);
		}
		txf.setText(s);
		frame.pack();
		if (com != null) frame.setLocation( ClassqueSwingUtility.getAbsoluteLocation(com) );
		frame.setVisible(true);
	}
	
	public void actionPerformed(ActionEvent event) {
		frame.dispose();	  
	}

}
