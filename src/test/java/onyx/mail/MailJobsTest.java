/*
 * Runs the legacy mail jobs through CliRunner and checks their printed output, the database rows
 * and the messages received. The jobs work against the local MariaDB and, for sending, a GreenMail
 * SMTP server started inside the test. Each test gets a unique mail domain and a random mail
 * number. addUser writes phpbb_users rows under that domain, and cleanUp deletes every row
 * carrying either value after each test, so runs neither see nor leave each other's data. smtp()
 * must be called before a sending job: it starts the server the checks read from and returns the
 * JVM options that point the job at it.
 */
package onyx.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import onyx.cli.CliRunner;

/**
 * The mail jobs of "legacy", run from the start: address books from a file and from phpbb_users of
 * the local MariaDB (apemap, user onyx), and mail to a GreenMail SMTP server on 127.0.0.1.
 */
public class MailJobsTest
{
	/**
	 * Passed as -srv to the jobs; it holds the same user, password, host and database names that
	 * db() connects with.
	 */
	private static final String SRV = "onyx@onyx@localhost@apemap";

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	// the test's own addresses, removed afterwards
	private final String mDomain = "t" + System.nanoTime() + ".example";
	/**
	 * Lies between 1 and 1000000000. massmail stores its tracked links under this number, which is
	 * how the test finds them and how cleanUp removes them.
	 */
	private final int mMailNr = 1 + new Random().nextInt(1000000000);
	/**
	 * Stays null unless smtp() ran, hence the null check in cleanUp.
	 */
	private GreenMail mSmtp;

	private static Connection db() throws Exception
	{
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/apemap", "onyx", "onyx");
	}

	private void addUser(String name, int active, int massmail) throws Exception
	{
		try (Connection c = db(); PreparedStatement st = c.prepareStatement("INSERT INTO phpbb_users (username, user_email, user_active, user_allow_massemail) VALUES (?,?,?,?)"))
		{
			st.setString(1, name);
			st.setString(2, name + "@" + mDomain);
			st.setInt(3, active);
			st.setInt(4, massmail);
			st.executeUpdate();
		}
	}

	/**
	 * Runs after every test, passed or failed. The LIKE pattern matches only addresses ending in
	 * this run's domain, and the links delete only this run's mail number.
	 */
	@After
	public void cleanUp() throws Exception
	{
		if(mSmtp != null)
			mSmtp.stop();
		try (Connection c = db())
		{
			c.createStatement().executeUpdate("DELETE FROM phpbb_users WHERE user_email LIKE '%@" + mDomain + "'");
			c.createStatement().executeUpdate("DELETE FROM links WHERE mailnr=" + mMailNr);
		}
	}

	private List<String> smtp()
	{
		// Port 0 lets the server take a free port; the real port is read back after start() for
		// the -D options.
		mSmtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mSmtp.start();
		return List.of("-Dmail.smtp.host=127.0.0.1", "-Dmail.smtp.port=" + mSmtp.getSmtp().getPort());
	}

	private File file(String name, String text) throws Exception
	{
		final File f = new File(mTmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void showAddressesFromFileLeavesOutBlackListed() throws Exception
	{
		final File book = file("addresses.txt", "a@x.example;Anna;Alt\nb@x.example;Bert;Bold\n\nc@x.example;Cleo\n");
		final File black = file("black.txt", "B@X.example\n");
		final String out = CliRunner.run("legacy", "showaddresses", book.getPath(), black.getPath());
		assertEquals(out, 0, CliRunner.mLastExitCode);
		assertTrue(out, out.contains("a@x.example;Anna;Alt\n") && out.contains("c@x.example;Cleo;\n"));
		assertFalse(out, out.contains("b@x.example"));
	}

	@Test
	public void showAddressesFromDbListsActiveUsersThatAllowMassMail() throws Exception
	{
		// Of the three users only u1 is both active and allowed mass mail, so only it may be
		// listed.
		addUser("u1", 1, 1);
		addUser("u2", 0, 1);
		addUser("u3", 1, 0);
		final String out = CliRunner.run("legacy", "showaddresses", "db", "-srv", SRV);
		assertEquals(out, 0, CliRunner.mLastExitCode);
		assertTrue(out, out.contains("u1@" + mDomain + ";u1;\n"));
		assertFalse(out, out.contains("u2@" + mDomain) || out.contains("u3@" + mDomain));
	}

	@Test
	public void disableMailTakesAddressOffMassMail() throws Exception
	{
		addUser("u1", 1, 1);
		addUser("u2", 1, 1);
		final File list = file("disable.txt", "u1@" + mDomain + "\n");
		String out = CliRunner.run("legacy", "disablemail", list.getPath(), "-srv", SRV);
		// The job must report one changed row for u1, and the later listing must drop u1 while
		// keeping u2.
		assertTrue(out, out.contains("disable email: u1@" + mDomain + " rows_affected: 1"));
		out = CliRunner.run("legacy", "showaddresses", "db", "-srv", SRV);
		assertFalse(out, out.contains("u1@" + mDomain));
		assertTrue(out, out.contains("u2@" + mDomain));
	}

	@Test
	public void sendMailReachesSmtpServer() throws Exception
	{
		final String out = CliRunner.runWith(smtp(), null, "legacy", "sendmail", "to@" + mDomain, "Betreff", "Grüße");
		assertEquals(out, 0, CliRunner.mLastExitCode);
		final MimeMessage[] msgs = mSmtp.getReceivedMessages();
		assertEquals(1, msgs.length);
		assertEquals("to@" + mDomain, msgs[0].getAllRecipients()[0].toString());
		// The sender is set by the job, not passed on the command line. The umlauts in the body
		// check that the text survives encoding.
		assertEquals("office@trailview.example", msgs[0].getFrom()[0].toString());
		assertEquals("Betreff", msgs[0].getSubject());
		assertEquals("Grüße", msgs[0].getContent().toString().trim());
	}

	@Test
	public void massMailSendsOneFilledMailPerAddressWithTrackedLinks() throws Exception
	{
		final File book = file("addresses.txt", "a@" + mDomain + ";Anna;Alt\nb@" + mDomain + ";Bert;Bold\n");
		// The first template line becomes the subject, and {firstname} and {lastname} are filled
		// in for each address. The URL is expected to be replaced by a tracking link.
		final File tpl = file("tpl.txt", "Neue Touren\nHallo {firstname} {lastname},\nsiehe https://www.example.org/tour?id=1\n");
		final String out = CliRunner.runWith(smtp(), null, "legacy", "massmail", book.getPath(), tpl.getPath(), "" + mMailNr, "-srv", SRV);
		assertTrue(out, out.contains("sent 2, failed 0"));
		int linkId;
		// Two mails with the same URL must still give exactly one links row for this mail number;
		// its id is the one each body links to.
		try (Connection c = db(); ResultSet rs = c.createStatement().executeQuery("SELECT id, url FROM links WHERE mailnr=" + mMailNr))
		{
			assertTrue(rs.next());
			assertEquals("https://www.example.org/tour?id=1", rs.getString(2));
			linkId = rs.getInt(1);
			assertFalse(rs.next());
		}
		final MimeMessage[] msgs = mSmtp.getReceivedMessages();
		assertEquals(2, msgs.length);
		for(MimeMessage m : msgs)
		{
			final boolean anna = m.getAllRecipients()[0].toString().equals("a@" + mDomain);
			assertEquals("Neue Touren", m.getSubject());
			// The line break arrives as CRLF, so "Hallo Anna Alt" is followed by ",\r\n".
			assertEquals((anna ? "Hallo Anna Alt" : "Hallo Bert Bold") + ",\r\nsiehe http://trailview.example/html/link?id=" + linkId,
					m.getContent().toString().trim());
		}
	}
}
