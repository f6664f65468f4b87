/*
 * Evaluates the UI detector against labeled records. It builds health and finance ontology trees,
 * records for each policy file the ontology phrases found in its text, and loads UI records from
 * the context file. It then runs detection eleven times with Config.threshold set from 0.0 to 1.0
 * in steps of 0.1, and prints precision, recall and F1 for three ways of matching detected types
 * to ground labels.
 */
package edu.solrovex.cs.privacy.ui;

import edu.solrovex.cs.privacy.violation.MultiOrNoRootException;
import edu.solrovex.cs.privacy.violation.Violation;
import edu.solrovex.cs.privacy.violation.ViolationType;
import edu.solrovex.cs.privacy.violation.relations.OntologyNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class UIDetectMain {
	public static void main(String[] args) throws IOException, MultiOrNoRootException{
		OntologyNode ontH = OntologyNode.createTree(Config.ontologyHealthPath);
		OntologyNode ontF = OntologyNode.createTree(Config.ontologyFinancePath);
		File policyPath = new File(Config.policyHPath);
		
		HashMap<String, Set<String>> policyDict = new HashMap<>();
		// Both policy directories fill one map keyed by file name, so a finance file named like a
		// health file replaces its entry.
		for(String name:policyPath.list()){
			Set<String> phrases = search(Config.policyHPath+"/"+name, ontH);
			policyDict.put(name, phrases);
		}
		
		policyPath = new File(Config.policyFPath);
		for(String name:policyPath.list()){
			Set<String> phrases = search(Config.policyFPath+"/"+name, ontF);
			policyDict.put(name, phrases);
		}
		
		Set<UIContext> uics = loadContext(Config.uiContextPath);
		
		for(int i=0;i<=10;i++){
			UIViolationDetector vd = new UIViolationDetector();
			vd.reconfig(MappingTypes.NodeMap, SimTypes.Exact, 0.1*i);
			HashMap<String, ViolationType> map = new HashMap<>();
			HashMap<String, ViolationType> mapGround = new HashMap<>();
			for(UIContext uic: uics){
				mapGround.put(uic.getVioID(), uic.getGround());
				Violation vio = null;
				// A record whose ontology is neither "health" nor "finance" keeps vio null and is
				// counted as NONEXIST.
				if(uic.getOntType().equals("health"))
					vio  = vd.detect(uic, ontH, policyDict.get(uic.getAppName()), uic.getAppName());
				else if(uic.getOntType().equals("finance"))
					vio  = vd.detect(uic, ontF, policyDict.get(uic.getAppName()), uic.getAppName());
				if(vio==null){
					map.put(uic.getVioID(), ViolationType.NONEXIST);
				}else{
					map.put(uic.getVioID(), vio.getType());
				}
			}
			printResults(map, mapGround);
		}
	}
	
	private static void printResults(HashMap<String, ViolationType> map, HashMap<String, ViolationType> mapGround) {
		// Rows index the detected type's ordinal and columns the ground type's; the sums below
		// treat ordinals 0 and 1 as the two violation classes.
		int [][] mat = new int[3][3];
		for(String id:map.keySet()){
			mat[map.get(id).ordinal()][mapGround.get(id).ordinal()] += 1;
		}
		double strongPre, strongRec, strongF;
		double weakPre, weakRec, weakF;
		double allPre, allRec, allF;
		// For example, mat[0][0]=4 with row 0 summing to 5 and column 0 to 8 gives precision 0.8,
		// recall 0.5 and F1 0.615; an empty row or column divides 0 by 0 and prints NaN.
		strongPre = 1.0*mat[0][0] / sumRow(mat,0);
		strongRec = 1.0*mat[0][0] / sumCol(mat,0);
		strongF = calcF1(strongPre, strongRec);
		
		// Weak credit still needs detection and ground to agree exactly, but either class 0 or
		// class 1 counts.
		weakPre = 1.0*(mat[0][0]+mat[1][1]) / (sumRow(mat,0) + sumRow(mat,1));
		weakRec = 1.0*(mat[0][0]+mat[1][1]) / (sumCol(mat,0) + sumCol(mat,1));
		weakF = calcF1(weakPre,weakRec);
		
		// This count accepts any cell of the 0–1 block, so a violation found under the other class
		// still matches.
		allPre = 1.0*(mat[0][0]+mat[1][1]+mat[1][0]+mat[0][1]) / (sumRow(mat,0) + sumRow(mat,1));
		allRec = 1.0*(mat[0][0]+mat[1][1]+mat[1][0]+mat[0][1]) / (sumCol(mat,0) + sumCol(mat,1));
		allF = calcF1(allPre,allRec);
		System.out.print(strongPre+"\t");
		System.out.print(strongRec+"\t");
		System.out.print(strongF+"\t");
		System.out.print(weakPre+"\t");
		System.out.print(weakRec+"\t");
		System.out.print(weakF+"\t");
		System.out.print(allPre+"\t");
		System.out.print(allRec+"\t");
		System.out.print(allF+"\n");
	}
	private static int sumCol(int[][] mat, int ind) {
		int sum = 0;
		for(int i=0;i<mat.length;i++)
			sum+=mat[i][ind];
		return sum;
	}
	private static int sumRow(int[][] mat, int ind) {
		int sum = 0;
		for(int i=0;i<mat[0].length;i++)
			sum+=mat[ind][i];
		return sum;
	}
	private static double calcF1(double pre, double rec){
		// Harmonic mean of precision and recall; it is NaN when both are zero.
		return (2.0*pre*rec)/(pre+rec);
	}
	private static Set<UIContext> loadContext(String uiContextPath) throws IOException {
		Set<UIContext> uics = new HashSet<>();
		BufferedReader in = new BufferedReader(new FileReader(uiContextPath));
		String line;
		UIContext uic = new UIContext();
		for(line = in.readLine();line!=null;line=in.readLine()){
			// Lines are lowercased before matching, and each prefix is cut using its mixed-case
			// literal, which has the same length.
			line = line.toLowerCase();
			if(line.startsWith("violationid:")){
				String id = line.substring("ViolationID:".length()).trim();
				uic.setVioID(id);
			}else if(line.startsWith("view id:")){
				String viewID = line.substring("View ID:".length()).trim();
				uic.setViewName(viewID);
			}else if(line.startsWith("view label:")){
				String viewLabel = line.substring("View Label:".length()).trim();
				uic.setViewLabel(viewLabel);
			}else if(line.startsWith("activity names:")){
				String actName = line.substring("Activity names:".length()).trim();
				uic.setActName(actName);
			}else if(line.startsWith("appname:")){
				// ".html" is appended so the name matches the policy file names used as keys in
				// the phrase map.
				String appName = line.substring("AppName:".length()).trim()+".html";
				uic.setAppName(appName);
			}else if(line.startsWith("ontology:")){
				String ontType = line.substring("Ontology:".length()).trim();
				uic.setOntType(ontType);
			}else if(line.startsWith("ground:")){
				String ground = line.substring("Ground:".length()).trim();
				if(ground.startsWith("stro"))
					uic.setGround(ViolationType.EXPLICIT);
				else if(ground.startsWith("weak"))
					uic.setGround(ViolationType.IMPLICIT);
				else
					uic.setGround(ViolationType.NONEXIST);
			}else if(line.startsWith("---------")){
				// A record is stored only when a separator line follows it, so lines after the
				// last separator are not kept.
				uics.add(uic);
				uic = new UIContext();
			}else{
				if(line.trim().length()!=0){
					// Any other nonblank line contributes ancestors: the text after its first
					// colon, or the whole line if there is none, split on "^".
					String[] strs = line.substring(line.indexOf(":")+1).trim().split("\\^");
					for(String str: strs){
						if(str.trim().length()!=0)
							uic.addAncester(str);
					}
				}
			}
		}
		in.close();
		return uics;
	}
	private static Set<String> search(String policyPath, OntologyNode ont) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(policyPath));
		Set<String> fetched = new HashSet<>();
		Set<String> phrases = ont.getSubPhrases(false, false);
		String line;
		for(line = in.readLine();line != null;line = in.readLine()){
			for(String phrase:phrases){
				// A phrase counts for the policy when it appears as a case-sensitive substring of
				// any line.
				if(line.indexOf(phrase)!=-1)
					fetched.add(phrase);
			}
		}
		in.close();
		return fetched;
	}
}
