/*
 * Parses an XML search request from a stream and exposes its settings as public fields. The
 * constructor runs a SAX parse with this object as the handler, so the fields are filled by the
 * time it returns. Only attributes on elements named search, in any letter case, are read;
 * attributes it does not recognise are collected in mProperties. Fields the request does not
 * mention keep the defaults shown below.
 */
package onyx.tour;

import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SearchRequest extends DefaultHandler
{    
	   /**
	    * The default of -1000 lies outside any valid latitude or longitude, so it cannot be
	    * mistaken for a position sent in the request.
	    */
	   public  double mSearchLat=-1000.0;
	   public  double mSearchLon=-1000.0;
	   public  int    mDuration=-1;
	   public  int    mTourTypes=0;
	   public  int    mSortMode=0;
	   public  int    mArea=0;
	   public  int    mExcperience=0;
	   public  String mSearchName=null;
	   public  int    mOffset=0;
	   public  int    mLimit=50;
	   public  String mTourId;
	   public  int    mScreentWidth=0;
	   public  int    mScreenHeight=0;
	   /**
	    * Receives every attribute of the search element whose name matches none of the known
	    * names, keyed by attribute name.
	    */
	   public  Hashtable mProperties=new Hashtable();
	   public  boolean mHasNoLicense=false;
	
	   
	   /**
	    * Parsing happens entirely inside the constructor; a malformed document or an unparsable
	    * attribute value makes construction fail with an exception.
	    */
	   public SearchRequest(InputStream istr) throws Exception
	   {		
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Keine DTDs und damit keine externen Entities zulassen
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			SAXParser saxParser = factory.newSAXParser();

			saxParser.parse(istr, this);			
	   }
	
	@Override
	public void startElement(String uri, String localName,String qName, 
            Attributes attributes)	   
	{
		// The element name is compared ignoring case, while attribute names must match exactly; if
		// several search elements appear, later values overwrite earlier ones.
		if(qName.equalsIgnoreCase("search"))
		{
			for(int i=0;i<attributes.getLength();i++)
			{
				String  attr_name=attributes.getQName (i);
				String  attr_value=attributes.getValue (i);
			
				if(attr_name.equals("location"))
				{
					// Expects "lat,lon", e.g. "47.1,11.4"; a value without a comma fails on
					// coords[1].
					String [] coords=attr_value.split(",");
					mSearchLat=Double.valueOf(coords[0]);
					mSearchLon=Double.valueOf(coords[1]);					
				}
				else if(attr_name.equals("name"))
				{
					mSearchName=attr_value;					
				}
				else if(attr_name.equals("duration"))
				{
 					// The given value is multiplied by 60, so "2" stores 120.
 					mDuration=Integer.valueOf(attr_value)*60;					
				}
				else if(attr_name.equals("offset"))
				{
 					mOffset=Integer.valueOf(attr_value);					
				}
				else if(attr_name.equals("limit"))
				{
 					mLimit=Integer.valueOf(attr_value);					
				}
				else if(attr_name.equals("tourId"))
				{
 					mTourId=attr_value;					
				}
				else if(attr_name.equals("type"))
				{
 					mTourTypes=Integer.valueOf(attr_value);					
				}
				else if(attr_name.equals("sort"))
				{
					mSortMode=Integer.valueOf(attr_value);	
				}
				else if(attr_name.equals("area"))
				{
					mArea=Integer.valueOf(attr_value);	
				}
				else if(attr_name.equals("experience"))
				{
					mExcperience=Integer.valueOf(attr_value);	
				}
				else if(attr_name.equals("screenwidth"))
				{
					mScreentWidth=Integer.valueOf(attr_value);	
				}
				else if(attr_name.equals("screenheight"))
				{
					mScreenHeight=Integer.valueOf(attr_value);	
				}				
				else if(attr_name.equals("hasnolicense"))
				{
					// Only the exact string "true" sets the flag; any other value clears it.
					mHasNoLicense=attr_value.equals("true");	
				}				
				else
				{
					mProperties.put(attr_name, attr_value);
				}			
			}
		}
	}
}
