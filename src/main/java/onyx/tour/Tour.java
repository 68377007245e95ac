/*
 * A tour record built on TrackItem that adds a source code, a region and a textual property lookup
 * used when filling templates. getProperty turns duration, length, altitude, difficulty and
 * experience into display strings, and toString lists the main fields one per line.
 */
package onyx.tour;

import java.util.Vector;

import shared.onyx.track.tour.TrackItem;

public class Tour extends TrackItem
{
	public final static String QuelleAlpintouren="AT";
	public final static String QuelleGeocoaching="GC";
	public final static String QuelleGpsTours="GT";
	public final static String QuelleFile="FI";
	
	public String mQuelle;
	public String mRegion;
		
	/**
	 * The id is the source code followed by the given id, e.g. ("AT", "123") gives "AT123".
	 */
	public void setIdAndQuelle(String quelle, String id)
	{
		mQuelle=quelle;
		mId=quelle+id;
	}
	
	public Vector<String> mWegBeschaffenheiten=new Vector<String>();
	
	/**
	 * Names are matched ignoring case; unknown names, and the start point when no location is set,
	 * give null so callers can fall back to other sources.
	 */
	public String getProperty(String name)
	{
		if(name.equalsIgnoreCase("title"))
		{
			return mName;
		}
		
		if(name.equalsIgnoreCase("hoehenmeter"))
		{
			return Integer.toString(mAlt);
		}
		else if(name.equalsIgnoreCase("dauer"))
		{
			// Splits minutes into hours and minutes, e.g. 135 gives "2Std 15 Min".
			int std=mDuration/60;
			int min=mDuration % 60;
			
			return ""+std+"Std "+min+" Min";
		}
		else if(name.equalsIgnoreCase("dauerminuten"))
		{
			return Integer.toString(mDuration);
		}
		else if(name.equalsIgnoreCase("schwierigkeit"))
		{
			return int2MarkupBar(mDifficulty);
		}
		else if(name.equalsIgnoreCase("erlebnis"))
		{
			return int2MarkupBar(mExperience);
		}
		else if(name.equalsIgnoreCase("laenge"))
		{
			return Integer.toString(mLength);
		}
		else if(name.equalsIgnoreCase("laengekm"))
		{
			// Truncates rather than rounds: 12345 metres give 12.345, then 1234 hundredths, shown
			// as "12.34".
			double km=(double)mLength/1000.0;
			// auf zwei Nachkommastellen abschneiden
			return ""+(int)(km*100)/100.0;
		}
		else if(name.equalsIgnoreCase("startpunktlat"))
		{
			return mLocation==null ? null : Double.toString(mLocation.getLatitude());
		}
		else if(name.equalsIgnoreCase("startpunktlon"))
		{
			return mLocation==null ? null : Double.toString(mLocation.getLongitude());
		}
		
		return null;
	}
	
	/**
	 * Builds three image tags, marking "on" each position up to and including the value: 0 gives
	 * one on and two off, 2 or more gives three on, and a negative value gives all off.
	 */
	private String int2MarkupBar(int value)
	{
		StringBuilder sb=new StringBuilder();
		for(int i=0;i<3;i++)
		{
			if(i<=value)
			{
				sb.append("<img src=on.png align=txt>");
			}
			else
			{
				sb.append("<img src=off.png align=txt>");
			}
		}		
		
		return sb.toString();
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb=new StringBuilder();
		
		sb.append("Id:              "+mId);
		sb.append("\n");
		
		sb.append("Quelle:          "+mQuelle);
		sb.append("\n");
		
		sb.append("Name:            "+mName);
		sb.append("\n");
		
		sb.append("Kategorie:       "+mType);
		sb.append("\n");
		
		if(mLocation!=null)
		{
			sb.append("Location:        "+mLocation.toString());
			sb.append("\n");
		}
		else
		{
			sb.append("Location:        Not Set (null)");
			sb.append("\n");
		}		
		
		sb.append("DauerM:          "+mDuration);
		sb.append("\n");
		sb.append("LaengeM:         "+mLength);
		sb.append("\n");
		sb.append("HoeheM:          "+mAlt);
		sb.append("\n");
		
		sb.append("Schwierigkeit:   "+mDifficulty);
		sb.append("\n");
		
		sb.append("Erlebniswert     "+mExperience);
		sb.append("\n");
		
		return sb.toString();		
	}
}
