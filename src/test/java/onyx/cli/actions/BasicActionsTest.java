/*
 * Runs the command-line tool through CliRunner and checks its printed output or the files it
 * leaves behind. One test covers the start of the tool: the plain usage, the help for one action,
 * a wrong parameter count and an unknown action name. The others build small Eclipse project files
 * or a tile tree in a fresh temporary folder, run one action on them and read the results back
 * with CliRunner.read.
 */
package onyx.cli.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static onyx.cli.CliRunner.read;
import static onyx.cli.CliRunner.write;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import onyx.cli.CliRunner;

/**
 * The start of the tool (usage, help, errors) and the actions that need no outside service.
 */
public class BasicActionsTest
{
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Test
	public void startShowsUsageHelpAndErrors() throws Exception
	{
		// With no arguments the tool prints the general usage, and that usage lists the action
		// names, tms_to_xyz among them.
		String out = CliRunner.run();
		assertTrue(out, out.contains("Usage: java -jar onyx.tool.jar {action}"));
		assertTrue(out, out.contains("tms_to_xyz"));
		assertFalse(out, out.contains("WARNING"));

		// The word help followed by an action name prints only that action's parameter line.
		out = CliRunner.run("help", "FixEclipseSourcePath");
		assertTrue(out, out.contains("Usage: FixEclipseSourcePath {fileorfolder} {fixErrors}"));

		out = CliRunner.run("FixEclipseSourcePath");
		assertTrue(out, out.contains("Invalid number of parameters"));

		out = CliRunner.run("no_such_action");
		assertTrue(out, out.contains("No action found for name \"no_such_action\""));
		assertTrue(out, out.contains("Usage: java -jar onyx.tool.jar"));
	}

	@Test
	public void fixEclipseInclusion() throws Exception
	{
		File project = mTmp.newFolder("project");
		File src = mTmp.newFolder("src");
		File classes = mTmp.newFolder("classes");
		write(new File(src, "a/B.java"), "class B {}");
		write(new File(src, "a/C.java"), "class C {}");
		write(new File(classes, "a/B.class"), "");
		// The .project file links the name src1 to the canonical path of the src folder, so the
		// classpath entry path="src1" stands for that folder.
		write(new File(project, ".project"), "<projectDescription><name>p</name><linkedResources><link><name>src1</name>"
			+ "<type>2</type><location>" + src.getCanonicalPath() + "</location></link></linkedResources></projectDescription>\r\n");
		write(new File(project, ".classpath"), "<classpath>\r\n\t<classpathentry including=\"old.java\" kind=\"src\" path=\"src1\"/>\r\n"
			+ "\t<classpathentry kind=\"output\" path=\"bin\"/>\r\n</classpath>\r\n");

		// Only a/B.java has a compiled class, so the new including list holds a/B.java alone. The
		// old list is replaced, and the output entry is kept as it was.
		CliRunner.run("FixEclipseInclusion", project.getPath(), classes.getPath(), src.getPath());

		String cp = read(new File(project, ".classpath"));
		assertTrue(cp, cp.contains("<classpathentry including=\"a/B.java\" kind=\"src\" path=\"src1\"/>"));
		assertFalse(cp, cp.contains("old.java"));
		assertTrue(cp, cp.contains("kind=\"output\""));
	}

	@Test
	public void fixEclipseSourcePath() throws Exception
	{
		// The tool runs with ws/java/tool as its working folder, and the expected new path is
		// built from that folder.
		File work = new File(mTmp.newFolder("ws"), "java/tool");
		work.mkdirs();
		File classpath = new File(mTmp.getRoot(), "p/.classpath");
		write(classpath, "<classpath>\r\n\t<classpathentry kind=\"src\" path=\"/old/place/java/lib/src\"/>\r\n</classpath>\r\n");

		// With fixErrors set to false the error is only counted, and the file keeps the old path.
		String out = CliRunner.runWith(null, work, "FixEclipseSourcePath", classpath.getParent(), "false");
		assertTrue(out, out.contains("1 path error(s) found."));
		assertTrue(read(classpath).contains("/old/place/java/lib/src"));

		out = CliRunner.runWith(null, work, "FixEclipseSourcePath", classpath.getParent(), "true");
		assertTrue(out, out.contains("1 path error(s) found and fixed."));
		// The old prefix /old/place is replaced by the canonical ws folder, which holds the java
		// folder of the working directory. The rest of the path, /java/lib/src, is kept.
		String expected = new File(mTmp.getRoot(), "ws").getCanonicalPath() + "/java/lib/src";
		assertTrue(read(classpath), read(classpath).contains("path=\"" + expected + "\""));
	}

	@Test
	public void tmsToXyzWritesEveryTileToDestination() throws Exception
	{
		File src = mTmp.newFolder("tms");
		// This writes a two by two tile set at zoom 1, and each tile holds its own x/y as text, so
		// a moved tile can be recognised.
		for(int x = 0; x < 2; x++)
			for(int y = 0; y < 2; y++)
				write(new File(src, "1/" + x + "/" + y + ".png"), x + "/" + y);

		// Without a second argument the output goes to a sibling folder named after the source
		// with _dest appended.
		CliRunner.run("tms_to_xyz", src.getPath());

		File dst = new File(mTmp.getRoot(), "tms_dest");
		for(int x = 0; x < 2; x++)
			for(int y = 0; y < 2; y++)
				assertEquals(x + "/" + (1 - y), read(new File(dst, "1/" + x + "/" + y + ".png")));
		// The source tiles are copied, not moved.
		assertEquals("0/0", read(new File(src, "1/0/0.png")));

		File other = new File(mTmp.getRoot(), "other");
		// A second argument sets the destination folder explicitly.
		CliRunner.run("tms_to_xyz", src.getPath(), other.getPath());
		assertEquals("1/1", read(new File(other, "1/1/0.png")));
	}
}
