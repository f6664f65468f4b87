/*
 * Modes for WordSim.sim: Exact compares token sets, BestMatch averages greedy pairs, Best takes
 * the top score.
 */
package edu.solrovex.cs.privacy.ui;

public enum SimTypes {
	Exact,
	BestMatch,
	Best
}
