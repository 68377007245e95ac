/*
 * Opens JDBC connections and builds literal SQL UPDATE and INSERT text from arrays that alternate
 * column name and value. setup rewrites the static DEFAULT_* values. The no-argument constructors
 * here and in DbConnectionPool read those values when they run, so setup has to be called first.
 * Column names are wrapped in backticks and values in single quotes. Strings go through
 * escapeStringSql, and DbFunction values are written unquoted.
 */
package onyx.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DbConnection
{
	/**
	 * setup rewrites these defaults; a reader gets whatever value is current at the moment it
	 * constructs.
	 */
	public static String DEFAULT_URL      = "jdbc:mysql://db.example:3306/apemap";	
	public static String DEFAULT_USER     = "dbuser";
	public static String DEFAULT_PASSWORD = "CHANGE_ME";
	public static String DEFAULT_DB       = "apemap";

	/**
	 * Also used by DbConnectionPool for Date parameters, so both paths write dates in the same
	 * 19-character, year-first form. One formatter per thread, as SimpleDateFormat is not
	 * thread-safe.
	 */
	static ThreadLocal<SimpleDateFormat> dateFormater
		= ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
	
	public static void setup(String user, String password, String server)
	{
		setup(user,password,server,DEFAULT_DB);
	}

	public static void setup(String user, String password, String server, String db)
	{
		DEFAULT_URL     = "jdbc:mysql://"+server+":3306/"+db;	
		DEFAULT_USER     = user;
		DEFAULT_PASSWORD = password;
	}
	
	Connection mConnection = null;
	
	/**
	 * Loading the driver class by name registers it with DriverManager, and a missing class
	 * escapes as an unwrapped ClassNotFoundException. A failed connect becomes a ConnectException
	 * whose message shows the user and URL, with the password masked.
	 */
	public DbConnection(String connection_url, String user, String password) throws Exception
	{					
	 	// Datenbanktreiber laden
		 Class.forName("com.mysql.jdbc.Driver");
		 
		 try {	
			// Verbindung zur Datenbank herstellen
			mConnection = DriverManager.getConnection(connection_url, user, password);
			return;
		} catch (Exception e) {
			throw new ConnectException("Connect failed! "+user+"/"+"*******"+" URL: "+connection_url+" ERR: "+e,"Connect to database failed.");
		}				
	}
		
	public DbConnection() throws Exception
	{					
		this(DEFAULT_URL,DEFAULT_USER,DEFAULT_PASSWORD);
	}
	
	public Connection getConnection()
	{
		return mConnection;
	}
	
	/**
	 * No reopen exists, so callers such as the connection containers discard this object once it
	 * is closed.
	 */
	public void close() throws Exception
	{		
		mConnection.close();
	}

	/**
	 * 
	 * @param tableName
	 * @param idFieldName
	 * @param idFieldValue
	 * @param fieldsAndValues  paare von. fieldname und value werden reworfen.
	 * @return
	 */
	public static String createSqlUpdateString(	String tableName,
												String idFieldName,String idFieldValue,
												Object[] fieldsAndValues)
	{		
		// Example: table "t", id "id"/"5" and {"name","Bob","age",3} give UPDATE t SET
		// `name`='Bob',`age`='3' WHERE `id` = '5' LIMIT 1.
		StringBuffer sb = new StringBuffer();
		
		sb.append("UPDATE ");
		sb.append(tableName);
		sb.append(" SET ");
		
		// Pairs are read two at a time, with the column at the even index and its value at the odd
		// one. An odd-length array throws ArrayIndexOutOfBoundsException when it reads i+1.
		for(int i=0;i<fieldsAndValues.length;i+=2)
		{
			if ( i>0 ) sb.append(",");
			convertValue2String(sb,fieldsAndValues[i],"`");
			sb.append("=");
			convertValue2String(sb,fieldsAndValues[i+1],"'");			
		}
		
		sb.append(" WHERE ");
		sb.append("`");
		sb.append(idFieldName);
		sb.append("` = ");
		// The id value is a String, so it is escaped and single-quoted like any other string
		// value.
		convertValue2String(sb,idFieldValue,"'");
		// LIMIT 1 caps the change at one row even if the id column holds duplicates.
		sb.append(" LIMIT 1");
		
		return sb.toString();
	}
	
	/**
	 * Single and double quotes and the backslash get a backslash; every other character is kept.
	 * Example: "O'Neil%" becomes "O\'Neil%".
	 */
	public static String escapeStringSql(String str)
	{
		StringBuffer sb = new StringBuffer();;
		// A null str throws NullPointerException here; convertValue2String and the pool's
		// appendColumnName test for String before calling.
		int limit = str.length();
		for(int i=0;i<limit;i++)
		{
			char ch = str.charAt(i);			
			if      ( ('a'<=ch)&&(ch<='z') ) { sb.append(ch); }
			else if ( ('A'<=ch)&&(ch<='Z') ) { sb.append(ch); }
			else if ( ('0'<=ch)&&(ch<='9') ) { sb.append(ch); }

			else if ( ch == '\'' ) { sb.append('\\'); sb.append(ch); }
			else if ( ch == '\"' ) { sb.append('\\'); sb.append(ch); }
			else if ( ch == '@' ) { sb.append(ch); }
			else if ( ch == ' ' ) { sb.append(ch); }
			else if ( ch == '(' ) { sb.append(ch); }
			else if ( ch == ')' ) { sb.append(ch); }
			else if ( ch == '[' ) { sb.append(ch); }
			else if ( ch == ']' ) { sb.append(ch); }
			else if ( ch == '{' ) { sb.append(ch); }
			else if ( ch == '}' ) { sb.append(ch); }
			else if ( ch == '=' ) { sb.append(ch); }
			else if ( ch == '.' ) { sb.append(ch); }
			else if ( ch == '?' ) { sb.append(ch); }
			else if ( ch == '!' ) { sb.append(ch); }
			else if ( ch == '-' ) { sb.append(ch); }
			else if ( ch == '_' ) { sb.append(ch); }
			else if ( ch == ',' ) { sb.append(ch); }
			else if ( ch == '<' ) { sb.append(ch); }
			else if ( ch == '>' ) { sb.append(ch); }
			else if ( ch == ':' ) { sb.append(ch); }
			else if ( ch == ';' ) { sb.append(ch); }
			else if ( ch == ',' ) { sb.append(ch); }
			else if ( ch == '\r' ) {sb.append(ch);}
			else if ( ch == '\n' ) {sb.append(ch);}						
			else if ( ch == '\\' ) { sb.append('\\'); sb.append(ch); }
			else { sb.append(ch); }
		}
		return sb.toString();
	}

	/**
	 * 
	 * @param tableName
	 * @param fieldsAndValues  paare von. fieldname und value werden reworfen.
	 * @return
	 */
	public static String createSqlInsertString(String tableName,Object[] fieldsAndValues)
	{
		// Example: table "t" with {"name","Bob","age",3} gives INSERT INTO t (`name`,`age` )
		// VALUES('Bob','3').
		StringBuffer sb = new StringBuffer();

		sb.append("INSERT INTO ");
		sb.append(tableName);
		sb.append(" (");
		// Start index 0 takes the names for the column list, and start index 1 takes the values in
		// the same order.
		appendValues(sb,fieldsAndValues,0,2,"`",",");
		sb.append(" )");
		sb.append(" VALUES(");
		appendValues(sb,fieldsAndValues,1,2,"'",",");
		sb.append(")");
		
		return sb.toString();
	}

	/**
	 * SQL function inserted unquoted into generated statements.
	 */			
	static class DbFunction
	{
		public String mValue;
		public DbFunction(String value) {mValue = value;}
	}
	
	/**
	 * Pass FctNow as a value to get NOW() written into the statement rather than a quoted literal.
	 */
	public static final DbFunction FctNow 
		= new DbFunction("NOW()");

	private static void convertValue2String(StringBuffer sb,Object obj,String quoteStr)
	{
		// A null value becomes two quote characters, so a value column gets the empty string ''
		// and not SQL NULL.
		if ( obj == null )
		{
			sb.append(quoteStr);
			sb.append(quoteStr);
		}
		else if ( obj instanceof String )
		{			
			sb.append(quoteStr);	
			sb.append(escapeStringSql((String)obj));
			sb.append(quoteStr);	
		}
		else if ( obj instanceof Date )
		{			
			sb.append(quoteStr);	
			sb.append(dateFormater.get().format((Date)obj));
			sb.append(quoteStr);	
		}
		else if ( obj instanceof DbFunction )
		{			
			// A DbFunction's text is written verbatim, with no quoting or escaping, and quoteStr
			// is ignored.
			sb.append(((DbFunction)obj).mValue);
		}
		else
		{
			sb.append(quoteStr);	
			// Any other object is quoted but not escaped, so Integer 3 gives '3' and a Long id
			// gives its decimal digits.
			sb.append(obj.toString());
			sb.append(quoteStr);	
		}
	}
	
	private static void appendValues(StringBuffer sb,Object[]values,int startidx,int increment,String quoteChar,String sepChar)
	{
		for(int i=startidx;i<values.length;i+=increment)
		{
			// Comparing with startidx, and not with 0, puts a separator before every selected
			// element except the first, whichever start index is used.
			if ( i>startidx ) sb.append(sepChar);
			convertValue2String(sb, values[i], quoteChar);
		}
	}

}
