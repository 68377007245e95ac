/*
 * Loads named line and fill styles from a properties file into a table keyed by name, and applies
 * global adjustments (alpha override, line width multiplier) to styles that callers pass in. The
 * constructors register a "default" style first and then the file's styles, so a file entry named
 * "default" replaces it. The static throw-helpers look a type up through any
 * IDrawingStyleDefinitions and fall back to its "default" style, throwing when neither supplies
 * the requested part.
 */
package shared.onyx.map.overlay.style;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import shared.onyx.color.ColorEntry;
import shared.onyx.io.FileIo;
import shared.onyx.util.MyHashtable;
import shared.onyx.util.ParameterHash;

public class DrawingStyleDefinitions implements IDrawingStyleDefinitions
{
	private static final String DefaultStyleName             = "default";
	private static final String PropName_LineWidth           = "linewidth";
	private static final String PropName_Color               = "color";

	/**
	 * Keyed by style name; a later addition with the same name replaces the earlier one.
	 */
	private Hashtable<String, IDrawingStyle> mStylesByType;
	/**
	 * Read from the file; 1.0 leaves widths unchanged.
	 */
	private double mLineWithMultiplier = 1.0;
	
	private int mAlphaLineColor = AlphaNotSet;		// If set, the alpha channel of all used line colors is overwritten with this value.
	/**
	 * Same as for line colors, applied to fill colors; AlphaNotSet leaves them unchanged.
	 */
	private int mAlphaFillColor = AlphaNotSet;		
	
	/**
	 * When true, both modify methods return false without touching their argument.
	 */
	private boolean mNoModifier;
	
	public DrawingStyleDefinitions(String file, boolean noModifiers) throws Exception
	{
		this(file, noModifiers, getDefaultLineStyle(), getDefaultFillStyle());
	}
	
	/**
	 * Holds only the built-in default style; no file is read, so no modifiers are set.
	 */
	public DrawingStyleDefinitions() throws Exception
	{
		mStylesByType = new Hashtable<String, IDrawingStyle>();
		addStyle(DefaultStyleName, getDefaultLineStyle(), getDefaultFillStyle());
	}
	
	public DrawingStyleDefinitions(String file, boolean noModifiers, LineStyle defaultLineStyle, FillStyle defaultFillStyle) throws Exception
	{
		mNoModifier = noModifiers;
		
		final MyHashtable props = new MyHashtable();
		// The callback loads the whole stream into props before any style is built.
		new FileIo( file )
		{
			protected void process(InputStream istream, OutputStream outputStream, Object context) throws Exception
			{
				props.load(istream);
			}
		}.process();
		
		mStylesByType = new Hashtable<String, IDrawingStyle>();

		// With both defaults null there is no "default" entry, so the throw-helpers fail for any
		// type the file lacks.
		if (defaultLineStyle!=null || defaultFillStyle!=null)
			addStyle(DefaultStyleName, defaultLineStyle, defaultFillStyle);
		
		fillFromProperties(props);
	}

	public IDrawingStyle getStyleByName(String styleName)
	{
		return mStylesByType.get(styleName);
	}
	
	/**
	 * Changes the given style in place and returns true if either adjustment was applied.
	 */
	public boolean modifyLineStyle(LineStyle lineStyle)
	{
		if (mNoModifier)
			return false;
		
		boolean modified = false;
		
		if (mAlphaLineColor!=AlphaNotSet)
		{
			// Bit offset 24 is the alpha byte of the ARGB value.
			lineStyle.mLineColor = ColorEntry.setColorChannel(lineStyle.mLineColor, 24, mAlphaLineColor);
			modified = true;
		}
		
		if (mLineWithMultiplier!=1.0)
		{
			// Rounds half up for positive widths, e.g. width 3 with multiplier 1.5 gives (int)(4.5
			// + 0.5) = 5.
			lineStyle.mLineWidth = (int)((lineStyle.mLineWidth) * mLineWithMultiplier + 0.5); 
			modified = true;
		}
		
		return modified;
	}

	public boolean modifyFillStyle(FillStyle fillStyle)
	{
		if (mNoModifier)
			return false;
		
		boolean modified = false;
		
		if (mAlphaFillColor!=AlphaNotSet)
		{
			fillStyle.mFillColor = ColorEntry.setColorChannel(fillStyle.mFillColor, 24, mAlphaFillColor);
			modified = true;
		}
		
		return modified;
	}
	
	public static LineStyle getLineStyleThrow(IDrawingStyleDefinitions styles, String type ) throws Exception
	{
		if (styles==null)
			throw new Exception("getLineStyleThrow: styles==null!");
		
		LineStyle lineStyle = null;
		// Falls back to the "default" style when the type is unknown or has no line style, e.g. a
		// type defined with only a fill still gets the default line.
		IDrawingStyle drawingStyle = styles.getStyleByName( type );
		if( drawingStyle!=null )
		{
			lineStyle = drawingStyle.getLineStyle();
		}
		if (lineStyle==null)
		{
			drawingStyle = styles.getStyleByName(  DefaultStyleName);
			if (drawingStyle==null)
				throw new Exception( "#No line style defintion for \""+type+"\" and no \""+DefaultStyleName+"\" style definition either." );
			lineStyle = drawingStyle.getLineStyle();
			if (lineStyle==null)
				throw new Exception( "#No drawing style defintion for \""+type+"\" and no \""+DefaultStyleName+"\" style does not contain a line style either." );
		}

		return lineStyle;
	}

	public static FillStyle getFillStyleThrow(IDrawingStyleDefinitions styles, String type ) throws Exception
	{
		FillStyle fillStyle = null;
		IDrawingStyle drawingStyle = styles.getStyleByName( type );
		if( drawingStyle!=null )
		{
			fillStyle = drawingStyle.getFillStyle();
		}
		if (fillStyle==null)
		{
			// Same fallback as for line styles.
			drawingStyle = styles.getStyleByName(  DefaultStyleName);
			if (drawingStyle==null)
				throw new Exception( "#No fill style defintion for \""+type+"\" and no \""+DefaultStyleName+"\" style definition either." );
			fillStyle = drawingStyle.getFillStyle();
			if (fillStyle==null)
				throw new Exception( "#No drawing style defintion for \""+type+"\" and no \""+DefaultStyleName+"\" style does not contain a line style either." );
		}
		
		return fillStyle;
	
	}
	
	private void fillFromProperties(MyHashtable props) throws Exception
	{
		// Reads style0, style1, ... in order and stops at the first index whose name is missing or
		// blank, so a gap ends the list.
		for (int styleIdx=0;;styleIdx++)
		{
			String styleName = props.getString("style"+styleIdx+".name");
			if (styleName==null || styleName.trim().length()==0)
				break;
			
			LineStyle lineStyle = getLineStylefromString(props.getString("style"+styleIdx+".line"));
			FillStyle fillStyle = getFillStylefromString(props.getString("style"+styleIdx+".fill"));
			
			addStyle(styleName, lineStyle, fillStyle);
		}
		
		// Read after the styles; absent keys keep widths at 1.0 and alpha at AlphaNotSet.
		mLineWithMultiplier = props.getDouble("LineWidthMultiplier",    1.0d);
		mAlphaLineColor     = props.getInt("AlphaLineColor",   AlphaNotSet);
		mAlphaFillColor     = props.getInt("AlphaFillColor",   AlphaNotSet);
	}
	
	public void addStyle(final String styleName, final LineStyle lineStyle, final FillStyle fillStyle)
	{
		// Either part may be null; lookups return them as given.
		IDrawingStyle newStyle = new IDrawingStyle()
		{
			public FillStyle getFillStyle()
			{
				return fillStyle;
			}
			public LineStyle getLineStyle()
			{
				return lineStyle;
			}
		};
		mStylesByType.put( styleName, newStyle);
	}
	
	private static LineStyle getLineStylefromString(String text) throws Exception
	{
		// A missing or empty entry yields null, so the style has no line part.
		if (text==null || text.length()==0)
			return null;
		
		ParameterHash params = new ParameterHash(text);
		
		LineStyle lineStyle = new LineStyle();
		lineStyle.mLineWidth    = params.getIntThrow(PropName_LineWidth);
		lineStyle.mLineColor    = params.getColorValueThrow(PropName_Color);
		return lineStyle;
	}
	
	private static FillStyle getFillStylefromString(String text) throws Exception
	{
		if (text==null || text.length()==0)
			return null;
		
		ParameterHash params = new ParameterHash(text);
		
		FillStyle fillStyle = new FillStyle();
		fillStyle.mFillColor    = params.getColorValueThrow(PropName_Color);
		return fillStyle;
	}

	private static FillStyle getDefaultFillStyle()
	{
		FillStyle ret = new FillStyle();
		ret.mFillColor = 0xaa505080;
		return ret;
	}
	
	private static LineStyle getDefaultLineStyle()
	{
		LineStyle ret = new LineStyle();
		ret.mLineColor = 0xddff0000;
		ret.mLineWidth = 3;
		return ret;
	}
}
