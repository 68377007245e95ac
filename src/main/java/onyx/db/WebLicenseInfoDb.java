/*
 * Creates web license records. createLicenseRecord checks that the named content exists, takes a
 * write lock on `weblicenserecord`, and derives a license id from the next record number and
 * random bytes. It then inserts a row whose binding fields start empty, with the class's binding
 * limits. The license id string is returned, or null on any failure.
 */
package onyx.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import shared.onyx.crypt.KeyCreator;
import shared.onyx.util.StringHelper;

public class WebLicenseInfoDb
{
        
    /**
     * Binding limits copied into every new record, written as text.
     */
    private static final  int MaxBindCount = 2;
    private static final  int MaxBindDuration = 370;
	
	public static String createLicenseRecord(String groupid,String content_type,String contentid)
	{
		DbConnection conn = null;
		Statement stmt = null;
        
		try {
            conn = new DbConnection();
        
            // A null contentid skips the existence check; an unknown one makes the method return
            // null.
            if (contentid != null)
            {
                Content content = Content.findContentUnique(conn, 0, contentid);
                if (content == null)
                    throw new Exception("Unkown Content \""+contentid+"\"!");
            }
            
            stmt = conn.getConnection().createStatement();
			stmt.executeQuery("LOCK TABLES weblicenserecord WRITE");

			// Get last element
			String licenseid_str   = null;
			int next_id = 1;
			// The next record number is the highest id plus one, or 1 for an empty table; it only
			// goes into the key, since the insert does not set the id column.
			ResultSet rs = stmt.executeQuery("SELECT id  FROM `weblicenserecord` ORDER BY `weblicenserecord`.`id` DESC LIMIT 0,1");
			if (rs.next()) 
				next_id = rs.getInt("id")+1;  // compute next id
				
			byte[] random_bytes = RandomGenerator.me().getRandomBytes(RandomGenerator.KEY_LEN);
			
			// Build license id 
	        // Set first 4 bytes of key to id 
			byte[] id_bytes = KeyCreator.int2byte(next_id);
			// Overwrites the first four of the KEY_LEN random bytes with the bytes of next_id, so
			// each key begins with its record number and the rest stays random.
			for  (  int i=0;i<  4;i++)
			    random_bytes[i] = id_bytes[i];

			// Convert bytes to  hex string
			licenseid_str = StringHelper.bytes2hex(random_bytes);
			
			// If no group id is specified use license id
			if (groupid == null)
				groupid = licenseid_str;
			
	        // buid sql command  
	        String sql_insert = 
	                "INSERT INTO weblicenserecord ("+
	                    "`groupid`, `licenseid`, `contenttype`, `contentid`, `userid`, `deviceid`, `pcid`, `maxbindcount`, `maxbindduration`" +
	                ") VALUES(?,?,?,?,?,?,?,?,?)";

	        PreparedStatement insert = conn.getConnection().prepareStatement(sql_insert);
	        insert.setString(1, groupid);
	        insert.setString(2, licenseid_str);
	        insert.setString(3, content_type);
	        insert.setString(4, contentid);
	        insert.setString(5, "");
	        insert.setString(6, "");
	        insert.setString(7, "");
	        insert.setString(8, Integer.toString(MaxBindCount));
	        insert.setString(9, Integer.toString(MaxBindDuration));
        
			// excute sql string
			insert.executeUpdate();
			return licenseid_str;
		}
		catch (Exception e) {
			System.out.println("ERROR: "+e);
			e.printStackTrace();
			return null;
		}
		finally {
			if (stmt != null)
				try {stmt.executeQuery("UNLOCK TABLES");} catch (Exception e) {}
			if (conn != null)
				try { conn.close(); } catch (Exception e) {}
		}
	}
}
