/*
 * Keeps one random key per integer id in the keymaterial table and creates it the first time it is
 * asked for with create set. It hands the key out as hex or bytes through a single instance that
 * is made on the first call to me().
 */
package onyx.db;

import java.sql.ResultSet;
import java.sql.Statement;

import shared.onyx.util.StringHelper;

public class Keymaterial {
	
	private Keymaterial() {
		
	}
	
	public String getKeyHex(int key_id, boolean create) {
		DbConnection conn = null;
		Statement stmt = null;
		try {
			conn = new DbConnection();
			stmt = conn.getConnection().createStatement();
			// The write lock is held from the lookup through the insert, so two callers creating
			// the same id cannot both insert a row. The finally block unlocks before it closes the
			// connection.
			stmt.executeQuery("LOCK TABLES keymaterial WRITE");
			
			ResultSet rs = stmt.executeQuery("SELECT * FROM keymaterial WHERE id=" + key_id);
			if(rs.next()) {
				return rs.getString("key");
			}
			
			if(!create) {
				return null;
			}
			
			// The 20 random bytes become 40 hex characters.
			byte [] random_bytes = RandomGenerator.me().getRandomBytes(20);
			String random_hex = StringHelper.bytes2hex(random_bytes);
			
			// Keymaterial neu anlegen
			String sql_insert = "INSERT INTO keymaterial(`id`, `key`) VALUES('" + key_id + "','" + random_hex + "')";
			stmt.executeUpdate(sql_insert);
			
			return random_hex;
		}
		catch(Exception e) {
			// Any failure yields null, and getKey passes that on to hex2bytes.
			System.out.println("ERROR: " + e);
			return null;
		}
		
		finally {
			try{if(stmt != null) stmt.executeQuery("UNLOCK TABLES");}catch(Exception e){}
			try{if(conn != null) conn.close();}catch(Exception e){}
		}

	}

	
	public String getKeyHex(int key_id) {
		return getKeyHex(key_id, true);
	}
	
	
	public byte[] getKey(int key_id, boolean create) {
		return StringHelper.hex2bytes(getKeyHex(key_id, create));
	}

	
	public byte[] getKey(int key_id) {
		return getKey(key_id, true);
	}
	
	

	
	private static Keymaterial mInstance = null;
	
	public static Keymaterial me() {
		if(mInstance == null) {
			mInstance = new Keymaterial();
		}
		return mInstance;
	}
}
