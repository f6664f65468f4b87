package edu.solrovex.cs.privacy.violation.relations;

/**
 * One edge read from the ontology: head relates to tail (for a subclass link, head is the
 * subclass and tail its superclass).
 */
public class Relation {
	private String head;
	private String tail;

	public Relation(String head, String tail) {
		this.head = head;
		this.tail = tail;
	}

	public String getHead() {
		return head;
	}

	public String getTail() {
		return tail;
	}
}
