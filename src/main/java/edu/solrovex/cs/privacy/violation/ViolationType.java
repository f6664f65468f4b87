package edu.solrovex.cs.privacy.violation;

/**
 * This enum class includes several types of information processing with respect to the user preference. 
 * <b> EXPLICIT</b>: the information processed by the program, sensed by the sensor, or
collected by the developer is involved in the user prohibited data, but
no other resources are involved in this process;
<br><b> IMPLICIT</b>: the resource quires/retrieves a data (or carries it out in some
way), to which the user has prohibited;
<br><b> NONEXIST</b>: the corresponding concept that has identified the permission-related resource
does not exist in the program data;
<br><b> FPOSITIVE</b>: the retrieved resource seems checking the user preference before carrying
out the behavior or can be used to check the user preference (e.g., they quire
the information about a concept that cannot be involved in the control flow,
that is the status of this concept cannot alter the calls to other methods).
 *
 */
public enum ViolationType {
	/**
	 * Reordering these constants changes their ordinal() values and the order of values(), so
	 * anything stored or compared by position would shift; append new types at the end.
	 */
	EXPLICIT,IMPLICIT,NONEXIST,FPOSITIVE
}
