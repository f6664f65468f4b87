package edu.solrovex.cs.classque.common;

/**
 * Server-side operations driven from a share frame. Methods identify a share either by a
 * ShareFrame or by its owner and name pair. Several of them expect the implementation to notify
 * connected clients of the change. Read-only queries such as getInviteList and getJoinList return
 * nothing; results are delivered by adding them to the given frame.
 */
public interface ShareFrameCallback {

   /**
    *  Get current invite list for the given share.
    *  @param sf share frame
    */
   public void getInviteList (ShareFrame sf);


   /**
    *  Get removable members for the given share.
    *  The callback should add to the corresponding share frame.
    */
   public void getRemoveList (int shareSerialNumber, ShareFrame sf);


   /**
    *  Remove all users from particular share.
    *  The callback should notify connected clients.
    *  @param sf share frame
    */
   public void removeAllUsers (ShareFrame sf);


   /**
    *  Get current join/decline list for the given share.
    *  @param sf share frame
    */
   public void getJoinList (ShareFrame sf);


   /**
    *  Get possible addable members for the given share.
    *  @param sf share frame
    */
   public void getAddList (ShareFrame sf);


   /**
    *  Add the specified user to the specified share.
    *  The callback should notify connected clients.
    *  @param owner is the owner of the share
    *  @param name is the name of the share
    *  @param username is the user to be added
    */
   public void addUser (String owner, String name, String username);


   /**
    *  Create a new share name/shared area.
    *  The callback will notify connected clients.
    *  @param sf share frame
    *  @param teacherName is teacher id string of teacher creating name.
    */
   public void createNewShare (ShareFrame sf, String teacherName);


   /**
    *  Rename an existing share.
    *  @param sf is the frame to be renamed.
    *  @param teacherName is teacher id string of teacher renaming name.
    */
   public void renameShare (ShareFrame sf, String teacherName);

   
   /**
    * Submit the current share, or mark the share as having been logged.
    */
   public void submitShare (ShareFrame sf);


   /**
    * Invite a user to the given sharing group.
    * @param owner of given group
    * @param name of given group
    * @param invitee is username of invitee
    */
   public void inviteUser (String owner, String name, String invitee);


   /**
    * Remove a user from the given sharing group.
    * @param owner of given group
    * @param name of given group
    * @param removee is username of user to be removed
    */
   public void removeUser (String owner, String name, String removee);


   /**
    *  Instruct server to try to join for the given share.
    *  Check if user actually is in invite list. If so, add 
    *  registry entry.
    *  Tell teacher user status.
    *  @param sf share frame
    *  @param owner of the share
    *  @param name of the share
    */
   public void tryJoinShare (ShareFrame sf, String owner, String name);



   /**
    *  The shared area has changes for the given share, so the main
    *  server should tell the client that
    *  the shared area needs to be reloaded.
    */
   public void shareAreaChanged (String owner, String name, String contents);


   /**
    *  Refresh the given share area. This is called if no
    *  changes were needed for a shared area, but it still should
    *  be refreshed due to window changes.
    */
   public void refreshShareArea (String owner, String name);


   /**
    *  A text contribution has been made for the given share, so 
    *  the main server should pass it on to the share members.
    */
   public void sendChat (String owner, String name, String message);


   /**
    *  Send the current chat contents to all members of the
    *  given share.
    */
   public void refreshChat (String owner, String name);


   /**
    *  The user and owner arguments identify the shareData.
    *  The old value of shareFrame is removed for all connected clients.
    *  @param user of shareData to be removed
    *  @param owner of shareData to be removed
    */
   public void removeShare (String user, String owner, ShareFrame sf);


   /**
    *  The user and owner arguments identify the shareData.
    *  The shareFrame is removed for all members using the 
    *  destroyShare message.
    *  @param user of shareData to be removed
    *  @param owner of shareData to be removed
    */
   public void destroyShare (String user, String owner, ShareFrame sf);


   /**
    *  Let new user specified by username be the owner of
    *  the given share.
    */
   public void setNewShareOwner (String username, String owner, 
                                 String name);


   /**
    *  Change all associated users back to read-only.
    *  Caller should already be communicating these users.
    */
   public void releaseShareWrite (String owner, String name);

   /**
    * This is the only method here that takes no arguments, so it does not say which share changed.
    */
   public void shareNameChanged ();


}
