/*
 * Writes rows into a `log` table with a category, an info text and five optional detail columns.
 * The shorter log overloads fill missing details with empty strings and pass a null connection to
 * the full version, which then opens a shared connection and keeps it in mConn until
 * closeConnection closes and clears it.
 */
package onyx.db;

import java.sql.PreparedStatement;

public class LogDb 
{
	DbConnection mConn = null;
	
	public void log(String category, String info) throws Exception
	{
		log(category,info,"","","","","");
	}
	public void log(String category, String info,String content,String userid,String phonenr,String license,String deviceid) throws Exception
	{
		log(null,category,info,content,userid,phonenr,license,deviceid);
	}
	public void log(DbConnection conn,String category, String info)   throws Exception
	{
		log(conn,category,info,"","","","","");
	}

	/**
	 * Errors are printed here and not rethrown, and null arguments are stored as the text "null"
	 * through String.valueOf.
	 */
	public void log(DbConnection conn,String category, String info,String content,String userid,String phonenr,String license,String deviceid)   throws Exception
	{
		PreparedStatement stmt = null;
    
		try {

			if (conn == null)
				{
				if (mConn == null)
					mConn = new DbConnection();
				conn = mConn;
				}
				
			String sql_insert = 
					"INSERT INTO log ("+
						"`category`, `info`, `content`, `userid`, `phonenr`, `license`, `deviceid`" +
					") VALUES(?,?,?,?,?,?,?)";

			stmt = conn.getConnection().prepareStatement(sql_insert);
			stmt.setString(1, String.valueOf(category));
			stmt.setString(2, String.valueOf(info));
			stmt.setString(3, String.valueOf(content));
			stmt.setString(4, String.valueOf(userid));
			stmt.setString(5, String.valueOf(phonenr));
			stmt.setString(6, String.valueOf(license));
			stmt.setString(7, String.valueOf(deviceid));
				
			stmt.executeUpdate();
		}
		catch (Exception e) {
			System.out.println("ERROR: "+e);
			e.printStackTrace();
		}
		finally {
			// Only the statement is closed; a caller-supplied or shared connection stays open for
			// later calls.
			if (stmt != null)
				{
				try{stmt.close();} catch (Exception e) {}
				}
		}

	}	

	public void closeConnection()
	{
	if (mConn != null)
		{
		try{mConn.close();} catch (Exception e) {}
		mConn = null;
		}
	}


    private static LogDb mInstance = null;
    public static LogDb me()
    {
    	if (mInstance == null)
    		mInstance = new LogDb();
    	return mInstance;
    }
    
    
}
