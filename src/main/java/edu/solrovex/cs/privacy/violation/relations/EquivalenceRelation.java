/*
 * Relation subtype whose constructor passes head and tail unchanged to Relation.
 */
package edu.solrovex.cs.privacy.violation.relations;

public class EquivalenceRelation extends Relation{

	public EquivalenceRelation(String head, String tail) {
		super(head, tail);
	}

}
