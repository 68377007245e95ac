/*
 * Looks up ground elevation in .hgt tiles of 1201 by 1201 samples, one file per whole degree. init
 * must run first to create the shared instance, otherwise getAltitude returns -1. getAltitudeInt
 * names the tile from the floored coordinates and keeps its bytes cached until a different tile is
 * asked for. It finds valid samples above and below the point in two neighbouring columns,
 * interpolates along latitude in each column, then between the columns along longitude, and
 * rounds.
 */
package onyx.altitude;

import java.io.File;
import java.io.FileInputStream;

public class AltitudeProviderHgt3
{
	private static AltitudeProviderHgt3 mInstance; 
	
	private String mBaseFolder;
	
	public static void init(String basefolder)
	{
		mInstance  = new AltitudeProviderHgt3(basefolder);
	}
	
	public static int getAltitude(double lat, double lon)
	{
		if(mInstance==null)
			return -1;
		return mInstance.getAltitudeInt(lat, lon);
	}
 
	public AltitudeProviderHgt3(String folder)
	{
		mBaseFolder = folder;
	}

	
	/**
	 * Fractional positions are truncated to a row and column. Example: row 2.7 and column 5.3 give
	 * sample 2*1201+5 = 2407, which is bytes 4814 and 4815; bytes 0x01 and 0x2C yield 1*256+44 =
	 * 300.
	 */
	static int extractAltitude(byte[] data, double lat_3seconds, double lon_3seconds) 
	{
		// rows of 1201 big-endian 16 bit samples
		int pos = (int)lat_3seconds * 1201 + (int)lon_3seconds;
		
		int b1 = data[pos*2+0];
		int b2 = data[pos*2+1];

		// Java bytes are signed, so 0xFF reads as -1 and becomes 255.
		if(b1<0) b1 += 256;
		if(b2<0) b2 += 256;
		
		return b2+b1*256;		
	}
	
	/**
	 * Steps from the start by (d_lat, d_lon) until it finds a sample below 9000, and returns that
	 * sample with its truncated row and column in ret. If the walk leaves rows or columns 0..1200,
	 * it returns -1 and ret keeps 999, which the callers test for.
	 */
	static int findAltitude(byte[] data, double lat_3seconds, double lon_3seconds, int d_lat, int d_lon, int [] ret)
	{
		ret[0]= 999;
		ret[1]= 999;

		
		for(;;)
		{
			int alt = extractAltitude(data, lat_3seconds, lon_3seconds);
			
			if(alt<0 || alt>=9000)
			{
				lat_3seconds += d_lat;
				lon_3seconds += d_lon;
								
				if(lat_3seconds<0 || lon_3seconds<0 || lat_3seconds>1200 || lon_3seconds>1200 )
					break;				
			}
			else
			{
				ret[0] = (int)lat_3seconds;
				ret[1] = (int)lon_3seconds;
				return alt;
			}
		}		
		
		return -1;
	}
	
	
	static double interpolate(double x1, double y1, double x2, double y2, double x)
	{		
		double k = (y2 - y1) / (x2 - x1);
		double d = y1 - k*x1;
		return k*x + d;
	}
	
	
	int getAltitudeInt(double lat, double lon)
	{
		String filename = mBaseFolder + "/" + createFileName(lat, lon);
		
		if(mLastFileName == null || !mLastFileName.equals(filename))
		{
			try
			{
				mFileBuffer = file2buffer(filename);
			}
			catch(Exception e)
			{
				// A failed read is cached as null too, so later calls for the same tile return -1
				// without retrying.
				mFileBuffer = null;
			}
			mLastFileName = filename;
		}
		
		if(mFileBuffer==null)
			return -1;
		
		byte[] data = mFileBuffer;
				
		// After negation, rows are counted down from the tile's upper edge: lat 47.25 gives
		// -47.25, fraction 0.75, row 900.
		lat = -1.0*lat;
		double lat_3seconds = (lat - Math.floor(lat)) * 1200.0;
		double lon_3seconds = (lon - Math.floor(lon)) * 1200.0;
				
		int [] tmp = new int[2];
		
		// Brackets the point between the nearest valid samples to the north and south in column
		// floor(lon). The block below repeats this for the next column.
		int alt_lat_start1 = findAltitude(data, lat_3seconds, lon_3seconds, -1, 0, tmp);		
		int lat_start1 = tmp[0];
		int alt_lat_end1 = findAltitude(data, lat_3seconds+1.0, lon_3seconds, 1, 0, tmp);		
    	int lat_end1 = tmp[0];
    	
    	// 10001 marks a column that lacks a sample on one side, and the checks below skip any
    	// value of 10000 or more; if both columns lack one, the result is 0.
    	double alt_intp1 = 10001;    	
    	if(lat_start1!=999 && lat_end1!=999)
    		alt_intp1 = interpolate(lat_start1, alt_lat_start1, lat_end1, alt_lat_end1, lat_3seconds);
    	
		int alt_lat_start2 = findAltitude(data, lat_3seconds, lon_3seconds+1, -1, 0, tmp);		
		int lat_start2 = tmp[0];
		int alt_lat_end2 = findAltitude(data, lat_3seconds+1.0, lon_3seconds+1, 1, 0, tmp);		
    	int lat_end2 = tmp[0];
    	
    	double alt_intp2 = 10001;    	
    	if(lat_start2!=999 && lat_end2!=999)
    		alt_intp2 = interpolate(lat_start2, alt_lat_start2, lat_end2, alt_lat_end2, lat_3seconds);
    	
    	double alt = 0;
    	
    	if(alt_intp1<10000 && alt_intp2<10000)
    	{
    		alt = interpolate((int)lon_3seconds, alt_intp1, (int)lon_3seconds+1, alt_intp2, lon_3seconds);
    	}
    	else if(alt_intp1<10000)
    	{
    		alt = alt_intp1;
    	}
    	else if(alt_intp2<10000)
    	{
    		alt = alt_intp2;
    	}
		return (int)(alt + 0.5);
	}
	
	private static byte[] file2buffer(String file_name) throws Exception
	{
		File f = new File(file_name);
		try(FileInputStream fis = new FileInputStream(f))
		{
			byte[] data = new byte[(int)f.length()];
			
			fis.read(data);
			
			return data;
		}
	}
	
	private static String createFileName(double lat, double lon)
	{
		int ilat = (int)Math.floor(lat);
		int ilon = (int)Math.floor(lon);
		
		// Example: lat -0.25 and lon -73.9 floor to -1 and -74, giving S01W074.hgt.
		return String.format("%1$s%2$02d%3$s%4$03d.hgt", ilat>=0? "N":"S", ilat>=0 ? ilat:-1*ilat,ilon>=0? "E":"W", ilon>=0? ilon:-1*ilon);
	}
	
	private String mLastFileName;
	private byte []mFileBuffer;
}
