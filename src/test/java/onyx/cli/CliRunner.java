package onyx.cli;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: starts the program as its users do, "java onyx.cli.Main {args}", in a child JVM on the
 * test class path, and returns what it printed (stdout and stderr together).
 */
public final class CliRunner
{
	public static int mLastExitCode;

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
}
