/*
 * Holds a student's roster details and derives name strings from them: a default login, a
 * file-name stem and a "last, first middle" display name. The email falls back to the user name
 * when none is given.
 */
package edu.solrovex.cs.classque.reports;

public class ReportStudentInfo {
  public final String lastName;
  public final String firstName;
  public final String middleName;
  public final String fullName;
  public final String userName;
  public final String email;
  public final long time;

  public ReportStudentInfo(String userName, String lastName, String firstName, String middleName,
                           String fullName, String email, long time) {
    this.lastName = lastName;
    this.firstName = firstName;
    this.middleName = middleName;
    this.fullName = fullName;
    this.userName = userName;
    // A null or empty email is replaced by the user name, so email is never null while userName is
    // non-null.
    if (email == null || email.isEmpty()) {
      this.email = userName;
    } else {
      this.email = email;
    }
    this.time = time;
  }

  // Obtain default login of this student in the form first_character_of_first_name and first_seven_characters_of_last_name.
  public String getDefaultLogin() {
    StringBuffer buf = new StringBuffer("");
    if(!firstName.isEmpty()) {
      buf.append(firstName.substring(0,1));
    }
    if(!lastName.isEmpty()) {
      // Example: first name "Ann" and last name "Richardson" give "a" plus "Richard", lower-cased
      // to "arichard". A short last name is used whole.
      buf.append(lastName.substring(0, Math.min(7, lastName.length())));
    }
    return buf.toString().toLowerCase();
  }

  public String getStudentFileName() {
    // Only the first space-separated word of the first name is kept. Example: "Mary Ann" with last
    // name "Lee" gives "Lee_Mary".
    String[] tokens = firstName.split(" ", -1);
    return lastName + "_" + tokens[0].trim();
  }

  public String getStudentNameString() {
    String nameString = lastName + ", " + firstName;
    // The middle name is added only when non-empty, so there is no trailing space.
    if (!middleName.isEmpty()) {
      nameString = nameString + " " + middleName;
    }
    return nameString;
  }

  @Override
  public String toString() {
    return "User: " + userName + " email: " + email + ": " + fullName;
  }
}
