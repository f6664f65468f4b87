/*
 * Holds one flow source parsed from a log bullet line: the source signature, the caller's
 * signature and a line number. equals compares all three fields and hashCode hashes toString,
 * which joins the same three, so equal locations hash alike and sets keep one copy.
 */
package edu.solrovex.cs.privacy.apilog;

public class SrcLoc {
	private String srcSig;
	private String callerSig;
	private int lineNum;
	public SrcLoc(String srcSig, String callerSig, int lineNum){
		this.srcSig = srcSig;
		this.callerSig = callerSig;
		this.lineNum = lineNum;
	}
	@Override
	public boolean equals(Object obj){
		if(obj instanceof SrcLoc){
			SrcLoc loc = (SrcLoc)obj;
			if(loc.srcSig.equals(this.srcSig) && loc.callerSig.equals(this.callerSig) && loc.lineNum==this.lineNum)
				return true;
			else
				return false;
		}else
			return false;
	}
	@Override
	public String toString(){
		return srcSig + " ("+callerSig+" at "+lineNum+")";
	}
	@Override
	public int hashCode(){
		return (this.toString().hashCode());
	}
	/**
	 * Text before "(in <" holds the source. After it come the caller in angle brackets and the line
	 * number, read between the last "at" and the final character, which is dropped.
	 */
	public static SrcLoc parseSrcLoc(String line){
		int index = line.indexOf("(in <");
		String front = line.substring(0, index);
		String location = line.substring(index+1);
		String srcSig = "";
		// Parameter sources keep the text from "@parameter" to the end of the front part; others
		// keep the span from the first "<" to the last ">".
		if(front.indexOf("@parameter")!=-1){
			srcSig = front.substring(front.indexOf("@parameter")).trim();
		}else
			srcSig = front.substring(front.indexOf("<"), front.lastIndexOf(">")+1);
		String callerSig = location.substring(location.indexOf("<"), location.lastIndexOf(">")+1);
		
		int lastAt = location.lastIndexOf("at");
		// For "in <a.B: void c()> at 42)", the text between the last "at" and the closing ")"
		// trims to 42.
		int lineNum = Integer.parseInt(location.substring(lastAt+2, location.length()-1).trim());
		
		return new SrcLoc(srcSig, callerSig, lineNum);
	}
	public String getSrcSig() {
		return srcSig;
	}
	public String getCallerSig() {
		return callerSig;
	}
	public int getLineNum() {
		return lineNum;
	}
	
}
