/*
 * Writes PointOfInterest rows into the poi table through SQL strings built by DbConnection
 * helpers. Given a connection at construction, both methods use it and leave it open; without one,
 * savePoi opens and closes its own connection per call while setImageCount throws. savePoi asks
 * PoiFinderSql.findPoiById whether the row exists to choose between insert and update.
 */
package onyx.tour;

import java.sql.Statement;

import onyx.db.DbConnection;

public class PoiStorageSql {
	
	/////////////////////////////////
	// PoiStorageSql
	/////////////////////////////////
	private DbConnection mConn = null;
	public PoiStorageSql() {
	}
	
	public PoiStorageSql(DbConnection conn) {
		mConn = conn;
	}

	
	/////////////////////////////////
	// setImageCount
	/////////////////////////////////
	public void setImageCount(String id, int cnt) throws Exception {
		if (mConn==null)
			throw new Exception("mConn==null");
		
		// Column names and values alternate in pairs.
		String[] fieldsAndValues = new String[] {
			"imagecount",String.valueOf(cnt)
		};
		String sqlString = DbConnection.createSqlUpdateString("poi", "id", id, fieldsAndValues);
		{
			Statement stmt = mConn.getConnection().createStatement();
			try {
				stmt.executeUpdate(sqlString);
			} finally {
				// The statement is closed even when the update throws; the connection belongs to
				// the caller and stays open.
				stmt.close();
			}
		}
	}
	
	/////////////////////////////////
	// savePoi
	/////////////////////////////////
	public boolean savePoi(PointOfInterest poi, boolean overwrite) {
		// Pairs alternate column name and value; text fields go through escapeStringSql and
		// numbers through Double.toString.
		String[] fieldsAndValues = new String[] {
			"id", poi.getId(),
			"quelle", DbConnection.escapeStringSql(poi.getQuelle()),
			"name", DbConnection.escapeStringSql(poi.getName()),
			"description", DbConnection.escapeStringSql(poi.getDescription()),
			"category", DbConnection.escapeStringSql(poi.getCategory()),
			"countrycode", DbConnection.escapeStringSql(poi.getCountry()),
			"latitude", Double.toString(poi.getLocation().getLatitude()),
			"longitude", Double.toString(poi.getLocation().getLongitude()),
			"altitude", Double.toString(poi.getLocation().getAltitude()),
			"url", DbConnection.escapeStringSql(poi.getUrl())
		};
		
		boolean is_new = false;
		DbConnection conn = null;
		Statement stmt = null;
		try {
			// Only a connection opened here is closed in the finally block.
			DbConnection connToUse = mConn;
			if (connToUse == null) {
				conn = new DbConnection();
				connToUse = conn;
			}
			stmt = connToUse.getConnection().createStatement();
			
			// findPoiById also returns null when its query fails, so a failed lookup leads to an
			// insert.
			is_new = (PoiFinderSql.findPoiById(connToUse, poi.getId()) == null);
			
			if (is_new) {
				String sqlString = DbConnection.createSqlInsertString("poi", fieldsAndValues);
				stmt.executeUpdate(sqlString);
			} else {
				// An existing row with overwrite off returns false without writing; an exception
				// also gives false, so the two cases look the same to callers.
				if (!overwrite)
					return false;
				
				String sqlString = DbConnection.createSqlUpdateString("poi", "id", poi.getId(), fieldsAndValues);
				stmt.executeUpdate(sqlString);
			}
			
			return true;
		} catch (Exception e) {
			System.out.println("ERROR: " + e);
			e.printStackTrace();
		} finally {
			if (stmt != null) {try{stmt.close();}catch (Exception e) {}};
			if (conn != null) {try{conn.close();}catch (Exception e) {}};
		}
		return false;
	}
	
}
