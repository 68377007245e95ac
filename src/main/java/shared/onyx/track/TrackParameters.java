/*
 * Holds mutable options for a track: a speed error of 50 by default, the dynamic flag, the format,
 * the preview flag and point simplification, each with a getter and a setter. Setters return this
 * so they can be chained, e.g. new TrackParameters().setDynamic(true).setSimplifyPoints(true).
 */
package shared.onyx.track;

public class TrackParameters {
	private int speedErr = 50;
	private boolean dynamic = false;
	private TrackFormat format = TrackFormat.FORMAT_STRING;
	private boolean preview = false;
	private boolean simplifyPoints = false;
	
	public TrackParameters(boolean isDynamic, TrackFormat formatType, boolean isPreview) {
		dynamic = isDynamic;
		format = formatType;
		preview = isPreview;
	}
	
	
	
	/**
	 * Equivalent to the three-argument constructor with the defaults. In both constructors
	 * speedErr and simplifyPoints keep their field initializers (50 and false).
	 */
	public TrackParameters() {
		this(false, TrackFormat.FORMAT_STRING, false);
	}



	public int getSpeedErr() {
		return speedErr;
	}
	
	public boolean isDynamic() {
		return dynamic;
	}
	
	public TrackFormat getFormat() {
		return format;
	}

	public boolean isPreview() {
		return preview;
	}



	public TrackParameters setSpeedErr(int speedErr) {
		this.speedErr = speedErr;
		return this;
	}



	public TrackParameters setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
		return this;
	}



	public TrackParameters setFormat(TrackFormat format) {
		this.format = format;
		return this;
	}



	public TrackParameters setPreview(boolean preview) {
		this.preview = preview;
		return this;
	}

	public boolean isSimplifyPoints() {
		return simplifyPoints;
	}

	public TrackParameters setSimplifyPoints(boolean simplifyPoints) {
		this.simplifyPoints = simplifyPoints;
		return this;
	}
	
}
