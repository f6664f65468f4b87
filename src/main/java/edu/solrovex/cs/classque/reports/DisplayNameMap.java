package edu.solrovex.cs.classque.reports;

import edu.solrovex.cs.classque.common.StringGetter;

import java.util.HashMap;

/**
 * A HashMap<String,String> that maps names to display names.
 *
 */

public class DisplayNameMap extends HashMap<String,String> 
implements StringGetter {

	// See java.util.HashMap for the contract to follow without redefining
	// the method.
	public String get (String s) {
		// A name with no mapping returns null, as with HashMap.
		return super.get(s);
	}

	
}
