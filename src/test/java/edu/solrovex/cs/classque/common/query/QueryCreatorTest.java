/*
 * Round-trips a list of question descriptors through QueryCreator's file writer and
 * PreparedQueryList's parser, comparing each question by its position.
 */
package edu.solrovex.cs.classque.common.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.solrovex.cs.classque.common.PreparedQueryList;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class QueryCreatorTest
{
	// The query file that QueryCreator's save writes is read back by PreparedQueryList, as the
	// teacher program and QueryCreator's load do, to the same questions.
	@Test
	void savedQueryFileReadsBackToTheSameQuestions() throws Exception
	{
		// A grade, annotations with a line break, a per-choice annotation, HTML in question text,
		// disabled review and grading, and a number grade list with spaces each give the file
		// something to carry.
		QueryDescriptor choice = new QueryDescriptor(0, "Q1", "What is 2+2?", new String[] {"4", "5"});
		choice.setGradePoints(2);
		choice.setGrade(0, 2);
		choice.setAnnotation("see\nchapter 1");
		choice.setAnnotation(1, "off by one");
		QueryDescriptor checkbox = new QueryDescriptor(2, "Q2", "Pick <b>two</b>", new String[] {"a", "b", "c"});
		checkbox.setReviewable(false);
		checkbox.setGradeable(false);
		QueryDescriptor integer = new QueryDescriptor(4, "Q5", "How many?", new String[0]);
		integer.setGradePoints(3);
		integer.setNumberGradeList("4:3, 5-6:1");
		// Types 0 to 7 all appear, out of numeric order, with empty text and an empty name.
		// Because questions are compared by index, the reader must keep the written order rather
		// than sort.
		List<QueryDescriptor> written = List.of(choice,
				new QueryDescriptor(1, "Q3", "Explain", new String[0]), checkbox,
				new QueryDescriptor(3, "Q4", "Write a loop", new String[0]), integer,
				new QueryDescriptor(5, "S1", "", new String[0]),
				new QueryDescriptor(7, "B1", "", new String[0]),
				new QueryDescriptor(6, "", "", new String[0]));

		QueryCreator creator = new QueryCreator();
		// The queries list and the writer are reached by reflection, and the descriptors are added
		// to that live list.
		Field queries = QueryCreator.class.getDeclaredField("queries");
		queries.setAccessible(true);
		@SuppressWarnings("unchecked")
		ArrayList<QueryDescriptor> list = (ArrayList<QueryDescriptor>) queries.get(creator);
		list.addAll(written);
		Method save = QueryCreator.class.getDeclaredMethod("createFileContentsNew");
		save.setAccessible(true);
		// The written text is parsed directly, with no file on disk.
		PreparedQueryList read = new PreparedQueryList((String) save.invoke(creator));

		// The parser's error string is the failure message.
		assertTrue(read.getSuccess(), read.getErrorString());
		assertEquals(written.size(), read.getList().size());
		for (int i = 0; i < written.size(); i++) {
			QueryDescriptor w = written.get(i), r = read.getList().get(i);
			assertEquals(w.getLongDescriptor(), r.getLongDescriptor());
			assertEquals(w.getDisplayNameNRNG(), r.getDisplayNameNRNG());
		}
	}
}
