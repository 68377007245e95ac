/*
 * Manages rows of the licenserecord table. It creates license ids in bulk, reserves one for a web
 * download id, checks and consumes a record for a license request, and frees records bound to a
 * device. Each public method opens its own DbConnection and closes it in finally.
 * findUserAndContent resolves a content reference by trying three lookup modes in turn. A record
 * with an empty deviceid can be claimed by the next device that asks for it, and freeing a record
 * empties its deviceid again.
 */
package onyx.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Vector;

import shared.onyx.crypt.KeyCreator;
import shared.onyx.license.License;
import shared.onyx.license.LicenseRequest;
import shared.onyx.util.StringHelper;

public class LicenseRecord {
	
	/**
	 * When the incremented freecnt exceeds this value, clearLicenseRecord refuses the free. For
	 * example, a stored freecnt of 3 becomes 4, and 4 > 3 returns RESULT_MAX_FREE_COUNT.
	 */
	public static int MAX_FREE_COUNT = 3;
	
	/**
	 * These fields are filled only by findLicenseRecord.
	 */
	public String mLicenseId = "";
	public String mContentId = "";
	public User mUser = null;
		
	
	static class UserAndContent {
		User mUser;
		Content mContent;
		
		public UserAndContent(User user, Content cont) {
			mUser = user;
			mContent = cont;
		}
	}

	
	/**
	 * The user is looked up only when downloadid is non-null; otherwise mUser stays null. The
	 * first content lookup mode out of 0, 1 and 2 that returns non-null wins, and if all three
	 * miss the method throws.
	 */
	private static UserAndContent findUserAndContent(DbConnection conn, String downloadid, String content_id) throws Exception {
		User user = null;
		if(downloadid != null) {
			user = User.findUserUnique(conn, 2, downloadid);
		}
		// Erstversuch: benutze details ueber content_id
		Content content = Content.findContentUnique(conn, 0, content_id);
		if(content == null) {
			// Nein! Ist vielleich eine contentserver_filename
			content = Content.findContentUnique(conn, 1, content_id);
			if(content == null) {
				// Immer noch nein! Ist vielleicht eine contentserver_downloadid
				content = Content.findContentUnique(conn, 2, content_id);
				if(content == null) {
					throw new Exception("Could not find content for contentid: " + content_id);
				}
			}
		}
		
		return new UserAndContent(user, content);
	}
	
	
	
	/**
	 * Liefert naechste freie ID aus der Datenbank
	 * @return
	 */
	public static int getNextFreeId() {

		// Returns the highest id plus 1: for example, 41 gives 42. It returns -1 when the table is
		// empty or any error occurs. Unlike createLicenseRecord, it takes no table lock.
		DbConnection conn = null;
		Statement stmt = null;
		try {
			conn = new DbConnection();
			
			// Neue ID bestimmen
			stmt = conn.getConnection().createStatement();
			int next_id = 1;
			ResultSet rs = stmt.executeQuery("SELECT id  FROM `licenserecord` ORDER BY `licenserecord`.`id` DESC LIMIT 0,1");
			if(rs.next()) {
				next_id = rs.getInt("id") + 1;
				return next_id;
			}

			return -1;
		}
		catch(Exception e) {
			System.out.println("ERROR: " + e);
			e.printStackTrace();
			return -1;
		}
		
		finally {
			try{if(conn != null) conn.close();}catch(Exception e){}
		}
	}
	
	
	
	public static String createLicenseRecord(String downloadid, String content_id, int remotekey_nr) {
		// Creates a single record.
		return createLicenseRecord(downloadid, content_id, remotekey_nr, 1);
	}


	public static String createLicenseRecord(String downloadid, String content_id, int remotekey_nr, int count) {

		DbConnection conn = null;
		Statement stmt = null;
		try {
			conn = new DbConnection();
			// The user and content are resolved before the lock, because under LOCK TABLES the
			// session may use only the locked table. The insert reads mUser.mId, so downloadid
			// must resolve to a user.
			UserAndContent user_and_content = findUserAndContent(conn, downloadid, content_id);
						
			// Neue ID bestimmen
			stmt = conn.getConnection().createStatement();
			
			// Hinsperren
			stmt.executeQuery("LOCK TABLES licenserecord WRITE");
			
			String licenseid_str = null;
			
			// Only the licenseid of the last inserted row is returned. With count 0, the loop does
			// not run and the method returns null.
			for(int z = 0; z < count; z ++) {
				// Neue ID erzeugen
				int next_id = 1;
				// The highest id is read again on every pass, so each generated licenseid embeds
				// the id that the next row is expected to receive.
				ResultSet rs = stmt.executeQuery("SELECT id  FROM `licenserecord` ORDER BY `licenserecord`.`id` DESC LIMIT 0,1");
				if(rs.next()) {
					next_id = rs.getInt("id") + 1;
				}
				
				// LicenseId erzeugen
				byte [] random_bytes = RandomGenerator.me().getRandomBytes(20);
				// The first four of the 20 random bytes are replaced by next_id, so the
				// 40-character hex id starts with 8 characters derived from the row id, followed
				// by random ones.
				byte [] id_bytes = KeyCreator.int2byte(next_id);
				for(int i = 0; i < 4; i ++) {
					random_bytes[i] = id_bytes[i];
				}
				licenseid_str = StringHelper.bytes2hex(random_bytes);
				
				// LicenseDatensatz anlegen
				String sql_insert = "INSERT INTO licenserecord " +  
						"(`licenseid`, `active`, `content_id`, `user_id`, `deviceid`, `phonenr`, `remotekeynr`) " + 
						"VALUES('" + licenseid_str + "','1','" + user_and_content.mContent.mId + "','" + user_and_content.mUser.mId + "','" + "" + "','" + "" + "'," + remotekey_nr + ")";
				stmt.executeUpdate(sql_insert);
				System.out.println("" + z + ": " + licenseid_str);
			} 
			
		
			return licenseid_str;
		}
		catch(Exception e) {
			System.out.println("ERROR: " + e);
			e.printStackTrace();
			// Any failure, including a missing user or content, returns null instead of throwing.
			return null;
		}
		
		finally {
			// Aufsperren
			try{if(stmt!= null) stmt.executeQuery("UNLOCK TABLES");}catch(Exception e){}

			
			try{if(conn != null) conn.close();}catch(Exception e){}
		}
	}
	
	
	

	
	/**
	 * Prueft den Lizenzsatz, erzeugt die Lizenz und zaehlt den Abruf im Lizenzsatz
	 * 
	 * @param request
	 * @param phone_nr
	 * @return
	 */
	public static License getLicense(LicenseRequest request, String phone_nr) throws Exception {
		// Checks first without consuming; a missing or unusable record returns null before any key
		// or license work is done. The log call in finally still runs on that path, with conn
		// still null.
		DbConnection conn = null;
		String error_info = "";
		boolean result = false;
		try {
			// Datensatz holen
			if(!getLicenseRecord(
					StringHelper.bytes2hex(request.mLicenseId), 
					StringHelper.bytes2hex(request.mContentId), 
					StringHelper.bytes2hex(request.mDeviceId),
					phone_nr,
					false
					)) {
			
				return null;
				
			}
			
			conn = new DbConnection();
			
			// getKeyHex(int) creates the remote key if it does not exist yet.
			byte [] remote_key = StringHelper.hex2bytes(Keymaterial.me().getKeyHex(request.mRemoteKeyNr));
			UserAndContent user_and_content = findUserAndContent(conn, request.mUserId, StringHelper.bytes2hex(request.mContentId));
						

			// License anlegen
			License ret = new License(request, remote_key, user_and_content.mContent.mName);
			
			
			// The record is consumed only after the License has been built, so a failure while
			// building leaves requestcnt and the device binding untouched.
			getLicenseRecord(
					StringHelper.bytes2hex(request.mLicenseId), 
					StringHelper.bytes2hex(request.mContentId), 
					StringHelper.bytes2hex(request.mDeviceId),
					phone_nr,
					true
					);
			// result becomes true only here, so the log written in finally reports false for an
			// early return or an exception.
			result = true;
			
			return ret;
		}
		catch(Exception e) {
			error_info = e.toString();
			System.out.println("2ERROR: " + e);
			e.printStackTrace();
			
			throw new Exception("LicenseRecord.getLicense() " + e);
		}
		finally {
			try{LogDb.me().log(conn, "LICENSE_REQUEST", "Result: " + result + " Error:" + error_info, StringHelper.bytes2hex(request.mContentId), request.mUserId, phone_nr, StringHelper.bytes2hex(request.mLicenseId), StringHelper.bytes2hex(request.mDeviceId));}catch(Exception log_e){}
			
			try{if(conn != null) conn.close();}catch(Exception e){}
		}

	}

	
	/**
	 * Tries a record already bound to this device first. It falls back to an unbound record whose
	 * deviceid is empty and, when consuming, binds that record to the device and phone number.
	 * Example: a fresh record with deviceid '' misses the first query and is found by the second.
	 * Consuming it stores the device, so the next request from that device hits the first query.
	 * It returns false when neither query matches.
	 */
	public static boolean getLicenseRecord(String license_id, String content_id, String deviceid, String phone_number, boolean consume_license) throws Exception {
		DbConnection conn = null;
		Statement stmt = null;
		try {
			conn = new DbConnection();
			UserAndContent user_and_content = findUserAndContent(conn, null, content_id);

			stmt = conn.getConnection().createStatement();
			String sql = "SELECT * FROM licenserecord WHERE licenseid=? AND content_id='" + user_and_content.mContent.mId + "' AND deviceid=? AND active=1";

			PreparedStatement ps = conn.getConnection().prepareStatement(sql);
			ps.setString(1, license_id);
			ps.setString(2, deviceid);
			ResultSet rs = ps.executeQuery();
			if(rs.next()) {
				if(consume_license) {
					int license_record_id = rs.getInt("id");
					// The request count is incremented in Java from the value read, so a stored 4
					// is written back as 5.
					int request_count = rs.getInt("requestcnt") + 1;
					sql = "UPDATE `apemap`.`licenserecord` SET `requestcnt` = '" + request_count + "' WHERE `licenserecord`.`id` ='" + license_record_id + "'";
					stmt.executeUpdate(sql);
				}
				return true;
			}
			
			sql = "SELECT * FROM licenserecord WHERE licenseid=? AND content_id='" + user_and_content.mContent.mId + "' AND deviceid='' AND active=1";
	
			ps = conn.getConnection().prepareStatement(sql);
			ps.setString(1, license_id);
			rs = ps.executeQuery();
			if(!rs.next()) {
				return false;
			}
			
			if(consume_license) {
				int license_record_id = rs.getInt("id");
				int request_count = rs.getInt("requestcnt") + 1;
				
				sql = "UPDATE `apemap`.`licenserecord` SET `deviceid` = ?, `phonenr` = ?, `requestcnt` = '" + request_count + "' WHERE `licenserecord`.`id` ='" + license_record_id + "'";
				PreparedStatement ps_update = conn.getConnection().prepareStatement(sql);
				ps_update.setString(1, deviceid);
				ps_update.setString(2, phone_number);
				ps_update.executeUpdate();
			}
			return true;
		}
		catch(Exception e) {
			System.out.println("1ERROR: " + e);
			e.printStackTrace();
			throw new Exception("LicenseRecord.getLicenseRecord " + e);
		}
		finally {
			try{if(conn != null) conn.close();}catch(Exception e){}
		}

	}

	
	


	/**
	 * Fuer die Webuebergabe der LicenseID
	 * @param download_id
	 * @return
	 */
	public static String getLicenseRecordWeb(String download_id) throws Exception {
		// Repeated calls with the same download_id return the same licenseid, because an existing
		// reservation is checked before any lock is taken.
		DbConnection conn = null;
		Statement stmt = null;
		try {
			conn = new DbConnection();
			stmt = conn.getConnection().createStatement();
			

			// Haben wirs schon fuer den User reserviert?
			String sql = "SELECT licenseid FROM licenserecord WHERE download_id=?";

			PreparedStatement ps = conn.getConnection().prepareStatement(sql);
			ps.setString(1, download_id);
			ResultSet rs = ps.executeQuery();
			if(rs.next()) {
				String license_id = rs.getString("licenseid");
				return license_id;
			}
			
			// Tabelle sperren
			stmt.executeQuery("LOCK TABLES licenserecord WRITE");
			
			// Freien Satz suchen
			String sql_select = "SELECT licenseid,id FROM `licenserecord` WHERE `download_id`='' ORDER BY `licenserecord`.`id` ASC LIMIT 0,1";
			 // The free row with the lowest id is chosen. When no row has an empty download_id,
			 // the method throws.
			 rs = stmt.executeQuery(sql_select);
			if(!rs.next()) {
				throw new Exception("No free LicenseID found!");
			}
			
			// Satz zur nutzung setzen
			int license_record_id = rs.getInt("id");
			String license_id  = rs.getString("licenseid");
			
			
			sql = "UPDATE `apemap`.`licenserecord` SET `download_id` = ? WHERE `licenserecord`.`id` ='" + license_record_id + "'";
			PreparedStatement ps_update = conn.getConnection().prepareStatement(sql);
			ps_update.setString(1, download_id);
			ps_update.executeUpdate();
			
			
			return license_id;
		}
		catch(Exception e) {
			System.out.println("1ERROR: " + e);
			e.printStackTrace();
			throw new Exception("LicenseRecord.getLicenseRecord " + e);
		}
		finally {
			// Tabelle entsperren
			try{if(stmt != null) stmt.executeQuery("UNLOCK TABLES");}catch(Exception e){}
			
			try{if(conn != null) conn.close();}catch(Exception e){}
		}

	}

	
	
	
	/**
	 * Requires an active record that matches the license, the content and this device. A miss, or
	 * any other failure, is caught and returned as RESULT_ERR with an empty phone number and a
	 * count of 0, instead of being thrown.
	 */
	private static FreeInfo clearLicenseRecord(String phonenr, String licenseid, String content_id, String deviceid, String userid) throws Exception {

		DbConnection conn = null;
		Statement stmt = null;
		try {
			conn = new DbConnection();
			UserAndContent user_and_content = findUserAndContent(conn, null, content_id);
			stmt = conn.getConnection().createStatement();
			String sql = "SELECT * FROM licenserecord WHERE licenseid=? AND content_id='" + user_and_content.mContent.mId + "' AND deviceid=? AND active=1";
			
			PreparedStatement ps = conn.getConnection().prepareStatement(sql);
			ps.setString(1, licenseid);
			ps.setString(2, deviceid);
			ResultSet rs = ps.executeQuery();
			if(!rs.next()) {
				throw new RuntimeException("No License for content(" + content_id + ") downloadid(" + licenseid + ") being consume by device(" + deviceid + ")");
			}
			
			// dann freigeben
			int license_record_id = rs.getInt("id");
			
			int freecnt = rs.getInt("freecnt");
			freecnt ++;
			
			// Past the limit, nothing is updated: deviceid stays set and the stored freecnt does
			// not change.
			if(freecnt > MAX_FREE_COUNT) {
				LogDb.me().log(conn, "LICENSE_FREE", "Result: err MaxFreeCount reached: " + freecnt, content_id, userid, phonenr, licenseid, deviceid);				
				return new FreeInfo(FreeInfo.RESULT_MAX_FREE_COUNT, phonenr, content_id, licenseid, freecnt);
			}
			
			// Emptying deviceid makes the record claimable again through getLicenseRecord's second
			// query, while active stays 1.
			sql = "UPDATE `apemap`.`licenserecord` SET `active` = '1'," + 
					"`deviceid` =''," +
					" `freecnt` = '" + freecnt + "'" +
					"  WHERE `licenserecord`.`id` ='" + license_record_id + "'";
			stmt.executeUpdate(sql);
			
			LogDb.me().log(conn, "LICENSE_FREE", "Result: ok", content_id, userid, phonenr, licenseid, deviceid);				
			return new FreeInfo(FreeInfo.RESULT_OK, phonenr, content_id, licenseid, freecnt);
		}
		catch(Exception e) {
			System.out.println("ERROR: " + e);
			LogDb.me().log(conn, "LICENSE_FREE", "Result: err " + e, content_id, userid, phonenr, licenseid, deviceid);
			e.printStackTrace();
			return new FreeInfo(FreeInfo.RESULT_ERR, "", content_id, licenseid, 0);
		}
		
		finally {
			try{if(conn != null) conn.close();}catch(Exception e){}
		}

	}
	
	
	
	/**
	 * Frees every active record bound to the device and collects one FreeInfo for each. A failure
	 * on one record comes back as a RESULT_ERR entry and does not stop the loop. The list is empty
	 * when the device holds no record.
	 */
	public static List<FreeInfo> clearAllLicenseRecords(String phonenr, String deviceid, String userid) throws Exception {

		List<FreeInfo> ret = new Vector<FreeInfo>();

		DbConnection conn = null;
		Statement stmt = null;
		try {
			conn = new DbConnection();
			
			stmt = conn.getConnection().createStatement();
			
			String sql = "SELECT * FROM licenserecord WHERE deviceid=? AND active=1";
			
			PreparedStatement ps = conn.getConnection().prepareStatement(sql);
			ps.setString(1, deviceid);
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				String licenseid = rs.getString("licenseid");
				String content_id = rs.getString("content_id");

				// Each clear opens its own connection while this result set is still being read.
				FreeInfo info = clearLicenseRecord(phonenr, licenseid, content_id, deviceid, userid);
				ret.add(info);
			}
			
			return ret;
		}
		catch(Exception e) {
			System.out.println("0ERROR: " + e);
			e.printStackTrace();
			throw e;
		}
		
		finally {
			try{if(conn != null) conn.close();}catch(Exception e){}
		}

	}
	
	
	public static LicenseRecord findLicenseRecord(String license_id) throws Exception {

		// A null or blank id returns null without touching the database.
		if(license_id == null || license_id.trim().length() == 0)
			return null;
		
		DbConnection conn = null;
		Statement stmt = null;
		try {
			conn = new DbConnection();
			
			stmt = conn.getConnection().createStatement();
			
			String sql = "SELECT * FROM licenserecord WHERE licenseid=? AND active=1";
			
			PreparedStatement ps = conn.getConnection().prepareStatement(sql);
			ps.setString(1, license_id);
			ResultSet rs = ps.executeQuery();
			if(!rs.next()) {
				return null;
			}
			
			LicenseRecord lic_rec = new LicenseRecord();
			lic_rec.mLicenseId = rs.getString("licenseid");
			lic_rec.mContentId = rs.getString("content_id");
			int user_id = rs.getInt("user_id");
			// The user is resolved with lookup mode 0, using the numeric user_id as a string.
			lic_rec.mUser = User.findUserUnique(conn, 0, Integer.toString(user_id) );
			
			return lic_rec;
		}
		catch(Exception e) {
			System.out.println("ERROR: " + e);
			e.printStackTrace();
			throw new Exception("LicenseRecord.getLicenseRecord " + e);
		}
		
		finally {
			try{if(conn != null) conn.close();}catch(Exception e){}
		}

	}
}
