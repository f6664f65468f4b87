package edu.solrovex.cs.privacy.violation.relations;

import edu.solrovex.cs.privacy.ui.Config;
import edu.solrovex.cs.privacy.ui.WordSim;
import edu.solrovex.cs.privacy.violation.MultiOrNoRootException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One class of a privacy ontology: its phrase (the class name with "_" as spaces, lowercased),
 * the phrases of its equivalent classes as synonyms, and its super- and subclasses.
 */
public class OntologyNode {
	private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	private static final String RDFS = "http://www.w3.org/2000/01/rdf-schema#";
	private static final String OWL = "http://www.w3.org/2002/07/owl#";

	private String value;
	private Set<String> synonyms = new HashSet<>();
	private Set<OntologyNode> parents = new HashSet<>();
	private Set<OntologyNode> children = new HashSet<>();

	private OntologyNode(String value) {
		this.value = value;
	}

	/**
	 * Reads an OWL ontology in RDF/XML: the named classes, rdfs:subClassOf as SubClassRelation and
	 * owl:equivalentClass as EquivalenceRelation, whose classes become one node. Returns the only
	 * class without a superclass.
	 */
	public static OntologyNode createTree(String owlPath) throws IOException, MultiOrNoRootException {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			doc = factory.newDocumentBuilder().parse(new File(owlPath));
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(owlPath, e);
		}
		Set<String> classes = new LinkedHashSet<>();
		NodeList owlClasses = doc.getElementsByTagNameNS(OWL, "Class");
		for (int i = 0; i < owlClasses.getLength(); i++) {
			String name = name((Element) owlClasses.item(i));
			if (name != null)
				classes.add(name);
		}
		List<Relation> relations = new ArrayList<>();
		readRelations(doc.getElementsByTagNameNS(OWL, "equivalentClass"), classes, relations);
		readRelations(doc.getElementsByTagNameNS(RDFS, "subClassOf"), classes, relations);

		Map<String, String> same = new HashMap<>();
		for (Relation rel : relations) {
			if (rel instanceof EquivalenceRelation) {
				String head = find(same, rel.getHead()), tail = find(same, rel.getTail());
				if (!head.equals(tail))
					same.put(tail, head);
			}
		}
		Map<String, OntologyNode> nodes = new HashMap<>();
		for (String name : classes)
			if (!same.containsKey(name))
				nodes.put(name, new OntologyNode(phrase(name)));
		for (String name : same.keySet())
			nodes.get(find(same, name)).synonyms.add(phrase(name));
		for (Relation rel : relations) {
			if (rel instanceof SubClassRelation) {
				OntologyNode child = nodes.get(find(same, rel.getHead())), parent = nodes.get(find(same, rel.getTail()));
				if (child != parent) {
					child.parents.add(parent);
					parent.children.add(child);
				}
			}
		}
		List<OntologyNode> roots = new ArrayList<>();
		for (OntologyNode node : nodes.values())
			if (node.parents.isEmpty())
				roots.add(node);
		if (roots.size() != 1)
			throw new MultiOrNoRootException(owlPath + " has " + roots.size() + " root classes, not one");
		return roots.get(0);
	}

	private static void readRelations(NodeList links, Set<String> classes, List<Relation> relations) {
		for (int i = 0; i < links.getLength(); i++) {
			Element link = (Element) links.item(i);
			String head = name((Element) link.getParentNode());
			String resource = link.getAttributeNS(RDF, "resource");
			// Links to anonymous classes (restrictions) and to owl:Thing name no parent.
			if (head == null || resource.isEmpty() || resource.equals(OWL + "Thing"))
				continue;
			String tail = local(resource);
			classes.add(head);
			classes.add(tail);
			if (link.getLocalName().equals("subClassOf"))
				relations.add(new SubClassRelation(head, tail));
			else
				relations.add(new EquivalenceRelation(head, tail));
		}
	}

	private static String name(Element element) {
		String iri = element.getAttributeNS(RDF, "about");
		if (iri.isEmpty())
			iri = element.getAttributeNS(RDF, "ID");
		return iri.isEmpty() ? null : local(iri);
	}

	private static String local(String iri) {
		return iri.substring(Math.max(iri.lastIndexOf('#'), iri.lastIndexOf('/')) + 1);
	}

	private static String phrase(String name) {
		return name.replace('_', ' ').toLowerCase();
	}

	private static String find(Map<String, String> same, String name) {
		while (same.containsKey(name))
			name = same.get(name);
		return name;
	}

	public String getValue() {
		return value;
	}

	public Set<String> getSynonyms() {
		return synonyms;
	}

	/**
	 * Phrases (with synonyms) of all subclasses below this node, or only of the direct ones, and
	 * of this node if includeSelf.
	 */
	public Set<String> getSubPhrases(boolean includeSelf, boolean directOnly) {
		return phrases(includeSelf, directOnly, true);
	}

	/**
	 * Phrases (with synonyms) of all superclasses above this node, or only of the direct ones, and
	 * of this node if includeSelf.
	 */
	public Set<String> getSuperPhrases(boolean includeSelf, boolean directOnly) {
		return phrases(includeSelf, directOnly, false);
	}

	private Set<String> phrases(boolean includeSelf, boolean directOnly, boolean down) {
		Set<OntologyNode> nodes = new HashSet<>();
		if (directOnly)
			nodes.addAll(down ? children : parents);
		else
			collect(this, nodes, down);
		if (includeSelf)
			nodes.add(this);
		else
			nodes.remove(this);
		Set<String> phrases = new HashSet<>();
		for (OntologyNode node : nodes) {
			phrases.add(node.value);
			phrases.addAll(node.synonyms);
		}
		return phrases;
	}

	private static void collect(OntologyNode node, Set<OntologyNode> nodes, boolean down) {
		if (nodes.add(node))
			for (OntologyNode next : down ? node.children : node.parents)
				collect(next, nodes, down);
	}

	/**
	 * The nodes of this subtree, this one included, with a phrase or synonym that scores at least
	 * Config.threshold against text by WordSim.sim with Config.simType. No text matches nothing.
	 */
	public Set<OntologyNode> searchAllPhrases(String text) {
		Set<OntologyNode> found = new HashSet<>();
		if (text == null)
			return found;
		Set<OntologyNode> nodes = new HashSet<>();
		collect(this, nodes, true);
		for (OntologyNode node : nodes) {
			Set<String> phrases = new HashSet<>(node.synonyms);
			phrases.add(node.value);
			for (String phrase : phrases) {
				if (WordSim.sim(text, phrase, Config.simType) >= Config.threshold) {
					found.add(node);
					break;
				}
			}
		}
		return found;
	}
}
