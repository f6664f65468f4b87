/*
 * Checks that OntologyNode.createTree throws MultiOrNoRootException for an OWL file with two
 * roots: health and finance declare no superclass, while weight sits under health.
 */
package edu.solrovex.cs.privacy.violation.relations;

import static org.junit.jupiter.api.Assertions.assertThrows;

import edu.solrovex.cs.privacy.violation.MultiOrNoRootException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OntologyNodeTest
{
	@Test
	void refusesAnOntologyWithTwoRoots(@TempDir Path dir) throws Exception
	{
		Path owl = dir.resolve("two-roots.owl");
		Files.writeString(owl, "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'"
				+ " xmlns:rdfs='http://www.w3.org/2000/01/rdf-schema#' xmlns:owl='http://www.w3.org/2002/07/owl#'>"
				+ "<owl:Class rdf:about='#health'/><owl:Class rdf:about='#finance'/>"
				+ "<owl:Class rdf:about='#weight'><rdfs:subClassOf rdf:resource='#health'/></owl:Class></rdf:RDF>");
		// The exception is thrown by createTree itself, so no tree is produced for such a file.
		assertThrows(MultiOrNoRootException.class, () -> OntologyNode.createTree(owl.toString()));
	}
}
