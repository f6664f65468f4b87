package edu.solrovex.cs.classque.common;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class holds information about the student's non-flag response to a query
 * For  simplicity, it actually handles flag responses as well
 * 
 * A less complex version of StudentResponse, intended for server-client interface
 * 
 */
public class StudentResponseDescriptor implements ClassqueValues, Comparable<StudentResponseDescriptor>{
    public final String username;
    private int flagIndex;
    private boolean flagValue;
    private String responseString = null;
    private long responseTime;
    public final long queryStartTime;
    public final String queryName;
    public final int queryType;
    
    private static DecimalFormat places1 = new DecimalFormat("0.0");
    private static SimpleDateFormat simpleTime = new SimpleDateFormat("HH:mm:ss");
    
    public StudentResponseDescriptor(String _username, String _queryName, int _queryType, long _queryStartTime){
        username = _username;
        queryName = _queryName;
        queryStartTime = _queryStartTime;
        queryType = _queryType;
        
        // Stamped with the current time, but makeFromInfo replaces it with the transmitted
        // response time.
        responseTime = System.currentTimeMillis();
        
    }

   
    public void setInt1(int _flagIndex) {
        flagIndex = _flagIndex;       
    }
    
    public int getInt1() {
        return flagIndex;       
    }

    public void setFlag1(boolean _flag) {
        flagValue = _flag;
    }
    
    public boolean getFlag1() {
        return flagValue;
    }

    public void setString(String _string) {
        responseString = _string;
    }
    
    public String getString() {
        return responseString;
    }

    
    public String toString(){
        return "user: " + username + " value: " + flagIndex;
    }
    
    /* returns a negative value if this response is later than the argument, positive if earlier, 0 if the same,
     * so later responses sort first
     */
    public int compareTo(StudentResponseDescriptor otherResponse){
        if(otherResponse.responseTime < responseTime){
            return -1;
        }else if(otherResponse.responseTime > responseTime){
            return 1;
        }else{
            return 0;
        }
    }

    
    public String getRelativeTime(){
        // In tenths of a second, rounded. For example, 75,340 ms gives "1:15.3", and 65,000 ms
        // gives "1:5.0".
        int relTime = (int)((responseTime - queryStartTime + 50) / 100);
        String minString = "";
        if(relTime >= 600){
            minString = (relTime / 600) + ":";
            relTime = relTime - 600 * (relTime / 600);
        }
        return minString + places1.format(relTime / 10.0);
    }
    
    public String getQueryStartTimeString(){
        return simpleTime.format(new Date(queryStartTime));
    }
    
    static public String getSimpleTimeString(long timeValue){
        return simpleTime.format(timeValue);
    }
    
    // return is null if there are fewer than 8 tokens
    static public StudentResponseDescriptor makeFromInfo(TransmissionInfo info){
        // Token order matches StudentResponse.getTokenDescriptor: username, query name, type,
        // query start, response time, flag index, flag value, response string.
        if(info.tokens.size() < 8){
            return null;
        }
        String username = info.tokens.get(0);
        String queryName = info.tokens.get(1);
        int queryType = info.getNumber(2);
        long queryGenerateTime = info.getLong(3);
        long responseTime = info.getLong(4);
        int flagIndex = info.getNumber(5);
        boolean flagValue = info.getBoolean(6);
        String responseString = info.tokens.get(7);
        
        // rejoin any remaining tokens that were split off the response string
        for(int i = 8; i < info.tokens.size(); i++){
            responseString = responseString + '`' + info.tokens.get(i);
        }
        // An empty string becomes null again, undoing the sender's mapping of null to empty.
        if(responseString.length() == 0){
            responseString = null;
        }
        StudentResponseDescriptor response = new StudentResponseDescriptor(username, queryName, queryType, queryGenerateTime);
        
        response.responseTime = responseTime;
        response.flagIndex = flagIndex;
        response.flagValue = flagValue;
        response.responseString = responseString;
        
        return response;
    }
    
}
