/*
 * Checks UIViolationDetector against a small OWL tree, building WordNet first for similarity
 * scoring: a view is matched to an ontology node by its name or label, and the result is EXPLICIT,
 * IMPLICIT or null depending on which policy phrases cover that node. Raising the threshold from
 * 0.8 to 0.9 turns a name-only match into no result.
 */
package edu.solrovex.cs.privacy.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import edu.solrovex.cs.privacy.violation.ViolationType;
import edu.solrovex.cs.privacy.violation.relations.OntologyNode;
import edu.solrovex.cs.queryExtend.TestWordNet;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UIViolationDetectorTest
{
	@Test
	void flagsViewsWhosePhraseThePolicyLeavesOut(@TempDir Path dir) throws Exception
	{
		TestWordNet.build();
		Path owl = dir.resolve("health.owl");
		// The tree has health_information as its root, weight and vital_sign below it, heart_rate
		// below vital_sign, and pulse as an equivalent class of heart_rate.
		Files.writeString(owl, "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'"
				+ " xmlns:rdfs='http://www.w3.org/2000/01/rdf-schema#' xmlns:owl='http://www.w3.org/2002/07/owl#'>"
				+ "<owl:Class rdf:about='#health_information'/>"
				+ "<owl:Class rdf:about='#weight'><rdfs:subClassOf rdf:resource='#health_information'/></owl:Class>"
				+ "<owl:Class rdf:about='#vital_sign'><rdfs:subClassOf rdf:resource='#health_information'/></owl:Class>"
				+ "<owl:Class rdf:about='#heart_rate'><rdfs:subClassOf rdf:resource='#vital_sign'/>"
				+ "<owl:equivalentClass rdf:resource='#pulse'/></owl:Class></rdf:RDF>");
		OntologyNode ont = OntologyNode.createTree(owl.toString());
		UIViolationDetector vd = new UIViolationDetector();
		vd.reconfig(MappingTypes.NodeMap, SimTypes.Exact, 0.8);

		// Only the label matches, as a synonym (owl:equivalentClass) of heart rate.
		assertEquals(ViolationType.EXPLICIT, vd.detect(context("page", "pulse"), ont, Set.of("weight"), "a.html").getType());
		// Here the policy names vital sign, the parent of heart_rate, rather than heart_rate
		// itself, and the expected type is IMPLICIT.
		assertEquals(ViolationType.IMPLICIT, vd.detect(context("heart_rate_view", "pulse"), ont, Set.of("vital sign"), "a.html").getType());
		// Name and policy both say weight, so no violation is returned.
		assertNull(vd.detect(context("weight", "body"), ont, Set.of("weight"), "a.html"));
		// At threshold 0.8 the view name alone maps to heart_rate, which the policy's only phrase,
		// weight, does not cover.
		assertEquals(ViolationType.EXPLICIT, vd.detect(context("heart_rate_view", "body"), ont, Set.of("weight"), "a.html").getType());
		vd.reconfig(MappingTypes.NodeMap, SimTypes.Exact, 0.9);
		// "heart rate view" shares two of its three words with "heart rate": 2/sqrt(6) = 0.82.
		assertNull(vd.detect(context("heart_rate_view", "body"), ont, Set.of("weight"), "a.html"));
	}

	private static UIContext context(String viewId, String label)
	{
		UIContext uic = new UIContext();
		uic.setViewName(viewId);
		uic.setViewLabel(label);
		return uic;
	}
}
