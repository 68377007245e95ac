/*
 * Shares nine static connection slots, each of which opens a DbConnection from the current
 * defaults on first use. executeWithDbConnection takes the next slot in turn and locks it, then
 * runs the callback with an optional fresh Statement. On failure it closes and discards that
 * slot's connection and retries on the same slot.
 */
package onyx.db;

import java.sql.Statement;

public class DbConnectionContainer
{
	public DbConnection mConnection;

	/**
	 * Every slot starts with a null connection, which executeWithDbConnection opens lazily.
	 */
	static DbConnectionContainer[] mConnections 
		= new DbConnectionContainer[]{
		        new DbConnectionContainer(),		
				new DbConnectionContainer(),
				new DbConnectionContainer(),
				new DbConnectionContainer(),
				new DbConnectionContainer(),
				new DbConnectionContainer(),
				new DbConnectionContainer(),
				new DbConnectionContainer(),
				new DbConnectionContainer()};
	
	static int CurrentConnectionIndex = 0;
	
	/**
	 * Round robin over the slots: index 0 through 8, then back to 0. Locking the array keeps
	 * concurrent callers from reading the same index before it advances.
	 */
	public static DbConnectionContainer getDbConnection()
	{
		synchronized(mConnections)
		{
			DbConnectionContainer ret = mConnections[CurrentConnectionIndex];
			CurrentConnectionIndex++;
			if ( CurrentConnectionIndex>=mConnections.length) CurrentConnectionIndex=0;
			return ret;
		}
	}
	
	/**
	 * retryCount 0 means one attempt and 2 means three; the exception from the last attempt is
	 * rethrown.
	 */
	public static void executeWithDbConnection(	int retryCount,boolean createStatement,DbRunnable dbRunnable) throws Exception
	{
		DbConnectionContainer connCont = getDbConnection();
		synchronized(connCont)
		{
			Statement statement = null;
			
			for(int i=0,limit=retryCount+1;i<limit;i++)
			{
				try
				{					
					// The connection is opened from DEFAULT_* as they stand at this moment, so a
					// setup call made later changes only connections opened afterwards.
					if ( connCont.mConnection == null ) connCont.mConnection = new DbConnection();
					
					if ( createStatement ) statement = connCont.mConnection.getConnection().createStatement();
					
					dbRunnable.run(connCont.mConnection,statement);
					return;
				}
				catch(Exception e)
				{					
					System.out.println("ERROR2: "+e);
					e.printStackTrace();
					
					// Try close!
					try { connCont.mConnection.close(); } catch (Exception e1){}
					// Clearing the connection makes the next attempt, or the next caller of this
					// slot, reconnect.
					connCont.mConnection = null;
					
					// retry...					
					if (i+1==limit)
					{
						// no more retry....
						throw e;
					}
				}
				finally
				{
					try
					{
						// This runs after every attempt, the successful one included, so the
						// Statement never outlives the callback.
						if ( statement != null ) statement.close();
					}
					catch(Exception e)
					{
						System.out.println("Closing Statement failed!");
						e.printStackTrace();						
					}
				}
			}
		}
	}
	
}
