/*
 * Represents a track point with coordinate, a timestamp in seconds, heart rate, optional meta info
 * and cached screen pixel coordinates. It has two serial forms: a binary stream form with
 * fixed-point coordinates whose top bits flag optional fields, and a text form
 * "(lat,lon[,alt[,time[,heartRate]]])[;meta;...]" read by the string constructor and written by
 * toStringFormat. Command points carry single-item "#CMD" meta info. Special timestamp values mark
 * airway and non-storable points.
 */
package shared.onyx.track;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import shared.onyx.langjava.StringTable;
import shared.onyx.location.Coordinate;
import shared.onyx.util.MathUtil;
import shared.onyx.util.StringHelper;

public class TrackPoint extends Coordinate {
	
	/**
	 * Scales degrees to a fixed-point int, e.g. 48.2 degrees becomes 241,000,000.
	 */
	private final static int FIX_COMMA_DIVIDER = 5000000;
	/**
	 * In the stream form, the top bit of latitude means meta info follows, and the top bit of
	 * longitude means altitude and timestamp follow.
	 */
	private final static int MSB_MASK  = 0x80000000;
	private final static int MSB_NOT_MASK  = 0x7FFFFFFF;
	
	public static final String TrackStartText = "Track-Start";
	public static final String TrackEndText = "Track-Ende";
	
	public static final String CMD_CLIP = "#CMDClip";
	public static final String CMD_NEW_SEGMENT = "#CMDNewSegment";


	/**
	 * Holds seconds since the epoch. It is also overwritten by the AIRWAY and NOT_STOREABLE
	 * markers.
	 */
	public long mTimeStamp = 0;
	public TrackPointMetaInfo mMetaInfo = null;
	public int mHeartRate = 0;
	
	/**
	 * Stays -1 until setPixelXYPos assigns screen coordinates.
	 */
	public int mPixelPosX = -1;
	public int mPixelPosY = -1;
	
	public int mTrackAltLength;
	
	public TrackPoint(DataInputStream dis) throws Exception {
		super(0,0,-1);
		fromStream(dis);
	}

	public TrackPoint() {
		super(0,0,-1);
	}
	
	public TrackPoint(Coordinate coordinate_pt, String meta_info_str, String basepath) {
		// Stamps the current time in seconds, but then takes the source's timestamp if the source
		// is itself a TrackPoint.
		this(coordinate_pt, meta_info_str, basepath, System.currentTimeMillis()/1000);
		if (coordinate_pt instanceof TrackPoint) {
			TrackPoint tp = (TrackPoint)coordinate_pt;
			mTimeStamp = tp.mTimeStamp;
		}
	}
	
	
	public TrackPoint(Coordinate coordinate_pt, String meta_info_str, String basepath, long time) {
		super(0,0,-1);
		transferValues(coordinate_pt);
		mTimeStamp = time;
		setMetaInfoString(meta_info_str);
		if (mMetaInfo != null) {
			mMetaInfo.mTrackPath = basepath;
		}	
	}
	
	public void setMetaInfoString(String meta_info_str) {
		// A null string leaves any existing meta info in place. Otherwise every ';'-separated
		// piece becomes an item.
		if (meta_info_str != null) {
			String[] parts = StringHelper.split(meta_info_str, ';', StringHelper.NO_LIMIT);
			mMetaInfo = TrackPointMetaInfo.create(parts,0);
		}	
	}
	
	/**
	 * Scratch array of five entries shared by every call of the string constructor. The code
	 * treats the split result plus one as the number of pieces filled.
	 */
	private static String[] parts = new String[5];
	/**
	 * Parses text such as "(48.2,16.3,180,1000)": latitude and longitude are required, while
	 * altitude, timestamp in seconds and heart rate are optional. Meta items may follow after ';'.
	 */
	public TrackPoint(String str, String basepath) {
		super(true);
		if (str==null) {
			throw new IllegalArgumentException(StringTable.mError_0101);
		}
		int size = StringHelper.split(str, ';',parts) + 1;
		if (parts.length < 1) {
			throw new IllegalArgumentException(
								StringHelper.replaceVariables(StringTable.mError_0102, new String[]{str}));
		}
		String loc = StringHelper.removeBrackets(parts[0]);
		if (size > 1) {
			// Meta info is built from pieces 1 onward before the second split reuses the same
			// scratch array and overwrites them.
			mMetaInfo = TrackPointMetaInfo.create(parts, size, 1);
			if (mMetaInfo != null) {
				mMetaInfo.mTrackPath = basepath;
			}
		}
		
		size = StringHelper.split(loc, ',',parts) + 1;
		// Two to five numeric values are accepted; anything else throws.
		if (size < 2 || size > 5) {
			throw new IllegalArgumentException(
					StringHelper.replaceVariables(StringTable.mError_0103, new String[]{parts[0]}));

		}
		
		setLatitude(MathUtil.parseDouble(parts[0])); 
		setLongitude(MathUtil.parseDouble(parts[1])); 
		
		setAltitude(-1); //Invalid altitude
		if (size > 2) {
			setAltitude(MathUtil.parseFloat(parts[2]));
		}
		if (size > 3) {
			mTimeStamp = Long.parseLong(parts[3]);
		}
		if (size > 4) {
			mHeartRate = Integer.parseInt(parts[4]);
		}
	}

	public static TrackPoint createCommandItem(String cmd) {
		TrackPoint tp = new TrackPoint();
		tp.mMetaInfo = TrackPointMetaInfo.createCommandMetaInfo(cmd);
		return tp;
	}
	
	public static TrackPoint createCommandItem(TrackPoint tp, String cmd) {
		TrackPoint tp2 = new TrackPoint(tp, null, null);
		tp2.mMetaInfo = TrackPointMetaInfo.createCommandMetaInfo(cmd);
		return tp2;
	}

	/**
	 * Reads the layout written by toStream in the same order: the latitude and longitude ints,
	 * then altitude and timestamp if the longitude flag is set, then the meta info string if the
	 * latitude flag is set.
	 */
	private void fromStream(DataInputStream dis) throws Exception {
		
		int lat = dis.readInt();
		int lon = dis.readInt();
		int alt = -1;
		boolean withAlt = ((lon & MSB_MASK) != 0);
		if (withAlt) {
			alt = dis.readShort();
			//Read time stamp (every trackpoint with altitude)
			mTimeStamp = dis.readInt();
			lon &= MSB_NOT_MASK; 
		}
		boolean withText  = ((lat & MSB_MASK) != 0);
		if (withText) {
			mMetaInfo = TrackPointMetaInfo.create(dis);
			lat &= MSB_NOT_MASK; 
		}
		
		// The shift pair copies bit 30 into the cleared flag bit, which restores negative values.
		// For example, -1 degree is stored as 0x7FB3B4C0 and comes back as -5,000,000. Values
		// within about ±214 degrees fit.
		setLatitude(((lat << 1) >> 1)/((double)FIX_COMMA_DIVIDER)); 
		setLongitude(((lon << 1) >> 1)/((double)FIX_COMMA_DIVIDER)); 
		setAltitude(alt);
	}
	
	public void toStream(DataOutputStream dout) throws Exception {
		int lat = (int) (getLatitude()*FIX_COMMA_DIVIDER);
		int lon = (int) (getLongitude()*FIX_COMMA_DIVIDER);
		// Altitude is truncated to a short. A negative altitude, including the -1 meaning none,
		// writes neither altitude nor timestamp, so the point is read back without a timestamp.
		short alt = (short)(int) getAltitude();
		
		
		lat &= MSB_NOT_MASK;
		lon &= MSB_NOT_MASK;
		if (mMetaInfo != null) {
			lat |= MSB_MASK;
		}
		if (alt >= 0) {
			lon |= MSB_MASK;
		}
		
		dout.writeInt(lat);
		dout.writeInt(lon);
		if (alt >= 0) {
			dout.writeShort(alt);
			//Write time stamp (every trackpoint with altitude)
			dout.writeInt((int)(mTimeStamp));
		}
		
		if (mMetaInfo != null) {
			mMetaInfo.toStream(dout);
		}
	}
	
	public final static int TOSTR_2PTS = 2;
	public final static int TOSTR_3PTS = 3;
	public final static int TOSTR_4PTS = 4;
	
	/**
	 * Produces the text form parsed by the string constructor. Unknown types fall through to the
	 * four-value form, heart rate is appended only when positive, and meta info follows after ';'.
	 */
	public String toStringFormat(int type) {
		StringBuffer ret = new StringBuffer();
		switch (type) {
			case TOSTR_2PTS:
				ret.append("("+getLatitude()+","+getLongitude()+")");
				break;
			case TOSTR_3PTS:
				ret.append("("+getLatitude()+","+getLongitude()+","+getAltitude()+")");
				break;
			default:
			case TOSTR_4PTS:
				ret.append("("+getLatitude()+","+getLongitude()+","+getAltitude()+","+mTimeStamp
								+ (mHeartRate>0 ? ","+Integer.toString(mHeartRate) : "")
								+")");
				break;
		}
		if (mMetaInfo != null) {
			ret.append(";");
			ret.append(mMetaInfo.toString());
		}		
		
		return ret.toString();
	}
	
	public long getTimeStamp() {
		// Converts between seconds and milliseconds. The setter truncates, so 1999 ms is stored as
		// 1 s.
		return mTimeStamp * 1000; //mTimeStamp is in [sec] but methods are in [ms]
	}
	
	public void setTimeStamp(long val) {
		mTimeStamp = val / 1000; //mTimeStamp is in [sec] but methods are in [ms]
	}
	
	public int getHeartRate() {
		return mHeartRate;
	}
	
	public Date getDate() {
		return new Date(mTimeStamp*1000); //mTimeStamp is in [sec] but methods are in [ms]
	}
	
	
	public final static int UNDEF = -1;
	/**
	 * These markers are stored in mTimeStamp by setAirway and setNotStoreable, replacing the real
	 * time.
	 */
	public final static int AIRWAY = -2;
	public final static int NOT_STOREABLE = -3;
	
	
	public TrackPointMetaInfo getMetaInfo() {
		return mMetaInfo;
	}
	
	public int getMetaInfoItemCount() {
		if (mMetaInfo==null) return 0;
		return mMetaInfo.getItemCount();
	}
	
	public String getMetaInfoItem(int nr) {
		if (mMetaInfo==null) return null;
		return mMetaInfo.getItem(nr);
	}
	
	
	public boolean hasMetaInfoDocumentUrl() {
		String item0 = getMetaInfoItem(TrackPointMetaInfo.DocIndex);
		// A document link is item 0 with the prefix "doc=". The URL is the rest of that item after
		// its four characters.
		return item0!=null && item0.startsWith("doc=");
	}
	
	public String getMetaInfoDocumentUrl() {
		String item0 = getMetaInfoItem(TrackPointMetaInfo.DocIndex);
		if (item0!=null && item0.startsWith("doc=")) {
			return item0.substring(4);
		}
		return null;
	}	

	public String getMetaInfoText() {
		String item0 = getMetaInfoItem(TrackPointMetaInfo.DocIndex);
		// When item 0 is a document link, the text is the title item or the default info text.
		// Otherwise it is item 0 itself.
		if (item0!=null && item0.startsWith("doc=")) {
			String item1 = getMetaInfoItem(TrackPointMetaInfo.TitleIndex);
			return item1!=null ? item1 :
						StringTable.mTrack_InfoText;
		}
		return item0;
	}	
		
	public boolean hasMetaInfo() {
		return mMetaInfo != null;	
	}
	
	public boolean hasMetaInfoNotTemp() {
		return mMetaInfo != null && (mMetaInfo.mFlags & TrackPointMetaInfo.FlagTempMetaData)==0;
	}

	public boolean hasMetaInfoNoCommand() {
		return mMetaInfo != null && (mMetaInfo.mFlags & TrackPointMetaInfo.FlagCommand)==0;
	}
	
	public boolean hasMetaInfo(int meta_info_type_flags) {
		return mMetaInfo != null ?  (mMetaInfo.mFlags&meta_info_type_flags)!=0 : false;
	}
	
	public boolean isNewSegmentSeparator() {
		// Any command meta info counts, including CMD_CLIP and not only CMD_NEW_SEGMENT.
		return hasMetaInfo(TrackPointMetaInfo.FlagCommand);
	}

	public void setCoordinatesAndTime(TrackPoint src) {
		transferValues(src);
		mTimeStamp = src.mTimeStamp;
	}
	
	public boolean isAirWay() {
		return (mTimeStamp == AIRWAY);
	}
	
	public void setAirway(boolean a) {
		// Passing false does not clear an existing marker.
		if (a) mTimeStamp = AIRWAY;
	}
	
	public boolean isNotStoreable() {
		return (mTimeStamp == NOT_STOREABLE);
	}
	
	public void setNotStoreable(boolean s) {
		if (s) mTimeStamp = NOT_STOREABLE;
	}

	public void setMetaInfo(TrackPointMetaInfo meta_info) {
		mMetaInfo = meta_info;
	}
	
	public void setPixelXYPos(int x, int y) {
		mPixelPosX = x;
		mPixelPosY = y;   
	}

	public int calcDis(TrackPoint tp_to) {
		// Measures distance in screen pixels from setPixelXYPos, not on the ground.
		return MathUtil.calcDis(mPixelPosX, mPixelPosY, tp_to.mPixelPosX, tp_to.mPixelPosY); 
	}
	
	public String toString() {
		return super.toString() + " x= "+mPixelPosX + " y= "+mPixelPosY;
	}
	
}
