/*
 * Decides whether the data a UI element shows is covered by an app's policy phrases. detect
 * collects the ontology nodes matching the view name and label, takes their values and synonyms as
 * current phrases and their super phrases as ancestors, and compares both sets with the policy
 * phrases.
 */
package edu.solrovex.cs.privacy.ui;

import edu.solrovex.cs.privacy.violation.Violation;
import edu.solrovex.cs.privacy.violation.ViolationType;
import edu.solrovex.cs.privacy.violation.relations.OntologyNode;

import java.util.HashSet;
import java.util.Set;

public class UIViolationDetector {
	public void UIDetector(){
		
	}
	
	public Violation detect(UIContext uic, OntologyNode ont, Set<String> policyPhrases, String appName) {
		String viewName = uic.getViewName();
		String label = uic.getViewLabel();
		Set<OntologyNode> nameOnts = ont.searchAllPhrases(viewName);
		Set<OntologyNode> labelOnts = ont.searchAllPhrases(label);
		
		Set<String> allAncesters = new HashSet<>();
		Set<String> allCurrent = new HashSet<>();
		for(OntologyNode node:nameOnts){
			allAncesters.addAll(node.getSuperPhrases(true, false));
			allCurrent.add(node.getValue());
			allCurrent.addAll(node.getSynonyms());
		}
		for(OntologyNode node:labelOnts){
			allAncesters.addAll(node.getSuperPhrases(true, false));
			allCurrent.add(node.getValue());
			allCurrent.addAll(node.getSynonyms());
		}
		
		// Under TreeMap the record's ancestor phrases are also looked up and their super phrases
		// added.
		if(Config.mappingType==MappingTypes.TreeMap){
			Set<OntologyNode> ancesterOnts = new HashSet<>();
			for(String ancester: uic.getAncesters())
				ancesterOnts.addAll(ont.searchAllPhrases(ancester));
			for(OntologyNode ancester: ancesterOnts)
				allAncesters.addAll(ancester.getSuperPhrases(true, false));
		}
		
		// No matching ontology phrase at all means no violation.
		if(allAncesters.size()>0 || allCurrent.size()>0){
			allCurrent.retainAll(policyPhrases);
			if(allCurrent.size()!=0){
				//no violation: the policy mentions the current phrase
				return null;
			}else{
				// Reaching here, allCurrent is empty; ancestor overlap gives IMPLICIT, and none
				// gives EXPLICIT with both sets empty.
				allAncesters.retainAll(policyPhrases);
				if(allAncesters.size()!=0){
					return new Violation(appName, viewName, ViolationType.IMPLICIT, allCurrent, allAncesters);
				}else{
					return new Violation(appName, viewName, ViolationType.EXPLICIT, allCurrent, allAncesters);
				}
			}
		}else{
			return null;
		}
	}

	public void reconfig(MappingTypes mapType, SimTypes simType, double threshold)
	{
		// These are shared static fields, so a reconfig changes every detector; detect reads only
		// mappingType.
		Config.mappingType = mapType;
		Config.simType = simType;
		Config.threshold = threshold;
	}
}
