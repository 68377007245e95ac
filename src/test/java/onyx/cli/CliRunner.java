package onyx.cli;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: starts the program as its users do, "java onyx.cli.Main {args}", in a child JVM on the
 * test class path, and returns what it printed (stdout and stderr together). Also starts the
 * stand-ins of stubs/ and reads and writes the small text files of the tests (ISO-8859-1).
 */
public final class CliRunner
{
	public static int mLastExitCode;
	public static int mLastStubPort;

	private CliRunner()
	{
	}

	public static String run(String... args) throws Exception
	{
		return runWith(null, null, args);
	}

	/**
	 * jvmProps: "-Dname=value" entries (may be null); dir: working folder (null = current).
	 */
	public static String runWith(List<String> jvmProps, File dir, String... args) throws Exception
	{
		return runMain(Main.class, jvmProps, dir, args);
	}

	/**
	 * Starts another program of the jar by its main class.
	 */
	public static String runMain(Class<?> mainClass, List<String> jvmProps, File dir, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		if(jvmProps != null)
			cmd.addAll(jvmProps);
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(mainClass.getName());
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		if(dir != null)
			pb.directory(dir);
		Process p = pb.start();
		p.getOutputStream().close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		byte[] buf = new byte[8192];
		for(int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		mLastExitCode = p.waitFor();
		return out.toString("UTF-8");
	}

	/**
	 * Starts a stand-in as its README line does, "java stubs/{stub} {args}", writing to log, and waits
	 * for its "port {n}" line; the port goes to mLastStubPort.
	 */
	public static Process startStub(File log, String stub, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-Djava.awt.headless=true");
		cmd.add(new File("stubs", stub).getAbsolutePath());
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		mLastStubPort = 0;
		for(int i = 0; i < 300 && mLastStubPort == 0; i++)
		{
			Thread.sleep(100);
			String s = read(log);
			if(s.startsWith("port ") && s.contains("\n"))
				mLastStubPort = Integer.parseInt(s.substring(5, s.indexOf('\n')).trim());
		}
		if(mLastStubPort == 0)
			throw new Exception("Stand-in " + stub + " did not start: " + read(log));
		return p;
	}

	public static File write(File f, String text) throws Exception
	{
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	public static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
	}
}
