/*
 * Prepares a detailed tour and passes it to a destination storage chosen from a config file. The
 * constructor loads the config, initialises the global altitude provider, tries to open a POI
 * database and builds the backend named by main.type. The remaining interface methods delegate to
 * that backend. saveTour skips tracks under five points, fills a missing length, merges nearby
 * POIs, borrows POI images, orders POIs along the track and completes heights before delegating.
 */
package onyx.tour;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import onyx.altitude.AltitudeProviderHgt3;

import shared.onyx.location.Coordinate;
import shared.onyx.track.Track;
import shared.onyx.track.TrackPoint;
import shared.onyx.util.MyHashtable;

public class TourStorage implements ITourStorage
{
	ITourStorage	mDestinationStorage;
	private PoiFinderSql	poiFinderSql;
	
	@Override
	public void verfiyTourDestinationFiles(Tour tour) throws Exception {
		mDestinationStorage.verfiyTourDestinationFiles(tour);
	}

	public TourStorage(String configfile) throws Exception 
	{		
		FileInputStream fis = null;		
		try 
		{
			fis = new FileInputStream(configfile);
			MyHashtable hash = new MyHashtable();
			hash.load(fis); 
			AltitudeProviderHgt3.init(hash.getThrow("hgt3.dir"));	
			try
			{
				// A missing poi.dir or a failing database only disables POI embedding; the field
				// stays null and addPoisToTour catches the resulting exception.
				poiFinderSql = new PoiFinderSql(hash.getThrow("poi.dir"));
			} catch (Exception e) {
				System.out.println("PoiFinderSql wurde nicht erzeugt, es werde aus dieser Quelle keine POIS eingebettet!"+e);
			}				
			// The config stream is closed in finally even when any step throws.
			mDestinationStorage = createStorage(hash);
		} finally 
		{
			if(fis != null)fis.close();
		}
	}
	
	private static ITourStorage createStorage(MyHashtable hash) throws Exception
	{
		// Compared ignoring case; any value other than apemap or file aborts construction.
		String storagetype = hash.getThrow("main.type");
		if(storagetype.equalsIgnoreCase("apemap"))
		{
			return new TourStorageApemap(hash);
		}
		else if(storagetype.equalsIgnoreCase("file"))
		{
			return new TourStorageFile(hash);
		}
		else
		{
			throw new Exception("Unkown Storage type: "+storagetype);
		}
	}
	@Override
	public void printStatistics()
	{
		mDestinationStorage.printStatistics();
	}
	/**
	 * Drops POIs farther than 5500 m from every track point and orders the rest by the index of
	 * their nearest track point, so they follow the route. Example: A is nearest index 12 at 30 m,
	 * B is nearest index 4 at 800 m, and C is 6000 m away. The result is B, A; C is removed, and A
	 * is marked a navigation point because 30 < 50. The caller's vector is cleared and refilled in
	 * place.
	 */
	private static void FilterAndSortPois(Vector trkpts, Vector<PointOfInterest> waypts)			
	{
		int limit = waypts.size();		
		int MaxPoiDistanceM				= 5500;
		int MaxNavPointDistanceM		= 50;
				
		Vector<Object[]> values = new Vector<Object[]>();
		for(int i=0; i< limit; i++)
		{				
			PointOfInterest wp = waypts.elementAt(i);
			int[] result = getNearestTrackPointIdx(trkpts, wp.getLocation() );
			if(result[1] <= MaxPoiDistanceM)
			{
				values.addElement(new Object[] { result   ,  wp } );			
			}
		}
		Object[] array = values.toArray();
		Arrays.sort(array, new Comparator() 
		{
			@Override
			public int compare(Object o1E, Object o2E) 
			{
				Object[] o1 = (Object[])o1E, o2 = (Object[])o2E;
				int[] result1 = (int[])o1[0], result2 = (int[])o2[0];
				if(result1[0] < result2[0]) return -1;
				if(result1[0] > result2[0]) return  1;
				return 0;
			}
			@Override
			public boolean equals(Object obj) 
			{				
				return obj.equals(this);
			}	        
	    });
		waypts.removeAllElements();
		limit = array.length;
		for(int i=0;i<limit;i++)
		{
			Object[] entry = (Object[])array[i];
			int[] result = (int[])entry[0];
			PointOfInterest wp = (PointOfInterest)entry[1];								
			if(result[1] < MaxNavPointDistanceM)
			{
				wp.setNaviPoint(true);	
			}
	        waypts.addElement(wp);	        
		}				
	}
	
	/**
	 * Linear scan returning {index, distance cast to int}. An empty track yields {-1,
	 * Integer.MAX_VALUE}, so the caller drops the POI.
	 */
	private static int[] getNearestTrackPointIdx(Vector pts, Coordinate pos)
	{
	    double minDistance = 9.99999999999E09;
	    int minIndex = -1;
	    double distance;
	    int limit = pts.size();
	    for(int i=0; i< limit; i++)
	    {  
	    	TrackPoint tp = (TrackPoint)pts.elementAt(i);
	        distance = tp.distance(pos);
	        if (distance < minDistance) 
	        {
	            minDistance = distance;
	            minIndex = i;
	        }
	    }
	    return new int[]{minIndex, (int)minDistance };
	}

	protected void addPoisToTour(TourDetailed tour) 
	{
		try 
		{
			// Uses the bounding box refreshed by saveTour; only the first 20 results are added.
			Vector<PointOfInterest> pois = poiFinderSql.getPois(tour.mTrack.getTopLeft(),tour.mTrack.getBottomRight(),30);
			int poiCount = pois.size();
			System.out.println("tour.mTrack.getTopLeft()    : "+tour.mTrack.getTopLeft());
			System.out.println("tour.mTrack.getBottomRight(): "+tour.mTrack.getBottomRight());
			System.out.println("pois: "+poiCount);
			
			if(poiCount > 20) poiCount = 20;
			for(int i=0;i<poiCount;i++)
			{
				tour.addPoi(pois.elementAt(i));
			}
		} catch (Exception e) {
			System.out.println("addPoisToTour: "+e.getMessage());
		}
	}
	@Override
	public boolean saveTour(TourDetailed t) throws Exception
	{		
        if( (t.mTrack == null) || (t.mTrack.getTrackPointCount() < 5) )
        {
        	return false;
        }
        if(t.mLength <= 0.0)
        {
        	t.mLength = (int)calcTrackLength(t.mTrack);
        }
        
        // Must precede addPoisToTour, which searches for POIs inside this box.
        t.mTrack.updateBoundingBox();
        addPoisToTour(t);
        
        // Adds the first image URL of each POI in turn until the tour has four images.
        if(t.getImageCount() < 4)
        {  
            for(int i=0; i < t.getPoiCount(); i++)
            {
            	PointOfInterest poi = t.getPoi(i);
            	if(poi.getImageCount() > 0)
            	{
            		t.mImageUrls.addElement(poi.getImageUrl(0));
            	}
                if(t.getImageCount() >= 4)
                { 
                	break;                	 
                }            	
            }
        }
        
        // alle vorhandenen POIs einschränken und Sortieren: 
        FilterAndSortPois(t.mTrack.getTrackPoints().toVector(),t.getPois());

        // fehlende Höhen der TrackPoints berechnen: 
        t.completeHeightData();
        
        t.mDescription = TourProviderBase.formatDescription(t.mDescription);
                
		return mDestinationStorage.saveTour(t);
	}
	
	/**
	 * Sums distances between consecutive points and gives zero for fewer than two points. The
	 * caller truncates the result to int.
	 */
	private static double calcTrackLength(Track track)
	{
		double len = 0.0;
        Vector pts = track.getTrackPoints().toVector();
		int limit = pts.size();
		for(int i=1; i < limit; i++)
		{
			TrackPoint ptp = (TrackPoint)pts.elementAt(i-1);
			TrackPoint ctp = (TrackPoint)pts.elementAt(i);			
			len+=ptp.distance(ctp); // in Meter
		}
		return len;
	}	
}
