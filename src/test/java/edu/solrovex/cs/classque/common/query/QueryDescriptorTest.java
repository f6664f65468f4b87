package edu.solrovex.cs.classque.common.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.solrovex.cs.classque.common.TransmissionInfo;
import org.junit.jupiter.api.Test;

class QueryDescriptorTest {
	@Test
	void integerQueryKeepsItsGradeListThroughTheTeacherLine() {
		QueryDescriptor qd = new QueryDescriptor(4, "count", "How many?", new String[0]);
		qd.setGradePoints(3);
		qd.setNumberGradeList("1-5:2,7:4");
		TransmissionInfo line = new TransmissionInfo(qd.makeResetLine());
		QueryDescriptor back = QueryDescriptor.makeFromTokens(line.serialNumber, line.tokens);
		assertEquals(qd.getNumberGradeList(), back.getNumberGradeList());
		assertEquals(3, back.getGradePoints());
	}
}
