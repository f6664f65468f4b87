package edu.solrovex.cs.classque.common;

import java.util.ArrayList;

import javax.swing.ImageIcon;

/**
 * This class contains data about a student that is known before the student logs in.
 */

public class StudentInfo{
    
    public String lastName;
    public String firstName;
    public String middleName;
    public String fullName;
    public String email;
    public int seatNumber;
    public int signinSeat;              // seat number associated with the student in the currently active signin, -1 when cleared
    public String login;
    
    private ImageIcon picture;          // once it is fetched
    private long signinTime;            // time of signin
    public String pictureName;
    
    /**
     * Constructor.
     * @param _seatNumber
     * @param _lastName
     * @param _firstName
     */
    public StudentInfo(int _seatNumber, String _lastName, String _firstName) {
        // A signin seat and time of -1 mean the student has not signed in yet.
        this.signinSeat = -1;
        this.picture = null;
        this.signinTime = -1;
        
        this.seatNumber = _seatNumber;
        this.lastName = _lastName;
        this.firstName = _firstName;
        
        // Must run after the names are assigned, because the default login, email and picture name
        // are all built from them.
        setDefaults();
    }
    
    /*
     * Explicitly set the login.
     */
	public void setLogin(String _login){
	    login = _login;
	}
	
	/*
	 * Set default values for middle name, full name, login, picture name and email.
	 */
    private void setDefaults() {
        middleName = "";
        
        
        fullName = firstName + " " + lastName;
        setDefaultLogin();
        setDefaultPictureName();
        setDefaultEmail();
        
    }
    
    /*
     * Set default login.
     */
    private void setDefaultLogin() {
        // Takes the first initial plus the last name, strips spaces, keeps at most 8 characters,
        // then lowercases. For example, "Mary" and "Van Der Berg" give "MVanDerBerg", then
        // "MVanDerB", then "mvanderb". An empty first name makes charAt(0) throw.
        login = firstName.charAt(0) + lastName;
        login = login.replace(" ", "");
        if (login.length() > 8) {
            login = login.substring(0, 8);
        }
        login = login.toLowerCase();
        
    }
    
    /*
     * Set default picture name (last name and first name, no spaces, with .JPG extension).
     */
    private void setDefaultPictureName() {
        // For example, "Van Der Berg" and "Mary" give "VanDerBerg_Mary.JPG".
        pictureName = lastName + "_" + firstName;
        pictureName = pictureName.replace(" ", "");
        pictureName = pictureName + ".JPG";
        
    }
    
    /*
     * Set default email (same as login).
     */
    private void setDefaultEmail() {
        // Runs after setDefaultLogin, so the email equals the final login. handleTags relies on
        // this equality to tell whether the email still holds its default.
        email = login;
    }
    
    /*
     * Set signin seat.
     * 
     * This is where the student is sitting during the current signin attempt.
     * In most case it is the expected seat, but not necessarily.
     */
    public void setSigninSeat(int signinSeat) {
        this.signinSeat = signinSeat;
        this.signinTime = System.currentTimeMillis();
        
    }

    /**
     * The signin time is kept, so getSigninTime still reports when the last signin happened.
     */
    public void clearSigninSeat() {
        signinSeat = -1;
        
        //leave signinTime alone
        
    }

    public String toString() {
        return seatNumber + ": " + lastName+","+firstName + "(" + login + ")";
    }

    public void setPicture(ImageIcon _studentPicture) {
        picture = _studentPicture;
        
    }

    public ImageIcon getPicture() {
        return picture;
        
    }

    public int getSeatNumber() {
        return seatNumber;
        
    }

    public int getSigninSeat() {
        return signinSeat;
        
    }

    public long getSigninTime() {
        return signinTime;
        
    }


    
    /*
     * Return full name as string
     */
    public String getFullName() {
        // Without a last name the login is shown. Otherwise the stored full name is used, and
        // "last, first" only when that is empty.
        if (this.lastName == null || this.lastName.length() == 0) {
            return login; 
        }
        if (this.fullName != null && this.fullName.length() != 0) {
            return this.fullName;
        } 
        return (this.lastName + ", " + this.firstName).trim();
    }
    
    /*
     * Produce a string containing all the student's info 
     */
    public String makeDescriptor() {
        String descriptor = "name=" + this.fullName + " login=" + this.login + " picture=" + this.pictureName + " email=" + this.email;
        return descriptor;
    }
    
    
    /*
     * Converts a String to a studentInfo object
     * 
     * Format is:  seat lastname, firstname [middlename] : optional_tags
     * 
     * Optional tags are:
     *     login=name
     *     picture=filename
     *     middle=middlename
     *     first=firstname
     *     last=lastname
     *     full=whole name
     *     email=emailname
     *     
     * if the string does not contain a comma, null is returned.  It is assumed that
     * both lastname and firstname are nonempty.
     * 
     * null is returned if conversion fails
     */
    public static StudentInfo makeFromString(String line) {
        int seat = -1;
        String fn;             // full name 
        String ln;             // last name 
        String fi;             // first name 
        String mi = "";        // middle name
        String extra = "";     // extra tokens
        
        int firstSpace;
        
        
        line = line.trim();
        
        if (line.length() == 0) {
            return null;
        }
        
        // A seat is read only when the line starts with a digit; otherwise it stays -1. A number
        // with no space after it, such as "12" alone, makes substring throw, and null is returned.
        if (Character.isDigit(line.charAt(0))) {
            // will be a seat number - read up to the first space
            try {
                firstSpace = line.indexOf(" ");
                seat = Integer.parseInt(line.substring(0, firstSpace));
                line = line.substring(firstSpace).trim();
            } catch (Exception ee) {
                return null;
            }
        }
        
        
        fn = line;
        // Only the first colon splits the name from the tags. For example, "12 Smith, John Paul :
        // login=jps" gives seat 12, name "Smith, John Paul" and extra "login=jps".
        int index = fn.indexOf(":");
        if (index != -1) {
            // scan extras
            fn = line.substring(0, index).trim();
            extra = line.substring(index + 1).trim();
        }
        
        index = fn.indexOf(",");
        if (index == -1) {
            // no comma - not a valid name
            return null;
        }
        
        ln = fn.substring(0, index);
        fi = fn.substring(index + 1).trim();
        
        // Everything after the first space in the first-name part becomes the middle name, so
        // "John Paul Lee" gives first "John" and middle "Paul Lee".
        index = fi.indexOf(" ");
        if (index != -1) {
            mi = fi.substring(index + 1).trim();
            fi = fi.substring(0, index);
        }
        StudentInfo newStudentInfo = new StudentInfo(seat, ln, fi);
        // The name text from the line replaces the default "first last" full name.
        newStudentInfo.fullName = fn;
        newStudentInfo.middleName = mi;
        
        // Tags are applied last, so they override both the defaults and the parsed names. A last
        // or first tag does not rebuild the login, email or full name.
        handleTags(extra, newStudentInfo);
        
        return newStudentInfo;
        
    }
    
    /*
     * Convert the list of studentInfo objects to a string
     */
    public static String makeListDescriptor(ArrayList<StudentInfo> studentList) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < studentList.size(); i++) {
            // Every descriptor, including the last, is followed by a backtick. An empty list gives
            // an empty string.
            sb.append(studentList.get(i).makeDescriptor() + '`');
        }
        return sb.toString();
    }
    
    /*
     * Process extra tags defined in the line (the portion after ':')
     */
    private static void handleTags(final String _extra, StudentInfo studentInfo) {      
        
        String extra = _extra;
        String tag;
        
        if (extra.length() == 0) {
            return;
        }
        
        tag = getTag("login", extra);
        if (tag != null) {
            // if the e-mail name is not otherwise selected, give it the value of the login
            if (studentInfo.email.equals(studentInfo.login)) {
                studentInfo.email = tag;
            }
            studentInfo.login = tag;
        }
        
        tag = getTag("picture", extra);
        if (tag != null) {
            studentInfo.pictureName = tag;
        }
        
        tag = getTag("full", extra);
        if (tag != null) {
            studentInfo.fullName = tag;
        }
        
        tag = getTag("middle", extra);
        if (tag != null) {
            studentInfo.middleName = tag;
        }
        
        tag = getTag("last", extra);
        if (tag != null) {
            studentInfo.lastName = tag;
        }
        
        tag = getTag("first", extra);
        if (tag != null) {
            studentInfo.firstName = tag;
        }
        
        tag = getTag("email", extra);
        if (tag != null) {
            studentInfo.email = tag;
        }
        
    }
    
    /*
     * Scan for a specific tag,  return its value, or null if there is no such tag
     */
    private static String getTag(final String tag, final String _extra) {
        int start;
        int end;
        
        // The first "tag=" found anywhere in the extra text is used.
        start = _extra.indexOf(tag + "=");
        if (start == -1) {
            return null;
        }
        
        // The value starts just after '='. Leading spaces are trimmed, so "login= jps" gives
        // "jps".
        String valsec = _extra.substring(start + tag.length() + 1).trim();
        
        // A tag with nothing after '=' gives an empty string, not null, so the field is set to
        // empty.
        if (valsec.length() == 0) {
            return "";
        }
        
        // A quoted value may hold spaces, as in full="John Paul Smith". A missing closing quote
        // gives null, and the tag is ignored.
        if (valsec.charAt(0) == '"') {
            // scan for end quote
            valsec = valsec.substring(1);
            end = valsec.indexOf('"');
            if (end == -1) {
                return null;
            }
            return valsec.substring(0, end).trim();
        }
        
        // An unquoted value ends at the first space.
        end = valsec.indexOf(" ");
        if (end == -1) {
            return valsec;
        }
        
        return valsec.substring(0, end);
    }
    

    
}
