package onyx.mail;

import java.util.Enumeration;

/**
 * The recipients of a mail, one entry after the other.
 */
public interface IAddressBook extends Enumeration<IAddressEntry>
{
	/**
	 * Stops mass mail to the given address; returns the number of entries changed.
	 */
	public int disableAddress(String email) throws Exception;

	public void close() throws Exception;
}
