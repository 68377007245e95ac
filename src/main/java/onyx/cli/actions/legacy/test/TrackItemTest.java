/*
 * Checks that TrackItem parses tour attributes out of underscore-separated track names and that
 * Tour.toUrl output parses back to the same values. In names, each +b stands for one space, as
 * three +b pairs turning into three spaces show. The newer name form ends with an id segment
 * before .pk, which becomes mId; the older form stops after the last number and leaves mId null.
 */
package onyx.cli.actions.legacy.test;

import onyx.tour.Tour;
import onyx.tour.TourDetailed;

import org.junit.Assert;
import org.junit.Test;

import shared.onyx.location.Coordinate;
import shared.onyx.track.tour.TrackItem;

public class TrackItemTest {
	
	
	private static final String TestDestFolder = "file:///c:/test";
	
	@Test
	public void FromUrl() throws Exception {
				
		// The position segment must yield roughly 47.685 and 13.104, and both are checked only to
		// within 0.001.
		String url1 = "Hallein+b+b+bWiestal+b+b+bKobernaussen+b+b+bRied_3_2_2_997_89987_200_474106130613_40_"+"GT052657.pk";
		TrackItem trackItem1 = new TrackItem(url1);
		
		Assert.assertEquals("Hallein   Wiestal   Kobernaussen   Ried", trackItem1.mName);
		Assert.assertEquals(997, trackItem1.mAlt);
		Assert.assertEquals(2, trackItem1.mDifficulty);
		Assert.assertEquals(200, trackItem1.mDuration);
		Assert.assertEquals(2, trackItem1.mExperience);
		
		Assert.assertEquals(47.685001373291016, trackItem1.mLocation.getLatitude(), 0.001);
		Assert.assertEquals(13.103611946105957, trackItem1.mLocation.getLongitude(), 0.001);
		Assert.assertEquals("GT052657", trackItem1.mId);		
	}	
	
	@Test
	public void FromUrlOld() throws Exception {
				
		String url1 = "Hallein+b+b+bWiestal+b+b+bKobernaussen+b+b+bRied_3_2_2_997_89987_200_474106130613_40.pk";
		TrackItem trackItem1 = new TrackItem(url1);
		
		Assert.assertEquals("Hallein   Wiestal   Kobernaussen   Ried", trackItem1.mName);
		Assert.assertEquals(997, trackItem1.mAlt);
		Assert.assertEquals(2, trackItem1.mDifficulty);
		Assert.assertEquals(200, trackItem1.mDuration);
		Assert.assertEquals(2, trackItem1.mExperience);
		
		Assert.assertEquals(47.685001373291016, trackItem1.mLocation.getLatitude(), 0.001);
		Assert.assertEquals(13.103611946105957, trackItem1.mLocation.getLongitude(), 0.001);
		Assert.assertEquals(null, trackItem1.mId);		
	}	

	@Test
	public void ToUrlFromUrl() throws Exception {
				
		Tour tour = getTestTour();
		String url = tour.toUrl();
		
		System.out.println("url: " + url);
		
		// The expected string fixes the field order: type 1, difficulty 3, experience 2, altitude
		// 1231, length 14321, duration 231, then the position, with the space in the name written
		// as +b.
		Assert.assertEquals("Meine+bTour_1_3_2_1231_14321_231_473000131348_41", url);
		
		// Parsing back must restore every field, the coordinates only to within 0.0001, so toUrl
		// and the TrackItem parser have to stay in step.
		TrackItem trackitem = new TrackItem(url,"");
		
		Assert.assertEquals(trackitem.mName, tour.mName);
		Assert.assertEquals(trackitem.mType,tour.mType);
		Assert.assertEquals(trackitem.mLocation.getLatitude(),tour.mLocation.getLatitude(),0.0001);
		Assert.assertEquals(trackitem.mLocation.getLongitude(),tour.mLocation.getLongitude(),0.0001);
		Assert.assertEquals(trackitem.mDuration,tour.mDuration);
		Assert.assertEquals(trackitem.mLength,tour.mLength);
		Assert.assertEquals(trackitem.mAlt,tour.mAlt);		
		Assert.assertEquals(trackitem.mExperience,tour.mExperience);
		Assert.assertEquals(trackitem.mDifficulty,tour.mDifficulty);
		Assert.assertEquals(trackitem.mFlags,tour.mFlags);
	}

	/**
	 * All numeric fields differ from each other, so swapping two of them in toUrl or in the parser
	 * changes the url or fails a comparison.
	 */
	private TourDetailed getTestTour() throws Exception {
		TourDetailed tour = new TourDetailed();
		
		tour.mQuelle = "GC";
		tour.mName = "Meine Tour";
		tour.mType = 1;
		tour.mLocation = new Coordinate(47.5, 13.23, 0);
		tour.mDuration = 231;
		tour.mLength = 14321;
		tour.mAlt = 1231;
		tour.mExperience = 2;
		tour.mDifficulty = 3;
		
		tour.mDescription = "Das ist die schöne Beschreibung meiner Testtour super duper, klasse das ist echt was feines.";
		
		tour.setFreeTour(true);
		
		return tour;
	}
	
}
