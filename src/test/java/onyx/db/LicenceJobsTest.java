/*
 * Tests the legacy licence, key, content and user commands against a live MariaDB. The commands
 * run through CliRunner with a -srv connection string appended, and their effects are checked by
 * querying the tables directly over JDBC. The static setup points DbConnection at the same
 * database, so LicenseRecord and Content can also be called in-process, both to create fixtures
 * and to test the record rules without the command line. Helpers create a fresh user, content or
 * licence for each test, with names made unique from System.nanoTime. The forum registration test
 * also starts a stub HTTP process and routes the tool to it through proxy properties.
 */
package onyx.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import onyx.cli.CliRunner;
import shared.onyx.crypt.KeyCreator;
import shared.onyx.license.LicenseRequest;
import shared.onyx.util.StringHelper;

/**
 * The licence, key, content and user jobs of `legacy` against the MariaDB that .ci/db-setup.sh starts
 * (database apemap, user onyx/onyx), and the rules the licence records rest on. Rows are added with new
 * names and ids; no table is assumed empty.
 */
public class LicenceJobsTest
{
	@ClassRule
	public static TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * The fields are user, password, host and database, in the same order as the
	 * DbConnection.setup arguments.
	 */
	private static final String SRV = "onyx@onyx@localhost@apemap";

	@BeforeClass
	public static void setup()
	{
		// This runs once before all tests, so the in-process LicenseRecord and Content calls reach
		// the same database as the commands.
		DbConnection.setup("onyx", "onyx", "localhost", "apemap");
	}

	private static String legacy(List<String> jvmProps, File dir, String... args) throws Exception
	{
		// The array is legacy, then the arguments, then -srv and SRV, which is why it is three
		// longer than args.
		String[] all = new String[args.length + 3];
		all[0] = "legacy";
		System.arraycopy(args, 0, all, 1, args.length);
		all[args.length + 1] = "-srv";
		all[args.length + 2] = SRV;
		return CliRunner.runWith(jvmProps, dir, all);
	}

	private static String legacy(String... args) throws Exception
	{
		return legacy(null, null, args);
	}

	/** First column of the first row, null when there is none. */
	private static String query(String sql, Object... params) throws Exception
	{
		try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost:3306/apemap", "onyx", "onyx");
				PreparedStatement ps = c.prepareStatement(sql))
		{
			for(int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			// Any statement not starting with SELECT is run as an update, and its row count is
			// returned as text. That lets the INSERT in newUser use the same helper.
			if(!sql.startsWith("SELECT"))
				return "" + ps.executeUpdate();
			ResultSet rs = ps.executeQuery();
			// Only the first column of the first row is returned, which fits the single-value
			// COUNT, MIN and MAX queries used here.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static String unique()
	{
		return Long.toHexString(System.nanoTime());
	}

	/** A user row with this download id; returns its id. */
	private static String newUser(String downloadId) throws Exception
	{
		// The new id is one past the current maximum, computed inside the INSERT itself. The name
		// is the download id prefixed with t.
		query("INSERT INTO user (id, name, forum_downloadid) SELECT COALESCE(MAX(id),0)+1, ?, ? FROM user", "t" + downloadId, downloadId);
		return query("SELECT id FROM user WHERE forum_downloadid=?", downloadId);
	}

	/** One free licence record of a new user for content; returns its licence id. */
	private static String newLicence(String content) throws Exception
	{
		String dl = "dl" + unique();
		newUser(dl);
		return LicenseRecord.createLicenseRecord(dl, content, 1);
	}

	/** A content made by the program's own code; returns its contentid. */
	private static String newContent() throws Exception
	{
		return Content.createContent("c" + unique()).mContentId;
	}

	private static String hexId(String id)
	{
		// The id is parsed as an int, turned into bytes by KeyCreator.int2byte and hex-encoded.
		// Content ids and licence ids are expected to begin with this value.
		return StringHelper.bytes2hex(KeyCreator.int2byte(Integer.parseInt(id)));
	}

	@Test
	public void getkeysCreatesAndStoresKeys() throws Exception
	{
		// The id falls between 100000 and 899999 and changes per run, so rows from earlier runs
		// are unlikely to clash with it.
		int id = 100000 + (int) (System.nanoTime() % 800000);
		String out = legacy("getkeys", id + "," + (id + 1));
		String key = query("SELECT `key` FROM keymaterial WHERE id=?", id);
		// Each key is 40 upper-case hex characters and is printed as id,key on its own line, the
		// same value that was stored in keymaterial.
		assertTrue(out, key.matches("[0-9A-F]{40}") && out.contains(id + "," + key + "\n"));
		assertTrue(out, out.contains((id + 1) + "," + query("SELECT `key` FROM keymaterial WHERE id=?", id + 1)));
	}

	@Test
	public void showrequestReadsARequestFile() throws Exception
	{
		// Device and content get different fills, so each hex line in the output can be matched to
		// its field.
		byte[] device = new byte[20], content = new byte[20], licence = new byte[20];
		Arrays.fill(device, (byte) 7);
		Arrays.fill(content, (byte) 0x3c);
		File f = mTmp.newFile("request.bin");
		Files.write(f.toPath(), new LicenseRequest(content, licence, 5, "dl-showrequest", device, 1).getBytes());
		String out = legacy("showrequest", f.getPath());
		assertTrue(out, out.contains("mUserId                 dl-showrequest"));
		assertTrue(out, out.contains("mDeviceId               " + StringHelper.bytes2hex(device)));
		assertTrue(out, out.contains("mContentId              " + StringHelper.bytes2hex(content)));
	}

	@Test
	public void createcontentCreatesOnceByName() throws Exception
	{
		String name = "map" + unique();
		String out = legacy("createcontent", name);
		String id = query("SELECT id FROM content WHERE name=?", name);
		assertTrue(out, out.contains("Id:          " + id + "\n") && out.contains("Name:        " + name));
		// The content id begins with the hex of the row id. remotekeynr must point to an existing
		// keymaterial row.
		assertTrue(query("SELECT contentid FROM content WHERE id=?", id).startsWith(hexId(id)));
		assertNotNull(query("SELECT `key` FROM keymaterial WHERE id=?", query("SELECT remotekeynr FROM content WHERE id=?", id)));
		// Creating the same name a second time adds no row.
		legacy("createcontent", name);
		assertEquals("1", query("SELECT COUNT(*) FROM content WHERE name=?", name));
	}

	@Test
	public void testcontAddsAMapContentNamedTest() throws Exception
	{
		// The count is taken first because other rows named test may already exist.
		int before = Integer.parseInt(query("SELECT COUNT(*) FROM content WHERE name='test'"));
		String out = legacy("testcont");
		assertTrue(out, out.contains("Name:        test") && out.contains("ContentType: map"));
		assertEquals("" + (before + 1), query("SELECT COUNT(*) FROM content WHERE name='test'"));
	}

	@Test
	public void createuserRegistersAtTheForum() throws Exception
	{
		File log = mTmp.newFile("forum.log");
		Process stub = CliRunner.startStub(log, "ForumStub.java", "0");
		try
		{
			// The proxy properties send the tool's HTTP requests to the stub on the port it
			// reported.
			String out = legacy(Arrays.asList("-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + CliRunner.mLastStubPort), null, "createuser");
			// The download id is cut out of the line that follows mForumDownloadId. A new forum
			// user starts with the payment status notpaid.
			String downloadId = out.replaceAll("(?s).*mForumDownloadId ([0-9a-f]+).*", "$1");
			assertTrue(out, out.contains("mForumUserId     1\n"));
			assertEquals("notpaid", query("SELECT paymentstatus FROM user WHERE forum_downloadid=?", downloadId));
			assertTrue(out.contains("mName            " + query("SELECT name FROM user WHERE forum_downloadid=?", downloadId)));
		}
		finally
		{
			// The stub process is killed in finally, so it does not outlive a failed test.
			stub.destroy();
		}
	}

	@Test
	public void changepaymentSetsTheStatus() throws Exception
	{
		String dl = "dl" + unique();
		newUser(dl);
		String out = legacy("changepayment", dl, "paid");
		assertTrue(out, out.contains("mPaymentstatus   paid"));
		assertEquals("paid", query("SELECT paymentstatus FROM user WHERE forum_downloadid=?", dl));
	}

	@Test
	public void addlicenserecordAddsFreeRecords() throws Exception
	{
		String dl = "dl" + unique();
		String user = newUser(dl);
		String content = newContent();
		// The arguments are download id, content, remote key number 9 and a count of 2. Both
		// records start free, with an empty device id, active and using key 9.
		String out = legacy("addlicenserecord", dl, content, "9", "2");
		String first = query("SELECT MIN(id) FROM licenserecord WHERE user_id=?", user);
		String licence = query("SELECT licenseid FROM licenserecord WHERE id=?", first);
		assertTrue(out, out.contains("0: " + licence) && out.contains("1: "));
		assertTrue(licence.startsWith(hexId(first)));
		assertEquals("2", query("SELECT COUNT(*) FROM licenserecord WHERE user_id=? AND deviceid='' AND active=1 AND remotekeynr=9", user));
	}

	@Test
	public void getlicenserecordBindsTheFirstDeviceAndRefusesASecond() throws Exception
	{
		String content = newContent();
		String licence = newLicence(content);
		// The arguments are licence, content, device and phone number. The first device binds the
		// record and counts one request.
		assertTrue(legacy("getlicenserecord", licence, content, "devA", "0664").contains("License Consumed!"));
		assertEquals("devA", query("SELECT deviceid FROM licenserecord WHERE licenseid=?", licence));
		assertEquals("1", query("SELECT requestcnt FROM licenserecord WHERE licenseid=?", licence));
		// A second device is refused, and the first binding and its phone number stay.
		assertTrue(legacy("getlicenserecord", licence, content, "devB", "0665").contains("No License found!"));
		assertEquals("0664", query("SELECT phonenr FROM licenserecord WHERE licenseid=?", licence));
	}

	@Test
	public void weblicReservesOneFreeRecordPerDownloadId() throws Exception
	{
		newLicence(newContent());
		// weblic hands out the oldest free record by id, not necessarily the one just made.
		// newLicence only makes sure at least one free record exists.
		String free = query("SELECT licenseid FROM licenserecord WHERE download_id='' ORDER BY id LIMIT 1");
		String dl = "web" + unique();
		assertTrue(legacy("weblic", dl).contains("License found: " + free));
		// Asking again with the same download id returns the same record instead of reserving
		// another.
		assertTrue(legacy("weblic", dl).contains("License found: " + free));
		assertEquals(dl, query("SELECT download_id FROM licenserecord WHERE licenseid=?", free));
	}

	@Test
	public void createstickerNumbersFromStartnrOrNextFreeId() throws Exception
	{
		newLicence(newContent());
		File tpl = mTmp.newFile("tpl.rtf");
		// Every occurrence of 123456 in the template is a placeholder. Starting from 42, they
		// become 000042 and then 000043: six digits, zero-padded, counting up per occurrence.
		Files.write(tpl.toPath(), "{\\rtf1 Nr 123456\\par\nplain\\par\nNr 123456}\n".getBytes(StandardCharsets.ISO_8859_1));
		File dst = new File(mTmp.getRoot(), "s1.rtf");
		legacy("createsticker", tpl.getPath(), dst.getPath(), "42");
		assertEquals("{\\rtf1 Nr 000042\\par\nplain\\par\nNr 000043}\n", new String(Files.readAllBytes(dst.toPath()), StandardCharsets.ISO_8859_1));
		// Without a start number, the numbering starts one past the highest licence record id.
		int next = Integer.parseInt(query("SELECT MAX(id) FROM licenserecord")) + 1;
		legacy("createsticker", tpl.getPath(), dst.getPath());
		assertTrue(new String(Files.readAllBytes(dst.toPath()), StandardCharsets.ISO_8859_1).contains(String.format("Nr %06d\\par", next)));
	}

	@Test(timeout = 60000)
	public void createsticker2WritesOnePagePerTemplatePass() throws Exception
	{
		File dir = mTmp.newFolder("sticker2");
		// Each template pass holds two placeholders. Three serials give page 0 with S-1 and S-2,
		// then page 1 with S-3 and an empty slot, and no page 2.
		Files.write(new File(dir, "tpl.rtf").toPath(), "{Nr 123456\\par\nNr 123456}\n".getBytes(StandardCharsets.ISO_8859_1));
		Files.write(new File(dir, "serials.txt").toPath(), "S-1\nS-2\nS-3\n".getBytes(StandardCharsets.ISO_8859_1));
		legacy(null, dir, "createsticker2", "tpl.rtf", "out.rtf", "serials.txt");
		assertEquals("{Nr S-1\\par\nNr S-2}\n", new String(Files.readAllBytes(new File(dir, "page_0_out.rtf").toPath()), StandardCharsets.ISO_8859_1));
		assertEquals("{Nr S-3\\par\nNr }\n", new String(Files.readAllBytes(new File(dir, "page_1_out.rtf").toPath()), StandardCharsets.ISO_8859_1));
		assertFalse(new File(dir, "page_2_out.rtf").exists());
		// a template without the placeholder gives one page and stops
		Files.write(new File(dir, "plain.rtf").toPath(), "{plain}\n".getBytes(StandardCharsets.ISO_8859_1));
		// Here the template has no placeholder, so no serial is used up, and only page 0 is
		// written.
		legacy(null, dir, "createsticker2", "plain.rtf", "plain.rtf", "serials.txt");
		assertTrue(new File(dir, "page_0_plain.rtf").isFile());
		assertFalse(new File(dir, "page_1_plain.rtf").exists());
	}

	/** A check without consuming binds nothing; a licence does not open another content. */
	@Test
	public void checkWithoutConsumeAndOtherContentBindNothing() throws Exception
	{
		String content = newContent();
		String licence = newLicence(content);
		// The last argument false checks without consuming, so the result is true but the device
		// id stays empty.
		assertTrue(LicenseRecord.getLicenseRecord(licence, content, "devC", "1", false));
		assertEquals("", query("SELECT deviceid FROM licenserecord WHERE licenseid=?", licence));
		assertFalse(LicenseRecord.getLicenseRecord(licence, newContent(), "devC", "1", true));
		assertEquals("", query("SELECT deviceid FROM licenserecord WHERE licenseid=?", licence));
	}

	/** A device may be released MAX_FREE_COUNT times; after that the licence stays bound. */
	@Test
	public void releasesStopAtTheFreeCount() throws Exception
	{
		String content = newContent();
		String licence = newLicence(content);
		String dev = "dev" + unique() + "-";
		// Each round binds a new device, checks that another device is refused, then releases the
		// binding. If MAX_FREE_COUNT were 3, rounds 1 to 3 would release, and round 4 would get
		// RESULT_MAX_FREE_COUNT and keep dev-4 bound.
		for(int i = 1; i <= LicenseRecord.MAX_FREE_COUNT + 1; i++)
		{
			assertTrue(LicenseRecord.getLicenseRecord(licence, content, dev + i, "1", true));
			assertFalse(LicenseRecord.getLicenseRecord(licence, content, dev + "other", "1", true));
			FreeInfo info = LicenseRecord.clearAllLicenseRecords("1", dev + i, "u").get(0);
			assertEquals(i <= LicenseRecord.MAX_FREE_COUNT ? FreeInfo.RESULT_OK : FreeInfo.RESULT_MAX_FREE_COUNT, info.mResult);
		}
		assertEquals(dev + (LicenseRecord.MAX_FREE_COUNT + 1), query("SELECT deviceid FROM licenserecord WHERE licenseid=?", licence));
		assertEquals("" + LicenseRecord.MAX_FREE_COUNT, query("SELECT freecnt FROM licenserecord WHERE licenseid=?", licence));
		// Every release attempt is logged under LICENSE_FREE, the refused last one included, so
		// the log count is one more than the free count.
		assertEquals("" + (LicenseRecord.MAX_FREE_COUNT + 1), query("SELECT COUNT(*) FROM log WHERE category='LICENSE_FREE' AND deviceid LIKE ?", dev + "%"));
	}
}
