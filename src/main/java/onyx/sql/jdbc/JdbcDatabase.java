/*
 * Adapts a JDBC connection, opened through the SQLite driver, to the IDatabase interface. Ad-hoc
 * SQL runs on short-lived Statements. Insert and update build parametrized SQL with SqlHelper and
 * reuse PreparedStatements cached by their exact SQL text, binding values in key order followed by
 * any where arguments. Transactions are counted, so nested begin/end pairs only switch autocommit
 * at the outermost level. Each method that would touch the database does nothing when no
 * connection is held, and both logging flags are static, so they apply to all instances.
 */
package onyx.sql.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import shared.onyx.sql.IContentValues;
import shared.onyx.sql.IDatabase;
import shared.onyx.sql.IResultSet;
import shared.onyx.sql.SqlHelper;

public class JdbcDatabase implements IDatabase {

	/**
	 * Static, so setLogSqlStatements affects every instance; it logs executeSql, insert, update,
	 * transaction calls and close.
	 */
	static boolean mLogSqlSatements = false;
	/**
	 * Used only by executeQuery, which prints the SQL and then its elapsed milliseconds.
	 */
	static boolean mLogSqlQueries = false;
	Connection mDbConnection = null;
	String mFilename = null;
	/**
	 * Nesting depth of beginTransaction calls; only the change from 0 to 1 and back to 0 touches
	 * the connection.
	 */
	int mTransactionCount;
	/**
	 * Keyed by the full SQL text, so repeated inserts or updates with the same table and columns
	 * reuse one statement; nothing here removes entries.
	 */
	HashMap<String,PreparedStatement> preparedStatements;

	private JdbcDatabase(Connection dbConnection) {
		mDbConnection = dbConnection;
		preparedStatements = new HashMap<String, PreparedStatement>();
	}

	public static JdbcDatabase openOrCreateSqliteDb(String dbFilename) throws Exception {
	      JdbcDatabase jdbcDatabase = null;
	      try {
	         // Loads the SQLite JDBC driver so DriverManager can resolve the jdbc:sqlite: URL.
	         Class.forName("org.sqlite.JDBC");
	         Connection c = DriverManager.getConnection("jdbc:sqlite:" + dbFilename);
	         jdbcDatabase = new JdbcDatabase(c);
	         jdbcDatabase.mFilename = dbFilename;
	      } catch ( Exception e ) {
	         System.err.println( e );
	      }
	      return jdbcDatabase;
	}

	/**
	 * @param logSqlQueries the mLogSqlQueries to set
	 */
	public static void setLogSqlQueries(boolean logSqlQueries) {
		mLogSqlQueries = logSqlQueries;
	}

	/**
	 * @param logSqlStatements the mLogSqlSatements to set
	 */
	public static void setLogSqlStatements(boolean logSqlStatements) {
		mLogSqlSatements = logSqlStatements;
	}

	/* (non-Javadoc)
	 * @see shared.onyx.sql.IDatabase#isOpen()
	 */
	@Override
	public boolean isOpen() throws Exception {
		return mDbConnection != null && !mDbConnection.isClosed();
	}

	/* (non-Javadoc)
	 * @see shared.onyx.sql.IDatabase#executeQuery(java.lang.String)
	 */
	@Override
	public IResultSet executeQuery(String sqlStatement) throws Exception {
		JdbcResultSet jdbcRs = null;
		if (mDbConnection != null) {
			if (mLogSqlQueries) System.out.print(sqlStatement);
			long start = System.currentTimeMillis();
			Statement stmt = mDbConnection.createStatement();
			java.sql.ResultSet rs;
			try {
				// On success the Statement stays open; JdbcResultSet.close closes it later by
				// fetching it from the result set.
				rs = stmt.executeQuery(sqlStatement);
			} catch (SQLException e) {
				stmt.close();
				throw e;
			}
			jdbcRs = new JdbcResultSet(rs);
			long end = System.currentTimeMillis();
			if (mLogSqlQueries) System.out.println("   [" + (end - start) + "ms]");
		}
		// null when there is no connection.
		return jdbcRs;
	}

	/* (non-Javadoc)
	 * @see shared.onyx.sql.IDatabase#executeSql(java.lang.String)
	 */
	@Override
	public void executeSql(String sqlStatement) throws Exception {
		if (mDbConnection != null) {
			if (mLogSqlSatements) System.out.println(sqlStatement);
			Statement stmt = mDbConnection.createStatement();
			try {
				stmt.execute(sqlStatement);
			} finally {
				// Closed whatever the outcome, since nothing else keeps a reference to this
				// Statement.
				stmt.close();
			}
		}
	}
	
	private PreparedStatement getPreparedStatement(String sql) throws SQLException {
		PreparedStatement pstmt = preparedStatements.get(sql);
		if (pstmt == null) {
			pstmt = mDbConnection.prepareStatement(sql);
			preparedStatements.put(sql,pstmt);
		}
		return pstmt;
	}

	/* (non-Javadoc)
	 * @see shared.onyx.sql.IDatabase#insert(java.lang.String, shared.onyx.sql.IContentValues)
	 */
	@Override
	public int insert(String table, IContentValues values) throws Exception {
		int id = -1;
		if (mDbConnection != null) {
			String sql = SqlHelper.parametrizedInsertStatement(table, values);
			if (mLogSqlSatements) System.out.println(sql + ", values: " + values);
			PreparedStatement pstmt = getPreparedStatement(sql);
			// Placeholders are filled in values.keySet() order, which must match the column order
			// SqlHelper used when generating the SQL.
			bindValuesToPreparedStatement(values, pstmt);
			pstmt.executeUpdate();
			// The first generated key becomes the return value; -1 means the driver reported none
			// or there is no connection.
			java.sql.ResultSet rs = pstmt.getGeneratedKeys();
			try {
				if (rs.next()) {
					id = rs.getInt(1);
				}
			} finally {
				rs.close();
			}
		}
		return id;
	}

	/* (non-Javadoc)
	 * @see shared.onyx.sql.IDatabase#update(java.lang.String, shared.onyx.sql.IContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(String table, IContentValues values, String whereClause,
			String[] whereArgs) throws Exception {
		int id = -1;
		if (mDbConnection != null) {
			String sql = SqlHelper.parametrizedUpdateStatement(table, values, whereClause);
			if (mLogSqlSatements) System.out.println(sql + ", values: " + values);
			
			PreparedStatement pstmt = getPreparedStatement(sql);
			// Where arguments take the parameter indexes right after the last value; e.g. two
			// values and one where argument use indexes 1, 2 and 3.
			bindValuesToPreparedStatement(values, pstmt, whereArgs);
			pstmt.executeUpdate();
			// The result is the first generated key the driver reports, or -1, not the number of
			// rows changed.
			java.sql.ResultSet rs = pstmt.getGeneratedKeys();
			try {
				if (rs.next()) {
					id = rs.getInt(1);
				}
			} finally {
				rs.close();
			}
		}
		return id;
	}

	/* (non-Javadoc)
	 * @see shared.onyx.sql.IDatabase#updateWithId(java.lang.String, shared.onyx.sql.IContentValues, java.lang.String)
	 */
	@Override
	public int updateWithId(String table, IContentValues values, String uuid)
			throws Exception {
		// The uuid is bound as a String after the values, filling the ID=? placeholder.
		return update(table, values, "ID=?", new String[]{uuid});
	}

	/* (non-Javadoc)
	 * @see shared.onyx.sql.IDatabase#delete(java.lang.String, java.lang.String, java.lang.String[])
	 */
	@Override
	public void delete(String table, String whereClause, String[] whereArgs)
			throws Exception {
		// Runs through executeSql, so it uses a plain Statement and no cached PreparedStatement.
		executeSql(SqlHelper.deleteStatement(table, SqlHelper.whereFragment(whereClause, whereArgs)));
	}

	/* (non-Javadoc)
	 * @see shared.onyx.sql.IDatabase#beginTransaction()
	 */
	@Override
	public void beginTransaction() throws Exception {
		// Counted even without a connection, so begin and end calls must still pair up.
		mTransactionCount++;
		if (mDbConnection != null && mTransactionCount == 1) {
			if (mLogSqlSatements) System.out.println(mFilename + ": JdbcDatabase.beginTransaction()");
			mDbConnection.setAutoCommit(false);
		}

	}

	/* (non-Javadoc)
	 * @see shared.onyx.sql.IDatabase#endTransaction(boolean)
	 */
	@Override
	public void endTransaction(boolean success) throws Exception {
		// Inner success flags are ignored: begin, begin, end(false), end(true) reaches 0 only on
		// the last call and commits.
		mTransactionCount--;
		// Commits, or rolls back when success is false, only when the counter drops back to zero,
		// then restores autocommit.
		if (mDbConnection != null && mTransactionCount == 0) {
			if (mLogSqlSatements) System.out.println(mFilename + ": JdbcDatabase.endTransaction()");
			if (success) {
				mDbConnection.commit();
			} else {
				mDbConnection.rollback();
			}
			mDbConnection.setAutoCommit(true);
		}

	}

	/* (non-Javadoc)
	 * @see shared.onyx.sql.IDatabase#close()
	 */
	@Override
	public void close() throws Exception {
		if (mDbConnection != null) {
			if (mLogSqlSatements) System.out.println(mFilename + ": JdbcDatabase.close()");
			// mDbConnection is not reset, so isOpen afterwards depends on isClosed().
			mDbConnection.close();
		}

	}


	
    private void bindValuesToPreparedStatement(IContentValues values, PreparedStatement pstmt) throws Exception {
    	bindValuesToPreparedStatement(values, pstmt, null);
    }
    
    
    
    private void bindValuesToPreparedStatement(IContentValues values, PreparedStatement pstmt, String[] whereArgs) throws Exception {
	    // With null values nothing is bound, not even the where arguments.
	    if (pstmt != null && values != null) {
		    int index = 1;
		    // JDBC parameter indexes start at 1; values come first, then each where argument.
		    for (String key : values.keySet()) {
		        bindValueToPreparedStatement(values.get(key), pstmt, index) ;
		        index++;
	        }
            if (whereArgs != null) {
		        for (int i = 0; i < whereArgs.length;i++) {
		        	bindValueToPreparedStatement(whereArgs[i], pstmt, index) ;
		        	index++;
		        }
            }
	    }
    }

    /**
     * Chooses the setter from the runtime type; any type not listed, such as a Date, raises
     * SQLException.
     */
    private void bindValueToPreparedStatement(Object value, PreparedStatement pstmt, int index) throws SQLException {
	    if (value == null) {
	        pstmt.setString(index, "");
	    } else if (value instanceof String){
	    	String str = (String) value;
	    	if (str.length() > 0) {
		    	pstmt.setString(index, str);
	    	} else {
		    	pstmt.setNull(index, java.sql.Types.NULL);
	    	}	        
	    } else if (value instanceof Double){
	    	pstmt.setDouble(index,(Double) value);	        
	    } else if (value instanceof Float){
	    	pstmt.setFloat(index,(Float) value);	        
	    } else if (value instanceof Long){
	    	pstmt.setLong(index,(Long) value);	        
	    } else if (value instanceof Integer){
	    	pstmt.setInt(index,(Integer) value);	        
	    } else if (value instanceof Short){
	    	pstmt.setShort(index,(Short) value);	        
	    } else if (value instanceof Boolean){
	    	pstmt.setBoolean(index,(Boolean) value);	        
	    } else if (value instanceof Byte){
	    	pstmt.setByte(index,(Byte) value);	        
	    } else if (value instanceof byte[]){
	    	pstmt.setBytes(index,(byte[]) value);	        
	    } else {
	    	throw new SQLException("Unable to bind supplied object to prepared statement: " + value);
	    }
    }

	/* (non-Javadoc)
	 * @see shared.onyx.sql.IDatabase#getDbFilename()
	 */
	@Override
	public String getDbFilename() {
		return mFilename;
	}
    
    
	@Override
	public int getTableIndexOffset() {
		return 0;
	}
    
    
}
