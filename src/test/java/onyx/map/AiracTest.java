/*
 * Checks the Airac action for two fixed dates and for today, and that legacy airac ends its output
 * with today's cycle.
 */
package onyx.map;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import onyx.cli.CliRunner;

public class AiracTest
{
	@Test
	public void airacActionAndLegacyCommandPrintTheCycle() throws Exception
	{
		assertEquals("1608", CliRunner.run("Airac", "-date", "21.07.2016").trim());
		// the last cycle of 2020 runs into 2021
		assertEquals("2014", CliRunner.run("Airac", "-date", "27.01.2021").trim());
		String today = new AiracCalculator().calculateAirac();
		assertEquals(today, CliRunner.run("Airac").trim());
		String out = CliRunner.run("legacy", "airac").trim();
		// Only the last output line holds the cycle.
		assertEquals(out, today, out.substring(out.lastIndexOf('\n') + 1));
	}
}
