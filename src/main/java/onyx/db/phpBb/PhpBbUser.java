/*
 * Maps rows of the phpbb_users table onto public annotated fields, with user_id as the primary
 * key, and looks up a single user by email or by username. Both lookups pass an escaped, quoted
 * WHERE clause to the static mapping Db, which also builds the toString text from every mapped
 * field.
 */
package onyx.db.phpBb;

import onyx.db.DbConnectionPool;
import onyx.db.DbField;
import onyx.db.DbFieldMapping;
import onyx.db.DbFieldPrimary;
import onyx.db.DbTable;

@DbTable(dbTableName = "phpbb_users")
public class PhpBbUser
{
    public static DbFieldMapping<PhpBbUser> Db = new DbFieldMapping<PhpBbUser>(PhpBbUser.class);

    @DbFieldPrimary
    @DbField(dbFieldName = "user_id")
    public long mUserId;

    @DbField(dbFieldName = "user_active")
    public boolean mUserActive;

    @DbField(dbFieldName = "username")
    public String mUserName;
    
    @DbField(dbFieldName = "user_email")
    public String mUserEmail;

    @DbField(dbFieldName = "user_password")
    public String mUserPassword;
    
    @DbField(dbFieldName = "user_id_ext")
    public String mUserIdExt;

    public static PhpBbUser findByEmail(DbConnectionPool conn, String email) throws Exception
    {
        return Db.selectSingle(conn, "WHERE user_email='" + escapeSqlString(email) + "'");
    }
    public static PhpBbUser findByUsername(DbConnectionPool conn, String userName) throws Exception
    {
        return Db.selectSingle(conn, "WHERE username='" + escapeSqlString(userName) + "'");
    }

    // escapes a value for use inside a single-quoted SQL string literal
    private static String escapeSqlString(String value)
    {
        if (value == null)
        {
            return null;
        }
        // Each backslash and single quote is doubled, so an input such as o'neil is sent as
        // o''neil and the quote stays part of the value.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String toString()
    {
        return Db.toStringAllFields(this);
    }
}
