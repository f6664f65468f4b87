/*
 * Runs Gct2Arff.main on small GCT expression and CLS label files in a temporary folder and checks
 * the ARFF it writes. The ARFF should have a string Id attribute, one numeric attribute per gene
 * row, a nominal class attribute from the CLS names, and one data row per sample holding that
 * sample's column of values.
 */
package edu.solrovex.cs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Gct2ArffTest
{
	@Test
	void convertsGctAndClsIntoOneArffRowPerSample(@TempDir Path dir) throws Exception
	{
		Path gct = dir.resolve("data.gct");
		Path cls = dir.resolve("data.cls");
		Files.writeString(gct, "#1.2\n2\t2\nName\tDescription\tS1\tS2\n"
				+ "g1\tna\t1.5\t2.5\ng2\tna\t3.5\t4.5\n");
		Files.writeString(cls, "2 2 1\n# A B\n0 1\n");

		// The -arff value gets ".arff" appended, so out becomes out.arff.
		Gct2Arff.main(new String[] {"-gct", gct.toString(), "-cls", cls.toString(),
				"-arff", dir.resolve("out").toString()});

		// S1 takes the first value of each gene row, 1.5 and 3.5, and its label 0 gives A.
		assertEquals("@relation arffFile\n\n@attribute Id string\n"
				+ "@attribute 'g1' numeric\n@attribute 'g2' numeric\n"
				+ "@attribute class {A,B}\n\n@data\n"
				+ "S1,1.5,3.5,A\nS2,2.5,4.5,B\n",
				Files.readString(dir.resolve("out.arff")));
	}

	@Test
	void numericLabelsCountedFromOneMapToTheirClassNamesEvenWhenALabelContainsZero(@TempDir Path dir) throws Exception
	{
		Path gct = dir.resolve("data.gct");
		Path cls = dir.resolve("data.cls");
		Files.writeString(gct, "#1.2\n2\t2\nName\tDescription\tS1\tS2\n"
				+ "g1\tna\t1.5\t2.5\ng2\tna\t3.5\t4.5\n");
		// Labels 1 and 10 expect C1 and C10, the first and tenth names, while the first test's
		// labels 0 and 1 give A and B.
		Files.writeString(cls, "2 11 1\n# C1 C2 C3 C4 C5 C6 C7 C8 C9 C10 C11\n1 10\n");

		Gct2Arff.main(new String[] {"-gct", gct.toString(), "-cls", cls.toString(),
				"-arff", dir.resolve("out").toString()});

		String arff = Files.readString(dir.resolve("out.arff"));
		assertTrue(arff.endsWith("@data\nS1,1.5,3.5,C1\nS2,2.5,4.5,C10\n"), arff);
	}
}
