/*
 * Runs tour queries and deletes against the database through a fixed ring of nine connection
 * slots. Each public entry point takes the next slot round-robin under a lock on the array, then
 * holds that slot's lock while working. It opens the connection lazily and, on failure, closes and
 * discards it and retries up to three times. `findTour` assembles a filtered, sorted, paged
 * SELECT. For distance sorting, it either widens the radius step by step or sorts and pages the
 * rows in Java. Each row becomes a trackless `TourDetailed` via `fillTourFromResultSet`.
 */
package onyx.tour;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

import onyx.db.DbConnection;

import shared.onyx.location.Coordinate;
import shared.onyx.track.tour.searchtypes.SearchSort;

public class TourFinderSql {

	/**
	 * Wraps the connection so a slot can be reset to null and reopened while its container stays
	 * the lock object.
	 */
	static class ConnectionContainer {
		DbConnection mConnection;
	}

	static ConnectionContainer [] mConnections = new ConnectionContainer[] {
		new ConnectionContainer(), new ConnectionContainer(), new ConnectionContainer(),
		new ConnectionContainer(), new ConnectionContainer(), new ConnectionContainer(),
		new ConnectionContainer(), new ConnectionContainer(), new ConnectionContainer()
	};

	/**
	 * Guarded by the `mConnections` lock; wraps to 0 after the last slot.
	 */
	static int CurrentConnectionIndex = 0;

	/**
	 * Convenience overload that always performs a filtered search, never the find-all path.
	 */
	public static Vector<Tour> findTour(double lat, double lon, int umkreis_km, String tourname,
	                                    int duration_min, int schwierigkeit, int cathegories,
	                                    int sort_mode, TourSearchRequest tourSearchRequest) throws Exception {
		return findTour(false, lat, lon, umkreis_km, tourname, duration_min,
				schwierigkeit,
				cathegories,
				sort_mode,
				tourSearchRequest);
	}

	/**
	 * Returns the number of deleted rows, or 0 once all three attempts have failed.
	 */
	public static int deleteTour(String tourId) {
		ConnectionContainer connCont=null;
		synchronized (mConnections) {
			connCont = mConnections[CurrentConnectionIndex];
			CurrentConnectionIndex++;
			if (CurrentConnectionIndex >= mConnections.length) CurrentConnectionIndex = 0;
		}
		synchronized (connCont) {
			// Each failed attempt drops the slot's connection, so the next attempt builds a fresh
			// `DbConnection`.
			for (int i=0;i<3;i++) {
				try {

					if (connCont.mConnection == null) connCont.mConnection = new DbConnection();

					return deleteTour(connCont.mConnection, tourId);
				} catch (Exception e) {
					System.out.println("ERROR2: " + e);
					e.printStackTrace();
				}
				try {
					connCont.mConnection.close();
				} catch (Exception e) {
				}
				connCont.mConnection = null;
			}
		}

		return 0;
	}

	private static int deleteTour(DbConnection conn, String tourId)  throws Exception {
		PreparedStatement stmt = null;
		try {
			Vector<Tour> ret = new Vector<Tour>();

			stmt = conn.getConnection().prepareStatement("DELETE FROM tour WHERE id=?");
			stmt.setString(1, tourId);

			return stmt.executeUpdate();
		} finally {
			if (stmt != null) stmt.close();
		}
	}

	/**
	 * With `find_all` set, all filter arguments are ignored. Returns null if three attempts all
	 * throw.
	 */
	public static Vector<Tour> findTour(boolean find_all, double lat, double lon, int umkreis_km, String tourname,
	                                    int duration_min, int schwierigkeit, int cathegories, int sort_mode,
	                                    TourSearchRequest searchRequest) throws Exception {
		ConnectionContainer connCont=null;
		synchronized (mConnections) {
			System.out.println("*** ConnectionIdx: " + CurrentConnectionIndex);
			connCont = mConnections[CurrentConnectionIndex];
			CurrentConnectionIndex++;
			if (CurrentConnectionIndex >= mConnections.length) CurrentConnectionIndex = 0;
		}
		synchronized (connCont) {
			for (int i=0;i<3;i++) {
				try {

					if (connCont.mConnection == null) connCont.mConnection = new DbConnection();

					if (find_all) {
						return findAllTours(connCont.mConnection);
					} else {
						return findTour(connCont.mConnection, lat, lon, umkreis_km, tourname, duration_min, schwierigkeit, cathegories, sort_mode, searchRequest);
					}
				} catch (Exception e) {
					System.out.println("ERROR2: " + e);
					e.printStackTrace();
				}
				try {
					connCont.mConnection.close();
				} catch (Exception e) {
				}
				connCont.mConnection = null;
			}
		}

		return null;
	}

	/**
	 * Joins an operator with its operand; callers pass either a "?" placeholder or a literal
	 * numeric string.
	 */
	private static void appendCondition(StringBuffer sb, String opandcondition, String op2) {
		sb.append(opandcondition);
		sb.append(op2);
	}

	/**
	 * Rows whose fields cannot be read are printed and skipped rather than aborting the whole
	 * result.
	 */
	public static Vector<Tour> findAllTours(DbConnection conn) throws Exception {
		Statement stmt = null;
		Vector<Tour> ret = new Vector<Tour>();
		stmt = conn.getConnection().createStatement();
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery( "SELECT * FROM tour" );
			while(rs.next()) {
				try {
					TourDetailed t = TourDetailed.createWithoutTrack();
					fillTourFromResultSet(t, rs);
					ret.addElement(t);
				} catch (Exception e) {
					System.out.println("findTour: " + e);
					e.printStackTrace();
				}
			}
			return ret;
		} finally {
			if (rs != null) rs.close();
			stmt.close();
		}
	}

	/**
	 * Paging and optional id filter for `findTour`; a null request is treated as offset 0, limit
	 * 50, no id.
	 */
	public static class TourSearchRequest {
		private int offset;
		private int limit = 50;
		private String tourId;

		public TourSearchRequest(int offset, int limit, String tourId) {
			this.offset = offset;
			this.limit = limit;
			this.tourId = tourId;
		}

		public int getOffset() {
			return offset;
		}

		public int getLimit() {
			return limit;
		}

		public String getTourId() {
			return tourId;
		}
	}

	public static Vector<Tour> findTour(DbConnection conn, double lat, double lon, int umkreis_km, String tourname,
	                                    int duration_min, int schwierigkeit, int cathegories, int sort_mode,
	                                    TourSearchRequest searchRequest) throws Exception {
	// degrees of latitude per km
	double	delta_grad_1km    = 0.009259259258;

	long start = System.currentTimeMillis();
		if (searchRequest == null) {
			searchRequest = new TourSearchRequest(0, 50, null);
		}
		// The caller's limit is capped at 5000, matching the row count fetched for distance
		// sorting.
		int maxResult = searchRequest.getLimit();
		if (maxResult > 5000) maxResult = 5000;
		int sql_limit = maxResult;
		int sql_offset = searchRequest.getOffset();

		boolean order_by_distance = sort_mode == SearchSort.SORT_DISTANCE.getValue();
		// With no radius given, the method calls itself with radius 50, then 100 if that yielded
		// fewer than the limit. It then tries 1000 and 10000 while the result is still empty. The
		// recursive calls pass a positive radius, so they never come back here.
		if (order_by_distance) {
			if (umkreis_km <= 0) {
				// wenn keine eingabe eine aufsteigende suche machen...
				System.out.println("Suche: " + 50);
				Vector<Tour> ret1 = findTour(conn, lat, lon, 50,  tourname, duration_min, schwierigkeit, cathegories, sort_mode, searchRequest);
				if (ret1.size() < maxResult) {
					System.out.println("Suche: " + 100);
					ret1 = findTour(conn, lat, lon, 100,  tourname, duration_min, schwierigkeit, cathegories, sort_mode, searchRequest);
				}
				if (ret1.size() == 0) {
					System.out.println("Suche: " + 1000);
					ret1 = findTour(conn, lat, lon, 1000,  tourname, duration_min, schwierigkeit, cathegories, sort_mode, searchRequest);
				}
				if (ret1.size() == 0) {
					System.out.println("Suche: " + 10000);
					return findTour(conn, lat, lon, 10000,  tourname, duration_min, schwierigkeit, cathegories, sort_mode, searchRequest);
				}
				return ret1;
			}
			// Distance order is applied in Java after fetching, so SQL paging is replaced by up to
			// 5000 rows from the start. The request offset is applied later.
			sql_limit = 5000;
			sql_offset = 0;
		}

		Coordinate centerCoordinate = null;
		if (order_by_distance) {
			// Without a center, `mTempDistance` stays -1, so every fetched row passes the radius
			// check below.
			if (lat > -90 && lon > -180) {
				centerCoordinate = new Coordinate(lat, lon, 0);
			}
		}

		// a degree of longitude shrinks with the cosine of the latitude
		double delta_lon_grad_1km = delta_grad_1km/Math.cos(Math.toRadians(lat));
		// Example: lat 47, radius 10 gives about ±0.093 degrees of latitude. Since cos(47°) ≈
		// 0.682, that is about ±0.136 degrees of longitude.
		double latitude_min = lat-umkreis_km*delta_grad_1km;
		double longitude_min= lon-umkreis_km*delta_lon_grad_1km;
		double latitude_max = lat+umkreis_km*delta_grad_1km;
		double longitude_max= lon+umkreis_km*delta_lon_grad_1km;

		// values bound to the "?" placeholders, in order
		Vector<String> params = new Vector<String>();

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * FROM tour");
		String separator = " WHERE ";
		// Only one of these three filters applies: the name first, then the tour id, and the
		// bounding box only when neither is given.
		if (tourname != null) {
			sb.append(separator);
			appendCondition(sb, " name  LIKE ", "?");
			// Wrapped in % so LIKE matches the text anywhere in the name.
			params.addElement("%" + tourname + "%");
			separator = " AND ";
		} else if (searchRequest.getTourId() != null) {
			sb.append(separator);
			appendCondition(sb, " id = ", "?");
			params.addElement(searchRequest.getTourId());
			separator = " AND ";
		} else {
			if (umkreis_km > 0) {
				sb.append(separator);
				appendCondition(sb, " latitude  >= ", String.valueOf(latitude_min));
				appendCondition(sb, " AND longitude >= ", String.valueOf(longitude_min));
				appendCondition(sb, " AND latitude  <= ", String.valueOf(latitude_max));
				appendCondition(sb, " AND longitude <= ", String.valueOf(longitude_max));
				separator = " AND ";
			}
		}

		if (duration_min > 0) {
			sb.append(separator);
			appendCondition(sb, " dauerm  <= ", String.valueOf(duration_min));
			separator = " AND ";
		}

		if (schwierigkeit > 0) {
			sb.append(separator);
			appendCondition(sb, " schwierigkeit  <= ", String.valueOf(schwierigkeit));
			separator = " AND ";
		}

		// Each set bit k of the mask selects category value 2^k. For example, mask 5 appends " (
		// kategorie = 1 OR kategorie = 4 ) " after the previous separator.
		if (cathegories > 0) {
			sb.append(separator);
			int value = 1;
			separator = " ( ";
			for (;cathegories>0;cathegories>>=1) {
				if ((cathegories & 1) == 1) {
					sb.append(separator);
					appendCondition(sb, " kategorie = ", String.valueOf(value));
					separator = " OR ";
				}
				value *= 2;
			}
			sb.append(" ) ");
			separator = " AND ";
		}

		// Distance sorting adds no ORDER BY here; its order is produced after fetching.
		if (sort_mode == SearchSort.SORT_BY_NAME.getValue()) {
			sb.append(" ORDER BY name");
		} else if (sort_mode == SearchSort.SORT_BY_SCHWIERIGKEIT.getValue()) {
			sb.append(" ORDER BY schwierigkeit");
		} else if (sort_mode == SearchSort.SORT_BY_HOEHENMETER.getValue()) {
			sb.append(" ORDER BY hoehem");
		} else if (sort_mode == SearchSort.SORT_BY_ERLEBNIS.getValue()) {
			sb.append(" ORDER BY erlebniswert DESC");
		}

		// LIMIT with an offset and a count, comma-separated in that order.
		sb.append(" LIMIT "+sql_offset+","+sql_limit);

		PreparedStatement stmt = null;
		Vector<Tour> ret = new Vector<Tour>();

		String sql_requ = sb.toString();
		System.out.println("sql_requ: " + sql_requ);

		stmt = conn.getConnection().prepareStatement(sql_requ);
		// Parameters are 1-based and bound in the order their "?" was appended.
		for (int p=0;p<params.size();p++) {
			stmt.setString(p + 1, params.elementAt(p));
		}

		ResultSet rs = stmt.executeQuery();
		while(rs.next()) {
			try {
				TourDetailed t = TourDetailed.createWithoutTrack();
				fillTourFromResultSet(t, rs);
				if (centerCoordinate != null && order_by_distance) {
					t.mTempDistance = (int)t.mLocation.distance(centerCoordinate);
				}
				ret.addElement(t);
			} catch (Exception e) {
				System.out.println("findTour: " + e);
				e.printStackTrace();
			}
		}

		if (order_by_distance) {
			if (ret.size() > 0) {
				// Sorts ascending by the distance computed per row above.
				Collections.sort(ret, new Comparator() {
					@Override
					public int compare(Object o1, Object o2) {
						TourDetailed t1 = (TourDetailed)o1;
						TourDetailed t2 = (TourDetailed)o2;
						return t1.mTempDistance - t2.mTempDistance;
					}
				});

				Vector<Tour> ret2 = new Vector<Tour>();
				int skipped = 0;
				for (int i=0;i<ret.size();i++) {
					// mTempDistance is compared with umkreis_km * 1000. After skipping the request
					// offset, the first maxResult rows within that distance are kept.
					if (((TourDetailed)ret.elementAt(i)).mTempDistance < umkreis_km*1000) {
						// The first `getOffset()` rows inside the radius are skipped; afterwards
						// rows are collected until `maxResult` is reached.
						if (skipped < searchRequest.getOffset()) skipped++;
						else ret2.addElement(ret.elementAt(i));
					}
					if (ret2.size() >= maxResult) break;
				}

				ret = ret2;
			}
		}

		rs.close();
		stmt.close();

		long duration = System.currentTimeMillis() - start;
		System.out.println("Duration: " + duration + " ret:" + ret.size());

		return ret;
	}

	/**
	 * Returns null both when no row matches and when the query throws.
	 */
	public static Tour findTourById(DbConnection conn, String id) {
		PreparedStatement stmt = null;

		try {
			String sql_requ = "SELECT * FROM tour WHERE id=?";
			stmt = conn.getConnection().prepareStatement(sql_requ);
			stmt.setString(1, id);
			ResultSet rs = stmt.executeQuery();
			if(!rs.next()) return null;

			TourDetailed t = TourDetailed.createWithoutTrack();
			fillTourFromResultSet(t, rs);
			return t;
		} catch (Exception e) {
			System.out.println("ERROR: " + e);
			e.printStackTrace();
		} finally {
			if (stmt != null) try { stmt.close(); } catch (Exception e) { }
		}

		return null;
	}


	/**
	 * Copies one row's columns into the tour. If the "changed" column cannot be read, the epoch
	 * date is used so the field is never left unset by a failure.
	 */
	private static void fillTourFromResultSet(TourDetailed tour, ResultSet rs) throws Exception {
		tour.mId = rs.getString( "id" );
		tour.mQuelle = rs.getString("quelle");
		tour.mName = rs.getString("name");
		tour.mType = rs.getInt( "kategorie" );
		double lat = rs.getDouble( "latitude" );
		double lon = rs.getDouble( "longitude" );
		tour.mLocation = new Coordinate(lat, lon, 0);
		tour.mDuration = rs.getInt( "dauerm" );
		tour.mLength = rs.getInt( "laengem" );
		tour.mAlt = rs.getInt( "hoehem" );
		tour.mDifficulty = rs.getInt( "schwierigkeit" );
		tour.mExperience = rs.getInt( "erlebniswert" );
		tour.mFlags = rs.getInt( "freietour" );
		try {
			tour.mChanged = rs.getDate("changed");
		} catch (Exception e) {
			e.printStackTrace();
			tour.mChanged = new Date(0);
			System.out.println("ERROR: Could not get changed!");
		}
	}
}
