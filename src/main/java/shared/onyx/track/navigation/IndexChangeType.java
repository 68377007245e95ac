package shared.onyx.track.navigation;

/**
 * Change of index of variable in last update
 */
public enum IndexChangeType {
	INCREASING,
	DECREASING,
	STANDSTILL,
	/**
	 * NearestTrackPositionInfo treats NOTHING as a standstill, the same as STANDSTILL.
	 */
	NOTHING
}
