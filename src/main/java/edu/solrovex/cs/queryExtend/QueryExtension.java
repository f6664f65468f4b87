/*
 * Reads cluster names and candidate words from two frequency files, keeping entries with frequency
 * at least 10, and scores every candidate against every cluster name with WS4J's Wu-Palmer
 * measure. Each name's scored list is sorted highest first and stored in a table keyed by that
 * name. A second pass prints, for each name, those of its first 50 candidates scoring above 0.5 as
 * word$similarity pairs.
 */
package edu.solrovex.cs.queryExtend;

import edu.cmu.lti.ws4j.WS4J;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * This class extends cluster names into similar words, ranking every word of the
 * word list by its WordNet (Wu-Palmer) similarity to each cluster name.
 */
public class QueryExtension {

    /**
     * Pairs a candidate word with its score against one cluster name; ordering looks at the score
     * only, so equal scores compare as 0 whatever the word.
     */
    public static class SimItem implements Comparable<SimItem> {
        String word;
        double similarity;

        public SimItem(String aWord, double sim) {
            this.word = aWord;
            this.similarity = sim;
        }

        // Orders items by descending similarity
        @Override
        public int compareTo(SimItem anotherString) {
            if (this.similarity < anotherString.similarity) {
                return 1;
            } else if (this.similarity > anotherString.similarity) {
                return -1;
            }
            return 0;
        }

        public String toString() {
            return word + "$" + similarity;
        }
    }


    public static String clusterNames = "C:/personal/putty/clusterNames.txt";
    public static String allwords = "C:/personal/putty/wordFreq.txt";

    public static void main(String[] args) throws IOException {
        List<String> vocCache = load(clusterNames);
        List<String> wordCache = load(allwords);
        Hashtable<String, List<SimItem>> dict = new Hashtable<String,List<SimItem>>();
        int counter = 0;
        for (String Word : vocCache) {
            counter++;
            System.out.println("processing " + Word + " ... "+ counter +"/"+ vocCache.size());
            List<SimItem> items = new ArrayList<SimItem>();
            int realcount = 0;
            for (String testWord : wordCache) {
                ++realcount;
                if (testWord.equals("search")) {
                    System.out.println();
                }
                double sim = WS4J.runWUP(Word, testWord);
                // Caps any score above 1.0 at 1.0, so every stored similarity is at most 1.
                if(sim>1.0)
                    sim=1.0;
                items.add(new SimItem(testWord, sim));
                if (realcount % 100 == 0)
                    System.out.println(realcount + "/" + wordCache.size());
            }
            // Because compareTo ranks higher similarity first, index 0 holds the closest word
            // after sorting.
            Collections.sort(items);
            dict.put(Word, items);
        }
        for (String Word : vocCache) {
            System.out.print(Word+":");
            // Expects at least 50 loaded words; with fewer, get(i) throws
            // IndexOutOfBoundsException.
            for(int i=0;i<50;i++){
                if(dict.get(Word).get(i).similarity>0.5)
                    System.out.print(dict.get(Word).get(i)+";");
            }
            System.out.println();
        }
    }

    // Reads lines of the form ('word', freq) and keeps words with a frequency of at least 10
    private static List<String> load(String filename) throws IOException {
        List<String> ret = new ArrayList<String>();
        BufferedReader in = new BufferedReader(new FileReader(filename));
        String s = in.readLine();
        while (s != null) {
            if(s.trim().length()>0){
            // For the line ('data', 12), the apostrophes bound data, and the text after ', ' up to
            // ')' parses to 12; a line lacking these marks throws.
            String word = s.substring(s.indexOf('\'') + 1, s.lastIndexOf('\''));
            int freq = Integer.parseInt(s.substring(s.lastIndexOf(',')+2, s.lastIndexOf(')')));
            if(freq>=10)
            ret.add(word);
            }
            s = in.readLine();
        }
        in.close();
        return ret;
    }


}
