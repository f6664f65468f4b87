/*
 * Checks that a type 4 question's grade list and points survive its reset line, and that revising
 * choice labels keeps each answer by position.
 */
package edu.solrovex.cs.classque.common.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.solrovex.cs.classque.common.TransmissionInfo;
import org.junit.jupiter.api.Test;

class QueryDescriptorTest {
	@Test
	void integerQueryKeepsItsGradeListThroughTheTeacherLine() {
		QueryDescriptor qd = new QueryDescriptor(4, "count", "How many?", new String[0]);
		qd.setGradePoints(3);
		qd.setNumberGradeList("1-5:2,7:4");
		// The reset line is parsed as a TransmissionInfo and rebuilt from its serial number and
		// tokens.
		TransmissionInfo line = new TransmissionInfo(qd.makeResetLine());
		QueryDescriptor back = QueryDescriptor.makeFromTokens(line.serialNumber, line.tokens);
		assertEquals(qd.getNumberGradeList(), back.getNumberGradeList());
		assertEquals(3, back.getGradePoints());
	}

	@Test
	void revisingChoiceLabelsKeepsEachStudentsAnswerAtItsPosition() {
		Query q = new Query(1, new QueryDescriptor(0, "pick", "Which?", new String[] {"A", "B"}));
		q.saveStudentResponse("jdoe", "A");
		q.saveStudentResponse("jsmith", "B");
		// The labels are swapped, so the student who answered A, at position 0, now reads B, and
		// the other student now reads A.
		assertTrue(q.revise(new QueryDescriptor(0, "pick", "Which?", new String[] {"B", "A"})));
		assertEquals("B", q.getStudentResponse("jdoe").getString());
		assertEquals("A", q.getStudentResponse("jsmith").getString());
	}
}
