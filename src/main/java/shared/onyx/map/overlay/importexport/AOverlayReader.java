/*
 * Base for overlay readers that holds two optional hooks, set through the IOverlayReader setters:
 * a map from overlay class to overlay factory, and a single coordinate factory. Subclasses call
 * createOverlay and createOverlayCoordinate, which use a registered hook when there is one and
 * otherwise fall back to a default.
 */
package shared.onyx.map.overlay.importexport;

import java.util.HashMap;

import shared.onyx.location.Coordinate;
import shared.onyx.location.OverlayCoordinate;
import shared.onyx.map.overlay.AOverlay;

public abstract class AOverlayReader implements IOverlayReader {

	private IOverlayCoordinateFactory mOverlayCoordinateFactory;
	/**
	 * Created on the first setOverlayFactory call and null until then, which createOverlay treats
	 * as no registrations. Registering the same class again replaces the earlier factory.
	 */
	private HashMap<Class, IOverlayFactory> mOverlayFactories;

	@Override
	public abstract AOverlay readNext() throws Exception;

	@Override
	public abstract void close() throws Exception;

	@Override
	public void setOverlayFactory(Class overlayType, IOverlayFactory factory) throws Exception {
		if (mOverlayFactories == null) {
			mOverlayFactories = new HashMap<Class, IOverlayFactory>();
		}
		mOverlayFactories.put(overlayType, factory);
	}

	@Override
	public void setOverlayCoordinateFactory(IOverlayCoordinateFactory factory) {
		mOverlayCoordinateFactory = factory;
	}

	/**
	 * Uses the factory registered for shapeType if there is one, otherwise defaultFactory;
	 * originator is passed through unchanged.
	 */
	protected AOverlay createOverlay(Class shapeType, IOverlayFactory defaultFactory, Object originator) {
		if (mOverlayFactories == null) {
			return defaultFactory.createOverlay(originator);
		} else {
			IOverlayFactory factory = mOverlayFactories.get(shapeType);
			if (factory != null) {
				return factory.createOverlay(originator);
			} else {
				return defaultFactory.createOverlay(originator);
			}
		}
	}

	/**
	 * Without a coordinate factory, latOrY and lonOrX become latitude and longitude and altOrZ is
	 * narrowed to float; ptIdx and isLast only reach a custom factory.
	 */
	protected OverlayCoordinate createOverlayCoordinate(AOverlay overlay, int ptIdx, boolean isLast, double latOrY, double lonOrX, double altOrZ) {
		if (mOverlayCoordinateFactory != null) {
			return mOverlayCoordinateFactory.createOverlayCoordinate(overlay, ptIdx, isLast, latOrY, lonOrX, altOrZ);
		} else {
			return new OverlayCoordinate(new Coordinate(latOrY, lonOrX, (float) altOrZ));
		}		
	}
}
