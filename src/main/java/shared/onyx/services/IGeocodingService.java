/*
 * Declares forward lookup by name and reverse lookup by coordinate, both returning named
 * locations.
 */
package shared.onyx.services;

import shared.onyx.location.Coordinate;

/**
 * searching for named locations
 */
public interface IGeocodingService {

	public INamedLocation[] searchByName(String searchName) throws Exception;

	public INamedLocation[] searchByLocation(Coordinate location) throws Exception;

}
