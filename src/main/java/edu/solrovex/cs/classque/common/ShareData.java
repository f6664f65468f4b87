/*
 * Holds the state of one shared area: its name, owner, serial number, text contents, invited
 * users, joined users, joined teacher ids, chat entries and submit status. Users normally join in
 * two steps, addInvite then addUser, which moves a name from the invite list to the user list;
 * forceAddUser skips the invite check. Most accessors are synchronized on the instance and return
 * array copies of the lists, while serial numbers come from a class-wide counter. The duplicate
 * methods build a new object that shares the same list objects rather than copying them.
 */
package edu.solrovex.cs.classque.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Data common to a shared name and area
 */
public class ShareData {
   /** name of share */
   public final String name;

   /** owner of the share */
   public final String owner;
   
   /**
    * Either given explicitly, as the duplicate methods do to keep the same number, or taken from
    * nextSerialNumber.
    */
   public final int serialNumber;
   
   /** string to be displayed */
   private String shareContents = "";
   
   /** invited user name list */
   private ArrayList<String> inviteList;
   
   /** user name list */
   private ArrayList<String> users;
   
   /** teacher id list */
   private ArrayList<Integer> teachers;
   
   /** chat content */
   private ArrayList<TwoStrings> chats;
   
   /** submit status */
   private String submitTooltip = "not submitted";
   
   /** last submitted share string */
   private String submittedString = null;
   
   /** owner change is pending */
   private boolean pendingOwner = false;
   /**
    * One formatter for all instances; it is used only through the class-synchronized
    * getCurrentTimeString, since SimpleDateFormat is not thread-safe.
    */
   private static SimpleDateFormat simpleTime 
      = new SimpleDateFormat ("h:mm a");

   /**
    * Starts at 1 and advances only for the two-argument constructor; explicit serial numbers do
    * not move it.
    */
   private static int nextSerialNumber = 1;
   
   
   /**
    * Create the share data 
    */
   public ShareData (String owner, String name, int serialNumber) {
      this.owner = owner;
      this.name = name;
      this.serialNumber = serialNumber;
      setup ();
   }

   
   public boolean getPendingOwner () {
      return pendingOwner;
   }
   
   public void setPendingOwner (boolean f) {
      pendingOwner = f;
   }
   
   public ShareData (String owner, String name) {
      this.owner = owner;
      this.name = name;
      this.serialNumber = getNextSerialNumber ();
      setup ();
   }

   /**
    * Every constructor must call this, since the lists start null.
    */
   private void setup () {
      inviteList = new ArrayList<String> ();
      users = new ArrayList<String> ();
      chats = new ArrayList<TwoStrings> ();
      teachers = new ArrayList<Integer> ();
   }
   
   public ShareData duplicateOwner (String newOwner) {
      // The lists are assigned, not copied, so joins, invites and chats made through either object
      // show in both; submit status and the pending-owner flag are not carried over.
      ShareData sd = new ShareData (newOwner, name, serialNumber);
      sd.inviteList = inviteList;
      sd.users = users;
      sd.chats = chats;
      sd.teachers = teachers;
      sd.shareContents = shareContents;
      return sd;
   }

   public ShareData duplicateName (String newName) {
      ShareData sd = new ShareData (owner, newName, serialNumber);
      sd.inviteList = inviteList;
      sd.users = users;
      sd.chats = chats;
      sd.teachers = teachers;
      sd.shareContents = shareContents;
      return sd;
   }

   private synchronized static int getNextSerialNumber () {
      return nextSerialNumber++;
   }

   public synchronized void removeAllUsers () {
      users.clear ();
   }

   public synchronized String getSubmittedString () {
      return submittedString;
   }

   /**
    * Set the visible mark that share has been submitted.
    */
   public synchronized void setSubmitted (String username) {
      submitTooltip = "submitted by " + username + " at " 
         + getCurrentTimeString ();
      // Records a snapshot of the contents at submit time; later setShareContents calls do not
      // change it.
      submittedString = shareContents;
   }


   /**
    * Set the visible mark that share has been logged.
    */
   public synchronized void setLogged () {
      // With the h:mm a pattern the tooltip reads like "logged at 3:05 PM".
      submitTooltip = "logged at " + getCurrentTimeString ();
      submittedString = shareContents;
   }


   /**
    * Set the visible mark that share has been logged for all students.
    */
   public synchronized void setAllLogged () {
      submitTooltip = "all logged at " + getCurrentTimeString ();
      submittedString = shareContents;
   }


   public synchronized String getSubmitTooltip () {
      return submitTooltip;
   }


   private synchronized static String getCurrentTimeString () {
      return simpleTime.format (new Date ());
   }

   
   public synchronized boolean isTeacherJoined (int n) {
      for (int i = 0; i < teachers.size (); i++) {
         if (teachers.get (i).intValue () == n) {
            return true;
         }
      }
      return false;
   }


   public synchronized void addTeacher (int n) {
      if (isTeacherJoined (n)) {
         return;
      }
      // Ignored for an id already present, so each teacher id appears at most once.
      teachers.add (new Integer (n));
   }

   public synchronized void setShareContents (String s) {
      shareContents = s;
   }

   public synchronized String getShareContents () {
      return shareContents;
   }

   public synchronized void addInvite (String s) {
      if (inviteList.contains (s)) {
         return;
      }
      inviteList.add (s);
   }

   public synchronized void removeUser (String s) {
      // Removes the single invite entry but every user entry, since addUser and forceAddUser can
      // add the same name more than once.
      if (inviteList.contains (s)) {
         inviteList.remove (s);
      }
      while (users.contains (s)) {
         users.remove (s);
      }
   }

   public synchronized void removeTeacher (int n) {
      // Boxing picks remove(Object), so this removes the id by value rather than treating n as an
      // index; a missing id is ignored.
      teachers.remove (new Integer (n));
   }

   /**
    * Move user from the invite list to the user list if invited.
    * @return true if invited
    */
   public synchronized boolean addUser (String s) {
      // Returns false without changing anything for a name that was not invited.
      if (!inviteList.contains (s)) {
         return false;
      }
      inviteList.remove (s);
      users.add (s);
      return true;
   }

   /**
    * Force user to join.
    */
   public synchronized void forceAddUser (String s) {
      // Works whether or not the name was invited; removing an absent name does nothing.
      inviteList.remove (s);
      users.add (s);
   }

   public synchronized String [] getInviteList () {
      String [] inviteArray = new String [inviteList.size ()];
      for (int i = 0; i < inviteArray.length; i++) {
         inviteArray [i] = inviteList.get (i);
      }
      return inviteArray;
   }

   public synchronized String [] getUserList () {
      String [] userArray = new String [users.size ()];
      for (int i = 0; i < userArray.length; i++) {
         userArray [i] = users.get (i);
      }
      return userArray;
   }

   public synchronized int [] getTeacherList () {
      int [] teacherList = new int [teachers.size ()];
      for (int i = 0; i < teacherList.length; i++) {
         teacherList [i] = teachers.get (i).intValue ();
      }
      return teacherList;
   }

   public synchronized boolean checkInvited (String s) {
      if (s == null)  return false;
      for (int i = 0; i < inviteList.size (); i++) {
         if (s.equals (inviteList.get (i))) {
            return true;
         }
      }
      return false;
   }

   public synchronized boolean checkUser (String s) {
      if (s == null)  return false;
      for (int i = 0; i < users.size (); i++) {
         if (s.equals (users.get (i))) {
            return true;
         }
      }
      return false;
   }

   public synchronized void addToChat (String username, String contents) {
      chats.add (new TwoStrings (username, contents));
   }

   public synchronized TwoStrings [] getChatList () {
      TwoStrings [] list = new TwoStrings [chats.size ()];
      // The array holds the same TwoStrings objects as the chat list, not copies.
      for (int i = 0; i < chats.size (); i++) {
         list [i] = chats.get (i);
      }
      return list;
   }

}
