package edu.solrovex.cs.classque.common;

// SeatPositionInfo

/**
 * Contains storage class for the position of a given student seat.  Saves both the seat
 * number and the coordinates.  The object is immutable.
 */

public class SeatPositionInfo {
    public final int seatNumber;
    public final double x;
    public final double y;

    /**
     * The basic constructor, builds the object and fills in the fields.
     */
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public SeatPositionInfo(int seatNumber, double x, double y) {
        this.seatNumber = seatNumber;
        this.x = x;
        this.y = y;
    }

    /**
     * Conversion function that retrieves a SeatPositionInfo object from a string.
     */
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public static SeatPositionInfo makeFromString(String s) {
        // Expects "seat x y" separated by spaces; for example "3 1.5 2.0" gives seat 3 at (1.5,
        // 2.0).
        try {
            int pos = s.indexOf(" ");
            int seatNumber = Integer.parseInt(s.substring(0, pos));
            
            // Extra spaces between values are trimmed off.
            s = s.substring(pos).trim();
            pos = s.indexOf(" ");
            
            double x = Double.parseDouble(s.substring(0, pos));
            s = s.substring(pos).trim();
            
            double y = Double.parseDouble(s);
            return new SeatPositionInfo(seatNumber, x, y);
        } catch (Exception e) {
            // A missing space, missing value or bad number gives null rather than an exception.
            return null;
        }
    }
    
    /**
     * Returns a string representation of the object for debugging purposes.
     */
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public String toString() {
        return "seat=" + seatNumber + ", position=(" + x + "," + y + ")";
    }
}
