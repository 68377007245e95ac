/*
 * Receives heart rate callbacks: connection state changes, timestamped samples, and choices being
 * added or removed.
 */
package shared.onyx.services;

public interface IHeartRateReceiver {

	final public int STATE_DISCONNECTED = 1;
	final public int STATE_CONNECTING = 2;
	final public int STATE_CONNECTED = 3;
	final public int STATE_BT_DISABLED = 4;
	
	/**
	 * state takes one of the STATE_ constants above.
	 */
	void onHeartRateStateChanged(int state, String name);
	void onHeartRateSampleReceived(long timeStamp, int value); 
	void onHeartRateAddingChoice(IHeartRateChoice choice, boolean adding);
}
