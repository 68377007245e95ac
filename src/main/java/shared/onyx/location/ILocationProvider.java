package shared.onyx.location;

public interface ILocationProvider
{
	/** Keine Uebersteuerung */
	public static final int STATE_NO_OVERRIDE = -1;

	/**
	 * Location providers state: available.
	 */
	static final int AVAILABLE = 1;
	/**
	 * The states 1 to 7 are distinct and declared out of order. A new state needs an unused value,
	 * not -1.
	 */
	static final int NET_AVAILABLE = 4;

	/**
	 * Location providers state: temporarily unavailable.
	 */
	static final int TEMPORARILY_UNAVAILABLE = 2;

	/**
	 * Location providers state: out of service.
	 */
	static final int	 OUT_OF_SERVICE = 3;

	static final int	 GPS_STARTED = 5;
	static final int	 GPS_STARTED_FROM_START_APP = 6;
	static final int	 GPS_STOPPED = 7;

	public int getState();

	void ShowLocationProviderStatusAltertsChecked();

	String getSearchGpsString();

	/**
	 * Beendet den Provider.
	 */
	void stop();

}
