/*
 * Contract for a tour source: parse takes a URL, setFilter and setStorage configure it, and
 * onTourFound receives each tour found.
 */
package onyx.tour;

import java.net.URL;

//////////////////////////////////////////////////////////////////////
/// ITourProvider
//////////////////////////////////////////////////////////////////////
public interface ITourProvider {
	void parse(URL url) throws Exception;
	void setFilter(String filter);
	void setStorage(ITourStorage storage);
	
	// callback for each tour found
	void onTourFound(TourDetailed tour);
	
}
