/*
 * Sends a query object, serialized to JSON, to an HTTP endpoint with POST or GET and turns the
 * response into a list of DtoType objects, a single object, raw JSON or a long. Each public
 * request method passes the JSON to queryJsonDataWithRetry, which calls queryJsonData until it
 * succeeds, the attempts run out or the time limit has passed. queryJsonData opens the connection,
 * writes the body, checks the status and reads the whole body as UTF-8 text. The endpoint URL is
 * fetched again on every attempt.
 */
package shared.onyx.web;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import shared.onyx.io.FileIo;
import shared.onyx.json.JSONArray;
import shared.onyx.json.JSONObject;
import shared.onyx.json.JsonSerializer;
import shared.onyx.util.IFunction0;
import shared.onyx.util.VectorNS;

public class RestEndPoint <DtoType>
{
	/**
	 * Its getValue is called on each attempt, so a provider may return a different URL between
	 * requests.
	 */
	private IFunction0<String> mEndPointUrl;
	private JsonSerializer mSerializer = new JsonSerializer();
	private Class mDtoClass;
	/**
	 * Total number of attempts, not extra retries: 2 means at most two calls.
	 */
	private int mRetry = 2;
	/**
	 * After a failure, no further attempt is made once the time since the first attempt exceeds
	 * this; 0 or less removes the limit.
	 */
	private int mMaxDurationMs = 5000;
	private String mMethod = "POST";

	public RestEndPoint(IFunction0<String> endpointUrl, Class dtoClass, boolean post)
	{
		mEndPointUrl = endpointUrl;
		mDtoClass = dtoClass;
		// The method chosen here is used for every request made through this instance.
		mMethod = post?"POST":"GET";
	}

	public RestEndPoint(final String endpointUrl, Class dtoClass, boolean post)
	{
		// Wraps the fixed URL in a provider so that both constructor forms share the same lookup
		// path.
		mEndPointUrl = new IFunction0<String>()
		{
			@Override
			public String getValue()
			{
				return endpointUrl;
			}
		};

		mDtoClass = dtoClass;
		mMethod = post?"POST":"GET";
	}

	public RestEndPoint(IFunction0<String> provider, Class dtoClass)
	{
		// Defaults to POST.
		this(provider, dtoClass, true);
	}

	public RestEndPoint(final String endpointUrl, Class dtoClass)
	{
		this(endpointUrl, dtoClass, true);
	}

	/**
	 * Expects a JSON array and converts each element to mDtoClass. query must not be null, because
	 * its getClass is called.
	 */
	public <TQuery> VectorNS<DtoType> getCollection(TQuery query)throws Exception
	{
        String queryJson = mSerializer.toJson(query,query.getClass()).toString();

        VectorNS<DtoType> result = new VectorNS<>();
        String responseData = queryJsonDataWithRetry(queryJson, mMethod, mRetry , mMaxDurationMs);

		 JSONArray jsonArray = new JSONArray(responseData);
        int limit = jsonArray.length();
        for (int i = 0; i < limit; ++i)
        {
            JSONObject cur = jsonArray.getJSONObject(i);
            DtoType dto = (DtoType) mSerializer.toObject(cur,mDtoClass);
            result.addElement(dto);
        }
        return result;
	}

	public <TQuery> DtoType getSingle(TQuery query)throws Exception
	{
        JSONObject cur = getSingleJson(query);
		return (DtoType) mSerializer.toObject(cur,mDtoClass);
	}

	/**
	 * A null query sends an empty body, and queryJsonData then opens no output stream at all.
	 */
	public <TQuery> JSONObject getSingleJson(TQuery query)throws Exception
	{
		String queryJson = query != null ? mSerializer.toJson(query,query.getClass()).toString() : "";
		String responseData = queryJsonDataWithRetry(queryJson,mMethod,mRetry,mMaxDurationMs);

		return new JSONObject(responseData);
	}

	/**
	 * The whole response body must be a bare number, because Long.valueOf trims nothing and throws
	 * NumberFormatException otherwise.
	 */
	public <TQuery> long getNumeric(TQuery query)throws Exception
	{
        String queryJson = mSerializer.toJson(query,query.getClass()).toString();
        String responseData = queryJsonDataWithRetry(queryJson, mMethod, mRetry , mMaxDurationMs);

		return Long.valueOf(responseData);

	}

	/**
	 * With retry 2 and maxDuration 5000, a first failure after 6000 ms is rethrown at once, while
	 * a failure after 1000 ms leads to a second attempt. When every attempt fails within the time
	 * limit, the last exception is wrapped in a new Exception.
	 */
	private String queryJsonDataWithRetry(String data, String method, int retry, int maxDuration) throws Exception
	{
		Exception lastException = null;
		long start = System.currentTimeMillis();
		for (int i = 0; i<retry;i++)
		{
			try
			{
				return queryJsonData(data,method);
			}
			catch (Exception ex)
			{
				lastException = ex;
				if (i>=retry)
				{
					throw ex;
				}
				// Elapsed time is measured from before the first attempt, not from the start of
				// the current one.
				long duration = System.currentTimeMillis()-start;
				if (maxDuration>0 && duration >maxDuration)
				{
					throw ex;
				}

			}
		}
		// Also reached with no request made at all when retry is below 1; in that case
		// lastException is still null.
		throw new Exception ("Post failed! " + lastException);
	}

	private String queryJsonData(String data, String method)throws Exception
	{
		 HttpConnection c = null;
		 OutputStream os = null;
		 DataInputStream is = null;
		 String url = mEndPointUrl.getValue();
		 try
		 {
			 // The third argument asks Connector to raise timeout exceptions instead of blocking
			 // without end.
			 c = (HttpConnection)Connector.open( url, Connector.READ_WRITE, true );
			 c.setRequestMethod(method);
			 c.setRequestProperty("Content-Type", "application/json");
             if (data!=null && data.length()>0)
             {
                 os = c.openOutputStream();
                 os.write(data.getBytes("UTF-8"));
             }
             // getResponseCode completes the exchange; any code other than 200, including other
             // 2xx codes, counts as a failure and may be retried.
             int rc = c.getResponseCode();
			 if (rc!=200)
            {
				// The error body is read with the no-throw helper, so a failed read still leaves
				// the status code in the message.
				throw new IOException(  "HTTP response code: " + rc + "\n" + getResponseDataAsStringNoThrow(c) );
            }

			return getResponseDataAsString(c);

		 }
		 finally
		 {
			 // Each close is wrapped on its own, so a failing close neither skips the others nor
			 // hides the result or the original exception.
			 try{if (os!=null) os.close();} catch (Exception ex){}
			 try{if (is!=null) is.close();} catch (Exception ex){}
			 try{if (c!=null) c.close();} catch (Exception ex){}
		 }
	}

    /**
     * Buffers the entire body in memory, decodes it as UTF-8 and always closes the stream.
     */
    private static String getResponseDataAsString (HttpConnection c)throws Exception
    {
        InputStream is = c.openDataInputStream();
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            FileIo.copyStreamContent(is,bos);
            return new String(bos.toByteArray(), "UTF-8");
        }
        finally
        {
            try{is.close();} catch (Exception ex){}
        }

    }
    /**
     * Returns "" when reading fails, for use in error messages only.
     */
    private static String getResponseDataAsStringNoThrow (HttpConnection c)
    {
        try
        {
            return  getResponseDataAsString(c);
        }
        catch (Exception ex)
        {
        }
        return "";

    }


}
