/*
 * Reads points of interest from a poi table, either by name pattern or by a padded bounding box,
 * and turns each row into a PointOfInterest, attaching image files it finds on disk. Queries
 * rotate round-robin over nine static connection slots shared by all instances; each slot stays
 * locked for its whole query and is retried up to three times, being closed and reopened after
 * each failure, before null is returned. findPoiById is static and runs on a connection the caller
 * passes in, which PoiStorageSql uses to decide between insert and update.
 */
package onyx.tour;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import onyx.db.DbConnection;

import shared.onyx.location.Coordinate;

//////////////////////////////////////////////////////////////////////
/// PoiFinderSql
//////////////////////////////////////////////////////////////////////
public class PoiFinderSql implements IPoiProvider {
	/**
	 * Mutable slot, so its connection can be opened lazily and replaced after a failure while the
	 * slot object itself stays the lock.
	 */
	static class ConnectionContainer {
		DbConnection mConnection;
	}

	/**
	 * Has two roles: as a limit it adds no LIMIT clause, and as maxImages it means attach every
	 * image.
	 */
	private final static int ALL_IMAGES = -1; 
	static ConnectionContainer[] mConnections = new ConnectionContainer[] {
		new ConnectionContainer(), new ConnectionContainer(), new ConnectionContainer(),
		new ConnectionContainer(), new ConnectionContainer(),
	 	new ConnectionContainer(), new ConnectionContainer(), new ConnectionContainer(),
		new ConnectionContainer()
	};
	/**
	 * Shared by all instances and changed only under the lock on mConnections.
	 */
	static int CurrentConnectionIndex = 0;

	private String baseFolder = "";

	public PoiFinderSql(final String base_folder) {
		baseFolder = base_folder;
	}

	private ConnectionContainer getNextConnection() {
		ConnectionContainer connCont = null;
		synchronized(mConnections) {
			// Hands out slots in turn; after slot 8 of the nine the index wraps back to 0.
			connCont = mConnections[CurrentConnectionIndex];
			CurrentConnectionIndex++;
			if (CurrentConnectionIndex >= mConnections.length)
				CurrentConnectionIndex = 0;
		}
		return connCont;
	}

	/////////////////////////////////
	// getPois
	/////////////////////////////////
	public Vector<PointOfInterest> getPois(final String poiName, boolean infind, int limit) {
		String poiNameSearch = poiName;
		// "Gra" becomes the pattern "Gra%" (prefix match), or "%Gra%" with infind set (substring
		// match); maxImages 0 means no image lookup for name searches.
		if (infind)
			poiNameSearch = "%" + poiNameSearch;
		return getPoisBySql("SELECT * FROM poi WHERE name LIKE ?",
		                    new Object[] { (Object)(poiNameSearch + "%") }, limit, 0);
	}

	/////////////////////////////////
	// getPois
	/////////////////////////////////
	public Vector<PointOfInterest> getPois(Coordinate tl, final Coordinate br) {
		// ALL_IMAGES as the limit means the query is not limited.
		return getPois(tl, br, ALL_IMAGES);
	}

	/////////////////////////////////
	// getPois
	/////////////////////////////////
	public Vector<PointOfInterest> getPois(Coordinate tl, final Coordinate br, int limit) {
		// tl is the north-west and br the south-east corner, so latitude runs from br up to tl;
		// e.g. tl (48.2, 16.3) and br (48.1, 16.5) become 48.09..48.21 by 16.29..16.51.
		double d = 0.01;

		double latitude_min = br.getLatitude()-d;
		double longitude_min = tl.getLongitude()-d;
		double latitude_max = tl.getLatitude()+d;
		double longitude_max = br.getLongitude()+d;

		return getPoisBySql("SELECT * FROM poi WHERE latitude  >= ? AND longitude >= ? " + 
		                    " AND latitude  <= ?  AND longitude <= ?",
                            new Object[] { 
			                    (Object)latitude_min, (Object)longitude_min,
		                        (Object)latitude_max, (Object)longitude_max 
			                }, limit, ALL_IMAGES);
	}

	/**
	 * Binds params in order (params[0] to the first ?) and returns a Vector of pois, or null when
	 * all three attempts fail.
	 */
	private Vector<PointOfInterest> getPoisBySql(String sql_requ, Object[] params, int limit, int maxImages) {
		ConnectionContainer connCont = getNextConnection();
		// Holding the slot keeps other threads off this connection for the whole attempt loop.
		synchronized (connCont) {
			// retry up to three times, reopening the connection after a failure
			for (int retry=0; retry<3; retry++) {
				ResultSet rs = null;
				PreparedStatement stmt = null;
				try {
					// Opened on first use, and again on the attempt that follows a failure,
					// because the failure path sets it to null.
					if (connCont.mConnection == null)
						connCont.mConnection = new DbConnection();

					String sql = sql_requ;
					if (limit >= 0) {
						// A limit of 10 appends " LIMIT 0,10", meaning offset 0 and at most 10
						// rows.
						sql += " LIMIT 0," + limit;
					}
					stmt = connCont.mConnection.getConnection().prepareStatement(sql);
					for (int z=0; z<params.length; z++) {
						stmt.setObject(z+1, params[z]);
					}
					rs = stmt.executeQuery();
					// Rows are converted before the result set is closed, since the conversion
					// reads from it.
					Vector<PointOfInterest> ret = resultset2Pois(rs, maxImages);
					rs.close();
					stmt.close();
					return ret;
				} catch (Exception e) {
					System.out.println("ERROR3: " + e);
					e.printStackTrace();
					try {if (rs != null) rs.close();} catch (Exception e1) {};
					try {if (stmt != null) stmt.close();} catch (Exception e1) {};
				}

				// Reached only after a failure, since success returns above; the broken connection
				// is dropped so the next attempt opens a new one.
				try {connCont.mConnection.close();} catch (Exception e) {};
				connCont.mConnection = null;
			}
		}

		// Null here differs from an empty Vector, which means the query worked but matched no
		// rows.
		return null;
	}

	private Vector<PointOfInterest> resultset2Pois(ResultSet rs, int maxImages) throws Exception {
		Vector<PointOfInterest> ret = new Vector<PointOfInterest>();
		if (rs == null)
			return ret;
		while (rs.next()) {
			PointOfInterest poi = new PointOfInterest();
			fillPoiFromResultSet(poi, rs);

			// maxImages 0 skips the file checks; otherwise the stored imagecount is capped, e.g.
			// imagecount 5 with maxImages 3 checks image0 to image2.
			if (maxImages == ALL_IMAGES || maxImages > 0) {
				int imageCount = rs.getInt("imagecount");
				if (maxImages != ALL_IMAGES && imageCount > maxImages)
					imageCount = maxImages;

				for (int z=0; z<imageCount; z++) {
					// check if files exists
					String imageName = baseFolder + "/" + TourProviderBase.getFolderPoi(poi.getId()) + "/image" + z + ".png";
					File file = new File(imageName);
					if (!file.exists()) {
						System.out.println("ERROR: File existiert nicht, darf nicht sein!");
						continue;
					}
					poi.addImage(file.toURI().toURL());
				}
			}

			ret.addElement(poi);
		}
		return ret;
	}

	private static void appendCondition(StringBuffer sb, String opandcondition, String op2) {
		sb.append(opandcondition);
		sb.append(op2);
	}

	/////////////////////////////////
	// findPoiById
	/////////////////////////////////
	public static PointOfInterest findPoiById(final DbConnection conn, final String id) {
		// Returns the first matching row, or null both when there is none and when the query
		// fails.
		PreparedStatement stmt = null;
		try {
			String sql_requ = "SELECT * FROM poi WHERE id=?";
			stmt = conn.getConnection().prepareStatement(sql_requ);
			stmt.setString(1, id);
			ResultSet rs = stmt.executeQuery();

			if (rs.next() == false)
				return null;

			PointOfInterest p = new PointOfInterest();
			fillPoiFromResultSet(p, rs);
			return p;
		} catch (Exception e) {
			System.out.println("ERROR: " + e);
			e.printStackTrace();
		} finally {
			// closing the statement also closes its result set
			try {if (stmt != null) stmt.close();} catch (Exception e1) {};
		}
		return null;
	}

	/////////////////////////////////
	// fillPoiFromResultSet
	/////////////////////////////////
	private static void fillPoiFromResultSet(PointOfInterest poi, ResultSet rs) throws Exception {
		// Maps columns to PointOfInterest fields by name; altitude is read as a double and
		// narrowed to float for Coordinate.
		poi.setId(rs.getString("id"));
		poi.setQuelle(rs.getString("quelle"));
		poi.setName(rs.getString("name"));
		poi.setDescription(rs.getString("description"));
		poi.setCountry(rs.getString("countrycode"));
		poi.setCategory(rs.getString("category"));
		poi.setUrl(rs.getString("url"));
		double lat = rs.getDouble("latitude");
		double lon = rs.getDouble("longitude");
		double alt = rs.getDouble("altitude");
		poi.setLocation(new Coordinate(lat,lon,(float)alt));
	}

}
