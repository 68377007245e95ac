/*
 * Times the sorting of randomly placed tours by their distance to a fixed centre. Fifty vectors of
 * 1000 TourDetailed objects are built first, then only the sorting loop is measured with
 * System.currentTimeMillis and the elapsed milliseconds are printed. No assertion is made.
 */
package onyx.cli.actions.legacy.test;

import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import java.util.Vector;

import onyx.tour.TourDetailed;

import org.junit.Test;

import shared.onyx.location.Coordinate;

public class TourSortTest {

    private static void getRandomTours(Coordinate centerCoordinate, Vector<TourDetailed> touren, int tourencount) {
        TourDetailed t;

        Random random = new Random();

        for (int i = 0; i < tourencount; i++) {
            t = new TourDetailed();

            // nextInt(200) / 100.0 gives offsets from 0.00 to 1.99 in steps of 0.01, so tours land
            // up to just under 2 degrees north and east of the centre.
            double dlat = (random.nextInt(200)) / 100.0;
            double dlon = (random.nextInt(200)) / 100.0;

            t.mLocation = new Coordinate(47 + dlat, 12.31 + dlon, 0);
            // The distance is truncated to int so the comparator can subtract it directly.
            t.mTempDistance = (int) t.mLocation.distance(centerCoordinate);

            touren.addElement(t);
        }

    }


    @Test
    public void sortPerformanceTest() throws Exception {
        Coordinate centerCoordinate = new Coordinate(47, 12.31, 0);

        int limit = 50;

        @SuppressWarnings("unchecked") Vector<TourDetailed>[] vectoren = new Vector[limit];
        for (int i = 0; i < limit; i++) {
            vectoren[i] = new Vector<TourDetailed>();
            getRandomTours(centerCoordinate, vectoren[i], 1000);
        }

        System.out.println("Ready....");

        // Timing starts after generation, so building the tours is not counted.
        long time = System.currentTimeMillis();
        for (int i = 0; i < limit; i++) {
            Vector<TourDetailed> touren = vectoren[i];

            Collections.sort(touren, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    TourDetailed t1 = (TourDetailed) o1;
                    TourDetailed t2 = (TourDetailed) o2;

                    // Subtracting gives ascending order by stored distance; equal distances keep
                    // their input order because Collections.sort is stable.
                    return t1.mTempDistance - t2.mTempDistance;
                }
            });
        }

        long diff = System.currentTimeMillis() - time;
        System.out.println("diff: " + diff);
    }

}
