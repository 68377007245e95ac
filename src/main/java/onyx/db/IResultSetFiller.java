/*
 * A package-private contract that ties a database field name and index to filling an object from a
 * ResultSet row and reading a value from an element.
 */
package onyx.db;

import java.sql.ResultSet;

interface IResultSetFiller {

	public void fillFromResultSet(ResultSet rs, Object obj) throws Exception;

	public String getDbFieldName();

	public int getDbFieldIndex();

	public Object getValue(Object el) throws Exception;

}
