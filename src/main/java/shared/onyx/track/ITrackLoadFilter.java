package shared.onyx.track;

/**
 * 
 * <p/>
 * Filter for points loading
 */

public interface ITrackLoadFilter
{
	/**
	 * begin and end bracket one load; useTrackPoint decides for each point in between whether it
	 * is kept.
	 */
	public void beginTrackLoadFilter();

	public void endTrackLoadFilter();

	public boolean useTrackPoint(TrackPoint tp);
}
