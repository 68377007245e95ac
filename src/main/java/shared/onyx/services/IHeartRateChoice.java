/*
 * Exposes only a display name for a selectable heart rate source.
 */
package shared.onyx.services;

public interface IHeartRateChoice {
	public String getName();
}
