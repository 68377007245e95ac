/*
 * Ties one reflective Field to one result column by name and index: fillFromResultSet copies the
 * column value in, and getValue reads the field back.
 */
package onyx.db;

import java.lang.reflect.Field;
import java.sql.ResultSet;

class ResultSetFillerObject implements IResultSetFiller
{
    public ResultSetFillerObject(String dbFieldName,int dbFieldIndex,Field field)
    {
        mDbFieldIndex = dbFieldIndex;
        mField        = field;
        mDbFieldName  = dbFieldName;
    }

    @Override
    public void fillFromResultSet(ResultSet resultSet, Object target) throws Exception
    {
        // The index is JDBC's 1-based column position, and the column value must fit the field's
        // type, or Field.set throws.
        mField.set(target, resultSet.getObject(mDbFieldIndex));
    }

    @Override
    public int getDbFieldIndex()
    {
        return mDbFieldIndex;
    }
    
    @Override
    public String getDbFieldName()
    {
        return mDbFieldName;
    }

    @Override
    public Object getValue(Object target) throws Exception
    {
        return mField.get(target);
    }

    protected String mDbFieldName;
    protected int  mDbFieldIndex;
    protected Field mField;
}
