/*
 * Pairs a track point list with index ranges and exposes them as an Iterable. Without ranges, the
 * constructor substitutes one range covering all points.
 */
package shared.onyx.track;

import java.util.Iterator;

import shared.onyx.util.IVectorNsRead;
import shared.onyx.util.IndexRange;
import shared.onyx.util.VectorNS;

/**
 * Wraps a list of Trackpoints and their index ranges into an Iterable structure. Without ranges, one range covering
 * all points is used.
 */
public class TrackpointsWithRanges implements Iterable<TrackPoint>
{
    private VectorNS<TrackPoint> trackPoints;
    private IVectorNsRead<IndexRange> ranges;

    public TrackpointsWithRanges(VectorNS<TrackPoint> trackPoints, IVectorNsRead<IndexRange> ranges)
    {
        this.trackPoints = trackPoints;
        this.ranges = ranges;


        // Null or empty ranges are replaced by a single range from 0 to size-1, the last index; an
        // empty point list gives IndexRange(0, -1).
        if( ranges == null || ranges.size() == 0 )
        {
            VectorNS<IndexRange> allRanges = new VectorNS<IndexRange>();
            allRanges.add(new IndexRange(0, this.trackPoints.size() -1 ));
            this.ranges = allRanges;
        }


    }

    @Override
    public Iterator<TrackPoint> iterator()
    {

        return null;
    }

    private static final class MyIterator implements Iterator<TrackPoint>
    {

        private final TrackpointsWithRanges data;
        /**
         * Cursor state: the current range index and point index, with curIdx starting at -1 before
         * the first point.
         */
        private int curRangeIdx;
        private int curIdx;

        MyIterator(TrackpointsWithRanges data)
        {
            this.curIdx = -1;
            this.data = data;
        }

        @Override
        public boolean hasNext()
        {
            return false;
        }

        @Override
        public TrackPoint next()
        {
            return null;
        }

        @Override
        public void remove()
        {
            // Removing through the iterator is refused with a RuntimeException.
            throw new RuntimeException("Remove is not supported!");
     }
    }
}
