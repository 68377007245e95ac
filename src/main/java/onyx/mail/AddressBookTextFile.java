package onyx.mail;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Address book from a UTF-8 text file with one "email;firstname;lastname" line per entry, the
 * form that showaddresses and extractaddresses print. Blank lines are skipped, missing names are
 * empty.
 */
public class AddressBookTextFile implements IAddressBook
{
	static class Entry implements IAddressEntry
	{
		private final String mEmail;
		private final String mFirstName;
		private final String mLastName;

		Entry(String email, String firstName, String lastName)
		{
			mEmail = email;
			mFirstName = firstName;
			mLastName = lastName;
		}

		@Override
		public String getEmail()
		{
			return mEmail;
		}

		@Override
		public String getFirstName()
		{
			return mFirstName;
		}

		@Override
		public String getLastName()
		{
			return mLastName;
		}
	}

	private final Vector<IAddressEntry> mEntries = new Vector<IAddressEntry>();
	private int mNext = 0;

	public AddressBookTextFile(String file) throws Exception
	{
		try (BufferedReader rd = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)))
		{
			for(String ln = rd.readLine(); ln != null; ln = rd.readLine())
			{
				if(ln.trim().length() == 0) continue;
				final String[] parts = ln.split(";", -1);
				mEntries.addElement(new Entry(parts[0].trim(), parts.length > 1 ? parts[1].trim() : "", parts.length > 2 ? parts[2].trim() : ""));
			}
		}
	}

	@Override
	public boolean hasMoreElements()
	{
		return mNext < mEntries.size();
	}

	@Override
	public IAddressEntry nextElement()
	{
		return mEntries.elementAt(mNext++);
	}

	/**
	 * A text file is not changed: always 0.
	 */
	@Override
	public int disableAddress(String email)
	{
		return 0;
	}

	@Override
	public void close()
	{
	}
}
