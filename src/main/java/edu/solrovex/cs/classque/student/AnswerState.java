package edu.solrovex.cs.classque.student;

import edu.solrovex.cs.classque.common.MyJTextArea;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 *	Contains the state of a questionnaire. Used for storing
 *	the state of checkboxes and radio buttons, or possibly
 *	other things in the future.  Can store to avoid the need
 *	for lots of separate checkbox variables.
 *
 */
public class AnswerState {
	/**
	 * Holds exactly one entry per component, in the components' order. setComponents pairs entries
	 * and components by position, so every component must add an entry.
	 */
	private ArrayList<AnswerStateAnswer> list;
	public final int serialNumber;
	
	/**
	 *	Constructor
	 */
	public AnswerState(int sn) {
		serialNumber = sn;
		list = new ArrayList<AnswerStateAnswer>();
	}
	
	/**
	 *	Static method to make an AnswerState from a collection of components.
	 *
	 */
	static public AnswerState makeFromComponents(int sn,ArrayList<JComponent> components) {
		AnswerState newState = new AnswerState(sn);
		// Each call adds one entry, including placeholders for unknown components. That keeps
		// index i of the list matching index i of components.
		for(int i = 0;i < components.size();++i) newState.addFromComponent(components.get(i));
		return newState;
	}
	
	/**
	 *	Sets the state of a group of components to what is stored here.
	 *
	 */
	public void setComponents(ArrayList<JComponent> components) {
		// A size mismatch means the stored answers cannot line up with these components, so
		// nothing is restored rather than restoring into the wrong components.
		if(components.size() != list.size()) return;
		for(int i = 0;i < list.size();++i)
			setComponentFromAnswer(components.get(i),list.get(i));

	}
	
	/**
	 *	Sets the state of a component to what is stored in an AnswerStateAnswer:
	 *
	 */
	static private void setComponentFromAnswer(JComponent component,AnswerStateAnswer answer) {
		// Components of other types are left unchanged, and their placeholder entry is skipped.
		if(component instanceof JCheckBox) {
			JCheckBox box = (JCheckBox) component;
			box.setSelected(answer.state);
		}	else if(component instanceof JRadioButton) {
			JRadioButton but = (JRadioButton) component;
			but.setSelected(answer.state);
		}	else if(component instanceof JScrollPane) {
			JScrollPane pane = (JScrollPane) component;
			JViewport vp = pane.getViewport();
			Component ta = vp.getView();
			// A scroll pane whose view is not a MyJTextArea is left as is; when saved, it was
			// given a false placeholder.
			if(!(ta instanceof MyJTextArea)) return;
			MyJTextArea jta = (MyJTextArea) ta;
			jta.setAreaText(answer.str);
		}
	}
	
	/**
	 *	Adds a new answer from a component
	 */
	private void addFromComponent(JComponent component) {
		if(component instanceof JCheckBox) {
			JCheckBox box = (JCheckBox) component;
			addAnswerBoolean(box.isSelected());
		}	else if(component instanceof JRadioButton) {
			JRadioButton but = (JRadioButton) component;
			addAnswerBoolean(but.isSelected());
		}	else if(component instanceof JScrollPane) {
			JScrollPane pane = (JScrollPane) component;
			JViewport vp = pane.getViewport();
			Component ta = vp.getView();
			// A placeholder still adds one entry, so later components keep their positions.
			if(!(ta instanceof MyJTextArea)) {
				addAnswerBoolean(false);
				return;
			}
			MyJTextArea jta = (MyJTextArea) ta;
			String text = jta.getAreaText();
			addAnswerString(text);
		}	else
			// if there are other kinds of components, there must be a
			// placeholder entry for them or the accounting gets messed
			// up
			addAnswerBoolean(false);
	}
	
	/**
	 *	Adds a text response
	 */
	public void addAnswerString(String s) {
		AnswerStateAnswer answer = new AnswerStateAnswer();
		answer.str = s;
		list.add(answer);
	}
	
	/**
	 *	Adds a boolean (checkbox/radiobutton) response
	 */
	public void addAnswerBoolean(boolean state) {
		AnswerStateAnswer answer = new AnswerStateAnswer();
		answer.state = state;
		list.add(answer);
	}
	
	/**
	 *	Class that holds an answer's state.  Only one of the two
	 *	(string or boolean) is used at one time, depending on the
	 *	type of component it's holding the state of
	 */
	private class AnswerStateAnswer {
		/**
		 * Unused fields keep these defaults: a text answer has state false, and a boolean answer
		 * has str "".
		 */
		public String str = "";
		public boolean state = false;
		
		/**
		 *	Get a string representation for testing
		 *
		 */
		public String toString() {
			return "str="+str+", state="+state;
		}
	}
}
