/*
 * Maps rows of the customers table onto this class through annotations, with the static mapping Db
 * doing the selecting and the string formatting. A customer is looked up by email by building a
 * WHERE clause whose value is escaped before it is put between quotes.
 */
package onyx.db.XtCommerce;

import onyx.db.DbConnectionPool;
import onyx.db.DbField;
import onyx.db.DbFieldMapping;
import onyx.db.DbFieldPrimary;
import onyx.db.DbTable;

@DbTable(dbTableName = "customers")
public class XtCustomers
{
    public static DbFieldMapping<XtCustomers> Db = new DbFieldMapping<XtCustomers>(XtCustomers.class);
    
    @DbFieldPrimary
    @DbField(dbFieldName="customers_id")
    public long mId;
    
    @DbField(dbFieldName="customers_email_address")
    public String mEmail;
    
    @DbField(dbFieldName="customers_password")
    public String  mPassword;
    
    public static XtCustomers findByEmail (DbConnectionPool conn, String email) throws Exception
    {
        return  Db.selectSingle(conn, "WHERE customers_email_address='" + escapeSqlString(email) + "'");    
    }

    // escapes a value for use inside a single-quoted SQL string literal
    private static String escapeSqlString(String value)
    {
        if (value == null)
        {
            return null;
        }
        // Example: the input a\b'c comes out as a\\b''c, with each backslash and each single quote
        // doubled.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String toString()
    {
        return Db.toStringAllFields(this);
    }
    
}
