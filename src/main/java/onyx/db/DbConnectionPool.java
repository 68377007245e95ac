/*
 * Holds a fixed array of lazily connected containers for one URL and user, and hands them out
 * round robin. Updates and inserts are turned into SQL with ? placeholders plus a parallel list of
 * String parameters. Each public operation takes one container and retries its internal call up to
 * three times on that same container. The internal methods lock the container and reset it on any
 * failure, so the next attempt reconnects. Queries hand back a QueryResult that still holds its
 * Statement and ResultSet, and the caller must close it.
 */
package onyx.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DbConnectionPool
{
	/**
	 * Only switches on printing of errors caught during retries.
	 */
	public static boolean DebugOutput = false;
	
	/**
	 * An inner, non-static class, so getConnection reads the enclosing pool's URL and credentials.
	 */
	class ConnectionContainer
	{
		private DbConnection mConnection;
				
		DbConnection getConnection() throws Exception
		{
			if ( mConnection == null )
			{
				// Lazy create pattern..
				mConnection = new DbConnection(mConnectionUrl,mUser,mPassword);
			}
			return mConnection;
		}
		
		public void reset()
		{
			try
			{
				// Close errors are ignored, including NullPointerException when no connection was
				// ever opened.
				mConnection.close();
			}
			catch (Exception e)
			{
				// ignore...
			}
			// A null connection makes the next getConnection reconnect.
			mConnection = null;
		}
	}
	
	private String mConnectionUrl;
	private String mUser;
	private String mPassword;
	
	private ConnectionContainer[] mConnections;
	
	private int mCurrentConnectionIndex;
		
	/**
	 * maxConnections must be at least 1; with 0, the first getNextConnectionContainer call indexes
	 * an empty array.
	 */
	public DbConnectionPool(String connection_url, String user, String password,int maxConnections)
	{					
		mConnectionUrl = connection_url;
		mUser          = user;
		mPassword      = password;
		mConnections   = new ConnectionContainer[maxConnections];
		for(int i=0;i<mConnections.length;i++)
		{
			mConnections[i] = new ConnectionContainer();
		}
	}

	public DbConnectionPool()
	{					
		// The defaults are copied now, so a later DbConnection.setup does not affect this pool.
		// Five connections are used.
		this(DbConnection.DEFAULT_URL,DbConnection.DEFAULT_USER,DbConnection.DEFAULT_PASSWORD,5);
	}
	
	/**
	 * A String name is escaped and any other non-null name goes in through toString. A null name
	 * leaves an empty pair of backticks.
	 */
	private static void appendColumnName(StringBuffer sb,Object name)
	{
		sb.append("`");
		if ( name instanceof String ) sb.append(DbConnection.escapeStringSql((String)name));
		else if ( name != null ) sb.append(name.toString());
		sb.append("`");
	}

	/**
	 * A DbFunction goes inline and adds no parameter. Every other value adds exactly one ? and one
	 * String, so the placeholders and the list stay in step. Null binds as the empty string, just
	 * as DbConnection writes null as ''.
	 */
	private static void appendValuePlaceholder(StringBuffer sb,List<String> parameters,Object value)
	{
		if ( value instanceof DbConnection.DbFunction )
		{
			sb.append(((DbConnection.DbFunction)value).mValue);
			return;
		}
		sb.append("?");
		if ( value == null ) parameters.add("");
		else if ( value instanceof String ) parameters.add((String)value);
		else if ( value instanceof Date ) parameters.add(DbConnection.dateFormater.get().format((Date)value));
		else parameters.add(value.toString());
	}

	/**
	 * Example: table "t", id "id"/"5" and {"name","Bob","ts",FctNow} give UPDATE t SET
	 * `name`=?,`ts`=NOW() WHERE `id` = ? LIMIT 1 with parameters ["Bob","5"].
	 */
	private static String createUpdateSql(String tableName,String idFieldName,String idFieldValue,Object[] fieldsAndValues,List<String> parameters)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("UPDATE ").append(tableName).append(" SET ");
		for(int i=0;i<fieldsAndValues.length;i+=2)
		{
			if ( i>0 ) sb.append(",");
			appendColumnName(sb,fieldsAndValues[i]);
			sb.append("=");
			appendValuePlaceholder(sb,parameters,fieldsAndValues[i+1]);
		}
		sb.append(" WHERE `").append(idFieldName).append("` = ");
		appendValuePlaceholder(sb,parameters,idFieldValue);
		sb.append(" LIMIT 1");
		return sb.toString();
	}

	/**
	 * Two passes over the pairs: even indices build the column list, then odd indices the
	 * placeholders. Example: {"id",7,"name","Bob"} gives (`id`,`name` ) VALUES(?,?) with
	 * parameters ["7","Bob"].
	 */
	private static String createInsertSql(String tableName,Object[] fieldsAndValues,List<String> parameters)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("INSERT INTO ").append(tableName).append(" (");
		for(int i=0;i<fieldsAndValues.length;i+=2)
		{
			if ( i>0 ) sb.append(",");
			appendColumnName(sb,fieldsAndValues[i]);
		}
		sb.append(" )").append(" VALUES(");
		for(int i=1;i<fieldsAndValues.length;i+=2)
		{
			// The value loop starts at 1, so i>1 puts the comma only between values.
			if ( i>1 ) sb.append(",");
			appendValuePlaceholder(sb,parameters,fieldsAndValues[i]);
		}
		sb.append(")");
		return sb.toString();
	}

	private static PreparedStatement prepareWithParameters(DbConnection dbConnection,String sql,List<String> parameters) throws Exception
	{
		PreparedStatement stmt = dbConnection.getConnection().prepareStatement(sql);
		for(int i=0;i<parameters.size();i++)
		{
			// JDBC parameter indices start at 1. Every value is bound as a string, so the database
			// does any type conversion.
			stmt.setString(i+1,parameters.get(i));
		}
		return stmt;
	}

	/**
	 * Same round robin as DbConnectionContainer: with 5 slots the order is 0,1,2,3,4,0. The lock
	 * on the array makes the read and the increment one step.
	 */
	private ConnectionContainer getNextConnectionContainer()
	{
		synchronized(mConnections)
		{
			ConnectionContainer ret = mConnections[mCurrentConnectionIndex];
			mCurrentConnectionIndex++;
			if ( mCurrentConnectionIndex>=mConnections.length) mCurrentConnectionIndex=0;
			return ret;
		}
	}
	
	/**
	 * 
	 * @param tableName
	 * @param idFieldName
	 * @param idFieldValue
	 * @param fieldsAndValues Alteranierend fieldname / Values.
	 */
	public void executeUpdate(	String tableName,
								String idFieldName,String idFieldValue,
								Object[] fieldsAndValues) throws Exception
	{
		ConnectionContainer connCont = getNextConnectionContainer();
		// All three attempts use the same container; each failed attempt has already reset it, so
		// the next attempt reconnects.
		for(int trycount=0,maxTrys=3;trycount<maxTrys;trycount++)
		{
			try
			{				
				executeSqlUpdateInternal(connCont,tableName, idFieldName, idFieldValue, fieldsAndValues);
				return; // done! 
			}
			catch(Exception e)
			{
				if ( DebugOutput )
				System.out.println("DBG-ERROR: executing update:"+tableName+" e: "+e);

				if ( trycount+1 == maxTrys )
				{
					// leider nix gewesen....
					throw e;
				}
				// else... retry
			}
		}		
	}
	
	private void executeSqlUpdateInternal(	ConnectionContainer connCont, 
			                                String tableName,
											String idFieldName,String idFieldValue,
											Object[] fieldsAndValues) throws Exception
	{							
		List<String> parameters = new ArrayList<String>();
		// The SQL and parameters depend only on the arguments, so they are built before the
		// container lock is taken.
		String sql = createUpdateSql(tableName,idFieldName,idFieldValue,fieldsAndValues,parameters);
		
		synchronized(connCont)
		{		
			PreparedStatement stmt = null;
			
			try
			{
				DbConnection dbConnection = connCont.getConnection();
									
				stmt = prepareWithParameters(dbConnection,sql,parameters);
				
				stmt.executeUpdate();	
				
			}
			catch(Exception e)
			{
				// Any failure resets the container, a failed statement as well as a lost
				// connection, so the next use reconnects.
				connCont.reset();
				throw e;
			}
			finally
			{
				if ( stmt != null ) stmt.close();
			}
		}
	}
	
	/**
	 * 
	 * @param tableName
	 * @param fieldsAndValues Alteranierend fieldname / Values.
	 */
	public void executeInsert(String tableName,Object[] fieldsAndValues,IInsertListener listener) throws Exception
	{
		// fieldsAndValues is changed in place by executeInsertInternal, so afterwards the caller
		// sees the generated ids and any values the listener replaced.
		ConnectionContainer connCont = getNextConnectionContainer();
		for(int trycount=0,maxTrys=3;trycount<maxTrys;trycount++)
		{
			try
			{							
				executeInsertInternal(connCont,tableName, fieldsAndValues,listener);
				return;
			}
			catch(Exception e)
			{
				if ( DebugOutput )
				System.out.println("DBG-ERROR: executing insert:"+tableName+" e: "+e);

				if ( trycount+1 == maxTrys )
				{
					// No luck:(
					throw e;
				}				
			}
		}
	}

	private void executeInsertInternal(	ConnectionContainer connCont,
										String tableName,
										Object[] fieldsAndValues,
										IInsertListener listener)	
	{							
		synchronized(connCont)
		{	
			try
			{
				DbConnection dbConnection = connCont.getConnection();
									
				// Tracks whether LOCK TABLES ran, so that the table is locked once even with
				// several AutoIncrement fields and unlocked only when it was locked.
				boolean locked = false;
				Statement stmt = null;
				try
				{
					stmt = dbConnection.getConnection().createStatement();

					for(int i=1;i<fieldsAndValues.length;i+=2)
					{
						Object value = fieldsAndValues[i];
						if ( value instanceof AutoIncrement)
						{
							if ( !locked )
							{
								// Lock the table so the next id stays unique until the insert is done
								stmt.executeUpdate("LOCK TABLES "+tableName+" WRITE");
								locked = true;
							}
							
							// The name paired with an AutoIncrement marker must be a String, or
							// this cast throws ClassCastException.
							String fieldName = (String)fieldsAndValues[i-1];
							
							String nextIdSql = "SELECT MAX("+fieldName+") AS lastid FROM "+tableName;
							ResultSet nextIdResult = stmt.executeQuery(nextIdSql);
							if ( nextIdResult.next() == false )
							{
								throw new Exception("Error creating autoincrement Id for field "+fieldsAndValues[i-1]);
							}
							
							// An empty table makes MAX return SQL NULL, which getLong reads as 0,
							// so the first id is 1; with a highest id of 41 the next is 42.
							long nextId = nextIdResult.getLong("lastid")+1;
							// The marker is replaced by a Long, which createInsertSql later binds
							// through toString.
							fieldsAndValues[i] = nextId;							
						}
					}
					
					if ( listener != null )
					{
						// The listener sees only the values, half the array: for a length of 6
						// these are positions 1, 3 and 5. Any entries it replaces are copied back
						// before the SQL is built.
						Object[]values = new Object[fieldsAndValues.length/2];
						for(int i=0;i<values.length;i++)
						{
							values[i] = fieldsAndValues[i*2+1];
						}
						listener.beforeInsert(tableName, values);
						for(int i=0;i<values.length;i++)
						{
							fieldsAndValues[i*2+1] = values[i];
						}
					}
					
					List<String> parameters = new ArrayList<String>();
					String insertStatement = createInsertSql(tableName,fieldsAndValues,parameters);
										
					PreparedStatement insertStmt = prepareWithParameters(dbConnection,insertStatement,parameters);
					try
					{
						insertStmt.executeUpdate();
					}
					finally
					{
						insertStmt.close();
					}
					
				}
				catch(Exception e)
				{
					if ( stmt != null ) stmt.close();
					throw e;
				}
				finally
				{
					// The unlock runs whether the insert succeeded or failed, on the same
					// Statement, and its errors are ignored.
					if ( locked )
					{					
						try
						{
							stmt.executeQuery("UNLOCK TABLES");
						} catch (Exception e){}
					}
					if ( stmt != null ) stmt.close();
				}
			}
			catch(Exception e)
			{
				if ( DebugOutput )
				System.out.println("ERROR2: "+e.getMessage());
				
				// Every failure resets the container and is rethrown as RuntimeException;
				// executeInsert catches Exception, so its retries still run.
				connCont.reset();
				throw new RuntimeException(e);
			}
		}
	}

	public QueryResult executeQuery(String sql) throws Exception
	{
		// Passing null parameters selects the plain Statement path.
		return executeQuery(sql,null);
	}
	
	public QueryResult executeQuery(String sql,Object[]parameters) throws Exception
	{
		ConnectionContainer connCont = getNextConnectionContainer();
		for(int trycount=0,maxTrys=3;trycount<maxTrys;trycount++)
		{
			try
			{	
				QueryResult result = null;
				// Any non-null array, even an empty one, takes the prepared path.
				if ( parameters != null )
				{	
					result = executeQueryInternalPrepared(connCont,sql,parameters);
				}
				else
				{
					result = executeQueryInternal(connCont,sql);
				}
				if ( result != null ) return result;				
			}
			catch(Exception e)
			{
				if ( DebugOutput )
				System.out.println("DBG-ERROR: executing:"+sql+" e: "+e);
				
				if ( trycount+1 == maxTrys )
				{
					// No luck:(
					throw e;
				}				
			}
		}
		return null;
	}
	
	private QueryResult executeQueryInternal(ConnectionContainer connCont,String sql) throws Exception
	{
		synchronized(connCont)
		{
			DbConnection dbConnection = connCont.getConnection();
			
			Statement stmt = null;
			try
			{			
				stmt = dbConnection.getConnection().createStatement();

				// On success the Statement stays open inside the QueryResult; selectSingle shows
				// the owner calling QueryResult.close when done.
				ResultSet resultSet = stmt.executeQuery(sql);
				
				// zurückgabe Objekt erstellen
				final QueryResult result = new QueryResult(stmt,resultSet);
				
				return result; // Zurückgeben
			}
			catch(Exception e)
			{
				// Bei einem Fehler schliessen!
				if ( stmt != null ) stmt.close();
				
				// Reset
				connCont.reset();
				
				throw e;
			}
		}
	}
	
	private QueryResult executeQueryInternalPrepared(ConnectionContainer connCont,String sql,Object[]values) throws Exception
	{
		synchronized(connCont)
		{
			DbConnection dbConnection = connCont.getConnection();
			
			PreparedStatement stmt = null;
			try
			{			
				stmt = dbConnection.getConnection().prepareStatement(sql);
				
				if ( values != null )
				{
					for(int i=0;i<values.length;i++)
					{
						// Unlike updates and inserts, query parameters are bound with setObject,
						// so Dates and numbers reach the driver as their own types.
						stmt.setObject(i+1,values[i]);
					}
				}

				ResultSet resultSet = stmt.executeQuery();
				
				// zurückgabe Objekt erstellen
				final QueryResult result = new QueryResult(stmt,resultSet);
				
				return result; // Zurückgeben
			}
			catch(Exception e)
			{
				// Bei einem Fehler schliessen!
				if ( stmt != null ) stmt.close();
				
				// Reset
				connCont.reset();
				
				throw e;
			}
		}
	}
}
