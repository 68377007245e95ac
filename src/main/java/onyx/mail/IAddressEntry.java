package onyx.mail;

/**
 * One recipient of an address book.
 */
public interface IAddressEntry
{
	public String getEmail();

	public String getFirstName();

	public String getLastName();
}
