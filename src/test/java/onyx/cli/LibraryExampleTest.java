package onyx.cli;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The README's library example, run as the README runs it (single-file source launch) on its sample track.
 */
public class LibraryExampleTest
{
	@Test
	public void exampleLoadsTrackAndRoundTripsJson() throws Exception
	{
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
			System.getProperty("java.class.path"), "examples/LibraryExample.java", "examples/sample.gpx").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		assertTrue(out, out.contains("points:   25") && out.contains("duration: 1440 s"));
		assertTrue(out, out.contains("\"searchName\":\"Hut\"") && out.contains("categories: \"1, 2\""));
	}
}
