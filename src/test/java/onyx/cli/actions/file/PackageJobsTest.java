/*
 * Exercises the packaging and file jobs end to end on small inputs in a temporary folder. Each job
 * is started through CliRunner, through a main method, or directly through PkFile or Pk2FileWrite.
 * The result is then read back byte for byte: through inspect_pk or legacy listpk/extractpk
 * output, through the split part files, or through FileIo with a file URL followed by a path
 * inside the package.
 */
package onyx.cli.actions.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static onyx.cli.CliRunner.read;
import static onyx.cli.CliRunner.write;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import onyx.cli.CliRunner;
import onyx.io.pk.Pk2FileWrite;
import onyx.io.pk.PkFile;
import shared.onyx.io.FileIo;

/**
 * The file and package jobs: package, inspect_pk, splitfile, legacy listpk/extractpk and Pk2FileWrite.
 */
public class PackageJobsTest
{
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Test
	public void packageThenInspect() throws Exception
	{
		// the folder's name occurs earlier in its path
		File src = new File(mTmp.newFolder("map"), "map");
		// The top folder holds atlas.mf, and map.mf sits in the subfolder base, which atlas.mf
		// names through its mapName0 entry. inspect_pk has to show both files.
		write(new File(src, "atlas.mf"), "MapName=Test\r\nmapName0=base\r\n");
		write(new File(src, "base/map.mf"), "Zoom=3\r\n");
		File pk = new File(mTmp.getRoot(), "map.pk");

		CliRunner.run("package", src.getPath(), pk.getPath());
		assertTrue(pk.length() > 0);

		String out = CliRunner.run("inspect_pk", pk.getPath());
		assertTrue(out, out.contains("MapName=Test"));
		assertTrue(out, out.contains("*** mapFile: ") && out.contains("Zoom=3"));
	}

	@Test
	public void splitFileByCountAndBySize() throws Exception
	{
		// Each byte holds its own index, so parts joined in the wrong order or with bytes lost
		// fail the array compare.
		byte[] data = new byte[100];
		for(int i = 0; i < data.length; i++)
			data[i] = (byte)i;
		File in = new File(mTmp.newFolder("count"), "big.bin");
		Files.write(in.toPath(), data);

		// With -maxPartCount 3 the parts are named by inserting _0, _1 and _2 before the
		// extension, and no fourth part is made.
		CliRunner.run("splitfile", in.getPath(), "-maxPartCount", "3");
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for(int i = 0; i < 3; i++)
			joined.write(Files.readAllBytes(new File(in.getParentFile(), "big_" + i + ".bin").toPath()));
		assertArrayEquals(data, joined.toByteArray());
		assertFalse(new File(in.getParentFile(), "big_3.bin").exists());

		// Running again on the same input while the parts already exist is refused with a message,
		// not overwritten.
		String out = CliRunner.run("splitfile", in.getPath());
		assertTrue(out, out.contains("Destination file already exists"));

		File in2 = new File(mTmp.newFolder("size"), "big.bin");
		Files.write(in2.toPath(), data);
		// With -partSize 40, the 100 bytes split into 40, 40 and 20, so big_1 is full and big_2
		// holds the last 20 bytes.
		CliRunner.run("splitfile", in2.getPath(), "-partSize", "40");
		assertEquals(40, new File(in2.getParentFile(), "big_1.bin").length());
		assertEquals(20, new File(in2.getParentFile(), "big_2.bin").length());

		// a size that divides the file exactly gives no empty extra part
		File in3 = new File(mTmp.newFolder("exact"), "big.bin");
		Files.write(in3.toPath(), data);
		CliRunner.run("splitfile", in3.getPath(), "-partSize", "50");
		// With -partSize 50 the 100 bytes split into exactly two parts, big_0 and big_1.
		assertEquals(50, new File(in3.getParentFile(), "big_1.bin").length());
		assertFalse(new File(in3.getParentFile(), "big_2.bin").exists());
	}

	@Test
	public void legacyListAndExtractPk() throws Exception
	{
		// This is the legacy layout. The root @folders file lists the .pk folder paths. Each
		// folder has an @files list whose first line is files, followed by the file names.
		File src = mTmp.newFolder("src");
		write(new File(src, "@folders"), ".pk\n.pk/sub\n");
		write(new File(src, "@files"), "files\natlas.mf\n");
		write(new File(src, "atlas.mf"), "MapName=Test\n");
		write(new File(src, "sub/@files"), "files\na.txt\n");
		write(new File(src, "sub/a.txt"), "hello");
		File pk = new File(mTmp.getRoot(), "content.pk");
		// The package is written directly through PkFile, and only the reading side goes through
		// the legacy commands.
		new PkFile(null).createPackage(src.getPath(), pk.getPath());

		String out = CliRunner.run("legacy", "listpk", pk.getPath());
		// Two folders and two files are expected, matching the two @folders lines and the one file
		// listed in each @files.
		assertTrue(out, out.contains("/sub/a.txt") && out.contains("Folder(s) 2") && out.contains("File(s)   2"));

		File dst = new File(mTmp.getRoot(), "out");
		CliRunner.run("legacy", "extractpk", pk.getPath(), dst.getPath());
		assertEquals("hello", read(new File(dst, "sub/a.txt")));
		assertEquals("MapName=Test\n", read(new File(dst, "atlas.mf")));
	}

	@Test
	public void pk2FileWriteReadsBack() throws Exception
	{
		File src = mTmp.newFolder("tiles");
		write(new File(src, "3/4/5.png"), "tile");
		write(new File(src, "map.mf"), "Zoom=3\r\n");
		File pk2 = new File(mTmp.getRoot(), "tiles.pk2");

		// runMain calls Pk2FileWrite's main with the source folder and the target package, without
		// a working folder or JVM options.
		CliRunner.runMain(Pk2FileWrite.class, null, null, src.getPath(), pk2.getPath());

		// FileIo reads a file inside the package when the package's file URL is followed by the
		// inner path.
		String url = pk2.toURI().toString();
		assertEquals("tile", new String(FileIo.file2Data(url + "/3/4/5.png"), StandardCharsets.UTF_8));
		assertEquals("Zoom=3\r\n", new String(FileIo.file2Data(url + "/map.mf"), StandardCharsets.UTF_8));

		// nested folders in four blocks that are not filled to the limit: a folder after the
		// switch to the fourth block
		File deep = mTmp.newFolder("deep");
		// The first byte is set so the file read back can be told apart from the zero-filled f.png
		// files.
		byte[] t = new byte[300];
		t[0] = 42;
		int[] sizes = { 2800, 3100, 5000, 2000 };
		File dir = deep;
		// Each level gets one f.png of the next listed size and then a subfolder a. t.png
		// therefore ends up four levels deep, at a/a/a/a/t.png.
		for(int size : sizes)
		{
			Files.write(new File(dir, "f.png").toPath(), new byte[size]);
			dir = new File(dir, "a");
			dir.mkdir();
		}
		Files.write(new File(dir, "t.png").toPath(), t);
		File blocks = new File(mTmp.getRoot(), "blocks.pk2");
		new Pk2FileWrite(6000).createPackage(deep.getPath(), blocks.getPath());
		assertTrue(new File(mTmp.getRoot(), "blocks_4.pk2").exists());
		assertArrayEquals(t, FileIo.file2Data(blocks.toURI() + "/a/a/a/a/t.png"));
	}

	@Test
	public void legacyTestFileWritesCountingInts() throws Exception
	{
		File f = new File(mTmp.getRoot(), "test.bin");
		// The legacy testfile job takes a file URL and a byte count. For 16 bytes it writes the
		// big-endian ints 0, 1, 2 and 3.
		CliRunner.run("legacy", "testfile", f.toURI().toString(), "16");
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3 }, Files.readAllBytes(f.toPath()));
	}
}
