package shared.onyx.track.navigation;

/**
 * Modify synthetic distance of track point positions depending on some constraints (e.g. track point index changes backwards,  distance on track is too far)
 */
public class PenaltyConfig {
	
	/** in meters */
	private static final double PENALTY_BACKWARDS = 22;	
	private static final double PENALTY_JUMP = 18;				
	private static final double PENALTY_BOTH = 14;
	
	/**
	 * The values are in meters and must be scaled with scaleAndAdaptPenaltyConfig to match degree
	 * distances.
	 */
	public static PenaltyConfig All = new PenaltyConfig(PENALTY_BACKWARDS, PENALTY_JUMP, PENALTY_BOTH);
	/**
	 * A backward move alone costs nothing here, but a backward jump still adds penaltyBoth.
	 */
	public static PenaltyConfig NoBackward = new PenaltyConfig(0, PENALTY_JUMP, PENALTY_BOTH);     
	
	private double penaltyBackwards;
	private double penaltyJump;
	private double penaltyBoth;
	/** only set when adapted */
	private double distanceForJumpM;
	
	
	private PenaltyConfig (double penaltyBackwards, double penaltyJump, double penaltyBoth){
		this.penaltyBackwards = penaltyBackwards;
		this.penaltyJump = penaltyJump;
		this.penaltyBoth = penaltyBoth;
	}
	
	/**
	 * @return the distanceForJumpM
	 */
	public final double getDistanceForJumpM() {
		// This is 0 on All and NoBackward. Unadapted, any nonzero distance along the track counts
		// as a jump.
		return distanceForJumpM;
	}

	
	/**
	 * Returns a new config and leaves this one unchanged. Only the penalties are scaled;
	 * distanceForJump is stored as given.
	 */
	public PenaltyConfig scaleAndAdaptPenaltyConfig(double scaleFactor, double distanceForJump) {
		PenaltyConfig ret = new PenaltyConfig(penaltyBackwards * scaleFactor, penaltyJump * scaleFactor, penaltyBoth * scaleFactor);
		ret.distanceForJumpM = distanceForJump;
		return ret;
	}
	
	/**
	 * 
	 * @param input
	 * @param isBackwards
	 * @param isJump
	 * @return input with penalties
	 */
	public final double applyPenalty(double input, boolean isBackwards, boolean isJump) {
    	double ret = input; 
    	// Only one penalty applies. A backward jump adds penaltyBoth (14 m), which is less than
    	// either single penalty.
    	if( isJump && isBackwards){                                       
			ret += penaltyBoth;
		}
		else if(isBackwards) {	
			ret += penaltyBackwards;
		}
		else if (isJump){	
			ret += penaltyJump;
		}
    	return ret;
    }
}
