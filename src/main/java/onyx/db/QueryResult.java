/*
 * Pairs a Statement with its ResultSet so callers read rows from mResultSet and release both with
 * one close call.
 */
package onyx.db;

import java.sql.ResultSet;
import java.sql.Statement;

public class QueryResult 
{
    public QueryResult(Statement statement, ResultSet resultSet)
    {
        mStatement = statement;
        mResultSet = resultSet;
    }
    
    /**
     * Errors are ignored and both fields cleared, so a second call does nothing.
     */
    public void close()
    {
        try {if (mStatement!=null) mStatement.close();} catch (Exception e) {}
        try {if (mResultSet!=null) mResultSet.close();} catch (Exception e) {}
        mStatement = null;
        mResultSet = null;
    }

    private Statement mStatement;
    public ResultSet mResultSet;
    
}
