package edu.solrovex.cs.queryExtend;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Builds, once per test run, the WordNet database that ws4j reads from the test classpath, with
 * stubs/wordnet/make_wnjpn_db.py and only the words the tests score.
 */
public class TestWordNet
{
	private static boolean built;

	public static synchronized void build() throws Exception
	{
		if (!built)
			assertEquals(0, new ProcessBuilder("python3", "stubs/wordnet/make_wnjpn_db.py",
					"target/test-classes/wnjpn-0.9.db", "payment", "cash", "credit", "money", "dog")
					.inheritIO().start().waitFor());
		built = true;
	}
}
