/*
 * For each file in a fixed log directory, prints its name and then, between dashed lines, every
 * source location not starting with "@parameter". Each file gets its own parser, so duplicates are
 * removed per file only.
 */
package edu.solrovex.cs.privacy.apilog;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public class FetchAllFlowMain {
	public static void main(String[] args) throws IOException{
		String logPathStr = "D:/projects/UIPrivacy/newout";
		File logPath = new File(logPathStr);
		for(String sub:logPath.list()){
			System.out.println(sub);
			System.out.println("------------------------");
			APILogParser parser = new APILogParser(logPathStr+"/"+sub);
			Set<SrcLoc> allSrcLocs = parser.fetchSrcLocs(true);
			for(SrcLoc loc: allSrcLocs)
				System.out.println(loc.toString());
			System.out.println("------------------------");
		}
	}
}
