/*
 * Covers two legacy pieces. patchAllMapDescriptors reads the licence values of a map folder.
 * legacy monitordrives is started as a separate java process and must keep running until it is
 * destroyed.
 */
package onyx.map;

import static onyx.cli.CliRunner.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import onyx.cli.Main;

/**
 * The licence data that legacy monitordrives reads from each <drive>navbr/maps/<map> folder.
 */
public class MapDescriptorPatcherTest
{
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Test
	public void readsTheLicenceDataOfAMapFolder() throws Exception
	{
		File maps = mTmp.newFolder("navbr", "maps");
		File alps = new File(maps, "alps");
		write(new File(alps, "atlas.mf"), "MapName=alps\nContentId=\n");
		write(new File(alps, "alps_12/map.mf"), "MapName=alps_12\nContentId=0A0B0C0D\nLicenseId=01020000\nRemotekeynr=3\n");
		// The three values are read from alps_12/map.mf and returned in the order ContentId,
		// LicenseId, Remotekeynr.
		assertArrayEquals(new String[] { "0A0B0C0D", "01020000", "3" }, MapDescriptorPatcher.patchAllMapDescriptors(alps.getPath(), null));

		File free = new File(maps, "free");
		write(new File(free, "atlas.mf"), "MapName=free\nContentId=\n");
		// A map folder whose atlas has an empty ContentId and no sub-map yields null rather than
		// an array.
		assertNull(MapDescriptorPatcher.patchAllMapDescriptors(free.getPath(), null));
	}

	/**
	 * DriveMonitor polls File.listRoots() every 500 ms until stopped; on Linux the only root is
	 * "/", which it skips (it expects drive letters).
	 */
	@Test
	public void monitorDrivesPollsUntilStopped() throws Exception
	{
		File log = mTmp.newFile("out.txt");
		// Uses the running JVM and class path so the child runs the same classes; stderr is merged
		// into the log file.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), Main.class.getName(), "legacy", "monitordrives").redirectErrorStream(true).redirectOutput(log).start();
		// waitFor returning false means the process was still alive after 3 seconds, i.e. it keeps
		// polling.
		assertFalse(p.waitFor(3, TimeUnit.SECONDS));
		p.destroy();
		// Waiting after destroy lets the process end, so the log is complete before it is read.
		p.waitFor();
		String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(out, out.contains("Monitor drives."));
	}
}
