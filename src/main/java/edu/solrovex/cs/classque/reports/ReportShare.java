/*
 * Tracks a shared document for reports: its content, owner, latest submitter and submit type, its
 * member users and its chat messages. Copies of the same share can be merged with updateShare,
 * where the newer submission supplies the content and ownership and the user sets are combined.
 * Membership checks differ: isUser also accepts the owner, while isShareMember looks only at the
 * user map.
 */
package edu.solrovex.cs.classque.reports;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ReportShare {
  public final int shareSerialNumber;
  public final long creationTime; // Time when share was created
  public final String shareName;
  private String shareOwner;
  private String submitterName;
  private String submitType;
  /**
   * Each value equals its key, so the map serves as a set of user names.
   */
  public final HashMap<String, String> users; // Users of the share, keyed by user name.
  private String content;  // Share content.
  public final ArrayList<Chat> chats; // Chat messages of the share
  // Time when share content was submitted by the current submitter
  private long latestSubmissionTime;

  public ReportShare(int shareSerialNumber, String shareName, String shareOwner,
                     String submitterName, String submitType, ArrayList<String> userList,
                     String content, ArrayList<Chat> chats, long time) {
    this.shareSerialNumber = shareSerialNumber;
    this.shareName = shareName;
    this.shareOwner = shareOwner;
    this.submitterName = submitterName;
    this.submitType = submitType;
    this.users = new HashMap<String, String>();
    for (String user: userList) {
      users.put(user, user);
    }
    this.content = content;
    this.chats = chats;
    this.creationTime = time;
    // The latest submission time starts at the creation time, so updateShare adopts another copy
    // only if that copy was submitted after this one was created or last updated.
    this.latestSubmissionTime = time;
  }

  public HashMap<String, String> getShareUserStatus() {
    HashMap<String, String> uMap= new HashMap<String, String>();
    Set<String> uKeys = users.keySet();
    for (String user: uKeys) {
      uMap.put(user, "user");
    }
    // The owner entry is written last, so an owner who is also listed among the users is reported
    // as "owner".
    uMap.put(shareOwner, "owner");
    return uMap;
  }

  public String getContent() {
    return content;
  }

  public String getContentHtml() {
    // Each newline gets a <br/> tag and keeps the newline itself, so line breaks show in HTML and
    // the source stays readable.
    return content.replace("\n", "<br/>\n");
  }

  public long getLatestSubmissionTime() {
    return latestSubmissionTime;
  }

  public String getShareOwner() {
    return shareOwner;
  }

  public String getSubmitterName() {
    return submitterName;
  }

  public String getSubmitType() {
    return submitType;
  }

  public Set<String> getUsers() {
    return users.keySet();
  }

  public boolean isUser(String s) {
    // The owner counts as a user even when absent from the users map.
    if (s.equals(shareOwner)) {
      return true;
    } else if (users.get(s) != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * True if any share in the list has s as its owner or as a user; false for an empty list.
   */
  public static boolean isUserInList(ArrayList<ReportShare> list, String s) {
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i).isUser(s)) {
        return true;
      }
    }
    return false;
  }

  // Takes over the content of s if it was submitted later,
  // and adds the users of s to this share.
  public void updateShare(ReportShare s) {
    // Only a strictly later submission replaces content, owner, submitter and type; on equal times
    // the current values stay. The user sets are merged in every case.
    if (latestSubmissionTime < s.latestSubmissionTime) {
      this.content = s.content;
      this.latestSubmissionTime = s.latestSubmissionTime;
      this.shareOwner = s.shareOwner;
      this.submitterName = s.submitterName;
      this.submitType = s.submitType;
    }
    Set<String> u = s.getUsers();
    for (String user: u) {
      users.put(user, user);
    }
  }

  public boolean isShareMember(String user) {
    if(users.get(user) != null) {
      return true;
    }
    return false;
  }
}
