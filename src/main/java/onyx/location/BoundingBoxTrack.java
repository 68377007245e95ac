/*
 * Holds the BoundingBoxWorld built from a .trk file's track points, computed once in the
 * constructor.
 */
package onyx.location;

public class BoundingBoxTrack {
	private BoundingBoxWorld boundingBoxWorld;

	public BoundingBoxTrack(String trackFile) throws Exception {
		boundingBoxWorld = BoundingBoxWorld.fromTrack(trackFile);
	}

	public BoundingBoxWorld getBoundingBoxWorld() {
		return boundingBoxWorld;
	}

}
