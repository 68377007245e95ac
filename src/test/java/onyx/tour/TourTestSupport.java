package onyx.tour;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import onyx.cli.CliRunner;

/**
 * Test helper for the tour jobs: the web stand-in stubs/TourWebStub.java (started as its README
 * command does), storage definitions on the shipped example templates, a made-up SRTM tile and
 * plain SQL on the tables tour and poi of the MariaDB that .ci/db-setup.sh starts.
 */
final class TourTestSupport
{
	static final String SRV = "onyx@onyx@localhost@apemap";

	static int sPort;

	private TourTestSupport()
	{
	}

	static Process startWebStub(File log) throws Exception
	{
		Process p = CliRunner.startStub(log, "TourWebStub.java", new File("stubs/tourweb").getAbsolutePath(), "0");
		sPort = CliRunner.mLastStubPort;
		return p;
	}

	static List<String> proxy()
	{
		return Arrays.asList("-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + sPort);
	}

	/**
	 * A storage definition of the given type (apemap or file) in dir, on the shipped example
	 * templates, with a flat made-up SRTM tile (1000 m) for the example's area.
	 */
	static File storage(File dir, String type) throws Exception
	{
		File hgt = new File(dir, "hgt/N47E011.hgt");
		hgt.getParentFile().mkdirs();
		byte[] tile = new byte[1201 * 1201 * 2];
		for(int i = 0; i < tile.length; i += 2)
		{
			tile[i] = 0x03;
			tile[i + 1] = (byte)0xe8;
		}
		Files.write(hgt.toPath(), tile);
		File f = new File(dir, type + ".properties");
		String text = "hgt3.dir=" + hgt.getParent() + "\npoi.dir=" + new File(dir, "poi") + "\nmain.type=" + type
				+ "\nmain.DestinationDir=" + new File(dir, "out") + "\nmain.TemplatesDir="
				+ new File("src/main/resources/onyx/tour/example/templates").getAbsolutePath() + "\ntemplate.1.name=apemap\n";
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	static int sql(String sql, Object... params) throws Exception
	{
		try(Connection c = DriverManager.getConnection("jdbc:mysql://localhost:3306/apemap", "onyx", "onyx");
			PreparedStatement st = c.prepareStatement(sql))
		{
			for(int i = 0; i < params.length; i++)
				st.setObject(i + 1, params[i]);
			return st.executeUpdate();
		}
	}

	/**
	 * The first column of every row, as strings.
	 */
	static List<String> query(String sql, Object... params) throws Exception
	{
		try(Connection c = DriverManager.getConnection("jdbc:mysql://localhost:3306/apemap", "onyx", "onyx");
			PreparedStatement st = c.prepareStatement(sql))
		{
			for(int i = 0; i < params.length; i++)
				st.setObject(i + 1, params[i]);
			List<String> ret = new java.util.ArrayList<String>();
			try(ResultSet rs = st.executeQuery())
			{
				while(rs.next())
					ret.add(rs.getString(1));
			}
			return ret;
		}
	}

	static void insertTour(String id, String name, double lat, double lon) throws Exception
	{
		sql("DELETE FROM tour WHERE id=?", id);
		sql("INSERT INTO tour (id,quelle,name,kategorie,latitude,longitude,changed) VALUES (?,'TE',?,1,?,?,NOW())", id, name, lat, lon);
	}

}
