/*
 * Holds the full data of one tour: description, track, image URLs, a height-profile URL, points of
 * interest, user comments and a logo. Images are fetched lazily by index and cached. `getProperty`
 * exposes these values by name, and image names only yield a file name once the image actually
 * loads. Static helpers scale bar values and estimate a duration from length and climb.
 * `completeHeightData` fills missing altitudes in track points, way points and POIs from an
 * external altitude lookup.
 */
package onyx.tour;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

import onyx.altitude.AltitudeProviderHgt3;

import shared.onyx.location.Coordinate;
import shared.onyx.track.Track;
import shared.onyx.track.TrackParameters;
import shared.onyx.track.TrackPoint;
import shared.onyx.track.tour.searchtypes.TourType;

/** tour with details such as description, track, images and points of interest */
public class TourDetailed extends Tour {

	public String mDescription;

	public Track mTrack;

	public String mWebUrl;

	public Date mChanged = new Date();

	public Vector<URL> mImageUrls = new Vector<URL>();

	/** image index that stands for the height profile image */
	public static final int IMAGE_IDX_HEIGHTPROFILE = -1;

	/**
	 * Returned by `getImageUrl` for index `IMAGE_IDX_HEIGHTPROFILE`; its presence alone decides
	 * the "heightprofileimage" property.
	 */
	public URL mHeightProfileImage;

	/**
	 * Kept private so that insertion goes through `addPoi`, which collapses POIs closer than 100
	 * to each other.
	 */
	private Vector<PointOfInterest> mPois = new Vector<PointOfInterest>(); 

	public Vector<TourUserComment> mUserComments = new Vector<TourUserComment>();

	/**
	 * Maps the Integer image index to its loaded `BufferedImage`, so each URL is read at most once
	 * per successful load.
	 */
	private Hashtable mImageCache = new Hashtable();

	public BufferedImage mLogo;

	/**
	 * Leaves `mTrack` null, which `toString` and `completeHeightData` check for; `TourFinderSql`
	 * builds its rows this way.
	 */
	public static TourDetailed createWithoutTrack() {
		return new TourDetailed(0);
	}

	private TourDetailed( int dummy_parameter_for_disabling_track_creation) {
	}

	public TourDetailed() {
		mTrack = new Track(new TrackParameters(), (String)null);
	}

	/**
	 * Only the first stored POI within distance 100 is considered. If the new POI is simple, or
	 * the old one is not, the new one is dropped. Otherwise a full POI replaces a simple one: the
	 * old entry is removed and the new one appended at the end.
	 */
	public void addPoi(PointOfInterest poi) {
		Coordinate poi_location = poi.getLocation();
		for (int i=0;i<mPois.size();i++) {
			PointOfInterest cur_poi = mPois.elementAt(i);
			Coordinate cur_location = cur_poi.getLocation();
			double dist = cur_location.distance(poi_location);
			if (dist < 100) {
				// existiert schon in der Nahe!
				if (poi.isSimplePoi() || !cur_poi.isSimplePoi()) {
					// wenn einer der alten schon ein vollstandiger Poi ist
					// ignorieren wir den BB-Poi!
					return;
				} else {
					mPois.remove(i);
					break;
				}

			}
		}
		mPois.addElement(poi);
	}

	public int getPoiCount() {
		return mPois.size();
	}

	public Vector<PointOfInterest> getPois() {
		return mPois;
	}

	public PointOfInterest getPoi(int i) {
		return mPois.elementAt(i);
	}

	@Override
	public String getProperty(String name) {
		String ret = super.getProperty(name);
		if (ret != null) return ret;

		if (name.equalsIgnoreCase("description")) {
			return mDescription;
		} else if (name.equalsIgnoreCase("heightprofileimage")) {
			if (mHeightProfileImage != null) {
				return "prof.png";
			}
			return "";
		} else if (name.equalsIgnoreCase("url")) {
			return mWebUrl;
		} else if (name.equalsIgnoreCase("tourimage")) {
			return getImageString(0);
		} else if (name.equalsIgnoreCase("image1")) {
			return getImageString(0);
		} else if (name.equalsIgnoreCase("image2")) {
			return getImageString(1);
		} else if (name.equalsIgnoreCase("image3")) {
			return getImageString(2);
		} else if (name.equalsIgnoreCase("image4")) {
			return getImageString(3);
		} else if (name.equalsIgnoreCase("image5")) {
			return getImageString(4);
		}

		return null;
	}

	public int getImageCount() {
		return mImageUrls.size();
	}

	/**
	 * Any read failure is printed and yields null, and nothing is cached, so a later call tries
	 * the URL again.
	 */
	public BufferedImage getImage(int nr) {
		try {
			BufferedImage img = (BufferedImage)mImageCache.get(nr);
			if (img != null) return img;

			URL url = getImageUrl(nr);
			if (url == null) return null;
			try {
				img = ImageIO.read(url);
				mImageCache.put(nr, img);
				return img;
			} catch (Exception e) {
				throw new Exception("Reading Image from \"" +  url + "\" failed! " + e.toString());
			}
		} catch (Exception e) {
			System.out.println("ERROR: " + e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Maps `val` in 0..`max_val` onto 0..2 with rounding, e.g. val 3, max 4 gives 1.5 scaled to
	 * 2.0, plus 0.5, truncated to 2.
	 */
	public static int scaleBarValue(int val, int max_val ) {
		final int	max_bar		= 2;
		double v = ((double)val / max_val * max_bar);
		return (int)(v + 0.5);
	}

	/**
	 * Only the three listed types get a computed estimate; every other type keeps the stored
	 * `mDuration`.
	 */
	public static int calculateDuration(TourDetailed t) {
		if (t.mType == TourType.TYPE_WANDERN.getValue() ||
		    t.mType == TourType.TYPE_SKITOUREN.getValue() ||
		    t.mType == TourType.TYPE_SCHNEEESCHUH.getValue()) {
			return calculateDurationWandern(t);
		}
		return t.mDuration;
	}

	/**
	 * Example: `mLength` 12000 and `mAlt` 800 give durationKM 3 and durationHM 2, so (3 + 1) * 2 +
	 * 0.5 = 8.5, truncated to 8 half steps, returned as 240.
	 */
	private static int calculateDurationWandern(TourDetailed t) {
		double durationKM = (t.mLength / 1000.0) / 4.0;
		double durationHM = (t.mAlt / 400.0);
		int durationHalbeStunden = (int)((durationKM + durationHM / 2.0) * 2 + 0.5); 

		return durationHalbeStunden * 30; 
	}

	/**
	 * Index -1 selects the height profile. Indices past the list end give null rather than
	 * throwing.
	 */
	public URL getImageUrl(int nr) {
		if (nr == IMAGE_IDX_HEIGHTPROFILE) return mHeightProfileImage;
		if (nr >= mImageUrls.size()) return null;
		return mImageUrls.elementAt(nr);
	}

	public String getImageString(int nr) {
		BufferedImage img = getImage(nr);
		if (img == null) return "";
		return "image" + nr + ".jpg";
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());

		if (mTrack != null) {
			sb.append("Trackpoints: " + mTrack.getTrackPointCount());
			sb.append("\n");
		}

		for (int i=0;i<getImageCount();i++) {
			sb.append("img" + i + ": '");	
			sb.append(getImageUrl(i));
			sb.append("'\n");	
		}
		sb.append("heightProfile: '");	
		sb.append(getImageUrl(IMAGE_IDX_HEIGHTPROFILE));
		sb.append("'\n");	
		sb.append("Description: \n'");	
		sb.append(mDescription);
		sb.append("'\n");	

		return sb.toString();
	}

	/**
	 * `completeHeightDataPoints` changes each point through `setAltitude`, so the elements of the
	 * vectors passed here are updated directly.
	 */
	public void completeHeightData() {
		if (mTrack == null) return;
		completeHeightDataPoints(mTrack.getTrackPoints().toVector());
		completeHeightDataPoints(mTrack.getWayPoints().toVector());
		completeHeightDataPoints(getPois());
	}

	/**
	 * Altitudes below 10 count as missing. A looked-up value is only stored when it is positive.
	 * The cast requires every element, POIs included, to be a `TrackPoint`.
	 */
	private static void completeHeightDataPoints(Vector points) {
		int limit = points.size();
		for (int i=0;i<limit;i++) {
			TrackPoint tp = (TrackPoint)points.elementAt(i);
			int alt = (int)tp.getAltitude();
			if (alt < 10) {
				alt = AltitudeProviderHgt3.getAltitude(tp.getLatitude(), tp.getLongitude());
				if (alt > 0) {
					tp.setAltitude(alt);
				}
			}
		}
	}

	/**
	 * Set by `TourFinderSql` during distance searches and used there as the sort key; it stays -1
	 * when no center is known.
	 */
	public int mTempDistance = -1;
}
