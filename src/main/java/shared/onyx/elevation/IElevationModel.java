package shared.onyx.elevation;

import shared.onyx.location.Coordinate;
import shared.onyx.util.VectorNS;

/**
 * Interface for an elevation model
 */
public interface IElevationModel
{
	/**
	 * Retrieve elevation value for a given point.
	 * @param c The point which coordinates are used for retrieval of elevation value.
	 * @return The elevation value in meters.
	 */
	int getElevation(Coordinate c) throws Exception;
	/**
	 * Overload of getElevation with a demOnly switch. The one-argument form above does not say
	 * which setting it uses.
	 */
	int getElevation(Coordinate c, boolean demOnly) throws Exception;
	/**
	 * Returns both values in an int array instead of a single value. This interface does not fix
	 * the order of the entries, so callers must know it from the implementation.
	 */
	int[] getElevationAndHeightDiff(Coordinate c) throws Exception;
	/**
	 * Declares no checked exception, unlike the lookups above, and returns nothing. Any composed
	 * result can only be seen through the given path.
	 */
	void composePathElevations(VectorNS<Coordinate> path);
	
	/**
	 * Add an elevation tile listener to be notified when running requests for
	 * elevation tiles have been answered.
	 * @param etl The ElevationTileListener to be added.
	 */
    void addElevationTileListener(IElevationTileListener etl);
    
    /**
     * Remove an elevation tile listener to be notified when running requests for
     * elevation tiles have been answered.
     * @param etl The ElevationTileListener to be removed.
     */
    void removeElevationTileListener(IElevationTileListener etl);

	/**
	 * Requests an elevation tile to be available asynchronously. Notifies on
	 * finishing the request (if required) and on errors that occur. Requests
	 * are queued internally, so they do not overlap.
	 * @param col The elevation tile's column.
	 * @param row The elevation tile's row.
	 * @return In case of success: the path of elevation tile created, else null.
	 */
	String requestElevationTile(int col, int row);

	/**
	 * Terminate all requests for elevation tiles.
	 * @param deleteAllRequestedTiles Set <tt>true</tt> to discard requested tiles beforehand.
	 */
    void breakAllRequestedElevationTiles(boolean deleteAllRequestedTiles);

    /**
     * Check, if any requests are currently queued for elevation tiles.
     * @return True, if requests exist.
     */
    boolean hasRequestedElevationTile();

	/**
	 * Remove a request that has been queued for an elevation tile.
	 * @param path The elevation tile's path.
	 * @return <tt>True</tt> if the request was found and could be terminated.
	 */
    boolean breakRequestedElevationTile(String path);

	/**
	 * Derive the path of a given elevation tile.
	 * @param col The elevation tile's column.
	 * @param row The elevation tile's row.
	 * @return The derived path.
	 */
	String getTilePath(int col, int row);
	
	/**
	 * Load the data of an elevation tile.
	 * @param path The path of the elevation tile.
	 * @return The byte array with the data or null, if an error occurred.
	 * @throws Exception Any exception that occurs while loading a data set or parsing it.
	 */
    byte[] getTileData(String path) throws Exception;

	/**
	 * Set the root path of the elevation tiles.
	 * @param rootBasePath
	 * @param rootRelativePath
	 */
	void setRootPath(String rootBasePath, String rootRelativePath);

	/**
	 * Calculate column value from given coordinate value.
	 * @param coordinateValue
	 * @return The calculated column value.
	 */
	int toCol(int coordinateValue);

	/**
     * Calculate row value from given coordinate value.
     * @param coordinateValue
     * @return The calculated row value.
     */
	int toRow(int coordinateValue);

	/**
	 * Calculate column and row pair value from given coordinate.
	 * @param coord
	 * @return The calculated column and row value.
	 */
	int[] getColRow(Coordinate coord);

	/**
	 * Calculate coordinate from given column/row pair.
	 * @param col
	 * @param row
	 * @return The calculated coordinate.
	 */
	Coordinate getCoord(int col, int row);

	/**
	 * Width in columns of elevation tiles managed by an elevation model.
	 * @return Column count.
	 */
	int getColSize();
	
	/**
     * Height in rows of elevation tiles managed by an elevation model.
     * @return Row count.
     */
    int getRowSize();

	/**
	 * Size in map units of an elevation tile (width and height are equal)
	 * @return The size.
	 */
	int getTileSize();
	
	/**
	 * Enable or disable internet network retrieval for missing elevation tile data.
	 * @param enable True, to enable retrieval, else false.
	 */
    void setNetworkRetrievalEnabled(boolean enable);
    
    /**
     * Check, if internet network retrieval for missing elevation tile data is enabled or not.
     * @return True, if retrieval is enabled, else false.
     */
    boolean isNetworkRetrievalEnabled();
    	
   	/**
	 * Async. callback method when tile is now available and notify is set to
	 * <code>true</code> on the request
	 * 
	 * @param tile The data-less tile (path and col/row is set).
	 */
    void onNotifyTile(ElevationTile tile);
}
