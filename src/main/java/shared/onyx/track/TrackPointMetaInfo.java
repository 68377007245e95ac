/*
 * Stores a track point's annotation as an array of string items: a document link, title, category
 * number and JSON properties at fixed indices. Single-item info such as "START", "END" or
 * "#CMD..." is flagged as temporary or command. Items are escaped and joined with ';' for the text
 * and UTF stream forms, and decoded again on load. The category getter falls back to the general
 * waypoint category.
 */
package shared.onyx.track;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import shared.onyx.mapobject.importer.OsmCategories;
import shared.onyx.util.StringHelper;

public class TrackPointMetaInfo {
	
	/**
	 * Cache filled by TrackPoi.convertTrackpoint2Poi.
	 */
	public TrackPoi mTrackPoi;
	
	public String[] mParts = null;
	public String mTrackPath;
	
	//MetaInfo elements: indices into the parts array
	public final static int DocIndex = 0;
	public final static int TitleIndex = 1;
	public final static int CategoryIndex = 2;
	public final static int PropertiesIndex = 3; // for custom poi properties

	public final static int FlagTempMetaData = 0x0001;
	public final static int FlagCommand = 0x0002;
	
	public int mFlags = 0;
	
	public TrackPointMetaInfo(String[] parts, int part_offset) {
		this(parts, parts.length, part_offset);
	}
	
	/**
	 * Copies and decodes parts[part_offset..length-1]. With exactly one item, "START" or "END"
	 * sets the temporary flag and a "#CMD" prefix sets the command flag, e.g. {"#CMDClip"} gets
	 * FlagCommand.
	 */
	public TrackPointMetaInfo(String[] parts, int length, int part_offset) {
		mParts = new String[length-part_offset];
		for (int i=part_offset; i<length; i++) {
			mParts[i-part_offset] = decodeString(parts[i]);
		}
		if (mParts.length == 1) {
			if (mParts[0].equals("START") || mParts[0].equals("END")) {
				mFlags |= FlagTempMetaData;
			}
			if (mParts[0].startsWith("#CMD")) {
				mFlags |= FlagCommand;
			}
		}
	}
	
	public TrackPointMetaInfo(String part) {
		this(new String[]{part},0);	
	}
	
	public void setTitle(String title) {
		setItem(TitleIndex, title);
	}

	public void setCategory(int cat) {
		setItem(CategoryIndex, String.valueOf(cat));
	}

	public void setPropertiesAsJsonString(String jsonString) {
		setItem(PropertiesIndex, jsonString);
	}

	public static TrackPointMetaInfo createTempTrackPointMetaInfo(String part) {
		TrackPointMetaInfo ret = new TrackPointMetaInfo(part);
		// Replaces the flags outright, so a "#CMD" part loses its command flag here.
		ret.mFlags = FlagTempMetaData;
		return ret;
	}
	
	/**
	 * Builds "doc;title;category" with nulls written as empty. The category must not be null.
	 */
	public static String composeMetaInfo(String docUrl, String name, OsmCategories.OsmCategory category) {
		StringBuilder sb = new StringBuilder();
		sb.append(encodeString(notNull(docUrl))).append(";"); //DocIndex
		sb.append(encodeString(notNull(name))).append(";"); //TitleIndex
		sb.append(category.getCategory()); //CategoryIndex
		return sb.toString();
	}
	
	private static String notNull(String str) {
		if (str==null) return "";
		return str; 
	}
	
	/**
	 * Escapes ';' as "\x" and newline as "\n" so an item survives the later ';' split, e.g. "a;b"
	 * becomes "a\xb".
	 */
	private static String encodeString(String str) {
		StringBuffer ret = new StringBuffer();
		int limit = str.length();
		for (int i=0; i<limit;i++) {
			char ch =str.charAt(i);
			switch (ch) {
			case ';':
				ret.append("\\x");
				break;
			case '\n':
				ret.append("\\n");
				break;
			default:
				ret.append(ch);
				break;
			}
		}
		
		return ret.toString();
	}

	/**
	 * The loop stops before the last character so each escape can read its follower; if the last
	 * character was not consumed by an escape, it is appended afterwards. For example, "abc"
	 * appends 'c' after the loop, while "ab\x" ends with ';'. Unknown escapes keep both
	 * characters, and an empty string gives "".
	 */
	private static String decodeString(String str) {
		StringBuffer ret = new StringBuffer();
		int limit = str.length()-1;
		int i=0;
		for (; i<limit;i++) {
			char ch0 = str.charAt(i);
			if (ch0 == '\\') {
				char ch = str.charAt(i+1);
				switch (ch) {
				case 'x':
					ret.append(";");
					break;
				case 'n':
					ret.append("\n");
					break;
				default:
					ret.append('\\');
					ret.append(ch);
					break;
				}
				i++;
			}
			else ret.append(ch0);
		}
		if (i == limit) ret.append(str.charAt(limit));
		return ret.toString();
	}

	public int getItemCount() {
		return mParts.length;
	}
	
	public String getItem(int nr) {
		// Indexes past the end return null, so callers can ask for optional items such as
		// properties.
		if (nr >= mParts.length) return null;	
	  return mParts[nr];
	}

	private void setItem(int nr, String val) {
		// Items cannot be added; for example, setTitle on one-item info throws because index 1
		// does not exist.
		if (nr < 0 || nr >= mParts.length) {
			throw new RuntimeException("Item Nr out of bounds "+nr+ " length: "+ mParts.length);
		}
		mParts[nr] = val;
	}
	
	public String getTitle() {
		// With a single item, that item is the title whatever it holds.
		if (mParts.length == 1) {
			return getItem(0); //Backward Compatibility
		}
		return getItem(TitleIndex);
	}
	
	/**
	 * A missing, empty or non-numeric item falls back to the general waypoint category.
	 */
	public int getCategory() {
		String val = getItem(CategoryIndex);
		try {
			if (val != null && val.length()>0) {
				return Integer.valueOf(val);
			}
		} catch (Exception e) {
			//ignore, fallback to general waypoint
		} 
		return OsmCategories.getInstance().GENERAL_WAYPOINT.getCategory();
	}	
	
	public String getPropertiesAsJsonString() {
		return getItem(PropertiesIndex);
	}

	/**
	 * Re-escapes every item and joins them with ';', which is the form split again by
	 * setMetaInfoString and by create(DataInputStream).
	 */
	public String toString() {
		StringBuffer all_parts = new StringBuffer();
		int limit = getItemCount();
		for (int i=0;i<limit; i++) {
			if (i != 0) all_parts.append(";");
			all_parts.append(encodeString(getItem(i)));	
		}		
		return all_parts.toString();
	}
	
	public void toStream(DataOutputStream dout) throws Exception {
		//All in UTF
		dout.writeUTF(toString());
	}

	static TrackPointMetaInfo create(String[] parts, int part_offset) {
		// An offset equal to the array length still creates info, with zero items.
		if (parts==null || parts.length - part_offset < 0) {
			return null;
		}
		return new TrackPointMetaInfo(parts, part_offset);
	}

	static TrackPointMetaInfo create(String[] parts, int length, int part_offset) {
		if (parts==null || (length-part_offset) < 0) {
			return null;
		}
		return new TrackPointMetaInfo(parts, length, part_offset);
	}
	
	static TrackPointMetaInfo create(DataInputStream dis) throws Exception {
		
		//All in UTF
		String values = dis.readUTF();
		// An empty stored string means no meta info and yields null.
		if (values !=null && values.length()>0) {
			String[] parts = StringHelper.split(values, ';',StringHelper.NO_LIMIT);
			return create(parts,0);	
		}
		return null;
	}

	public static TrackPointMetaInfo createCommandMetaInfo(String command) {
		return new TrackPointMetaInfo(command);
	}


}
