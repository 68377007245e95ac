/*
 * Parses an ini-style overlay file completely in the constructor, then serves the resulting
 * overlays one at a time through readNext. The "Overlay" section gives the symbol count.
 * createFromSection turns each "Symbol N" section into a text, line, polygon, rectangle or ellipse
 * overlay. Coordinates pass through the optional coordinate converter, and colour indices 1 to 9
 * are resolved by style name against combined definitions that list the caller's styles ahead of a
 * built-in palette. Unexpected line or area kinds are tallied in Errors instead of aborting the
 * load.
 */
package shared.onyx.map.overlay.importexport;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;

import shared.onyx.location.Coordinate;
import shared.onyx.location.ICoordinateConverter;
import shared.onyx.location.OverlayCoordinate;
import shared.onyx.log.OnyxLogger;
import shared.onyx.map.overlay.AOverlay;
import shared.onyx.map.overlay.EllipseOverlay;
import shared.onyx.map.overlay.LineOverlay;
import shared.onyx.map.overlay.PolygonOverlay;
import shared.onyx.map.overlay.RectangleOverlay;
import shared.onyx.map.overlay.TextOverlay;
import shared.onyx.map.overlay.style.DrawingStyleDefinitions;
import shared.onyx.map.overlay.style.FillStyle;
import shared.onyx.map.overlay.style.IDrawingStyle;
import shared.onyx.map.overlay.style.IDrawingStyleDefinitions;
import shared.onyx.map.overlay.style.LineStyle;
import shared.onyx.map.overlay.style.MultiDrawingStyleDefinitions;
import shared.onyx.util.InifileParser;
import shared.onyx.util.VectorNS;

public class OvlLoader extends AOverlayReader implements IOverlayReader {
	
	private static final int OvlType_Unknown = 0;
	private static final int OvlType_Text    = 2;
	private static final int OvlType_Line    = 3;
	private static final int OvlType_Polygon = 4;
	private static final int OvlType_Rectangle = 5;
	private static final int OvlType_Circle = 6;
	private static final int OvlType_Ellipse = 7;
		
	/**
	 * Passed as the useFillStyle flag of convertOvlColorIdToColor, so areas take fill colours
	 * while lines and text take line colours.
	 */
	private static boolean UseFillStyle = true;
	private static boolean UseLineStyle = false;

	private static LineStyle color2LineStyle(int color) {
		LineStyle ret = new LineStyle();
		ret.mLineColor = color;
		ret.mLineWidth = 1;
		return ret;
	}
	
	/**
	 * Maps each error message to the number of times it occurred, so a repeated problem is counted
	 * under one key.
	 */
	public Hashtable Errors = new Hashtable();
	public VectorNS<AOverlay> Overlays;
	private Enumeration<AOverlay> mCurrentEnumeration; 

	private IDrawingStyleDefinitions mStyleDefintions;
	private ICoordinateConverter mCoordinateConverter;

	/**
	 * Throws when the "Overlay" section is missing, or when any "Symbol 1" to "Symbol N" section
	 * is absent, with N taken from "Symbols". Sections of an unsupported type are skipped, so
	 * Overlays can hold fewer than N entries.
	 */
	public OvlLoader(IDrawingStyleDefinitions styles, String ovlFile, ICoordinateConverter coordinateConverter) throws Exception {
		mCoordinateConverter = coordinateConverter;
		mStyleDefintions = new MultiDrawingStyleDefinitions(new IDrawingStyleDefinitions[] { styles, getDefaultStyles() });
		
		Overlays = new VectorNS<AOverlay>();
		
		long start = System.currentTimeMillis();
		InifileParser ini = new InifileParser(ovlFile);
		long dur = System.currentTimeMillis() - start;
		
		start = System.currentTimeMillis();
		InifileParser.IniSection section = ini.getSection("Overlay");
		if(section == null) 
			throw new Exception("Section \"Overlay\" not found!");
		int symbolCount = section.getValueInt("Symbols", 0);
		for(int i = 0; i < symbolCount; ++i) {
			String symbolSectionName = "Symbol " + (i+1);
			InifileParser.IniSection symbolSection = ini.getSection(symbolSectionName);
			if(symbolSection == null) throw new Exception("Symbol section not found \"" + symbolSectionName + "\"!");
			
			AOverlay overlay = createFromSection(symbolSection);
			if(overlay != null) {
				// Name and info both take the section name, e.g. "Symbol 3". mId is set only when
				// the "id" value is non-empty.
				overlay.mName = symbolSectionName;
				String id = symbolSection.getValue("id", null);
				if(id != null && id.length() > 0) {
					overlay.mId = id;
				}
				overlay.mInfo = symbolSectionName;
				Overlays.addElement(overlay);
			}
		}
		dur = System.currentTimeMillis() - start;
	}
	
	/**
	 * Gives each overlay that has no id one built from its position, e.g. position 2 gets "2_"
	 * followed by a random UUID. Existing ids are kept, and the return value is the number of ids
	 * filled in.
	 */
	public static int requestAddIds(VectorNS<AOverlay> overlays)  {
		int cnt = 0;
		for(int i = 0; i < overlays.size(); i++ ) {
			AOverlay ovl = overlays.elementAt(i);
			if(ovl.mId == null || ovl.mId.length() == 0) {
				ovl.mId = createId(i);
				cnt++;
			}
		}
		return cnt;
	}

	public static String createId(int idx) {
		return idx + "_" + UUID.randomUUID().toString();
	} 

	@Override
	public AOverlay readNext() throws Exception {
		if(mCurrentEnumeration == null) {
			mCurrentEnumeration = Overlays.elements();
		}
		if(mCurrentEnumeration.hasMoreElements()) {
			return mCurrentEnumeration.nextElement();
		}
		return null;
	}

	@Override
	public void close() throws Exception {
	}

	/**
	 * Reads up to "Punkte" points from indexed keys "XKoord0"/"YKoord0" onward and stops early
	 * once both keys of an index are absent; if only one is present, the other defaults to 0.0.
	 * The converter takes (lon, lat) and returns them in that order, while Coordinate takes
	 * latitude first.
	 */
	private OverlayCoordinate[] getCoordinates(InifileParser.IniSection section) {
		VectorNS<OverlayCoordinate> ret = new VectorNS<OverlayCoordinate>();
		int points = section.getValueInt("Punkte", 0);
		for(int i = 0; i < points; ++i) {
			if(section.getValue("XKoord" + i, null) == null && section.getValue("YKoord" + i, null) == null) {
				break;
			}
			double lon = section.getValueDouble("XKoord" + i, 0.0);
			double lat = section.getValueDouble("YKoord" + i, 0.0);
	        if(mCoordinateConverter != null) {
	        	double[] convertedCoordinates = mCoordinateConverter.convertCoordinate(lon, lat);
	        	lon = convertedCoordinates[0];
	        	lat = convertedCoordinates[1];
	        }
			ret.addElement(new OverlayCoordinate(new Coordinate(lat, lon, 0.0f)));
		}
		OverlayCoordinate[] retArray = new OverlayCoordinate[ret.size()];
		for(int i = 0; i < retArray.length; ++i) {
			retArray[i] = ret.elementAt(i);
		}
		return retArray;
	}
	
	/**
	 * Single-point variant that reads the unindexed "XKoord"/"YKoord" keys; text, rectangle and
	 * ellipse overlays use it.
	 */
	static OverlayCoordinate[] getCoordinate(InifileParser.IniSection section) {
		double lon = section.getValueDouble("XKoord", 0.0);
		double lat = section.getValueDouble("YKoord", 0.0);
		return new OverlayCoordinate[] { new OverlayCoordinate(new Coordinate(lat, lon, 0.0f)) };
	}
	
	private void doError(String errorInfo) {
		Integer existingCount = (Integer) Errors.get(errorInfo);
		int cnt = (existingCount != null) ? existingCount.intValue(): 0;
		cnt += 1;
		Errors.put(errorInfo, new Integer(cnt));
	}
	
	/**
	 * Width is "Size" minus 100, so the default 103 gives width 3. The colour is resolved before
	 * modifyLineStyle sees the style. Any "Art" other than 1 is recorded in Errors, but the style
	 * is still returned.
	 */
	private LineStyle getLineStyle(InifileParser.IniSection section) throws Exception {
		/* Strichart */
		LineStyle ret = new LineStyle();
		ret.mLineColor = convertOvlColorIdToColor(section.getValueInt("Col", 1), UseLineStyle); /* Color index or true color */
		ret.mLineWidth = (section.getValueInt("Size", 103) - 100);
		mStyleDefintions.modifyLineStyle(ret);
		
		
		int art = section.getValueInt("Art", 1);
		if(art == 1) return ret;
		else this.doError("StrichArt: " + art);
		
		return ret;
	}
	
	/**
	 * An "Area" of 1 means no fill and returns null, and 2 returns the fill style; any other value
	 * is recorded in Errors and the style is still returned.
	 */
	private FillStyle getFillStyle(InifileParser.IniSection section) throws Exception {
		/* Flaechenart */
		FillStyle ret = new FillStyle();
		ret.mFillColor = convertOvlColorIdToColor(section.getValueInt("Col", 1), UseFillStyle); /* Color index or true color*/
		mStyleDefintions.modifyFillStyle(ret);
		
		int art = section.getValueInt("Area", 1);
		if(art == 1) return null;
		else if(art == 2) return ret;
		else this.doError("Art: " + art);
		return ret;
	}
	
	static int count = 0;
	/**
	 * Size and direction are stored offset by 100. The default Size 140 gives text size 40, and a
	 * Size below 100 also falls back to 40. Dir 100 gives angle 0, and Dir 190 gives 90.
	 */
	private TextOverlay createFromSectionText(InifileParser.IniSection section) throws Exception {
		TextOverlay ret = new TextOverlay();
		ret.mPoints = getCoordinate(section);
		ret.mColor = convertOvlColorIdToColor(section.getValueInt("Col", 1), UseLineStyle); /* Color index or true color*/
		ret.mText = section.getValue("Text", "");
		ret.mTextSize = (section.getValueInt("Size", 140) - 100);
		if(ret.mTextSize < 0) ret.mTextSize = 40;
		ret.mAngle = (section.getValueInt("Dir", 100) - 100);
		return ret;
	}
	
	private LineOverlay createFromSectionLine(InifileParser.IniSection section) throws Exception {
		LineOverlay ret = new LineOverlay();
		ret.mPoints = getCoordinates(section);
		ret.mLineStyle = getLineStyle(section);
		return ret;
	}
	
	private PolygonOverlay createFromSectionPolygon(InifileParser.IniSection section) throws Exception {
		PolygonOverlay ret = new PolygonOverlay();
		ret.mPoints = this.getCoordinates(section);
		ret.mLineStyle = this.getLineStyle(section);
		ret.mFillStyle = this.getFillStyle(section);
		return ret;
	}
	
	private RectangleOverlay createFromSectionRectangle(InifileParser.IniSection section) throws Exception {
		RectangleOverlay ret = new RectangleOverlay();
		ret.mPoints = this.getCoordinate(section);
		ret.mLineStyle = this.getLineStyle(section);
		ret.mFillStyle = this.getFillStyle(section);
		ret.mWidth = section.getValueInt("Width", 20);
		ret.mHeight = section.getValueInt("Height", 20);
		return ret;
	}
	
	/**
	 * Width and height default to 20 when the section lacks them.
	 */
	private EllipseOverlay createFromSectionCircle(InifileParser.IniSection section) throws Exception {
		EllipseOverlay ret = new EllipseOverlay();
		ret.mPoints = this.getCoordinate(section);
		ret.mLineStyle = this.getLineStyle(section);
		ret.mFillStyle = this.getFillStyle(section);
		ret.mWidth = section.getValueInt("Width", 20);
		ret.mHeight = section.getValueInt("Height", 20);
		return ret;
	}
	
	/**
	 * Both the circle and the ellipse type build an EllipseOverlay. A missing or unknown "Typ" is
	 * logged and yields null, which the constructor skips.
	 */
	AOverlay createFromSection(InifileParser.IniSection section) throws Exception {
		int type = section.getValueInt("Typ", OvlType_Unknown);
		switch(type) {
		case OvlType_Text:
			return this.createFromSectionText(section);
		case OvlType_Line:
			return this.createFromSectionLine(section);
		case OvlType_Polygon:
			return this.createFromSectionPolygon(section);
		case OvlType_Rectangle:
			return this.createFromSectionRectangle(section);
		case OvlType_Circle:
			return this.createFromSectionCircle(section);
		case OvlType_Ellipse:
			return this.createFromSectionCircle(section);

		default:
			OnyxLogger.error("OvlLoader: Unsupported type \"" + type + "\"!");
			return null;
		}
	}
	
	/**
	 * Values outside 1 to 9 are treated as colours themselves, e.g. 255 is returned unchanged. An
	 * index is looked up as style "Color" plus the index, and an exception is thrown if that style
	 * is missing. With the flag false the result is the line colour, or 0 if there is none. With
	 * the flag true it is the fill colour, else the line colour, else 0.
	 */
	private int convertOvlColorIdToColor(int ovlColorId, boolean useFillStyle) throws Exception {
		if(ovlColorId < 1 || ovlColorId > 9) return ovlColorId;
		
		String styleName = "Color" + ovlColorId;
		IDrawingStyle style = mStyleDefintions.getStyleByName(styleName);
		
		if(style == null) throw new Exception("No drawing style found \"" + styleName + "\"!");
		
		LineStyle lineStyle = style.getLineStyle();
		if(!useFillStyle && lineStyle != null) {
			return lineStyle  .mLineColor;
		}

		FillStyle fillStyle = style.getFillStyle();
		if(useFillStyle && fillStyle != null) {
			return fillStyle  .mFillColor;
		}
		if(lineStyle != null) {
			return lineStyle  .mLineColor;
		}
		return 0;
	}
	
	/**
	 * Built-in entries Color1 to Color9, each a width-1 line style with no fill, so an index
	 * resolved here in fill mode falls back to its line colour.
	 */
	private static DrawingStyleDefinitions getDefaultStyles() throws Exception {
		DrawingStyleDefinitions ret = new DrawingStyleDefinitions();
		ret.addStyle("Color1", color2LineStyle(0xff0000), null);
		ret.addStyle("Color2", color2LineStyle(0x00ff00), null);
		ret.addStyle("Color3", color2LineStyle(0x0000ff), null);
		ret.addStyle("Color4", color2LineStyle(0xffff00), null);
		ret.addStyle("Color5", color2LineStyle(0x000000), null);
		ret.addStyle("Color6", color2LineStyle(0xffffff), null);
		ret.addStyle("Color7", color2LineStyle(0x000000), null);
		ret.addStyle("Color8", color2LineStyle(0xff00ff), null);
		ret.addStyle("Color9", color2LineStyle(0x00ffff), null);
		return ret;
	}
}
