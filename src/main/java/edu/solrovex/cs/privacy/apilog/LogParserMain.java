/*
 * Parses every file in a fixed log directory and prints the union of their sink signatures, each
 * once, in hash-set order.
 */
package edu.solrovex.cs.privacy.apilog;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

public class LogParserMain {
	public static void main(String[] args) throws IOException{
		String logPathStr = "D:/projects/UIPrivacy/newout-20-final";
		HashSet<String> allSinkAPIs = new HashSet<>();
		File logPath = new File(logPathStr);
		for(String sub:logPath.list()){
			APILogParser parser = new APILogParser(logPathStr+"/"+sub);
			allSinkAPIs.addAll(parser.fetchSinkAPIs());	
		}
		for(String sinkAPI : allSinkAPIs){
			System.out.println(sinkAPI);
		}	
	}
}
