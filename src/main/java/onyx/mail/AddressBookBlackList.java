package onyx.mail;

import java.util.HashSet;
import java.util.Locale;

/**
 * Addresses that get no mail, read from a file in the form of AddressBookTextFile; compared
 * without regard to case.
 */
public class AddressBookBlackList
{
	private final HashSet<String> mEmails = new HashSet<String>();

	public AddressBookBlackList(String file) throws Exception
	{
		final AddressBookTextFile book = new AddressBookTextFile(file);
		while(book.hasMoreElements())
		{
			mEmails.add(book.nextElement().getEmail().toLowerCase(Locale.ROOT));
		}
	}

	public boolean isBlackListed(String email)
	{
		return email != null && mEmails.contains(email.trim().toLowerCase(Locale.ROOT));
	}
}
