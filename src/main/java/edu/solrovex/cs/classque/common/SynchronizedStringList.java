package edu.solrovex.cs.classque.common;

import java.util.ArrayList;

// string list whose add is synchronized
public class SynchronizedStringList extends ArrayList<String> {
	/**
	 * Only add is synchronized; reads and other changes take no lock.
	 */
	public synchronized boolean add(String s) {
		return super.add(s);
	} // end synchronized add()
} // end class SynchronizedStringList
