/*
 * Buckets POIs into a uniform latitude/longitude grid keyed by integer cell indices, so proximity
 * queries scan only the cells around a location instead of every POI. addPoi and removePoi map a
 * POI's coordinate to its cell by floor division by the spacing. Queries build a GridRange of
 * cells covering plus or minus the distance in both axes, walk it cell by cell, and filter
 * candidates with an exact distance test. Bucket and result vectors come from a shared pool that
 * removeAllElements refills. The spacing must be fixed before POIs are added, because cell indices
 * depend on it.
 */
package shared.onyx.mapobject.clustering;

import java.util.HashMap;

import shared.onyx.location.Coordinate;
import shared.onyx.location.LocationUtils;
import shared.onyx.mapobject.MapObject;
import shared.onyx.mapobject.Poi;
import shared.onyx.util.VectorNS;

public class PoiGrid 
{
	/*
		 * This class divides the world map (-90 to +90 lat and -180 to +180 lon) into
		 * a two dimensional grid. Each bucket (grid cell) in this grid will contain
		 * a vector with 0 to many POI.  
		 * 
		*/
		
	    double mGridSpacing;
		/**
		 * Maps each occupied cell to its POIs; a bucket emptied by removePoi stays in the map as
		 * an empty vector until removeAllElements.
		 */
		HashMap<GridPosition, VectorNS<Poi>> mPoiTable;
		/**
		 * Pool of emptied vectors that getReusablePoiVector hands out before allocating new ones.
		 */
		VectorNS<VectorNS<Poi>> mReusablePoiVectors = new VectorNS<VectorNS<Poi>>();
		
		/**
		 * Row and column indices of one cell; both fields feed hashCode and equals, so a freshly
		 * built position finds the same bucket.
		 */
		private static class GridPosition
		{		
			public GridPosition()
			{
				
			}
			
			public GridPosition(int lat, int lon)
			{
				this.lat = lat;
				this.lon = lon;
			}
			
			public int lat, lon;

			@Override
			public int hashCode() 
			{
				return lat ^ lon;
			}
			
			@Override
			public boolean equals(Object obj) 
			{
				return (lat == ((GridPosition)obj).lat) && (lon == ((GridPosition)obj).lon);
			}			
		}
		
		/**
		 * Rectangle of latRange by lonRange cells starting at upperLeft, visited row by row;
		 * moveNext must be called before getCurrentPosition.
		 */
		private class GridRange
		{
			public GridPosition upperLeft;
			public int lonRange, latRange;
			
			private GridPosition currentPosition;
			private int lonRangePosition = -1, latRangePosition = -1;
			
			/**
			 * Example with latRange 2 and lonRange 2: calls return true at (r,c), (r,c+1), (r+1,c)
			 * and (r+1,c+1), then false once latRangePosition reaches 0. The first call starts at
			 * upperLeft, which must not be null.
			 */
			public boolean moveNext()
			{
				boolean valid = true;
				if (lonRangePosition == -1)
				{
					lonRangePosition = lonRange;
					latRangePosition = latRange;
					currentPosition = new GridPosition(upperLeft.lat, upperLeft.lon);		
				}
				else
				{
					lonRangePosition--;
					if (lonRangePosition > 0)
						currentPosition.lon++;
					else
					{					
						lonRangePosition = lonRange;
						latRangePosition--;
						currentPosition.lon = upperLeft.lon;
						currentPosition.lat++;
						valid = (latRangePosition > 0);
					}
				}
				return valid;
			}
			
			public GridPosition getCurrentPosition()
			{
				// The same object is mutated by every moveNext, so read it before advancing.
				return currentPosition;
			}
		}
		
		PoiGrid(double gridSpacing)
		{
			this(gridSpacing, (VectorNS<Poi>)null);
		}
		
		PoiGrid(double gridSpacing, VectorNS<Poi> pois)
		{
			mGridSpacing = gridSpacing;
			mPoiTable = new HashMap<GridPosition, VectorNS<Poi>>();
			
			if (pois != null)
				for (Poi poi : pois)
					addPoi(poi);
		}
		
		public double getGridSpacing()
		{
			return mGridSpacing;
		}
		
		public void setGridSpacing(double gridSpacing)
		{
			// Cell indices depend on the spacing, so changing it while POIs are stored would leave
			// them in the wrong buckets.
			assert(mPoiTable.size() == 0);
			mGridSpacing = gridSpacing;
		}
		
		private VectorNS<Poi> getReusablePoiVector()
		{
			VectorNS<Poi> reusablePoiVector = null;
			// Takes from the front of the pool.
			if (mReusablePoiVectors.size() > 0)
			{
				reusablePoiVector = mReusablePoiVectors.elementAt(0);
				mReusablePoiVectors.removeElementAt(0);
			}
			else
				reusablePoiVector = new VectorNS<Poi>();
			return reusablePoiVector;
		}
		
		public void addPoi(Poi poi)
		{
			GridPosition gridPos = getGridPositionForLocation(poi.getPosition().getCoordinate().getLatitude(), poi.getPosition().getCoordinate().getLongitude());
			VectorNS<Poi> poiGridList = mPoiTable.get(gridPos);
			if (poiGridList == null)
			{
				poiGridList = getReusablePoiVector(); 
				mPoiTable.put(gridPos, poiGridList);
			}
			poiGridList.addElement(poi);						
		}
		
		public void addPois(VectorNS<Poi> pois)
		{
			if (pois!=null)
				for (Poi poi : pois)
					addPoi(poi);
		}
			
		public void removePoi(Poi poi)
		{
			// The bucket is found from the POI's current position, so if it moved since addPoi it
			// stays in its old bucket.
			GridPosition gridPos = getGridPositionForLocation(poi.getPosition().getCoordinate().getLatitude(), poi.getPosition().getCoordinate().getLongitude());
			VectorNS<Poi> poiGridList = mPoiTable.get(gridPos);
			if (poiGridList != null)
				poiGridList.removeElement(poi);
		}
		
		public void removePois(VectorNS<Poi> pois)
		{
			if (pois != null)
				for (Poi poi : pois)
					removePoi(poi);
		}
		
		VectorNS<Poi> getPoisWithinRange(Coordinate coord, double distance)
		{		
			// The result vector comes from the pool; with a null coord it is returned empty.
			VectorNS<Poi> pois =  getReusablePoiVector();
			if (coord != null)
			{
				GridRange gridRange = getGridRangeForLocation(coord, distance);
				while (gridRange.moveNext())
				{
					VectorNS<Poi> gridPois = mPoiTable.get(gridRange.getCurrentPosition());
					if (gridPois != null)
					{
						// Cells form a square in degrees around coord, while the exact test
						// compares distanceWithoutAltitude with the same distance value.
						for (Poi poi : gridPois)
							if (coord.distanceWithoutAltitude(poi.getPosition().getCoordinate()) <= distance)
								pois.addElement(poi);
					}
				}
			}
			return pois;
		}

		/**
		 * Sum of absolute latitude and longitude differences in degrees, e.g. (47, 11) to (47.2,
		 * 10.9) gives 0.2 + 0.1 = 0.3.
		 */
		public static double manhattenDistance(Coordinate coord1, Coordinate coord2)
		{
			return Math.abs(coord1.getLatitude() - coord2.getLatitude()) + Math.abs(coord1.getLongitude() - coord2.getLongitude());			
		}
		
		VectorNS<Poi> getPoisWithinRange(Poi poi, double distance)
		{		
			VectorNS<Poi> pois = getReusablePoiVector();
			if (poi != null)
			{
				Coordinate coord =  poi.getPosition().getCoordinate();
				GridRange gridRange = getGridRangeForLocation(coord, distance);
				while (gridRange.moveNext())
				{
					VectorNS<Poi> gridPois = mPoiTable.get(gridRange.getCurrentPosition());
					if (gridPois != null)
					{
						// The query POI itself is excluded by reference.
						for (Poi poi2 : gridPois)
							if (manhattenDistance(poi.getPosition().getCoordinate(), poi2.getPosition().getCoordinate()) <= distance)
								if (poi != poi2)
									pois.addElement(poi2);
					}
				}
			}
			return pois;			
		}
		
		MapObject getNearestPoiWithinRange(Poi poi, double distance)
		{
			return getNearestPoiWithinRange(poi, distance, false);
		}
		
		Poi getNearestPoiWithinRange(Poi poi, double distance, boolean sameCategory)
		{		
			Poi nearestPoi = null;
			double minDistance = Double.MAX_VALUE;
			if (poi != null)
			{
				Coordinate coord =  poi.getPosition().getCoordinate();
				GridRange gridRange = getGridRangeForLocation(coord, distance);
				while (gridRange.moveNext())
				{
					VectorNS<Poi> gridPois = mPoiTable.get(gridRange.getCurrentPosition());
					if (gridPois != null)
					{
						for (Poi poi2 : gridPois)
						{
							if (poi == poi2)
								continue;
							if (sameCategory)
								if (poi.getCategory() != poi2.getCategory())
									continue;
							double curDistance = manhattenDistance(coord, poi2.getPosition().getCoordinate());
							// Strict less-than keeps the first candidate found on ties, so the
							// winner then depends on cell and bucket order.
							if (curDistance < minDistance)
								if (curDistance <= distance)
								{
									minDistance = curDistance;
									nearestPoi = poi2;
								}
						}
					}
				}
			}

			return nearestPoi;
		}	
		
		private GridPosition getGridPositionForLocation(double latitude, double longitude)
		{
			GridPosition gridPosition = new GridPosition();
			latitude = LocationUtils.normalizeLatitude(latitude);
			longitude = LocationUtils.normalizeLongitude(longitude);
			// Example: spacing 0.5 and latitude 47.3 give floor(94.6) = row 94; negative results
			// are clamped to row or column 0.
			gridPosition.lat = (int)Math.floor(latitude / mGridSpacing);
			gridPosition.lon = (int)Math.floor((longitude / mGridSpacing));
			if (gridPosition.lat < 0)
				gridPosition.lat = 0;
			if (gridPosition.lon < 0)
				gridPosition.lon = 0;
			return gridPosition;
		}
				
		/**
		 * Example: lat 47, distance 0.5, spacing 0.5 gives latMin 46.5, upperLeft row 93, latMax
		 * 47.5 in row 95, so latRange 3 and rows 93 to 95. Spans are capped at the full 360/180 degrees.
		 * With a null coord, upperLeft stays null.
		 */
		private GridRange getGridRangeForLocation(Coordinate coord, double distance)
		{		
			GridRange gridRange = new GridRange();
			if (coord != null)
			{
				double latMin = LocationUtils.normalizeLatitude(coord.getLatitude() - distance);
				double latMax = LocationUtils.normalizeLatitude(coord.getLatitude() + distance);
				double lonMin = LocationUtils.normalizeLongitude(coord.getLongitude() - distance);
				double lonMax = LocationUtils.normalizeLongitude(coord.getLongitude() + distance);
				
				//Get the upper left corner....
				gridRange.upperLeft = getGridPositionForLocation(latMin, lonMin);
				
				//Get the size of the range...
				GridPosition lowerRight = getGridPositionForLocation(latMax, lonMax);
				gridRange.lonRange = Math.min((int)Math.ceil(360 / mGridSpacing), lowerRight.lon - gridRange.upperLeft.lon + 1);			
				gridRange.latRange = Math.min((int)Math.ceil(180 / mGridSpacing), lowerRight.lat - gridRange.upperLeft.lat + 1);
				assert(gridRange.upperLeft.lat >= 0);
				assert(gridRange.upperLeft.lon >= 0);
			}
			return gridRange;
		}
		
		public VectorNS<Poi> getAllPois()
		{
			VectorNS<Poi> allPois =  getReusablePoiVector();
			// Order follows HashMap iteration, not cell order.
			for (VectorNS<Poi> gridPois : mPoiTable.values())
				for (Poi poi : gridPois)
					allPois.addElement(poi);
			return allPois;			
		}
		
		public VectorNS<Poi> getGridPois(int lat, int lon)
		{
			GridPosition gridPos = new GridPosition();
			gridPos.lat = lat;
			gridPos.lon = lon;
			// Returns the live bucket, not a copy, or null for a cell never filled; lat and lon
			// here are cell indices, not degrees.
			return mPoiTable.get(gridPos);
		}

		public void removeAllElements() 
		{
			for (VectorNS<Poi> gridPois : mPoiTable.values())
			{
				if (gridPois != null)
				{
					// Buckets are emptied and pooled before the clear, so later addPoi and query
					// calls reuse them instead of allocating.
					gridPois.removeAllElements();
					mReusablePoiVectors.addElement(gridPois);
				}
			}
			mPoiTable.clear();
		}	
		
		static public Poi getNearestPoi(Poi poi, Iterable<Poi> pois, double maxDistance, boolean sameCategory)
		{		
			Poi nearestPoi = null;
			Double minDistance = Double.MAX_VALUE;
			if ((poi != null) && (pois != null))
			{
				for (Poi poi2 : pois)
				{
					// Skips itself by UUID equality rather than by reference, and scans pois
					// linearly without the grid.
					if (poi.getUuid().equals(poi2.getUuid()))
						continue;
					if (sameCategory)
						if (poi.getCategory() != poi2.getCategory())
							continue;
					double curDistance = manhattenDistance(poi.getPosition().getCoordinate(), poi2.getPosition().getCoordinate());
					if (curDistance < minDistance)
						if (curDistance <= maxDistance)
						{
							minDistance = curDistance;
							nearestPoi = poi2;
						}
				}
			}
			return nearestPoi;
		}	
};
