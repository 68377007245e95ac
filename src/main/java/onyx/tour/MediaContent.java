/*
 * Plain holder for an int MediaType, with two named codes, and a DateiPfad string.
 */
package onyx.tour;

class MediaContent {
    public static final int MediaTypeTrack = 1;
	public static final int MediaTypeImage = 4;
	
	public int MediaType;
	public String DateiPfad;
}
