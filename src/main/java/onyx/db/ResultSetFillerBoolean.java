/*
 * Boolean field mapping that inherits row reading and has getValue return 1 for true and 0 for
 * false; a null Boolean throws on unboxing.
 */
package onyx.db;

import java.lang.reflect.Field;

class ResultSetFillerBoolean extends ResultSetFillerObject
{
    public ResultSetFillerBoolean(String dbFieldName,int dbFieldIndex,Field field)
    {
        super(dbFieldName,dbFieldIndex,field);
    }

    @SuppressWarnings("boxing")
    @Override
    public Object getValue(Object target) throws Exception
    {
        return ((Boolean)mField.get(target)).booleanValue()?1:0;
    }
}
