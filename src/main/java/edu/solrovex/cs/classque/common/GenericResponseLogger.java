package edu.solrovex.cs.classque.common;

import edu.solrovex.cs.classque.common.query.Query;

/**
 * Logs a generic response to a question, keyed by a serial number.
 *
 */

public interface GenericResponseLogger
{
	/**
	 * Logs a generic response to the question specified by serial number.
	 * @param qSerial Question serial number
	 * @param query The query that stored the question
	 */
	public void logGenericResponse(int qSerial, Query query);
}
