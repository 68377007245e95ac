/*
 * Contract for a tour store with three methods; saveTour returns a boolean and, like
 * verfiyTourDestinationFiles, may throw.
 */
package onyx.tour;

//////////////////////////////////////////////////////////////////////
/// ITourStorage
//////////////////////////////////////////////////////////////////////
public interface ITourStorage {
	boolean saveTour(TourDetailed tour) throws Exception;
	void verfiyTourDestinationFiles(final Tour tour) throws Exception;
	void printStatistics();
}
