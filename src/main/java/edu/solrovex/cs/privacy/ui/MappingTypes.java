/*
 * Mapping modes; UIViolationDetector.detect adds ancestor lookups only under TreeMap.
 */
package edu.solrovex.cs.privacy.ui;

public enum MappingTypes {
	NodeMap,
	TreeMap,
	CombineMap
}
