package onyx.mail;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import onyx.db.DbConnection;

/**
 * The forum's users (table phpbb_users of the database DbConnection points at) that are active,
 * have an email address and allow mass mail (user_allow_massemail=1). phpBB has no first and last
 * name: the first name is the username, the last name is empty.
 */
public class AddressBookPhpBb implements IAddressBook
{
	private final DbConnection mConnection;
	private final Vector<IAddressEntry> mEntries = new Vector<IAddressEntry>();
	private int mNext = 0;

	public AddressBookPhpBb() throws Exception
	{
		mConnection = new DbConnection();
		try (PreparedStatement stmt = mConnection.getConnection().prepareStatement(
				"SELECT user_email, username FROM phpbb_users WHERE user_active=1 AND user_allow_massemail=1 AND user_email<>'' ORDER BY user_id"))
		{
			final ResultSet rs = stmt.executeQuery();
			while(rs.next())
			{
				mEntries.addElement(new AddressBookTextFile.Entry(rs.getString(1), rs.getString(2), ""));
			}
		}
		catch(Exception e)
		{
			mConnection.close();
			throw e;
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

	@Override
	public int disableAddress(String email) throws Exception
	{
		try (PreparedStatement stmt = mConnection.getConnection().prepareStatement("UPDATE phpbb_users SET user_allow_massemail=0 WHERE user_email=?"))
		{
			stmt.setString(1, email);
			return stmt.executeUpdate();
		}
	}

	@Override
	public void close() throws Exception
	{
		mConnection.close();
	}
}
