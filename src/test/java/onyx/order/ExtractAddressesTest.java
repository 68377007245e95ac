/*
 * Runs legacy extractaddresses on a small mail box file and checks the address lines it prints.
 */
package onyx.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import onyx.cli.CliRunner;

public class ExtractAddressesTest
{
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Test
	public void extractAddressesPrintsOneLinePerOrderMail() throws Exception
	{
		final File box = mTmp.newFile("orders.dbx");
		Files.write(box.toPath(), ("From: shop@x.example\nSubject: Bestellung\n\nVorname: Max\nNachname: Muster\nE-Mail: max@x.example\n"
				+ "Strasse: Weg 1\nPLZ: 1010\nOrt: Wien\n\nFrom: shop@x.example\nSubject: Bestellung\n\n"
				+ "Vorname: Eva\nNachname: Berg\nE-Mail: eva@x.example\n").getBytes(StandardCharsets.UTF_8));
		final String out = CliRunner.run("legacy", "extractaddresses", box.getPath());
		assertEquals(out, 0, CliRunner.mLastExitCode);
		// Each order mail gives one email;first;last line. Reading past the last mail ends in an
		// EOFException, which is printed as an error while the exit code stays 0.
		assertTrue(out, out.contains("\nmax@x.example;Max;Muster\neva@x.example;Eva;Berg\nERROR: java.io.EOFException"));
	}
}
