package shared.onyx.services;

import shared.onyx.location.Coordinate;

/**
 * Provides access to a location with a name
 * 
 */
public interface INamedLocation {

	/**
	 * Get the name of the location
	 * 
	 * @return the name of the location
	 */
	public String getName();

	/**
	 * Get the coordinate of the location
	 * 
	 * @return the location
	 */
	public Coordinate getLocation();

	/**
	 * Get an info URL for this location. An example is to go to wikipedia for
	 * historical information.
	 * 
	 * @return a URL to provide more information.
	 */
	public String getInfoUrl();

	/**
	 * May return null; GoogleGeocoding.NamedLocation always returns null.
	 */
	public String getCategory();

	/**
	 * May return null; GoogleGeocoding.NamedLocation always returns null.
	 */
	public String getDescription();
	
}
