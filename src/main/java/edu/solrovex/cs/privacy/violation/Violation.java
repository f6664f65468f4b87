package edu.solrovex.cs.privacy.violation;

import java.util.Set;

/**
 * One detected violation: the app and view it was found in, its type, and the phrases that
 * explain the verdict.
 */
public class Violation {
	private String appName;
	private String viewName;
	private ViolationType type;
	private Set<String> current;
	private Set<String> ancesters;

	public Violation(String appName, String viewName, ViolationType type, Set<String> current, Set<String> ancesters) {
		this.appName = appName;
		this.viewName = viewName;
		this.type = type;
		this.current = current;
		this.ancesters = ancesters;
	}

	public ViolationType getType() {
		return type;
	}
}
