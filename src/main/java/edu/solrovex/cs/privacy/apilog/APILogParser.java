/*
 * Reads a flow log and groups source locations under the sink signature that precedes them. A
 * "Found a flow to sink" line sets the current sink, and each later line whose trimmed text starts
 * with "- " is parsed into that sink's set. The constructor does all the parsing; the fetch
 * methods only read the finished map.
 */
package edu.solrovex.cs.privacy.apilog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class APILogParser {
	private String apiLogPath;
	private Hashtable<String, Set<SrcLoc>> flows; //sink api name, flows
	
	public APILogParser(String apiLogPath) throws IOException {
		this.apiLogPath = apiLogPath;
		flows = new Hashtable<>();
		this.loadFlows();
	}
	private void loadFlows() throws IOException{
		try (BufferedReader in = new BufferedReader(new FileReader(apiLogPath))) {
		String line;
		String sinkAPI = "";
		for(line = in.readLine();line!=null;line=in.readLine()){
			if(line.startsWith("Found a flow to sink")){
				sinkAPI = line.substring(line.indexOf("<"), line.lastIndexOf(">")+1);
				// A repeated sink header keeps its existing set, so locations for that sink
				// accumulate.
				if(flows.get(sinkAPI)==null){
					flows.put(sinkAPI, new HashSet<>());
				}		
			}
			// Bullet lines before the first sink header are skipped while sinkAPI is still empty.
			if(line.trim().startsWith("- ") && sinkAPI.length()!=0){
				SrcLoc srcl = SrcLoc.parseSrcLoc(line);
				flows.get(sinkAPI).add(srcl);
			}	
		}
		}
	}
	
	public Set<String> fetchSrcAPIs(){
		Set<String> apiset = new HashSet<>();
		for(String sinkAPI : flows.keySet()){
			for(SrcLoc loc : flows.get(sinkAPI))
				apiset.add(loc.getSrcSig());
		}
		return apiset;
	}
	
	public Set<String> fetchSinkAPIs(){
		Set<String> apiset = new HashSet<>();
		for(String sinkAPI : flows.keySet()){
			apiset.add(sinkAPI);
		}	
		return apiset;
	}
	public Set<SrcLoc> fetchSrcLocs(boolean onlyUI){
		Set<SrcLoc> locs = new HashSet<>();
		for(String sinkAPI : flows.keySet()){
			for(SrcLoc loc : flows.get(sinkAPI)){
				if(onlyUI){
					// With onlyUI, sources starting with "@parameter" are dropped.
					if(!loc.getSrcSig().startsWith("@parameter")){
						locs.add(loc);
					}
				}else{
					locs.add(loc);
				}
			}
		}
		return locs;
	}
}
