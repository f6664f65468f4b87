/*
 * Checks APILogParser against a two-sink flow log written to a temporary file: the sinks come back
 * as a set of their signatures, and each source line that names a method becomes a SrcLoc holding
 * that source signature, the method it was found in and its line number.
 */
package edu.solrovex.cs.privacy.apilog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class APILogParserTest
{
	@Test
	void readsTheSinksAndTheNonParameterSourcesOfAFlowLog(@TempDir Path dir) throws Exception
	{
		Path log = dir.resolve("app.log");
		Files.writeString(log, "Found a flow to sink <android.util.Log: int i(java.lang.String,java.lang.String)>, from the following sources:\n"
				+ "\t- <android.app.Activity: android.view.View findViewById(int)> (in <a.Main: void send()> at 40)\n"
				+ "\t- @parameter0: android.os.Bundle (in <a.Main: void onCreate(android.os.Bundle)> at 12)\n"
				+ "Found a flow to sink <java.net.URL: java.net.URLConnection openConnection()>, from the following sources:\n"
				+ "\t- <android.widget.EditText: android.text.Editable getText()> (in <a.Main: void send()> at 41)\n");
		APILogParser parser = new APILogParser(log.toString());

		assertEquals(Set.of("<android.util.Log: int i(java.lang.String,java.lang.String)>",
				"<java.net.URL: java.net.URLConnection openConnection()>"), parser.fetchSinkAPIs());
		// With true, the @parameter0 source of onCreate is left out, so only the two sources in
		// send(), at 40 and 41, remain.
		assertEquals(Set.of(new SrcLoc("<android.app.Activity: android.view.View findViewById(int)>", "<a.Main: void send()>", 40),
				new SrcLoc("<android.widget.EditText: android.text.Editable getText()>", "<a.Main: void send()>", 41)),
				parser.fetchSrcLocs(true));
	}
}
