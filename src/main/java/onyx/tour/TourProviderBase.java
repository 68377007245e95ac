/*
 * Shared base for tour sources. The static create factory picks a subclass, which parses some
 * source and hands each finished TourDetailed to onTourFound; that method saves it through the
 * storage given to setStorage. Filter flags from setFilter and the name index built by
 * setExistingTouren decide whether an already known tour is skipped, so both must be set before
 * parsing for that check to apply. The remaining static helpers scan HTML fragments as plain
 * strings (cells, rows, tags, entities). They also turn plain tour descriptions into markup with
 * separators, links and highlighted labels.
 */
package onyx.tour;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

import shared.onyx.util.MyHashtable;

public abstract class TourProviderBase implements ITourProvider {
	protected static final int IGNORE_TOUR = -1000;
	
	/**
	 * Target for saveTour; while it is null, onTourFound only logs the tour.
	 */
	private ITourStorage mStorage;
	protected MyHashtable mFilterProperties;
	protected BufferedImage mLogo;
	protected Vector<Tour> mAlleTouren;		// existierende Touren
	/**
	 * The same tours keyed by lower-cased name, rebuilt on every setExistingTouren call and null
	 * when no list was given; with duplicate names the later tour in the vector wins.
	 */
	protected Hashtable<String,Tour> mAlleTourenHash;		// existierende Touren
	/**
	 * Set by setFilter when the filter contains a newonly key; it makes onTourFound skip tours
	 * whose name is already in the index.
	 */
	public boolean NewOnly = false;
	public boolean Simulate = false;
	
	
	public TourProviderBase(String name) throws Exception {
		if (name!=null) {
			// The name is a resource under /images on the classpath; a null name leaves mLogo
			// null.
			URL url = getClass().getResource("/images/" + name);
			mLogo = ImageIO.read(url);
		}
	}

	
	/**
	 * Alle existierende Touren setzen
	 */
	public void setExistingTouren(Vector<Tour> touren) {
		mAlleTouren = touren;
		
		// hashtable anlegen
		mAlleTourenHash = null;
		if (mAlleTouren!=null) {
			mAlleTourenHash = new Hashtable<String,Tour>();
			for(Tour t:mAlleTouren) {
				String lowerName = t.mName.toLowerCase();
				mAlleTourenHash.put(lowerName, t);
			}
		}
	}
	
	protected Tour findExistingTourByName(String nameE) {
		// Lower-cased to match the keys built in setExistingTouren, so the lookup ignores case; it
		// returns null until a list has been set.
		String name = nameE.toLowerCase();
		if (mAlleTourenHash==null) return null;
		
		return mAlleTourenHash.get(name);
	}
	
	
	@Override
	public void setFilter(String filter) {
		if (filter!=null) {
			mFilterProperties = new MyHashtable(filter);
			// Only whether the keys exist counts, not their values; a null filter keeps both flags
			// as they were and installs an empty table.
			NewOnly = mFilterProperties.get("newonly")!=null;
			Simulate = mFilterProperties.get("simulate")!=null;
		}
		else {
			mFilterProperties = new MyHashtable();  // kein Filter wurde gestzt
		}
	}

	@Override
	public void setStorage(ITourStorage storage) {
		mStorage = storage;
	}
	
	
	@Override
	public void onTourFound(TourDetailed tour) {
		System.out.println("onTourFound: " + tour);
		// Tours already known by name, ignoring case, are dropped only in new-only mode; otherwise
		// every found tour goes to storage again.
		if (NewOnly && findExistingTourByName(tour.mName) != null) return; // already stored
		
		if (mStorage!=null) {
			try { 
				System.out.println("onTourFound2: " + tour);
				mStorage.saveTour(tour);
			}
			catch(Exception e) {
				System.out.println("ERROR: " +e);
				e.printStackTrace();
			}
		}
	}


	/**
	 * Maps a two-letter source code to its provider; codes are compared case-sensitively and any
	 * other value throws.
	 */
	public static ITourProvider create(String quelltype) throws Exception {
		if (quelltype.equals("GC")) return new TourProviderGeocoaching();
		if (quelltype.equals("FI")) return new TourProviderFile();
		if (quelltype.equals("AT")) return new TourProviderAlpintouren();
		if (quelltype.equals("GT")) return new TourProviderGpsTours();
		throw new Exception("Unbekannte Quelle: " + quelltype);
	}
	
	
	public static String replaceSpecialHtmlChars(String text) {
		// Only the listed named entities are replaced, each by a fixed string; numeric entities
		// and other names pass through unchanged.
		text = text.replace("&uuml;","\u00c3\u00bc");
		text = text.replace("&Uuml;","\u00c3\u0153");
		text = text.replace("&ouml;","\u00c3\u00b6");
		text = text.replace("&Ouml;","\u00c3\u2013");
		text = text.replace("&auml;","\u00c3\u00a4");
		text = text.replace("&Auml;","\u00c3\u201e");
		text = text.replace("&szlig;","\u00c3\u0178");
		text = text.replace("&quot;","\"");
		text = text.replace("&euro;","EUR");
		text = text.replace("&nbsp;"," ");
		return text;
	}
	
	public static String padIdLeft(String id, int len) {
		// Left-pads with zeros by taking the last len characters of eight zeros plus the id, e.g.
		// id 42 with len 5: 0000000042 gives 00042. An id at least len long is returned as is.
		if (id.length()>=len) return id;
		
		final String tmp = "00000000"+id;
		final int l = tmp.length();
		
		return tmp.substring(l-len, l);		
	}
	

	public static String extractValue(String text, String startname) {
		// Finds startname, then returns the text between the next <td> and its </td>; the +4 skips
		// the <td> tag itself.
		final int s = text.indexOf(startname);
		final int p1 = text.indexOf("<td>",s);
		final int p2 = text.indexOf("</td>",p1);
		return text.substring(p1+4, p2);
	}
	
	public static int extractValueInt(String text, String startname) {
		String vals = extractValue(text,startname);
		// Keeps only the text before the first space, so a cell like 1200 m yields 1200; a
		// non-numeric start makes parseInt throw.
		final int pos = vals.indexOf(' ');
		if (pos>=0)
			vals = vals.substring(0,pos);
		return Integer.parseInt(vals);
	}
	
	
	public static int extractValueTime(String text, String startname) {
		String vals = extractValue(text,startname);
		final int pos = vals.indexOf(' ');
		// Converts a cell like 2:30 h to minutes by splitting the first word on colons: 2*60+30 =
		// 150. A cell with no space returns 0, and a first word without a colon, such as 3 h, also
		// gives 0.
		if (pos>=0) {			
			vals  = vals.substring(0,pos);			
			String[] parts = vals.split(":");
			
			int hh = 0;
			int mm = 0;
			
			if (parts.length>1) hh = Integer.parseInt(parts[0]);
			if (parts.length>=2) {
				if (parts[1].trim().length()>0) {
					mm = Integer.parseInt(parts[1]);
				}
			}
			
			return (hh*60) + mm;
		}
		return 0;
	}
	
	
	public static int leichtMittelSchwer2Int(String text) {
		if (text.equalsIgnoreCase("leicht")) return 0;
		if (text.equalsIgnoreCase("mittel")) return 1;
		if (text.equalsIgnoreCase("schwer")) return 2;
		return -1;
	}
	
	
	/**
	 * Returns the index of the n-th occurrence counting from 1, or -1 if there are fewer. Each
	 * later search starts just past the previous hit, e.g. <td in a<td>b<td> with n 2: first hit
	 * 1, next search from 4, result 6. An n of 0 returns 0.
	 */
	public static int indexOfEx(String text, String searchStr, int n) {
		int pos = 0;
		for(int i=0;i<n;i++) {
			if (i>0) // nach 1. Durchlauf muss pos weitergeschoben werden
				pos += searchStr.length();			
			pos = text.indexOf(searchStr,pos);
			if (pos<0) return -1;
		}
		return pos;
	}

	
	public static String getNodeValue(String value, int nr, String nodeName) {
		int pos = indexOfEx(value,"<"+nodeName,nr);
		if (pos<0) return null;
		
		// The closing > of the opening tag is searched from two characters in, so attributes in
		// the tag are skipped; the returned text runs up to the first closing tag of that name
		// after it.
		int pos2 = value.indexOf(">",pos+2);
		if (pos2<0) return null;
		
		int pos3 = value.indexOf("</"+nodeName+">",pos2+1);
		if (pos3<0) return null;
		
		return value.substring(pos2+1, pos3);
	}
	
	/**
	 * nr counts rows from 1 through indexOfEx; getCellValue below does the same for td cells.
	 */
	public static String getRowValue(String value, int nr) {
		return getNodeValue(value,nr,"tr");
	}
		
	public static String getCellValue(String value, int nr) {
		return getNodeValue(value,nr,"td");
	}
	
	public static String replaceHtmlTags(String text) {
		// Paragraph and line-break tags become spaces first so the words on either side stay
		// apart. Then every character from a < through the next > is dropped, e.g. <b>Hi</b> gives
		// Hi. A < with no later > drops the rest of the text.
		text = text.replace("<p>"," ");
		text = text.replace("</p>", " ");
	    text = text.replace("<br>", " ");
		
		StringBuffer sb = new StringBuffer();
		int len = text.length();
		boolean skipchars = false;
		for(int i=0;i<len;i++) {
			char ch = text.charAt(i);
			if (ch=='<') {
				skipchars = true;			
			}
			else if (ch=='>') {
				skipchars = false;
			}			
			else if (skipchars==false) sb.append(ch);			
		}
		
		return sb.toString();
	}
	
	public static String encodeUrl(String url) {
		// Only spaces are escaped; every other character is left as it is.
		return url.replace(" ", "%20");
	}
	
	public static String getFolderTour(String id) throws Exception {
		// Both folder helpers delegate to DirectoryHelper and differ only in the numeric arguments
		// passed.
		return DirectoryHelper.getFolderName(id,2,2);
	}
	
	public static String getFolderPoi(String id) throws Exception {
		return DirectoryHelper.getFolderName(id,4,12);
	}
	
	
	
	
	
	
	/**
	 * Scans from one step past pos in direction dir (+1 or -1) for ch, staying strictly between
	 * the first and last index. It returns 0 when nothing is found, which the caller treats as the
	 * start of the string.
	 */
	private static int findChar(String str, char ch, int pos, int dir) {
		final int len = str.length();
		pos+=dir;
		for( ;pos<(len-1)&&pos>0;pos+=dir) {
			if (str.charAt(pos)==ch)
				return pos;
		}
		return 0;
	}
	
	
	
	
	private static String replaceUrls(String line) {		
		StringBuffer sb = new StringBuffer();
		
		final int http_pos = line.indexOf("http://");
		if (http_pos>=0) {			
			final int http_pos_end = line.indexOf(" ",http_pos);
			
			String part1 = "";
			String url = "";
			String part2 = "";
			
			if (http_pos_end>0) {
				part1 = line.substring(0,http_pos);
				url = line.substring(http_pos,http_pos_end);
				part2 = line.substring(http_pos_end);
			}
			else {
				part1 = line.substring(0,http_pos);
				url = line.substring(http_pos);
			}
				
			sb.append(part1);
			sb.append("<a href=");
			sb.append(url);
			sb.append(">");
			sb.append(url);
			sb.append("</a>");
			sb.append(part2);
			line = sb.toString();
		}
		
		return line;
	}
	
	private static String replaceDoppelpunktvalues(String line) {		
		StringBuffer sb = new StringBuffer();
		
		final int dp_pos = line.indexOf(":");
		final int a_pos = line.indexOf("<a href=");
		// A colon after an inserted anchor is ignored, so the colon of http: is not taken as a
		// label. The word before the first colon, back to the previous space, is wrapped in a
		// colour font tag: Die Länge: 5 keeps Die, puts the tag around Länge:, then appends the
		// rest. With no earlier space, findChar yields 0 and the whole prefix becomes the label.
		if (dp_pos>=0 && (a_pos<0 || dp_pos<a_pos)) {
			final int dp_pos2 = findChar(line,' ',dp_pos,-1);
			
			if (dp_pos2>=0) {
				String part1 = line.substring(0,dp_pos2);
				String val = line.substring(dp_pos2,dp_pos+1);
				String part2 = line.substring(dp_pos+1);
				
				if (part1.length()>0) {
					sb.append(part1);
					sb.append(" ");
				}
				
				sb.append("<font color=#0686FF>");
				sb.append(val.trim());
				sb.append("</font>");
				sb.append(part2);
				
				line = sb.toString();
			}
		}
		
		return line;
	}
	
	
	public static String formatDescription(String text) throws Exception {
		try {
			StringBuffer sb = new StringBuffer();
	
			// Lines are trimmed; a line of one to five dashes becomes a separator and highlights
			// only the next non-separator line.
			String[] lines = text.split("\\n");
			boolean nextHighlighted = false;
			for(int i=0;i<lines.length;i++) {
				String line = lines[i].trim();
	
				if (line.equals("-")||line.equals("--")||line.equals("---")||line.equals("----")||line.equals("-----")) {
					sb.append("<sep size=3>\n");
					nextHighlighted = true;
				}
				else {
					// URLs are replaced first so that replaceDoppelpunktvalues can see the anchor
					// and leave its colon alone.
					line = replaceUrls(line);
					line = replaceDoppelpunktvalues(line);				
					
					if (nextHighlighted) {
						sb.append("<font color=#0686FF>");
						sb.append(line);
						sb.append("</font>");
					}
					else sb.append(line);
						
					sb.append("<br>\n");
					nextHighlighted = false;
				}			
			}
	
			return sb.toString();
		}
		catch(Exception e) {
			// debug
			System.out.println("str: \"" +text + "\"");
			e.printStackTrace();
			throw e;
		}
	}
	
	

}
