/*
 * Relation subtype that forwards its head and tail strings to Relation's constructor.
 */
package edu.solrovex.cs.privacy.violation.relations;

public class SubClassRelation extends Relation{

	public SubClassRelation(String head, String tail) {
		super(head,tail);
	}

}
