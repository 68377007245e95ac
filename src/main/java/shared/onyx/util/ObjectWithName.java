package shared.onyx.util;

/**
 * An object paired with the name it is sorted by.
 */
public class ObjectWithName<T>
{
	private String mName;
	private T mObject;

	public ObjectWithName(String name, T object)
	{
		mName = name;
		mObject = object;
	}

	public String getName()
	{
		return mName;
	}

	public T getObject()
	{
		return mObject;
	}
}
