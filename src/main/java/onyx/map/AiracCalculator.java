package onyx.map;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * AIRAC cycles last 28 days; cycle 1601 took effect on 2016-01-07. The code is YYCC: the year of
 * the cycle's effective date and the number of the cycle within that year.
 */
public class AiracCalculator
{
	private static final LocalDate EPOCH = LocalDate.of(2016, 1, 7);

	public String calculateAirac()
	{
		return calculateAirac(LocalDate.now());
	}

	/**
	 * The calendar day of the date in the default time zone counts.
	 */
	public String calculateAirac(Date date)
	{
		return calculateAirac(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
	}

	private String calculateAirac(LocalDate day)
	{
		long n = Math.floorDiv(ChronoUnit.DAYS.between(EPOCH, day), 28);
		LocalDate effective = EPOCH.plusDays(28 * n);
		return String.format("%02d%02d", effective.getYear() % 100, (effective.getDayOfYear() - 1) / 28 + 1);
	}
}
