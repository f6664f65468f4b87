/*
 * Keeps student passwords in a text file of "username:password" lines, and reads, looks up,
 * replaces and removes them. The file is the only state: every call rereads it, and each write
 * method rebuilds the whole contents and writes them back. Writes and the file read are
 * synchronized on the instance.
 */
package edu.solrovex.cs.classque.server;

import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.TwoStrings;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class StudentPasswordManager {
   private String filename;

   public StudentPasswordManager(String filename) {
      this.filename = filename;
   }
   
   public ArrayList<TwoStrings> getPasswordList() {
      ArrayList<TwoStrings> list = new ArrayList<TwoStrings>();
      String contents = readPasswordFile();
      if (contents == null) {
         return list;
      }
      // Blank lines disappear because the tokenizer skips empty tokens between "\n" and "\r". Each
      // entry splits at its first colon, so "ab : x:y" yields ("ab", "x:y").
      StringTokenizer stk = new StringTokenizer(contents, "\n\r");
      while (stk.hasMoreTokens()) {
         String entry = stk.nextToken();
         int ind = entry.indexOf(":");
         if (ind == -1) {
            continue;
         }
         list.add( new TwoStrings( entry.substring(0, ind).trim(), entry.substring(ind+1).trim() ) );
      }
      return list;
   }
   
    /**
     *  Get the password for a student.
     *  
     *  @param  username  the username (login ID) for a student
     *  @return           the password for this student, null if not found
     */
    public String getStudentPassword(String username) {
       String contents = readPasswordFile();
       if (contents == null) {
          return null;
       }
       StringTokenizer stk = new StringTokenizer(contents, "\n\r");
       while (stk.hasMoreTokens()) {
          String entry = stk.nextToken();
          // The first matching line wins, so if a username appears twice the earliest entry is
          // returned.
          String password = checkEntry(username, entry );
          if (password != null) {
             return password;
          }
       }
       return null;
    }

    public synchronized boolean setStudentPassword(String username, String password) {
       // A colon in the username would move the split point on read, and a line break in either
       // value would turn one entry into two lines. Passwords may contain colons, since only the
       // first colon separates.
       if (username == null  ||  password == null  ||  username.indexOf(':') != -1
             ||  containsLineBreak(username)  ||  containsLineBreak(password)) {
          return false;
       }
       String contents = readPasswordFile();
       if (contents == null) {
          contents = "";
       }
       // Every old entry for this username is removed before the new one is appended at the end,
       // so the file keeps at most one line per username.
       contents = removePasswordEntry(username, contents);
       contents += ( username + ":" + password + "\n" );
       return ClassqueUtility.writeFile(filename, contents); 
    }
    
    public synchronized void clearStudentPassword(String username) {
       String contents = readPasswordFile();
       if (contents == null) {
          return;
       }
       contents = removePasswordEntry(username, contents);
       ClassqueUtility.writeFile(filename, contents);
    }

    private static boolean containsLineBreak(String s) {
       return s.indexOf('\n') != -1  ||  s.indexOf('\r') != -1;
    }

    /**
     * Keeps each line that does not belong to username, including lines with no colon. Each kept
     * line is rewritten with "\n", so "\r\n" endings become "\n".
     */
    private String removePasswordEntry(String username, String contents) {
       StringBuilder sb = new StringBuilder();
       StringTokenizer stk = new StringTokenizer(contents, "\n\r");
       while (stk.hasMoreTokens()) {
          String entry = stk.nextToken();
          String temp = checkEntry(username, entry);
          if (temp == null) {
             sb.append(entry + "\n");
          }
       }
       return sb.toString();
    }

    private String checkEntry(String username, String entry) {
       int index = entry.indexOf(":");
       if (index == -1) {
          return null;
       }
       // The match is exact and case-sensitive. Only the stored name is trimmed; the username
       // argument is not.
       if (username.equals( entry.substring(0, index).trim()) ) {
          return entry.substring(index + 1).trim();
       }
       return null;
    }

    private synchronized String readPasswordFile() {
       String s = ClassqueUtility.readFile(filename);
       return s;
    }
}
