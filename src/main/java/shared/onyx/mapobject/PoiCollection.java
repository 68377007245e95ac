/*
 * Keeps an ordered vector of Poi objects and answers simple queries over it: filtering by meta
 * type, splitting clusters from everything else, and counting types for a debug string. A map
 * descriptor can be stored with it. fillPixelPos later uses that descriptor to turn one poi's
 * coordinate into pixel x/y on its position. Storing the descriptor does not touch any poi. Every
 * conversion writes through the same two-element scratch array.
 */
package shared.onyx.mapobject;

import shared.onyx.location.Coordinate;
import shared.onyx.map.IMapDescriptor;
import shared.onyx.util.VectorNS;

public class PoiCollection {
	
	private VectorNS<Poi> mPois;
	// Map descriptor used to compute the pixel positions of the pois
	private IMapDescriptor mMapDescriptor;
	/**
	 * Receives x at index 0 and y at index 1 from toXyPoint; every fillPixelPos call reuses it
	 * instead of allocating a new array.
	 */
	private int[] mPixel_pos = new int[2];
	
	public PoiCollection() {
		mPois = new VectorNS<Poi>();
	}
	
	/**
	 * The new instance gets the cloned poi vector and the same descriptor reference, but its own
	 * pixel scratch array from the field initializer.
	 */
	public PoiCollection clonePoiCollection() {
		PoiCollection ret = new PoiCollection();
		ret.mPois = (VectorNS<Poi>)mPois.clone();
		ret.mMapDescriptor = mMapDescriptor;
		return ret;
	}
	
	/**
	 * Wraps the caller's vector directly, so adds and removes here change that vector too; no map
	 * descriptor is set.
	 */
	public PoiCollection(VectorNS<Poi> pois) {
		mPois = pois;
	}
	
	public VectorNS<Poi> getPois() {
		return mPois;
	}
	
	public void addPoi(Poi poi) {
		mPois.addElement(poi);
	}
	
	/**
	 * Appends the other collection's pois in order, visiting only the first size() entries of its
	 * element array.
	 */
	public void addCollection(PoiCollection pois) {		
		Object[] elems = pois.mPois.getAllElements();
		int size, i;
		for (i=0,size=pois.mPois.size();i<size;++i) {			
			Poi cur = (Poi)elems[i];			
			addPoi(cur);
		}
	}
	
	public void clear() {
		mPois.clear();
	}
	
	public void insertPoi(Poi poi, int index) {
		mPois.insertElementAt(poi, index);
	}
	
	public void removePoi(Poi poi) {
		mPois.removeElement(poi);
	}
	
	/**
	 * dst is not cleared first; each matching poi is appended after whatever it already holds.
	 */
	public void getPois(PoiCollection dst, MapObject.MetaType typeOfPois)
	{
		
		Object[] elems = mPois.getAllElements();
		int size, i;
		for (i=0,size=mPois.size();i<size;++i) {			
			Poi cur = (Poi)elems[i];
			
			if (cur.getType() == typeOfPois) {
				dst.addPoi(cur);
			}
		}
	}
	
	/**
	 * Every POICLUSTER goes to clusters and every other type, including TRACK, goes to pois,
	 * keeping the original order in both.
	 */
	public void splitPoisAndClusters(PoiCollection pois, PoiCollection clusters)
	{		
		Object[] elems = mPois.getAllElements();
		int size, i;
		for (i=0,size=mPois.size();i<size;++i) {				
			Poi cur = (Poi)elems[i];
			if (cur.getType() == MapObject.MetaType.POICLUSTER) {
				clusters.addPoi(cur);
			}  else {
				pois.addPoi(cur);
			}
		}
	}	
	
	public boolean setMapDescriptor(IMapDescriptor md) {
		// store the map descriptor internally without actually filling the containing pois
		mMapDescriptor = md;
		return true;
	}
	
	/**
	 * Does nothing when the descriptor or the poi is null; otherwise the converted pixel pair is
	 * copied onto the poi's position.
	 */
	public void fillPixelPos(Poi poi) {
		IMapDescriptor desc = mMapDescriptor;
		if (desc != null && poi != null) {
			Coordinate tp = poi.getPosition().getCoordinate();
			desc.toXyPoint(tp, mPixel_pos);
			poi.getPosition().mPixelPosX = mPixel_pos[0];
			poi.getPosition().mPixelPosY = mPixel_pos[1];
		}
	}
	
	public String toString()
	{
		Object[] elems = mPois.getAllElements();
		int poiClusterCount = 0;
		int poiCount = 0;
		int trackCount = 0;
		int noneCount = 0;
		int size, i;
		for (i=0,size=mPois.size();i<size;++i) {				
			Poi cur = (Poi)elems[i];
			
			if (cur.getType() == MapObject.MetaType.POI) {
				++poiCount;
			} else if (cur.getType() == MapObject.MetaType.POICLUSTER) {
				++poiClusterCount;
			} else if (cur.getType() == MapObject.MetaType.TRACK) {
				++trackCount;
			} else {
				++noneCount;
			}				
		}
		// Example: two POI, one POICLUSTER and one entry of another type give poiCount=2
		// poiClusterCount=1 trackCount=0 noneCount=1.
		return "poiCount=" + poiCount + " poiClusterCount=" + poiClusterCount + " trackCount=" + trackCount + " noneCount=" + noneCount;
	}
}
