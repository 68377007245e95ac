/*
 * Presents a track waypoint as a user Poi, taking its title, category and optional JSON properties
 * from the point's meta info. convertTrackpoint2Poi creates at most one TrackPoi per meta info
 * object and caches it there. Deleting the poi removes the underlying point from the track's
 * waypoint list.
 */
package shared.onyx.track;

import shared.onyx.location.Coordinate;
import shared.onyx.mapobject.Poi;
import shared.onyx.mapobject.importer.OsmCategories;

public class TrackPoi extends Poi {

	private ITrack mTrack;
	private TrackPoint mTrackPoint;

	public TrackPoi(ITrack track, TrackPoint pt) {
		// Requires the point to have meta info, since title and category are read from it. The
		// point itself serves as the poi position.
		super(pt.getMetaInfo().getTitle(), pt.getMetaInfo().getCategory(), pt);
		mTrack = track;
		mTrackPoint = pt;
		
		// set custom properties
		final String jsonProperties = pt.getMetaInfo().getPropertiesAsJsonString();
		if (jsonProperties != null && jsonProperties.length() > 0) {
			setPropertiesAsJsonString(jsonProperties);
		}
	}

	public static Poi convertTrackpoint2Poi(ITrack track, TrackPoint pt) {
		TrackPointMetaInfo metaInfo = pt.getMetaInfo();
		if (metaInfo != null) {
			// The instance is created lazily and stored in the meta info, so repeated conversions
			// return the same object. A point without meta info yields null.
			if (metaInfo.mTrackPoi == null) {
				metaInfo.mTrackPoi = new TrackPoi(track, pt);
			}
			return metaInfo.mTrackPoi;
		}
		return null;
	}

	public ITrack getTrack() {
		return mTrack;
	}

	@Override
	public boolean isUserPoi() {
		return true;
	}

	private boolean isDestinationPoi() {
		return getCategory() == OsmCategories.getInstance().GENERAL_DESTPOINT
																.getCategory();
	}

	public String getInfo() {
		String categoryName = getCategoryName();
		// Destination points, and points without a category name, show their formatted coordinate
		// instead.
		if (categoryName != null && !isDestinationPoi()) {
			return categoryName;
		}
		return Coordinate.Formatter.getValue(getPosition().getCoordinate());
	}
	
	public void delete() throws Exception {
		mTrack.getWayPoints().removeElement(mTrackPoint);
	}
	
	
}
