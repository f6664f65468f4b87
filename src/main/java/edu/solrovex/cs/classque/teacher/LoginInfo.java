package edu.solrovex.cs.classque.teacher;

/** Tells the login status of the student at the indicated
 *  computer seat
 */
public interface LoginInfo {
    /**
     * Gives the login for seat number n.
     */
    String loginFromSeatNumber(int n);

    /** Indicates whether or not the student is currently connected to the teacher. */
    boolean checkStudentConnected(int seatNumber);
}
