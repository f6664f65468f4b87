/*
 * Holds one UI record from a context file: view name and label, ancestor phrases, activity, app,
 * record id, expected violation type and ontology kind. Name, label, ancestors and the activity
 * name pass through clean before storage, and setting the activity also appends its cleaned form
 * to the ancestor list.
 */
package edu.solrovex.cs.privacy.ui;

import edu.solrovex.cs.privacy.violation.ViolationType;

import java.util.ArrayList;
import java.util.List;

public class UIContext {
	private String viewName;
	private String viewLabel;
	private List<String> ancesters;
	private String actName;
	private String appName;
	private String vioID;
	private ViolationType ground;
	private String ontType;
	
	public UIContext(){
		ancesters = new ArrayList<>();
	}

	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = clean(viewName);
	}

	private String clean(String input) {
		// Removal matches substrings, not words: "identity" loses "id" and then "it", leaving
		// "enty".
		input = input.replace('_', ' ');
		input = input.replaceAll("information", "");
		input = input.replaceAll("data", "");
		input = input.replaceAll("content", "");
		input = input.replaceAll("id", "");
		input = input.replace("text", "");
		input = input.replace("it", "");
		// "your" is removed before "you" so it is not left behind as a stray "r".
		input = input.replace("your", "");
		input = input.replace("you", "");
		return input;
	}

	public String getViewLabel() {
		return viewLabel;
	}

	public void setViewLabel(String viewLabel) {
		this.viewLabel = clean(viewLabel);
	}

	public List<String> getAncesters() {
		return ancesters;
	}

	public void addAncester(String ancester) {
		ancesters.add(clean(ancester));
	}

	public String getActName() {
		return actName;
	}

	public void setActName(String actName) {
		// The raw name is kept in actName; only the ancestor entry is cleaned.
		this.actName = actName;
		ancesters.add(clean(this.actName));
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getVioID() {
		return vioID;
	}

	public void setVioID(String vioID) {
		this.vioID = vioID;
	}

	public ViolationType getGround() {
		return ground;
	}

	public void setGround(ViolationType ground) {
		this.ground = ground;
	}

	public String getOntType() {
		return ontType;
	}

	public void setOntType(String ontType) {
		this.ontType = ontType;
	}
	
}
