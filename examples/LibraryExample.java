import java.io.FileInputStream;
import java.io.InputStream;

import shared.onyx.json.JSONObject;
import shared.onyx.json.JsonSerializer;
import shared.onyx.track.Track;
import shared.onyx.track.TrackFormat;
import shared.onyx.track.TrackParameters;
import shared.onyx.track.TrackStatistic;
import shared.onyx.web.dto.PoiSearchDto;

/**
 * A caller of the shared library (shared.onyx.*): loads a GPX file into a Track and prints its
 * statistics, then writes a DTO as JSON with JsonSerializer and reads it back.
 *
 * Run: java -cp target/onyx.tool.jar examples/LibraryExample.java {file.gpx}
 */
public class LibraryExample
{
	public static void main(String[] args) throws Exception
	{
		Track track;
		try (InputStream is = new FileInputStream(args[0]))
		{
			track = new Track(new TrackParameters(false, TrackFormat.FORMAT_GPX, false), is);
		}
		track.loadQualified(true);
		TrackStatistic stat = track.mTrackStatistic;
		System.out.println("points:   " + track.getTrackPoints().size());
		System.out.println("length:   " + stat.getTrackLength() + " m");
		System.out.println("ascent:   " + stat.getTrackAltitude() + " m");
		System.out.println("descent:  " + stat.getTrackAltitudeNegativ() + " m");
		System.out.println("duration: " + stat.getTrackDurationSeconds() + " s");

		PoiSearchDto search = new PoiSearchDto();
		search.searchName = "Hut";
		search.categories = new int[] { 1, 2 };
		JsonSerializer serializer = new JsonSerializer();
		String json = serializer.toJson(search).toString();
		System.out.println("json:     " + json);

		PoiSearchDto back = (PoiSearchDto) serializer.toObject(new JSONObject(json), PoiSearchDto.class);
		System.out.println("read:     " + back);
	}
}
