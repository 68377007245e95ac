/*
 * Maps rows of the `user` table to User objects and creates new users. findUsers runs a
 * parameterised SELECT chosen by a CRITERIA_ constant, and findUserUnique narrows that to zero or
 * one match. changePaymentStatus and createUser each open their own DbConnection, write, and then
 * read the row back through findUserUnique. createUser also creates a matching forum account
 * through ForumUser and stores its id, download id and password alongside the user.
 */
package onyx.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class User 
{
   
    public int    mId;
    public String mName;
    public String mPaymentstatus;
    public int    mForumUserId;
    public String mForumDownloadId;
    public String mForumPassword;
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("mId              "+mId);sb.append("\n");
        sb.append("mName            "+mName);sb.append("\n");
        sb.append("mPaymentstatus   "+mPaymentstatus);sb.append("\n");
        sb.append("mForumUserId     "+mForumUserId);sb.append("\n");
        sb.append("mForumDownloadId "+mForumDownloadId);sb.append("\n");
        sb.append("mForumPassword   "+mForumPassword);sb.append("\n");
        return sb.toString();
    }

    /**
     * Selectors for findUsers: the first three pick the column to match, and CRITERIA_ALL, like
     * any other value, applies no filter.
     */
    public static final int CRITERIA_USER_ID     = 0;
    public static final int CRITERIA_NAME        = 1;
    public static final int CRITERIA_DOWNLOAD_ID = 2;
    public static final int CRITERIA_ALL         = 3;

    /**
     * Builds a readable form of the search for error messages only; the query itself binds the
     * value through searchColumn instead.
     */
    private static String buildSqlSearchCriteria(int criteria,String value)
    {
        switch (criteria)
        {
        case CRITERIA_USER_ID    : return "WHERE id='"+value+"'"; 
        case CRITERIA_NAME   :     return "WHERE name='"+value+"'"; 
        case CRITERIA_DOWNLOAD_ID: return "WHERE forum_downloadid='"+value+"'"; 
        default: return "";
        }
    }

    // Column matched by the given criteria, null if all users match
    private static String searchColumn(int criteria)
    {
        switch (criteria)
        {
        case CRITERIA_USER_ID    : return "id"; 
        case CRITERIA_NAME   :     return "name"; 
        case CRITERIA_DOWNLOAD_ID: return "forum_downloadid"; 
        default: return null;
        }
    }

    /**
     * Returns every user whose chosen column equals value, or all users when searchColumn gives
     * null; an empty list means no match, while a database error is thrown as a RuntimeException.
     */
    public static List<User> findUsers(DbConnection conn,int criteria,String value)
    {
        PreparedStatement stmt = null;
        ArrayList<User> users = new ArrayList<User>();
        try {
            String column = searchColumn(criteria);
            stmt = conn.getConnection().prepareStatement("SELECT * FROM user "+(column != null ? "WHERE "+column+"=?" : ""));
            // String.valueOf makes a null value match the text "null".
            if (column != null)
                stmt.setString(1, String.valueOf(value));
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                User ret = new User();
                ret.mId               = rs.getInt("id");
                ret.mName             = rs.getString("name");
                ret.mPaymentstatus    = rs.getString("paymentstatus");
                ret.mForumUserId      = rs.getInt("forum_user_id");
                ret.mForumDownloadId  = rs.getString("forum_downloadid");
                ret.mForumPassword    = rs.getString("forum_password");
                users.add(ret);
            }
        }
        catch (Exception e) {
            System.out.println("ERROR: "+e);
            e.printStackTrace();
            // A failed lookup must not look like no match, or createUser would add the user twice.
            throw new RuntimeException("findUsers failed: "+buildSqlSearchCriteria(criteria,value), e);
        }
        finally {
            if (stmt != null) try { stmt.close(); } catch (Exception e) {}
        }
        return users;
    }

    /**
     * Returns null for no match and the single user for one match, and throws a RuntimeException
     * for two or more, so duplicate names or download ids surface as errors.
     */
    public static User findUserUnique(DbConnection conn,int criteria,String value)
    {
        List<User> users = findUsers(conn, criteria, value);
        if (users.size()==0)
            return null;
        if (users.size()>1)
            throw new RuntimeException("findUserUnique failed, multiple matches: "+buildSqlSearchCriteria(criteria,value));
        return users.get(0);
    }
   

    /**
     * Sets paymentstatus on every row with this download id, then returns the refreshed user; it
     * returns null if none matched, if several matched, or on any failure, though the update may
     * already be written.
     */
    public static User changePaymentStatus(String downloadid,String new_value)
    {
        DbConnection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = new DbConnection();
            String sql = "UPDATE `apemap`.`user` SET `paymentstatus` = ? WHERE `user`.`forum_downloadid` = ?";
            stmt = conn.getConnection().prepareStatement(sql); 
            stmt.setString(1, String.valueOf(new_value));
            stmt.setString(2, String.valueOf(downloadid));
            stmt.executeUpdate();
            return User.findUserUnique(conn, CRITERIA_DOWNLOAD_ID, downloadid);
        }
        catch (Exception e) {
            System.out.println("ERROR: "+e);
            e.printStackTrace();
            return null;
        }
        finally {
            if (conn != null)   try { conn.close();   } catch (Exception e) {}
        }
    }
    
    
    public static User createUser()
    {
        return createUser(null);
    }    

    /**
     * Returns the existing user unchanged when the name is taken, otherwise the newly stored one,
     * and null on any failure; the user table stays write-locked throughout, so two calls cannot
     * claim the same next id.
     */
    public static User createUser(String user_name)
    {
        DbConnection conn = null;
        Statement stmt = null;
        try {
            conn = new DbConnection();
            stmt = conn.getConnection().createStatement();
            
            stmt.executeQuery("LOCK TABLES user WRITE");
            // Get last element
            int next_id = 1;
            ResultSet rs = stmt.executeQuery("SELECT id  FROM `user` ORDER BY `user`.`id` DESC LIMIT 0,1");
            if (rs.next()) 
                next_id = rs.getInt("id")+1;  // compute next id
            
            // A generated name is am, then the next id, then three characters from
            // ForumUser.createRandomString, so id 42 yields am42 plus three characters.
            if (user_name == null)
                user_name = "am"+next_id+ForumUser.createRandomString(3, true);

            // Check if user name is not already in use   
            User user = User.findUserUnique(conn, CRITERIA_NAME, user_name);
            // A match returns early, and the finally block still unlocks and closes.
            if (user != null)
                    return user;

            // create new forum user 
            ForumUser forum_user = ForumUser.createUser(user_name);
            // The forum account is made before the insert; if the insert then fails, that account
            // remains and null is returned.
            if (forum_user == null)
                throw new RuntimeException ("Creating forum user failed!");
            
            // create new user
            String sql_insert = 
                    "INSERT INTO user ("+
                        "`id`, `name`, `paymentstatus`, `forum_user_id`, `forum_downloadid`, `forum_password`" +
                    ") VALUES(?,?,?,?,?,?)";

            PreparedStatement insert = conn.getConnection().prepareStatement(sql_insert);
            insert.setInt(1, next_id);
            insert.setString(2, user_name);
            // New users always start as notpaid; changePaymentStatus changes this later by
            // download id.
            insert.setString(3, "notpaid");
            insert.setString(4, String.valueOf(forum_user.mUserId));
            insert.setString(5, String.valueOf(forum_user.mUserDownloadId));
            insert.setString(6, String.valueOf(forum_user.mPassword));
            insert.executeUpdate();

            // return info for the new user
            return User.findUserUnique(conn, CRITERIA_NAME, user_name);
        }
        catch (Exception e) {
            System.out.println("ERROR: "+e);
            e.printStackTrace();
            return null;
        }
        finally {
            // Unlock before close, on the same statement that took the lock.
            if (stmt != null) try {stmt.executeQuery("UNLOCK TABLES");} catch (Exception e) {}
            if (conn != null) try { conn.close(); } catch (Exception e) {}
        }
    }

    
	private static Content mInstance = null;
    
}
