/*
 * Maps rows of the content table to plain objects and creates new rows. Lookups run through
 * findContents on a connection the caller owns; it picks the column from a criteria constant and
 * binds the value, and findContentUnique narrows the result to none or one. createContent opens
 * and closes its own connection and can return an existing row with the same name. Otherwise,
 * under a table write lock, it derives the next id, a random content id and a key number, then
 * inserts the row and reads it back.
 */
package onyx.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import shared.onyx.crypt.KeyCreator;
import shared.onyx.util.ParameterHash;
import shared.onyx.util.StringHelper;

public class Content
{
    private static Content mInstance = null;
    
    /**
     * Criteria constants select the searched column; any other value means no restriction.
     */
    public final static int CRITERIA_CONT_ID = 0;
    public final static int CRITERIA_NAME    = 1;
    public final static int CRITERIA_ID      = 2;
    
    public int mId;
    public String mName;
    public String mContentId;
    public String mRefContentId;
    public String mSettings;
    public String mContentType;
    public int mRemoteKeyNr;
    /**
     * Raw text of the properties column, parsed on the first call to getProperties.
     */
    public String mPropertiesRaw;
    
    /**
     * Parsed once and cached; later changes to mPropertiesRaw are not seen by getProperties.
     */
    private ParameterHash mProperties;
    
    public Content()
    {
    }
    
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append("Id:          " + this.mId);
        sb.append("\n");
        sb.append("Name:        " + this.mName);
        sb.append("\n");
        sb.append("ContentId:   " + this.mContentId);
        sb.append("\n");
        sb.append("Settings:    " + this.mSettings);
        sb.append("\n");
        sb.append("ContentType: " + this.mContentType);
        sb.append("\n");
        sb.append("RemoteKeyNr: " + this.mRemoteKeyNr);
        sb.append("\n");
        
        return sb.toString();
    }
    
    public ParameterHash getProperties()
    {
        // A null or empty raw value gives an empty ParameterHash, so callers never get null.
        if (this.mProperties == null)
        {
            if (this.mPropertiesRaw != null && this.mPropertiesRaw.length() > 0)
            {
                this.mProperties = new ParameterHash(this.mPropertiesRaw);
            }
            else
            {
                this.mProperties = new ParameterHash();
            }
        }
        
        return this.mProperties;
    }
    
    public String getContentIdForLicense()
    {
    	// A non-empty referenced content id takes precedence over the row's own content id.
    	if (this.mRefContentId != null && this.mRefContentId.length() > 0)
    		return this.mRefContentId;

    	return this.mContentId;
    }
    
    private static String buildSqlSearchCriteria(int criteria, String value)
    {
        // Builds only descriptive text for the failure messages below; an unknown criteria gives
        // an empty string.
        switch (criteria)
        {
            case CRITERIA_CONT_ID:
                return "WHERE contentid='" + value + "'";
                
            case CRITERIA_NAME:
                return "WHERE name='" + value + "'";
                
            case CRITERIA_ID:
                return "WHERE id='" + value + "'";
        }
        
        return "";
    }
    
    // column searched for the given criteria, null for no restriction
    private static String buildSqlSearchColumn(int criteria)
    {
        switch (criteria)
        {
            case CRITERIA_CONT_ID:
                return "contentid";
                
            case CRITERIA_NAME:
                return "name";
                
            case CRITERIA_ID:
                return "id";
        }
        
        return null;
    }
    
    /**
     * An unknown criteria adds no WHERE clause, so every row is returned. The column comes from a
     * fixed switch, and the value is bound as a parameter. Errors are printed and thrown on, so a
     * failure does not look like no match.
     */
    public static List<Content> findContents(DbConnection conn, int criteria, String value)
    {
        PreparedStatement stmt = null;
        ArrayList<Content> ret = new ArrayList<Content>();

        try
        {
            String column = buildSqlSearchColumn(criteria);

            String sql_requ = "SELECT * FROM content " + (column != null ? "WHERE " + column + "=?" : "");

            stmt = conn.getConnection ().prepareStatement(sql_requ);
            // The value is bound only when the SQL has a placeholder, so an unknown criteria
            // ignores it.
            if (column != null)
                stmt.setString(1, value);

            ResultSet rs = stmt.executeQuery();

            while (rs.next())
            {
                Content cont = new Content ();

                cont.mId = rs.getInt("id");
                cont.mName = rs.getString ("name");
                cont.mContentId = rs.getString ("contentid");
                cont.mRefContentId = rs.getString ("refcontentid");
                
                cont.mSettings = rs.getString ("settings");
                cont.mContentType = rs.getString ("contenttype");
                cont.mRemoteKeyNr = rs.getInt("remotekeynr");
                cont.mPropertiesRaw = rs.getString ("properties");
                
                ret.add (cont);
            }
        }
        catch (Exception e)
        {
            System.out.println("ERROR: " + e);
            e.printStackTrace();
            throw new RuntimeException("findContents failed: " + buildSqlSearchCriteria(criteria, value), e);
        }

        return ret;
    }

    public static Content findContentUnique(DbConnection conn, int criteria, String value)
    {
        List<Content> contents = findContents(conn, criteria, value);

        // No match gives null, more than one match throws, and exactly one match is returned.
        if (contents.size() == 0)
            return null;

        if (contents.size() > 1)
            throw new RuntimeException("findContentUnique failed, multiple matches: " + buildSqlSearchCriteria(criteria, value));

        return contents.get(0);
    }

    public static Content createContent(String content_name)
    {
        // Searches by name first and stores an empty content type.
        return createContent(true, content_name, "");
    }
    
    public static Content createContent(boolean search_by_name, String content_name, String content_type)
    {
        DbConnection conn = null;
        Statement stmt = null;
        try
        {
            conn = new DbConnection();

            if (search_by_name)
            {
                // if the content is already there, just return it
                Content cont = Content.findContentUnique(conn, CRITERIA_NAME, content_name);
                // An existing row with this name is returned without locking or inserting; the
                // finally block still closes the connection.
                if (cont != null)
                {
                    return cont;
                }
            }
            
            stmt = conn.getConnection().createStatement();
            
            stmt.executeQuery("LOCK TABLES content WRITE");

            // db id
            int next_id = 1;
            
            ResultSet rs = stmt.executeQuery("SELECT id  FROM `content` ORDER BY `content`.`id` DESC LIMIT 0,1");
            if (rs.next())
            {
                // The new id is the highest existing id plus one, or 1 for an empty table; with
                // highest id 41 the new row gets 42.
                next_id = rs.getInt("id") + 1;
            }

            byte[] random_bytes = RandomGenerator.me().getRandomBytes(20);
            byte[] id_bytes = KeyCreator.int2byte(next_id);
            
            // the first four bytes of the contentid are bound to the db id
            for (int i = 0; i < 4; i++)
                random_bytes[i] = id_bytes[i];

            String content_id_hex = StringHelper.bytes2hex(random_bytes);
            
            String settings = "";
            
            int remoteKeyId = next_id; //db id
            
            // Called with the new key number before the insert; if it throws, the catch below
            // returns null and no row is written.
            Keymaterial.me().getKeyHex(remoteKeyId, true);

            String sql_insert = "INSERT INTO content (`id`, `name`, `contentid`, `settings`, `contenttype`, `remotekeynr`) VALUES(?,?,?,?,?,?)";
            
            PreparedStatement insert = conn.getConnection().prepareStatement(sql_insert);
            insert.setString(1, Integer.toString(next_id));
            // String.valueOf turns a null name or type into the text null rather than an SQL NULL.
            insert.setString(2, String.valueOf(content_name));
            insert.setString(3, content_id_hex);
            insert.setString(4, settings);
            insert.setString(5, String.valueOf(content_type));
            insert.setString(6, Integer.toString(remoteKeyId));
            
            insert.executeUpdate ();

            // Re-read by id on the same connection; this runs before the finally block, so it is
            // still under the table lock.
            return Content.findContentUnique(conn, CRITERIA_ID, Integer.toString(next_id));
        }
        catch (Exception e)
        {
            // Any failure is printed, and the method falls through to return null.
            System.out.println("ERROR: " + e);
            e.printStackTrace();
        }
        finally 
        {
        	if (stmt != null)
        	{
        		try
                {
        			// Unlock is attempted whenever a statement was created, also after errors; a
        			// failure of the unlock itself is ignored.
        			stmt.executeQuery("UNLOCK TABLES");
				}
                catch (Exception e)
                {
                    // unlock failed
                }
        	}
        	
            if (conn != null)
            {
                try
				{
					conn.close ();
				}
                catch (Exception e)
                {
                    // close failed
                }
            }
		}

        return null;
    }

}
