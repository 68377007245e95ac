/*
 * Stores links in a `links` table and resolves them: addLink inserts a URL with its mail number
 * and context under the next free id, and getUrl returns a URL while raising its hit count by one.
 * Each method opens its own DbConnection and holds a table write lock across its read and its
 * write, releasing it in finally before the connection closes.
 */
package onyx.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class Links
{
	private Links()
	{
	}

	public String getUrl(int link_id)
	{
		DbConnection conn = null;
		Statement stmt = null;
    
		try {
			String url = null;
			conn = new DbConnection();
			stmt = conn.getConnection().createStatement();
			stmt.executeQuery("LOCK TABLES links WRITE");
			int count  = 0;
			ResultSet rs = stmt.executeQuery("SELECT id,count,url FROM `links` WHERE id="+link_id);
			// Returns null if no row has this id or if any step fails; a stored count of 7 is
			// written back as 8 and the row's url returned.
			if (rs.next()) {
				// compute current count
				count = rs.getInt("count")+1;
				url = rs.getString("url");
				
				String sql = "UPDATE `links` SET `count` = '"+count+"' WHERE `links`.`id` ='"+link_id+"'";				
				stmt.executeUpdate(sql);
			}
			return url;
		}
		catch (Exception e) {
			System.out.println("ERROR: "+e);
			return null;
		}
		finally {
			// Unlocking must come before close because the table lock belongs to this connection's
			// session.
			if (stmt != null)
				try {stmt.executeQuery("UNLOCK TABLES");} catch (Exception e) {}
			if (conn != null)
				try { conn.close(); } catch (Exception e) {}
		}
		
	}

	public int addLink(int mail_nr, String url,String context)
	{
	
		DbConnection conn = null;
		Statement stmt = null;
		
		try {
			conn = new DbConnection();
			stmt = conn.getConnection().createStatement();
			
			stmt.executeQuery("LOCK TABLES links WRITE");

			// Get last element
			int next_id = 1;
			// The new id is the highest id plus one, so a top id of 41 gives 42 and an empty table
			// gives 1; on failure addLink returns 0.
			ResultSet rs = stmt.executeQuery("SELECT id  FROM `links` ORDER BY `links`.`id` DESC LIMIT 0,1");
			if (rs.next()) {
				// compute next id
				next_id = rs.getInt("id")+1;
			}
											


			String sql_insert = 
					"INSERT INTO links ("+
						"`id`, `mailnr`, `url`, `context`" +
					") VALUES(?,?,?,?)";

			PreparedStatement insert = conn.getConnection().prepareStatement(sql_insert);
			insert.setInt(1, next_id);
			insert.setInt(2, mail_nr);
			insert.setString(3, String.valueOf(url));
			insert.setString(4, String.valueOf(context));
			insert.executeUpdate();
			return next_id;	
		}
		catch (Exception e) {
			System.out.println("ERROR: "+e);
			return 0;
		}
		finally {
			if (stmt != null)
				try {stmt.executeQuery("UNLOCK TABLES");} catch (Exception e) {}
			if (conn != null)
				try { conn.close(); } catch (Exception e) {}
		}

	}
	
    private static Links mInstance = null;
    public static Links me()
    {
    	if (mInstance == null)
    		mInstance = new Links();
    	return mInstance;
    }
    
}
