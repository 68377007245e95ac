package onyx.map;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.Test;

import onyx.cli.CliRunner;

public class AiracTest
{
	@Test
	public void airacActionAndLegacyCommandPrintTheCycle() throws Exception
	{
		assertEquals("1608", CliRunner.run("Airac", "-date", "21.07.2016").trim());
		String today = new AiracCalculator().calculateAirac();
		assertEquals(today, CliRunner.run("Airac").trim());
		String out = CliRunner.run("legacy", "airac").trim();
		assertEquals(out, today, out.substring(out.lastIndexOf('\n') + 1));
	}

	/**
	 * A cycle starts every 28 days from 2016-01-07 (1601) and is numbered within the year of its
	 * first day; 2020 had 14 cycles.
	 */
	@Test
	public void airacCycleEdges() throws Exception
	{
		SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
		String[][] cases = { { "20.07.2016", "1607" }, { "07.01.2016", "1601" }, { "06.01.2016", "1513" }, { "15.01.2009", "0901" },
				{ "31.12.2020", "2014" }, { "27.01.2021", "2014" }, { "28.01.2021", "2101" }, { "21.01.2026", "2513" }, { "22.01.2026", "2601" } };
		for(String[] c : cases)
			assertEquals(c[0], c[1], new AiracCalculator().calculateAirac(f.parse(c[0])));
	}
}
