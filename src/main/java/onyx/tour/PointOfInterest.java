/*
 * A point of interest is a track point whose name, description, location, images, id and source
 * code are held in an embedded TourDetailed object, so it can answer property and image requests
 * the same way a tour does. getProperty answers "url" and "alt" itself and hands every other name
 * to that tour object. The coordinate setters inherited from the track point are overridden to
 * rebuild the tour object's location after each change, which keeps the two copies of the position
 * in step. createId derives an id from the current location and records its prefix as the source.
 */
package onyx.tour;

import java.awt.image.BufferedImage;
import java.net.URL;

import shared.onyx.location.Coordinate;
import shared.onyx.services.INamedLocation;
import shared.onyx.track.TrackPoint;

public class PointOfInterest extends TrackPoint implements INamedLocation
{
	/**
	 * Holds most of this point's data; getName, getDescription, getLocation and the image methods
	 * all read from here rather than from the track point.
	 */
	private TourDetailed mTour=new TourDetailed();
	private  String mUrl;
	private  boolean mNaviPoint;
	private  int mFlags;
	private  String mCategory;
	private  String mCountry;
	
	
	/**
	 * Returns the URL for "url" and the altitude truncated to whole units for "alt" (1234.7 gives
	 * "1234"); any other name is looked up on the embedded tour object.
	 */
	public String getProperty(String name)
	{
		if(name.equals("url"))
		{
			return getUrl();
		}
		
		if(name.equals("alt"))
		{
			return String.valueOf((int)getAltitude());
		}	
		return mTour.getProperty(name);
	}
	
	
	/**
	 * Name and description start as empty strings so isSimplePoi can trim the description without
	 * a prior setter call.
	 */
	public PointOfInterest()
	{
		setName("");
		setDescription("");
	}
	
	@Override
	public String getName()
	{
		return mTour.mName;
	}
	
	public void setName(String name)
	{
		mTour.mName=name;
	}
	
	public void setDescription(String description)
	{
		mTour.mDescription=description;
	}
	
	@Override
	public String getDescription()
	{
		return mTour.mDescription;
	}
	
	@Override
	public String getCategory() {
		return mCategory;
	}

	public void setCategory(String cat) {
		mCategory=cat;
	}
	
	public String getCountry() {
		return mCountry;
	}

	public void setCountry(String cat) {
		mCountry=cat;
	}

	/**
	 * True when the description is blank after trimming and no image URL was added; the template
	 * processor writes such points as plain waypoints without their own folder.
	 */
	public boolean isSimplePoi()
	{
		return this.getDescription().trim().length()==0 &&
					this.getImageCount() == 0;	
	}
	
	/**
	 * Each of the three setter calls already refreshes the tour object's location; the final
	 * assignment builds it once more directly from the given coordinate.
	 */
	public void setLocation(Coordinate loc)
	{
		this.setLatitude(loc.getLatitude());
		this.setLongitude(loc.getLongitude());
		this.setAltitude(loc.getAltitude());
		
		mTour.mLocation=new Coordinate(loc.getLatitude(),loc.getLongitude(),loc.getAltitude());
	}
	
	/**
	 * Returns the tour object's coordinate, which the overridden setters rebuild on every change,
	 * not the inherited latitude and longitude fields.
	 */
	@Override
	public Coordinate getLocation()
	{
		return mTour.mLocation;
	}
	
	// Images
	public void addImage(URL image)
	{
		// Only the URL is stored; getImage is answered by the tour object from these URLs.
		mTour.mImageUrls.addElement(image);
	}
	
	public int getImageCount()
	{
		return mTour.getImageCount();
	}
		
	public BufferedImage getImage(int nr)
	{
		return mTour.getImage(nr);
	}
	
	public URL getImageUrl(int nr)
	{
		return mTour.getImageUrl(nr);
	}
	
	// Tour link
	
	public void setUrl(String url)
	{
		mUrl=url;
	}
	
	public String getUrl()
	{
		return mUrl;
	}
	
	@Override
	public String getInfoUrl()
	{
		return getUrl();
	}
	
	
	public void setNaviPoint(boolean f)
	{
		mNaviPoint=f;
	}
	
	
	public boolean getNaviPoint()
	{
		return mNaviPoint;
	}
	
	
	public void setFlags(int f)
	{
		mFlags=f;
	}
	
	
	public int getFlags()
	{
		return mFlags;
	}
	
	@Override
	public String toString()
	{
		return "POI: "+getName();
	}
	
	
	/**
	 * The null check covers calls made before field initializers have run, for example from a
	 * superclass constructor, when mTour is not yet assigned.
	 */
	@Override
	public void setLatitude(double lat) 
	{
		super.setLatitude(lat);
		if(mTour!=null)
		{
			mTour.mLocation=new Coordinate(getLatitude(),getLongitude(),getAltitude());
		}
	}

	
	@Override
	public void setLongitude(double lon) 
	{
		super.setLongitude(lon);
		if(mTour!=null)
		{
			mTour.mLocation=new Coordinate(getLatitude(),getLongitude(),getAltitude());
		}
	}

	
	@Override
	public void setAltitude(float alt)
	{
		super.setAltitude(alt);
		if(mTour!=null)
		{
			mTour.mLocation=new Coordinate(getLatitude(),getLongitude(),getAltitude());
		}
	}
	
	
	/**
	 * Builds an id from the prefix and the location scaled by 100000 and truncated; e.g. prefix
	 * "X", latitude 7.5, longitude 12.34567 gives "X" + "0" + "750000" + "_" + "0" + "1234567",
	 * i.e. "X0750000_01234567".
	 */
	public void createId(String praefix)
	{
		StringBuffer sb=new StringBuffer();
		
		int digits=100000;

		double lat=this.getLocation().getLatitude();
		double lon=this.getLocation().getLongitude();
		String lat_praefix="";
		String lon_praefix="";
		// Pads latitudes below 10 with one zero so the integer part has two digits.
		if(lat<10)
		{
			lat_praefix="0";
		}
		
		// Longitudes get two leading zeros below 10 and one below 100, padding the integer part to
		// three digits.
		if(lon<10)
		{
			lon_praefix="00";
		}
		else if(lon<100)
		{
			lon_praefix="0";
		}
		
		sb.append(praefix);
		sb.append(lat_praefix);
		sb.append(String.valueOf((int)(lat*digits)));		
		sb.append("_");
		sb.append(lon_praefix);
		sb.append(String.valueOf((int)(lon*digits)));
		
		// The prefix also becomes the source code, overwriting any value set through setQuelle.
		mTour.mQuelle=praefix;
		mTour.mId=sb.toString();
	}
	
	public String getQuelle() {
		return mTour.mQuelle;
	}

	public void setQuelle(String quelle) {
		mTour.mQuelle=quelle;
	}	
	
	public String getId() {
		return mTour.mId;
	}

	public void setId(String id) {
		mTour.mId=id;
	}

	
	
}
