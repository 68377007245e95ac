/*
 * Reads a feed listing available tours into TourId records, built from each entry's id, link,
 * category, title and updated elements. It then compares them with the ids of the tours passed to
 * the constructor. parse must run before the public vectors are read, since they stay null until
 * then. mIdsToDelete holds known tours missing from the feed, and mIdsToImport holds feed tours
 * not yet known.
 */
package onyx.tour;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class TourProviderGpsToursLister
{
	SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-d'T'HH:mm:ss");

	private Vector<Tour> mAllTourenFromDb;
	public Vector<TourId> mAllIds;	
	public Vector<TourId> mIdsToDelete;
	public Vector<TourId> mIdsToImport;

	public Vector<TourId> mAllIdsInDb;
	
	public TourProviderGpsToursLister(Vector<Tour> allTourenFromDb)
	{
		mAllTourenFromDb = allTourenFromDb;
	}
	
	public void parse(URL url) throws Exception
	{
		InputStream istr = url.openStream();		
		try
		{
			mAllIdsInDb = getAllTourIdsFromDb();
			mAllIds = fill(istr);
			
			mIdsToDelete = calcDifference(mAllIdsInDb, mAllIds);
			mIdsToImport = calcDifference(mAllIds, mAllIdsInDb);
		}
		finally
		{
			istr.close();
		}
	}
	
	private StringBuffer curChars = null;
	private TourId mCurTourId;
	
	/**
	 * Id, the source-prefixed padded number, is the only field used for comparisons. Records built
	 * from the database carry nothing but Id.
	 */
	public static class TourId
	{
		public String Id;
		public String DetailUrl;
		public String Type;
		public String Title;
		public Date  ChangedDate;
		@Override
		public String toString()
		{
			return Id;
		}
	}
	
	private Vector<TourId> fill(InputStream istr) throws Exception
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = factory.newSAXParser();

		final Vector<TourId> result = new Vector<TourId>();
		saxParser.parse(istr, new DefaultHandler()
        {
        	@Override
        	public void startElement(String uri, String localName, String qName, Attributes attributes)
        	{                
        		// The buffer restarts at every opening tag, so each closing tag sees only its own
        		// trailing text.
        		curChars = new StringBuffer();
        		if(qName.equals("entry"))
        		{
        			mCurTourId = new TourId();
        		}
        		else if(mCurTourId!=null)
        		{
        			if(qName.equals("link"))
        			{
        				mCurTourId.DetailUrl = attributes.getValue("href") + "&ses_id=YOUR_SESSION_ID&ses_pwd=YOUR_SESSION_PASSWORD";
        			}
					else if(qName.equals("category"))
					{
						mCurTourId.Type = attributes.getValue("term");
					}
        		}
        	}

        	@Override
        	public void endElement(String uri, String localName, String qName)
        	{
        		try
        		{
        			if(qName.equals("entry"))
        			{
        				if(mCurTourId.Id != null && mCurTourId.DetailUrl != null && mCurTourId.DetailUrl.startsWith("http://") && !isSuppressedCategory(mCurTourId.Type))
        				{
        					result.addElement(mCurTourId);
        				}
        			}
        			else if(mCurTourId != null)
        			{
	        			if(qName.equals("id"))
						{
	        				String id = curChars.toString();
	        				// Takes the segment between the last two dots. For example,
	        				// "a.b.4711.x" becomes "a.b.4711", then "4711", which is stored as
	        				// "GT" plus the number padded to 6. With fewer than two dots Id stays
	        				// null and the entry is dropped.
	        				int lastDot = id.lastIndexOf('.');
	        				if(lastDot >= 0)
	        				{
	        					id = id.substring(0, lastDot);
	        					lastDot = id.lastIndexOf('.');
	        					if(lastDot >= 0)
		        				{
	        						id = id.substring(lastDot + 1);
	        						mCurTourId.Id =  "GT" + TourProviderBase.padIdLeft(id, 6);
		        				}
	        				}
	        				
		        		}
		        		else if(qName.equals("title"))
		        		{
		        			String title = curChars.toString();
		        			// Keeps the text after the first colon. A title with no colon leaves
		        			// Title null.
		        			int idx = title.indexOf(':');
		        			if(idx >= 0)
		        			{
		        				mCurTourId.Title = title.substring(idx + 1).trim();
		        			}
		        		}
		        		else if(qName.equals("updated"))
		        		{
		        			// If parsing the date fails, the exception is logged by the catch
		        			// below and ChangedDate stays null.
		        			mCurTourId.ChangedDate = dateParser.parse(curChars.toString().trim());
		        		}
        			}
        		}
        		catch(Exception e)
        		{
        			System.out.println("ERROR: " + e);
        			e.printStackTrace();
        		}
        	}

			@Override
			public void characters(char[] ch, int start, int length)
			{
				if(curChars==null) curChars = new StringBuffer();
				curChars.append(new String(ch, start, length));
			}
        });
		return result;
	}

	private Vector<TourId> getAllTourIdsFromDb() throws Exception
	{
		Vector<TourId> result = new Vector<TourId>();
		
		Vector<Tour> touren = mAllTourenFromDb;
		if(touren==null) return result;
		
		for(Tour t : touren)
		{
			TourId id = new TourId();
			id.Id = t.mId;
			result.addElement(id);
		}
		return result;
	}
	
	/**
	 * If two records share an Id, the later one wins.
	 */
	private static Hashtable<String, TourId> toHashtable(Vector<TourId> ids)
	{
		Hashtable<String, TourId> result = new Hashtable<String, TourId>();
		for(TourId id:ids)
		{
			result.put(id.Id, id);
		}
		return result;
	}
	
	/**
	 * Returns the entries of ids whose Id is absent from idsToRemove, keeping their order. For
	 * example, ids {A,B,C} with idsToRemove {B} gives {A,C}.
	 */
	public static Vector<TourId> calcDifference(Vector<TourId> ids, Vector<TourId> idsToRemove)
	{
		Vector<TourId> result = new Vector<TourId>();
		
		Hashtable<String, TourId> hash = toHashtable(idsToRemove);
		
		for(TourId id:ids)
		{
			if(hash.get(id.Id) == null)
			{
				result.addElement(id);
			}
		}
		return result;
	}
	/**
	 * A null category counts as allowed.
	 */
	private static boolean isSuppressedCategory(String category)
	{
		if(category == null) return false;
		if(category.equalsIgnoreCase("Motorrad")) return true;
		if(category.equalsIgnoreCase("Boot und Kanu")) return true;
		if(category.equalsIgnoreCase("ATV-Quad")) return true;
		if(category.equalsIgnoreCase("Gleitschirm und Drachen")) return true;
		if(category.equalsIgnoreCase("Langlauf")) return true;
		
		return false;
	}
}
