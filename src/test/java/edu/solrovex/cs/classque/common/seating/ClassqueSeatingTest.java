package edu.solrovex.cs.classque.common.seating;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import org.junit.jupiter.api.Test;

class ClassqueSeatingTest
{
	// Loads a seating config into the editor and writes it again, through the editor's own load
	// and save code (the file dialogs aside); the teacher program reads the same file.
	@Test
	void seatingConfigLoadsAndSavesUnchanged() throws Exception
	{
		String config = "left  1 2 3, 7 -1 -1\nright !\n"
				+ "seatposition 1 0.0 0.0\nseatposition 2 0.3333333333333333 0.0\n"
				+ "seatposition 3 0.6666666666666666 0.5\nseatposition 7 0.5 0.75\n";
		ClassqueSeating editor = new ClassqueSeating("test");
		try {
			Method load = ClassqueSeating.class.getDeclaredMethod("setFromFileContents", String.class);
			load.setAccessible(true);
			load.invoke(editor, config);
			Field list = ClassqueSeating.class.getDeclaredField("list");
			list.setAccessible(true);
			Method save = ClassqueSeating.class.getDeclaredMethod("getLeftString", ArrayList.class);
			save.setAccessible(true);
			assertEquals(config, save.invoke(editor, list.get(editor)));
		} finally {
			editor.dispose();
		}
	}
}
