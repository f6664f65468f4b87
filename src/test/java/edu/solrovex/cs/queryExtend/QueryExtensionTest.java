/*
 * Runs QueryExtension.main on temporary word and cluster-name files, captures what it prints and
 * checks the ranked line for the payment cluster, where each word follows the cluster name as
 * word$score, from the highest score down.
 */
package edu.solrovex.cs.queryExtend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryExtensionTest
{
	@Test
	void ranksTheWordsAboveHalfBySimilarityToEachClusterName(@TempDir Path dir) throws Exception
	{
		TestWordNet.build();
		StringBuilder words = new StringBuilder("('dog', 10)\n('money', 10)\n('cash', 99)\n('credit', 10)\n('payment', 10)\n");
		// Forty-five fillers, each with count 10, sit between the scored words and coin, the one
		// entry with a count below 10.
		for (int i = 0; i < 45; i++)
			words.append("('filler" + i + "', 10)\n");
		Files.writeString(dir.resolve("words.txt"), words + "('coin', 9)\n");
		Files.writeString(dir.resolve("clusters.txt"), "('payment', 10)\n('privacy', 3)\n");
		QueryExtension.clusterNames = dir.resolve("clusters.txt").toString();
		QueryExtension.allwords = dir.resolve("words.txt").toString();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Output is captured here and restored in finally, so a failing main cannot leave
		// System.out redirected for later tests.
		System.setOut(new PrintStream(out, true));
		try {
			QueryExtension.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String[] lines = out.toString().split("\n");
		assertTrue(lines[0].startsWith("processing payment ... 1/1"));
		assertEquals("payment:payment$1.0;cash$0.9473684210526315;credit$0.9473684210526315;money$0.5882352941176471;",
				lines[lines.length - 1]);
	}
}
