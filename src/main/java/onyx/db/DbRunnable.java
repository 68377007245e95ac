/*
 * Callback run while DbConnectionContainer holds the slot's lock.
 */
package onyx.db;

import java.sql.Statement;

public interface DbRunnable
{
	public void run(DbConnection connection,Statement statement) throws Exception;
}
