package edu.solrovex.cs.classque.common;

import edu.solrovex.cs.classque.common.query.Query;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This class holds information about the student's non-flag response to a query
 * For  simplicity, it actually handles flag responses as well
 * 
 *
 */
public class StudentResponse implements ClassqueValues, Comparable<StudentResponse>{
    public final String username;
    private int flagIndex;
    private boolean flagValue;
    private String responseString = null;
    private final long responseTime;
    public final long queryStartTime;
    public final String queryName;
    public final int queryType;
    public final int serialNumber;  // response serial number, used for review tracking
    
    private GenericResponse genericResponse;
    
    private ArrayList<StudentResponseReview> reviews;
    
    private boolean[] flags;  // array to hold info about flags that have been set for this response
    
    private static int nextSerialNumber = 1;
    
    private static DecimalFormat places1 = new DecimalFormat("0.0");
    private static SimpleDateFormat simpleTime = new SimpleDateFormat("HH:mm:ss");
    
    private boolean reviewPending = false;
    public StudentResponse(String _username, String _queryName, int _queryType, long _queryStartTime){
        username = _username;
        queryName = _queryName;
        queryStartTime = _queryStartTime;
        queryType = _queryType;
        
        flags = null;
        genericResponse = null;
        // The serial number comes from a counter shared by all instances. It starts at 1 and grows
        // by one with each construction.
        serialNumber = getNextSerialNumber();	
        responseTime = System.currentTimeMillis();
        reviews = new ArrayList<StudentResponseReview>();
        
    }
    
    /**
     * Counts each teacher (type 1) or assistant (type 2) review once in knownTeachers. A reviewer
     * already in the list, matched with equals, has its count raised. Otherwise a new entry
     * starting at a count of 1 is added. The id is the username's trailing integer, or 0.
     */
    public void updateKnownTeachers(ArrayList<TeacherInfo> knownTeachers){
        int i;
        
        // remember each teacher or assistant reviewer and the number of reviews they have written so far
        // (reviewer type 1 is a teacher, 2 is an assistant)
        reviewLoop:
        for(i = 0; i < reviews.size(); i++){
            if(reviews.get(i).reviewerType == 1 || reviews.get(i).reviewerType == 2){
                
                String username = reviews.get(i).getUsername();
                int id = ClassqueUtility.getTrailingInteger(username, 0);
                
                TeacherInfo newTeacher = new TeacherInfo(reviews.get(i).getUsername(), id, reviews.get(i).reviewerType == 2);
                newTeacher.incrementReviewCount();

                // if it is already there, increment the count
                for(int j = 0; j < knownTeachers.size(); j++){
                    if(knownTeachers.get(j).equals(newTeacher)){
                        knownTeachers.get(j).incrementReviewCount();
                        continue reviewLoop;
                    }
                }
                // if we got to here, we really do add a new teacher
                knownTeachers.add(newTeacher);
                
            }
        }
    }
  
    /**
     * Renames every teacher review to one username. After this, addReview treats all of them as
     * coming from a single reviewer.
     */
    public void consolidateTeachers(String teacherUsername){   
        for(int i = 0; i < reviews.size(); i++){
            if(reviews.get(i).reviewerType == 1){
                reviews.get(i).setUsername(teacherUsername);
            }
       }

    }
    
    public void consolidateAssistants(String assistantUsername){
        for(int i = 0; i < reviews.size(); i++){
            if(reviews.get(i).reviewerType == 2){
                reviews.get(i).setUsername(assistantUsername);
            }
       }
    }
    
    
    /**
     * Replaces any existing array. Every flag is false except the one at flagIndex, which is true
     * only when flagValue is set and the index is in range.
     */
    public void makeFlags(int size){
        flags = new boolean[size];
        for(int i = 0; i < flags.length; i++){
            flags[i] = false;
        }
        if(flagValue && flagIndex >= 0 && flagIndex < flags.length){
            flags[flagIndex] = true;
        }
    }
    
    /*
     * Return the flags list  null if there is none
     */
    public boolean[] getFlags() {
        return flags;
    }
  
    /*
     * Return true if a review of this response is pending
     */
    public boolean isReviewPending() {
        return reviewPending;
    }

    /*
     * Set whether a review of this response is pending
     */
    public void setReviewPending(boolean flag) {
        this.reviewPending = flag;
    }

    /*
     * Associates this flags object with an existing generic response if there is a match, or 
     * creates a new generic response and associates this flags object with it
     */
    public void setGenericResponse(ArrayList<GenericResponse> genericResponses, Query query) {
        // Uses the first generic response whose flags match. If none matches, a new one is built
        // and registered with the query. The flags may still be null here.
        for(int i = 0; i < genericResponses.size(); i++){
            if(genericResponses.get(i).equalFlags(flags)){
                genericResponse = genericResponses.get(i);
                return;
            }
        }
        // if we got to here, we have to generate a new genericResponse
        genericResponse = new GenericResponse(flags);
        query.addGenericResponse(genericResponse);
    }
    
    /**
     * A null input is ignored. On the first call the input is copied and this response's own flag
     * is forced to flagValue. Later calls ignore arrays of another length and never change the
     * position at flagIndex. For example, flagIndex 1, flagValue true and input {false,false,true}
     * give {false,true,true}.
     */
    public void setFlags(boolean[] _flags){
        if(_flags == null){
            return;
        }
        if(flags == null){
            // make a new one, the element at flagIndex is set to flagValue
            flags = new boolean[_flags.length];
            
            for(int i = 0; i < flags.length; i++){
                flags[i] = _flags[i];
            }
            
            if(flagIndex >= 0 && flagIndex < flags.length){
                flags[flagIndex] = flagValue;
            }
            return;
        }
        
        if(_flags.length != flags.length){
            return;
        }
        
        for(int i = 0; i < flags.length; i++){
            if(i != flagIndex){
                flags[i] = _flags[i];
            }
        }
    }
    
    public String showFlags(){
        String toDo = "";
        toDo = toDo + "int1 is " + flagIndex + " and flag is " + flagValue + "\n";
        if(flags == null){
            toDo = toDo + "flags is null\n";
        }else{
            for(int i = 0; i < flags.length; i++){
                toDo = toDo + flags[i] + " ";
            }
            toDo = toDo + "\n";
        }
        return toDo;
    }
    
    public void setGenericResponse(GenericResponse _genericResponse){
        this.genericResponse = _genericResponse;
    }
    
    public GenericResponse getGenericResponse(){
        return genericResponse;
    }
    
    public int getGenericSerialNumber(){
        if(genericResponse == null){
            return -1;
        }
        return genericResponse.serialNumber;
    }
    
    /**
     * Once a generic response is attached, every review query goes to it and the local review list
     * is not consulted.
     */
    synchronized public boolean alreadyReviewed(String _username){
        if(genericResponse != null){
            return genericResponse.alreadyReviewed(_username);
        }
        for(int i = 0; i < reviews.size(); i++){
            if(reviews.get(i).checkUsername(_username)){
                return true;
            }
        }
        return false;
    }
    
    synchronized public int getReviewGrade(String _username){
    	if(genericResponse != null){
    		return genericResponse.getReviewGrade(_username);
    	}
    	for(int i = 0; i < reviews.size(); i++){
    		if(reviews.get(i).checkUsername(_username)){
    			return reviews.get(i).grade;
    		}
    	}
    	return -1;   // user has not reviewed this response
    }
    
    synchronized public int getReviewCount(){
        if(genericResponse != null){
            return genericResponse.getReviewCount();
        }
        return reviews.size();
    }
    
    /**
     * Keeps at most one review per username. A newer review replaces the older one in its original
     * position.
     */
    synchronized public void addReview(StudentResponseReview review){
        for(int i = 0; i < reviews.size(); i++){
            if(reviews.get(i).getUsername().equals(review.getUsername())){
                // replace review from this user
                reviews.set(i, review);
                return;
            }
        }
        // We got to here, so just add it
        reviews.add(review);
    }
    
    /**
     * Synchronized on the class, because every instance draws from this shared counter.
     */
    synchronized public static int getNextSerialNumber(){
        return nextSerialNumber++;
    }

    public boolean reviewedBy(String string) {
        if(genericResponse != null){
            return genericResponse.reviewedBy(string);
        }
        for(int i = 0; i < reviews.size(); i++){
            if(reviews.get(i).checkUsername(string)){
                return true;
            }
        }
        return false;
    }

    // get the review by the indicated username from the list
    // return the response string, or null if there is none
    public String getReviewBy(String string) {
        if(genericResponse != null){
            return genericResponse.getReviewBy(string);
        }
        for(int i = 0; i < reviews.size(); i++){
            if(reviews.get(i).checkUsername(string)){
                return reviews.get(i).response;
            }
        }
        return null;  // no review
    }

    public int getGradeBy(String string) {
        if(genericResponse != null){
            return genericResponse.getGradeBy(string);
        }
        for(int i = 0; i < reviews.size(); i++){
            if(reviews.get(i).checkUsername(string)){
                return reviews.get(i).grade;
            }
        }
        return -1;  // no review
    }

    public int getCorrectionBy(String string) {
        if(genericResponse != null){
            return genericResponse.getCorrectionBy(string);
        }
        for(int i = 0; i < reviews.size(); i++){
            if(reviews.get(i).checkUsername(string)){
                return reviews.get(i).correctType;
            }
        }
        return -1;  // no correction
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

    /**
     * Returns a string containing all the reviews of this response, as seen by a student
     */
    public String getStudentReviewString(String username, boolean wrapReviews, boolean evaluateReviews){
    	
    	
    	if(genericResponse != null){
    		return genericResponse.getStudentReviewString(username, wrapReviews, evaluateReviews);  
    	}        
    	
        if(reviews.size() == 0){
            return "<hr/>No reviews<br><hr/>";
        }
        
        StringBuilder sb = new StringBuilder();
        
        sb.append("<hr/>");
        for(int i = 0; i < reviews.size(); i++){
            sb.append(reviews.get(i).getConvertedStudentResponse(wrapReviews, username, 0, evaluateReviews) + "<br><hr/>");
        }
        
        return sb.toString();
    }
    
    /**
     * Returns a string containing all the reviews of this response, as seen by a user of the given type
     */
    public String getReviewString(String username, int role, boolean wrapReviews, boolean evaluateReviews){

    	if(genericResponse != null){
    		return genericResponse.getReviewString(wrapReviews, username, role, evaluateReviews);     
    	}
    	
    	if(reviews.size() == 0){
    		return "<hr/>No reviews<br><hr/>";
    	}

    	StringBuilder sb = new StringBuilder();

    	sb.append("<hr/>");
    	for(int i = 0; i < reviews.size(); i++){
    		sb.append(reviews.get(i).getConvertedResponse(wrapReviews, username, role, evaluateReviews) + "<br><hr/>");
    	}

    	return sb.toString();
    	
    }    
    

    
    public String toString(){
        return "user: " + username + " value: " + flagIndex;
    }
    
    /* returns a negative value if this response is later than the argument, positive if earlier, 0 if the same,
     * so later responses sort first
     */
    public int compareTo(StudentResponse otherResponse){
        // Sorting a list with this puts the latest responses first. A response at 2000 ms sorts
        // before one at 1000 ms.
        if(otherResponse.responseTime < responseTime){
            return -1;
        }else if(otherResponse.responseTime > responseTime){
            return 1;
        }else{
            return 0;
        }
    }

    public String getTokenDescriptor() {
        String _responseString = responseString;
        if(_responseString == null){
            _responseString = "";
        }
        // Eight fields, each followed by a backtick. A null response string is sent as empty.
        // makeFromInfo reverses this and rejoins any backticks that were inside the response
        // string.
        String outString = username + '`' + queryName + '`' + queryType + '`' + queryStartTime + '`' + responseTime + '`' + 
            this.flagIndex + '`' + this.flagValue + '`' + _responseString + '`';
        return outString;
    }
    
    public String getRelativeTime(){
        // Time since the query started, in tenths of a second, rounded to nearest. For example,
        // 75,340 ms gives 753 tenths and "1:15.3". The seconds part is not zero-padded, so 65,000
        // ms gives "1:5.0".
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
    
    // query type 0 is choice, 2 is checkbox, anything else is free text
    public ArrayList<String> findUsersWithThisResponse(ArrayList<StudentResponse> studentResponses){
        // Query type 0 is choice, 2 is checkbox, and anything else is free text.
        if(queryType == 0){
            return findUsersWithThisResponseChoice(studentResponses);
        }else if(queryType == 2){
            return findUsersWithThisResponseCheckbox(studentResponses);
        }else{
            return findUsersWithThisResponseFree(studentResponses);
        }
    }
    
    private static void addStringUnique(ArrayList<String> array, String string){
        if(array.contains(string)){
            return;
        }
        array.add(string);
        
    }
    /*
     * In free-text mode, we only need to look for response usernames that match our own username
     */
    private ArrayList<String> findUsersWithThisResponseFree(ArrayList<StudentResponse> studentResponses){
        // The result holds at most this response's own username, and only if some response in the
        // list has that username.
        ArrayList<String> userList = new ArrayList<String>();
        
        for(int i = 0; i < studentResponses.size(); i++){
            if(studentResponses.get(i).username.equals(username)){
                addStringUnique(userList, username);
            }
        }
        return userList;
    }
    
    /*
     * In choice mode, we look for responses with the same response string
     */
    private ArrayList<String> findUsersWithThisResponseChoice(ArrayList<StudentResponse> studentResponses){
        ArrayList<String> userList = new ArrayList<String>();
        
        for(int i = 0; i < studentResponses.size(); i++){
            // A null response string gives an empty list. Otherwise every user with an equal
            // string is listed once, including this user.
            if(responseString != null && responseString.equals(studentResponses.get(i).responseString)){
                addStringUnique(userList, studentResponses.get(i).username);
            }
        }
        return userList;
    }

    /*
     * This is same as the free text version, because the equality of two responses is ambiguous unless
     * all flags match
     */
    private ArrayList<String> findUsersWithThisResponseCheckbox(
            ArrayList<StudentResponse> studentResponses) {
        return findUsersWithThisResponseFree(studentResponses);
    }
    
    static public String getSimpleTimeString(long timeValue){
        return simpleTime.format(timeValue);
    }
    
}
