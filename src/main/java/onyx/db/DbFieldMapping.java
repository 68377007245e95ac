/*
 * Maps a class that carries DbTable onto its table through reflection. The constructor makes one
 * filler, with a 1-based column index, per public field marked DbField, builds the matching SELECT
 * list and records the single DbFieldPrimary field. saveOrUpdate turns an object into name/value
 * pairs for DbConnectionPool. A null or 0 key means insert with an AutoIncrement key; any other
 * key means update. selectSingle runs the SELECT plus a suffix and fills one new instance.
 */
package onyx.db;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.util.Vector;

public class DbFieldMapping<T> 
{
	private Class mMappedClass;
	private Vector<IResultSetFiller> mFields        = new Vector<IResultSetFiller>();		
	private IResultSetFiller mPrimaryKey;
	private String mSelect;
	private String mDbTableName;
		
	private static IResultSetFiller createFiller(Field field,String fieldName,int fieldIndex)
	{
		// Only primitive boolean gets its own filler; every other type, Boolean included, uses the
		// object filler.
		if ( field.getType() == boolean.class )
		{
			return new ResultSetFillerBoolean(fieldName,fieldIndex,field); 
		}
		else
		{
			return new ResultSetFillerObject(fieldName,fieldIndex,field); 
		}
	}
	
	public DbFieldMapping(Class mappedClass)
	{
		try
		{
			this.mMappedClass = mappedClass;
			
			for(Annotation anno : mappedClass.getDeclaredAnnotations())
			{
				if ( anno instanceof DbTable )
				{
					DbTable dbClass = (DbTable)anno;
					mDbTableName = dbClass.dbTableName();
				}
			}
			if ( mDbTableName == null ) throw new Exception("mappedClass \""+mappedClass.getName()+"\" is missing a DbTable annotation!");
			StringBuffer sbSelect = new StringBuffer();
			sbSelect.append("SELECT ");			
			
			// Only annotated fields advance the index, so each index is the field's column
			// position in the SELECT. With fields a (annotated), b (not) and c (annotated), a gets
			// 1 and c gets 2, giving SELECT a, c FROM t.
			int fieldIndex = 1;
			for(Field field : mappedClass.getFields())
			{
				DbField dbField = field.getAnnotation(DbField.class);
				
				if ( dbField != null )
				{					
					DbFieldPrimary dbFieldPrimary = field.getAnnotation(DbFieldPrimary.class);											
					IResultSetFiller filler = createFiller(field,dbField.dbFieldName(),fieldIndex); 
					
					mFields.add(filler);
					
					if ( dbFieldPrimary != null )
					{
						// A second primary-key field throws; the constructor rethrows this as
						// RuntimeException.
						if ( mPrimaryKey != null ) throw new Exception("Multiple primary existing: \""+mPrimaryKey+" new: \""+filler+"\"!");						
						mPrimaryKey = filler; 						
					}
					
					if ( fieldIndex>1 ) sbSelect.append(", ");
					sbSelect.append(dbField.dbFieldName());
					
					fieldIndex++;
				}
			}
						
			sbSelect.append(" FROM "+mDbTableName);
			mSelect = sbSelect.toString();
		}
		catch(Exception e)
		{			
			// Every setup failure, a missing DbTable included, surfaces as an unchecked
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Create Array of fieldnames and Values for this object.
	 * @param object
	 * @return
	 */
	private Object[] getInsertUpdateArray(T object)  throws Exception
	{
		// Pairs follow mFields order, so the value at i*2+1 belongs to the filler with index i+1;
		// three fields give an array of length 6.
		Object[] ret = new Object[mFields.size()*2];
		for(int i=0;i<mFields.size();i++)
		{
			ret[i*2+0] = mFields.elementAt(i).getDbFieldName();
			ret[i*2+1] = mFields.elementAt(i).getValue(object);				
		}
		return ret;
	}

	public void saveOrUpdate(DbConnectionPool conn,T object,IInsertListener insertListener) throws Exception
	{
		final Object[] ret = getInsertUpdateArray(object);

		Object primaryKeyValue = mPrimaryKey.getValue(object);
				
		// A non-null key must be a Long for this cast. Example: a key that is the second mapped
		// field (index 2) has its value slot ret[3] replaced by the marker.
		if ( primaryKeyValue == null || ((Long)primaryKeyValue).longValue() == 0 )
		{
			// field indices are 1-based, values sit at odd positions of the array
			ret[(mPrimaryKey.getDbFieldIndex()-1)*2+1]= new AutoIncrement();
			// ret is a new array, so the generated id lands in ret; this method does not write it
			// back to the object.
			conn.executeInsert(mDbTableName,ret,insertListener);						
		}
		else
		{
			// Execute Update
			conn.executeUpdate(mDbTableName,mPrimaryKey.getDbFieldName(),primaryKeyValue.toString(), ret);
		}
	}
		
	@Deprecated
	public T selectSingle(DbConnectionPool conn,String sqlSuffix) throws Exception
	{
		// Null parameters send the query through the plain Statement path.
		return selectSingle(conn,sqlSuffix,null);
	}
	
	public T selectSingle(DbConnectionPool conn,String sqlSuffix,Object[]parameters) throws Exception
	{
		T ret = null;
		QueryResult queryResult = null;
		try
		{
			String sql = getSelect(sqlSuffix);
			queryResult = conn.executeQuery(sql,parameters);
			if ( queryResult != null )				
			{
				// With no row the method returns null. A second row throws after the first was
				// already filled, and finally still closes the result.
				if ( queryResult.mResultSet.next() )
				{
					// The mapped class needs an accessible no-argument constructor.
					ret = (T)mMappedClass.newInstance();
					fillFromResultSet(queryResult.mResultSet,ret);
				}
				
				if ( queryResult.mResultSet.next() )
				{
					throw new Exception("ResultSet with one Result expected! \""+sql+"\"!");
				}
			}
		}
		finally
		{
			if ( queryResult != null ) queryResult.close();
		}
		
		return ret;
	}

	private String getSelect(String suffix)
	{
		// An empty suffix returns the bare SELECT; a suffix such as "WHERE id=?" gives SELECT ...
		// FROM t WHERE id=?.
		if ( suffix.length() > 0 ) 
			return mSelect+" "+suffix;
		else
			return mSelect;
	}

	public String toStringAllFields(Object target)
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			for(IResultSetFiller filler : mFields)
			{
				if ( sb.length() > 0 ) sb.append(", ");
				sb.append(filler.getDbFieldName()).append("=").append(filler.getValue(target));			
			}
		}
		catch (Exception e)
		{
			// A failing getValue ends the listing with the exception text instead of throwing.
			sb.append(e);
		}
		return sb.toString();
		
	}
	
	public int getDbfieldNameIndex(String dbFieldName) throws Exception
	{
		for(IResultSetFiller filler : mFields)
		{
			if ( filler.getDbFieldName().equals(dbFieldName) )
			{
				// Converts to 0-based: a field with column index 3 gives 2. Names are matched
				// exactly, case included.
				return filler.getDbFieldIndex()-1;			
			}
		}		
		throw new Exception("Field not found \""+dbFieldName+"\" Context: \""+toString()+"\" !");
	}
	
	public void fillFromResultSet(ResultSet resultSet,Object target) throws Exception
	{
		// The result set must already be on a row; each filler handles its own field from it.
		for(IResultSetFiller filler : mFields)
		{
			filler.fillFromResultSet(resultSet,target);			
		}		
	}	
}
