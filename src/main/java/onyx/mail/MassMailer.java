package onyx.mail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import onyx.db.Links;

/**
 * Sends one plain-text mail per address book entry, filled from a UTF-8 template file: the first
 * line is the subject, the rest the text. {email}, {firstname} and {lastname} are replaced by the
 * entry's values. Each http(s) link of the text is stored once per send in the links table under
 * the mail number (context = subject) and replaced by baseUrl + LINK_PATH + link id; a link that
 * cannot be stored stays as it is.
 */
public class MassMailer
{
	public static final String FROM = "office@trailview.example";
	public static final String LINK_PATH = "/link?id=";

	private final String mBaseUrl;
	private final IAddressBook mBook;
	private final String mTemplateFile;

	public MassMailer(String baseUrl, IAddressBook book, String templateFile)
	{
		mBaseUrl = baseUrl;
		mBook = book;
		mTemplateFile = templateFile;
	}

	public void send(int mailNr) throws Exception
	{
		final String tpl = new String(Files.readAllBytes(Paths.get(mTemplateFile)), StandardCharsets.UTF_8);
		final int nl = tpl.indexOf('\n');
		final String subject = (nl < 0 ? tpl : tpl.substring(0, nl)).trim();
		String text = nl < 0 ? "" : tpl.substring(nl + 1);

		final HashMap<String, String> links = new HashMap<String, String>();
		final Matcher m = Pattern.compile("https?://[^\\s\"'<>]+").matcher(text);
		final StringBuffer sb = new StringBuffer();
		while(m.find())
		{
			String link = links.get(m.group());
			if(link == null)
			{
				final int id = Links.me().addLink(mailNr, m.group(), subject);
				link = id > 0 ? mBaseUrl + LINK_PATH + id : m.group();
				links.put(m.group(), link);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(link));
		}
		m.appendTail(sb);
		text = sb.toString();

		int sent = 0;
		int failed = 0;
		while(mBook.hasMoreElements())
		{
			final IAddressEntry entry = mBook.nextElement();
			try
			{
				SimpleMailer.sendMail(FROM, entry.getEmail(), subject, text.replace("{email}", entry.getEmail())
						.replace("{firstname}", entry.getFirstName()).replace("{lastname}", entry.getLastName()));
				sent++;
			}
			catch(Exception e)
			{
				failed++;
				System.out.println("ERROR: " + entry.getEmail() + ": " + e);
			}
		}
		System.out.println("mail " + mailNr + ": sent " + sent + ", failed " + failed);
	}
}
