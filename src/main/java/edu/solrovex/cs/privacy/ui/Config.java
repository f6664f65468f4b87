/*
 * Holds run settings as mutable static fields: paths to two ontologies, two policy directories and
 * a UI context file, plus a threshold, mapping type and similarity type.
 * UIViolationDetector.reconfig overwrites the last three for every caller at once.
 */
package edu.solrovex.cs.privacy.ui;

public class Config {
	public static String ontologyHealthPath = "D:/projects/UIPrivacy/dataFinal/ontologies/study-health-relations-mbh-reconciled-round2-xml.owl";
	public static String ontologyFinancePath = "D:/projects/UIPrivacy/dataFinal/ontologies/study-finance-relations-mbh-reconciled-round2-xml.owl";
	public static String policyHPath = "D:/projects/UIPrivacy/dataFinal/policyH";
	public static String policyFPath = "D:/projects/UIPrivacy/dataFinal/policyF";
	public static String uiContextPath = "D:/projects/UIPrivacy/dataFinal/gator_results.txt";
	public static double threshold = 0.5;
	public static MappingTypes mappingType = MappingTypes.NodeMap;
	public static SimTypes simType = SimTypes.Exact;
}
