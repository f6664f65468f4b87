/*
 * Scores the similarity of two phrases by splitting on spaces, trimming a trailing "s" from each
 * token and combining token-pair scores. Every mode first fills a matrix of WS4J Wu-Palmer scores
 * for all token pairs; Best returns its largest entry, BestMatch its greedy matching average, and
 * Exact ignores the matrix in favor of token-set overlap.
 */
package edu.solrovex.cs.privacy.ui;

import edu.cmu.lti.ws4j.WS4J;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WordSim {
	public static double sim(String a, String b, SimTypes type){
		String[] tokensA = clean(a.split(" "));
		String[] tokensB = clean(b.split(" "));
		// An empty side returns 0 here, which also keeps bestMatch from reading row 0 of an empty
		// matrix.
		if(tokensA.length==0||tokensB.length==0)
			return 0;
		
		double[][] simMatrix = new double[tokensA.length][tokensB.length];
		for (int i = 0; i < tokensA.length; i++) {
			for (int j = 0; j < tokensB.length; j++) {
				simMatrix[i][j] = WordSim.wordSim(tokensA[i], tokensB[j]);
			}
		}
		
		if(type == SimTypes.Best)
			return max(simMatrix);
		else if(type == SimTypes.BestMatch)
			return bestMatch(simMatrix);
		else{
			Set<String> setA = new HashSet<>();
			Set<String> setB = new HashSet<>();
			for(String token: tokensA)
				setA.add(token);
			for(String token: tokensB)
				setB.add(token);
			int sizeA = setA.size();
			int sizeB = setB.size();
			setA.retainAll(setB);
			// The Exact score is shared distinct tokens divided by sqrt of A's distinct count
			// times B's. For example, 2 shared with sizes 2 and 3 gives 2/sqrt(6) = 0.82.
			return 1.0*setA.size()/Math.sqrt(sizeA*sizeB);
		}
	}
	
	private static String[] clean(String[] tokens) {
		List<String> out = new ArrayList<>();
		for(int i=0;i<tokens.length;i++){
			// The "s" is cut before the blank check, so a lone "s" becomes a kept empty token.
			if(tokens[i].endsWith("s")){
				out.add(tokens[i].substring(0, tokens[i].length()-1));
			}else if(tokens[i].trim().length()!=0){
				out.add(tokens[i]);
			}
		}
		String[] outarr = new String[out.size()];
		for(int i=0;i<out.size();i++)
			outarr[i] = out.get(i);
		return outarr;
	}
	/**
	 * Greedy: take the largest remaining cell, then blank its row and column with -1, repeated
	 * min-dimension times, and average the picks. For [[0.9,0.8],[0.7,0.2]] it picks 0.9 then 0.2,
	 * giving 0.55. The matrix is changed in place.
	 */
	private static double bestMatch(double[][] simMatrix) {
		double sum = 0;
		int minDimension = Math.min(simMatrix.length, simMatrix[0].length);
		for(int k=0;k<minDimension;k++){
			double max = -1;
			int maxI = -1, maxJ = -1;
			for(int i=0;i<simMatrix.length;i++)
				for(int j=0;j<simMatrix[i].length;j++)
					if(simMatrix[i][j]>max){
						max = simMatrix[i][j];
						maxI = i;
						maxJ = j;
					}
			sum += max;
			
			for(int i=0;i<simMatrix[maxI].length;i++)
				simMatrix[maxI][i] = -1;
			for(int i=0;i<simMatrix.length;i++)
				simMatrix[i][maxJ] = -1;
		}
		return sum/minDimension;
	}
	private static double max(double[][] simMatrix) {
		double max = -1.0;
		for(int i=0;i<simMatrix.length;i++)
			for(int j=0;j<simMatrix[i].length;j++)
				if(simMatrix[i][j]>max)
					max = simMatrix[i][j];
		return max;
	}

	public static double wordSim(String wordA, String wordB){
		return WS4J.runWUP(wordA, wordB);
	}
}
