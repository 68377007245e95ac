/*
 * Builds and holds a track's point lists incrementally. initAddQualifiedPoint resets the per-load
 * state and must run before a series of addQualifiedPoint calls. Each call filters one incoming
 * point against the last accepted one, updates the owning Track's length and altitude statistics,
 * samples an altitude profile into mSimplifyPoints, and keeps the Start/End segment markers
 * current. The private fields ptp and ctp carry the previous and current reference points between
 * calls. mirror reverses every list for the opposite direction, reflecting cumulative lengths and
 * timestamps, while adjustAltitude hands the lists to an elevation model.
 */
package shared.onyx.track;

import shared.onyx.elevation.IElevationModel;
import shared.onyx.langjava.StringTable;
import shared.onyx.location.Coordinate;
import shared.onyx.log.OnyxLogger;
import shared.onyx.map.IMapDescriptor;
import shared.onyx.mapobject.Poi;
import shared.onyx.mapobject.PoiCollection;
import shared.onyx.mapobject.importer.OsmCategories;
import shared.onyx.track.cluster.TrackpointCluster;
import shared.onyx.util.MyHashtable;
import shared.onyx.util.VectorNS;

public class TrackData
{
    public int mType = 0;

    /**
     * Starts as an inverted sentinel box; hashCode treats a top-left latitude still at -89 as
     * bounds not yet set.
     */
    public TrackPoint mTopLeft = null; // Top Left Corner

    public TrackPoint mBottomRight = null; // Bottom Right Corner

    MyHashtable mProperties = null;

    public VectorNS<TrackPoint> mPoints = new VectorNS<TrackPoint>();

    // Map containing the data points for a track.
    public TrackpointCluster mPointCluster;

    public VectorNS<TrackPoint> mWaypoints = new VectorNS<TrackPoint>();

    public VectorNS mSimplifyPoints = new VectorNS(); // tuple[tracklen,alt]

    public VectorNS<TrackPoint> mSegmentStartEndPoints = new VectorNS<TrackPoint>();

    public VectorNS<TrackPoint> mSmartPoints; // Track Navigation

    public TrackpointCluster mSmartPointCluster;

    public int mSegmentCounter; // counts segments

    public int mSequenceCounter; // for Navigation

    /**
     * Set by the constructors only to the sentinel box; no other method here writes mTopLeft or
     * mBottomRight.
     */
    public int mNativeSize;

    public double mPs = 100;

    public int mNearestPoint = -1;

    public float mMinAlt;

    public float mMaxAlt;

    private static int DIS_ALT_6M = 36;

    private Track mTrack;

    /**
     * Value returned by addQualifiedPoint; outside the first point it only advances when a point
     * is stored in non-recording mode.
     */
    private TrackPoint ptp; // previous point

    /**
     * Reference point for the divergence, slope and speed checks of the next incoming point.
     */
    private TrackPoint ctp; // current trackpoint

    private TrackPoint mLastEndSegment;

    private TrackPoint mLastStartSegment;

    /**
     * True when the track's graph has at most one entry; only then are altitude profile samples
     * added and mSimplifyPoints cleared on init.
     */
    private boolean hasNoTrackInfo = true;

    /**
     * Set when a point is rejected for speed; because ctp already moved to that point, the next
     * accepted point measures its length from the last stored point instead.
     */
    private boolean mHasSpeedError = false;

    private float pre_quantization_alt; // previous quantization altitude

    /**
     * Altitude change summed since the last profile sample; a sample is taken once it leaves the
     * range -4 to 4.
     */
    private float cur_quantization_alt; // current quantization altitude

    private float pre_alt; // previous point altitude

    /**
     * Ring buffer of the last four absolute slopes, written at index s_mean_counter % 4.
     */
    private float[] s_mean = new float[4]; // last four slopes

    private int s_mean_counter; // number of slopes stored so far

    /**
     * Scratch array reused by every TrackUtil.fillPixelPos call to avoid per-point allocation.
     */
    private int[] mPixel_pos = new int[2];

    /**
     * mTrack stays null here, while initAddQualifiedPoint, addQualifiedPoint and mirror all read
     * mTrack.
     */
    TrackData(int type)
    {
        mTopLeft = new TrackPoint(new Coordinate("-89:00:00", "179:00:00"), null, null);
        mBottomRight = new TrackPoint(new Coordinate("89:00:00", "-179:00:00"), null, null);
        mType = type;
    }

    TrackData(Track track)
    {
        mTopLeft = new TrackPoint(new Coordinate("-89:00:00", "179:00:00"), null, null);
        mBottomRight = new TrackPoint(new Coordinate("89:00:00", "-179:00:00"), null, null);
        mTrack = track;
    }

    /**
     * Multiplies the four corner coordinates, or the first and last point when bounds are unset,
     * truncates to int and XORs the point count. Example: corners (10,20) and (5,30) with 4 points
     * give 30000 ^ 4 = 30004.
     */
    @Override
    public int hashCode()
    {
        TrackPoint tp1 = null;
        TrackPoint tp2 = null;
        int pointCount = mPoints.size();

        // calculate the hashcode of two points.
        if (mTopLeft != null && mBottomRight != null && mTopLeft.getLatitude() > -89)
        {
            tp1 = mTopLeft;
            tp2 = mBottomRight;
        }
        else if (pointCount > 0)
        {
            tp1 = mPoints.elementAt(0);
            tp2 = mPoints.elementAt(pointCount - 1);
        }
        int ret = 0;
        if (tp1 != null && tp2 != null)
        {
            ret = (int)(tp1.getLatitude() * tp1.getLongitude() * tp2.getLatitude() * tp2.getLongitude());
        }
        // Now combine this with the number of points.
        ret ^= pointCount;

        return ret;
    }

    /**
     * Passes each non-null point list to the model's composePathElevations in turn.
     */
    protected void adjustAltitude(IElevationModel model)
    {
        if (this.mPoints != null)
        {
            model.composePathElevations(mPoints.toType());
        }
        if (this.mWaypoints != null)
        {
            model.composePathElevations(mWaypoints.toType());
        }
        if (this.mSegmentStartEndPoints != null)
        {
            model.composePathElevations(mSegmentStartEndPoints.toType());
        }
        if (this.mSmartPoints != null)
        {
            model.composePathElevations(mSmartPoints.toType());
        }
    }

    /**
     * Acts only when the point count equals range exactly, then gives every point the last point's
     * altitude; with 5 points and range 5 all take the fifth altitude, with 6 points nothing
     * changes.
     */
    protected void adjustStartAltitude(int range)
    {
        TrackPoint tp;
        int size = mPoints.size();
        if (size == range)
        {
            tp = mPoints.lastElement();
            float alt = tp.getAltitude();

            // set altitude of this range to the last one
            for (int i = 0; i < size; i++)
            {
                tp = mPoints.elementAt(i);
                tp.setAltitude(alt);
            }
        }
    }

    /**
     * Returns null when a zero-altitude point follows a jump of more than 100, otherwise ptp;
     * points that do not diverge from ctp are ignored.
     */
    protected TrackPoint addQualifiedPoint(TrackPoint tp, boolean recording) throws Exception
    {
        float dx; // distance x
        float ms; // mean slope
        float dy; // distance y

        float s; // slope in x/y

        float t; // time or distance

        float sp; // speed

        String name = mTrack.mTrackName;
        String pname = mTrack.getPrintName();
        IMapDescriptor mapDescriptor = mTrack.mMapDescriptor;

        // First call after init: creates the shared Start and End markers at this point; the End
        // marker is later moved to the last stored point.
        if (mSegmentCounter == 0 && mPoints.size() == 0)
        {
            mSegmentCounter++;

            mLastEndSegment = new TrackPoint(tp, StringTable.mNavEnd + " " + pname, name);
            mLastStartSegment = new TrackPoint(tp, StringTable.mNavStart + " " + pname, name);

            mSegmentStartEndPoints.addElement(this.mLastStartSegment);
            mSegmentStartEndPoints.addElement(this.mLastEndSegment);
        }

        // Points with meta info are segment separators when a segment with more than one point
        // exists, otherwise waypoints.
        if (tp.mMetaInfo != null)
        {
            TrackUtil.fillPixelPos(tp, mapDescriptor, mPixel_pos);

            int size = mPoints.size();
            if (tp.isNewSegmentSeparator() && mSegmentCounter > 0 && size > 1)
            {
                TrackPoint end_tp = mPoints.lastElement();

                // workaround to avoid double new segment in tracklist
                if (!end_tp.isNewSegmentSeparator())
                {
                    // Replaces the trailing shared End marker with a numbered copy at the previous
                    // last point, adds the next Start, then re-appends the shared End so it stays
                    // last. Example: [Start, End] becomes [Start, End(1), Start(2), End].
                    mSegmentStartEndPoints.removeLast();

                    TrackPoint ntp = new TrackPoint(end_tp, "End(" + mSegmentCounter + ")", name);
                    mSegmentStartEndPoints.addElement(ntp);

                    mLastStartSegment = new TrackPoint(tp, "Start(" + ++mSegmentCounter + ")", name);
                    mSegmentStartEndPoints.addElement(mLastStartSegment);

                    mSegmentStartEndPoints.addElement(this.mLastEndSegment);
                }

                mPoints.addElement(tp);

                // The separator inherits the cumulative length of the previous reference point.
                if (ctp != null)
                {
                    tp.mTrackAltLength = ctp.mTrackAltLength;
                }
                ctp = tp;
            }
            else
            {
                mWaypoints.addElement(tp);
            }
        }
        else if (ctp != null)
        { // check diverge
            if (tp.hasDiv(ctp))
            {
                dx = (float)tp.distanceWithoutAltitude(ctp);

                float alt = tp.getAltitude();
                float calt = ctp.getAltitude();
                dy = alt - calt;

                s = Math.abs(dy / dx);

                // Uses the timestamp difference only when both stamps are positive and differ,
                // else 1, so speed then equals dx. Example: dx 50 with stamps 1000 and 1010 gives
                // sp 5.
                t = ((tp.mTimeStamp > 0 && ctp.mTimeStamp > 0) && (tp.mTimeStamp != ctp.mTimeStamp)) ? (tp.mTimeStamp - ctp.mTimeStamp)
                        : 1;
                sp = dx / t;

                // drop points with zero altitude after a large altitude jump
                if (alt == 0 && (dy > 100 || dy < -100))
                {
                    return null;
                }

                // Moved before the speed check, so a rejected point still becomes the reference;
                // mHasSpeedError compensates on the next accepted point.
                ctp = tp;
                // Avoid false speed error in case location does not update while
                // turning without moving
                if (mTrack.mHandMade || sp < mTrack.mSpeedErr || dx < 10000 && tp.mTimeStamp <= 0)
                {
                }
                else
                {
                    // Rejected points are not stored and ptp is returned unchanged.
                    mHasSpeedError = true;
                    return ptp;
                }
                if (mHasSpeedError)
                {
                    mHasSpeedError = false;
                    dx = (float)tp.distanceWithoutAltitude(mPoints.lastElement());
                }
                mTrack.mTrackStatistic.addLength(dx);

                // The mean of the previous four slopes plus 0.3, taken before storing the current
                // slope; zeros from init fill the buffer early. Example: slopes 0.1, 0.2, 0.1, 0.2
                // give 0.45, so a slope of 0.3 passes.
                ms = (s_mean[0] + s_mean[1] + s_mean[2] + s_mean[3]) / 4 + 0.3f;
                s_mean[s_mean_counter % 4] = s;
                ++s_mean_counter;

                // dy is signed here, so any descent passes this test; climbs must stay below twice
                // the horizontal distance.
                if (mTrack.mHandMade || dy < dx * 2)
                {
                    mTrack.mTrackStatistic.initGainLossAltitude(alt);

                    // Simplify track
                    if (mSimplifyPoints.size() == 0)
                    { // init cluster with starting point
                        mSimplifyPoints.addElement(new Tuple2f(mTrack.mTrackStatistic.mTrackLength, alt));
                    }
                    // Non-hand-made points qualify only after more than four slopes, at altitude
                    // above 1, with running mean below 2 and the current slope below it.
                    if (mTrack.mHandMade
                            || s_mean_counter > 4 && alt > 1 && ms < 2 && s < ms && s >= 0)
                    {

                        if (this.hasNoTrackInfo)
                        {
                            // Example: climbs of 2, 2 and 1 sum to 5, which exceeds 4, so a sample
                            // at the current track length is added and the sum resets.
                            cur_quantization_alt += dy;
                            if (cur_quantization_alt > 4 || cur_quantization_alt < -4)
                            {
                                cur_quantization_alt = 0.0f;
                                mSimplifyPoints.addElement(new Tuple2f(mTrack.mTrackStatistic.mTrackLength, alt));
                                mTrack.mTrackStatistic.addGainLossAltitude(alt, tp);
                            }
                        }
                        // mMinAlt starts at 200000 from init, so the first qualifying altitude
                        // always replaces it.
                        if (mMinAlt < 0 || mMinAlt > alt)
                        {
                            mMinAlt = alt;
                            mTrack.mMinAltTrackPoint = tp;
                        }
                        if (mMaxAlt < alt)
                        {
                            mMaxAlt = alt;
                            mTrack.mMaxAltTrackPoint = tp;
                        }

                    }
                }
                // Cumulative track length at this point, truncated to int; mirrorPoints reflects
                // it later.
                tp.mTrackAltLength = (int)mTrack.mTrackStatistic.mTrackLength;

                TrackUtil.fillPixelPos(tp, mapDescriptor, mPixel_pos);

                // Recording appends without moving ptp or minimizing; loading updates ptp and may
                // thin mPoints once the track exceeds 300 points.
                if (recording)
                {
                    mPoints.addElement(tp);
                }
                else
                {
                    mPoints.addElement(tp);

                    ptp = tp;

                    // if more than 300 Points minimize it
                    if (this.mTrack.mMinimizedAllowed && this.mTrack.mAllPoints > 300
                            && TrackUtil.minimize(this.mPoints))
                    {
                        this.mTrack.mMinimized = true;
                    }
                }
                // Taken from the last stored point, which after minimize need not be tp; the Start
                // marker adopts the first nonzero timestamp.
                TrackPoint ltp = this.mPoints.lastElement();
                mLastEndSegment.setCoordinatesAndTime(ltp);
                if (mLastStartSegment.mTimeStamp == 0 && ltp.mTimeStamp != 0)
                {
                    mLastStartSegment.mTimeStamp = ltp.mTimeStamp;
                }

            }
        }
        else
        { // start point
            // First ordinary point after init: it becomes both ctp and ptp; hand-made tracks seed
            // min and max altitude from it.
            TrackUtil.fillPixelPos(tp, mapDescriptor, mPixel_pos);
            mPoints.addElement(tp);

            tp.mTrackAltLength = (int)mTrack.mTrackStatistic.mTrackLength;
            ctp = tp;
            ptp = tp;

            // Set MinMax AltTrackPoints properly
            if (mTrack.mHandMade)
            {
                mMinAlt = tp.getAltitude();
                mMaxAlt = tp.getAltitude();
                mTrack.mMinAltTrackPoint = tp;
                mTrack.mMaxAltTrackPoint = tp;
            }
        }
        return ptp;
    }

    /**
     * Must run before a sequence of addQualifiedPoint calls; ptp becomes an empty TrackPoint so
     * early returns yield a non-null value. Waypoints survive unless withWayPoints is true.
     */
    protected void initAddQualifiedPoint(boolean withWayPoints)
    {
        mSegmentCounter = 0;
        ptp = new TrackPoint();
        ctp = null;

        mPoints = new VectorNS<TrackPoint>();
        mPointCluster = null;
        if (withWayPoints)
            mWaypoints = new VectorNS<TrackPoint>();
        mSegmentStartEndPoints = new VectorNS<TrackPoint>();
        mProperties = new MyHashtable();
        mNearestPoint = -1;

        this.hasNoTrackInfo = this.mTrack.mGraph.size() <= 1;
        // Min starts high and max at 0 so the first qualifying altitude sets both.
        mMinAlt = 200000;
        mMaxAlt = 0;
        pre_quantization_alt = 0.00f;
        cur_quantization_alt = 0.00f;
        s_mean = new float[4];
        s_mean_counter = 0;

        // reset track
        mPoints.clear();
        // When the track has graph info the existing altitude profile is kept.
        if (this.hasNoTrackInfo)
        {
            mSimplifyPoints.clear();
        }
    }

    /**
     * Expects at least one point. Captures the first and last timestamps before reversing, then
     * sets each length to len - length and each time to start + (end - time). Example: len 1000,
     * lengths 0/400/1000, times 100/150/300; the 400 point becomes 600 at time 250.
     */
    private void mirrorPoints(VectorNS<TrackPoint> points)
    {
        TrackPoint tp;
        int size = points.size();
        Object[] elements = points.getAllElements();
        int len = (int)mTrack.mTrackStatistic.getTrackLength();
        long start_time;
        long end_time;

        tp = (TrackPoint)elements[0];
        start_time = tp.mTimeStamp;
        tp = (TrackPoint)elements[size - 1];
        end_time = tp.mTimeStamp;

        points.mirror();

        // The per-point transform does not depend on position, so iterating elements covers every
        // point whatever order it holds.
        for (int i = 0; i < size; i++)
        {
            tp = (TrackPoint)elements[i];
            tp.mTrackAltLength = len - tp.mTrackAltLength;
            tp.mTimeStamp = start_time + (end_time - tp.mTimeStamp);
        }
    }

    /**
     * Collects the nav-point TrackPois first, then inverts each command and writes it back; a
     * failure is logged and the remaining pois still run.
     */
    private void mirrorNavPoints(Track track)
    {
        // Get all navpoints and reverse them
        PoiCollection pois = new PoiCollection();
        track.getPois(pois, false, null);
        VectorNS<TrackPoi> pois2mirror = new VectorNS<TrackPoi>();
        for (Poi cur : pois.getPois())
        {
            if (cur.getCategory() == OsmCategories.getInstance().GENERAL_NAVPOINT.getCategory()
                    && cur instanceof TrackPoi)
            {
                pois2mirror.addElement((TrackPoi)cur);
            }
        }
        for (TrackPoi cur : pois2mirror)
        {
            try
            {
                // reverse the poi
                cur.setNavCommandType(cur.getNavCommand().getNavCommandType().getInverted());
                track.addOrUpdatePoi(cur);
            }
            catch (Exception e)
            {
                OnyxLogger.error("mirrorNavPoint " + cur + " failed!", e);
            }
        }
    }

    /**
     * Each profile sample's x is a cumulative length, reflected as len - x like mirrorPoints does.
     */
    private void mirrorTuple(VectorNS points)
    {
        int size = points.size();
        Tuple2f tp;
        Object[] elements = points.getAllElements();
        int len = (int)mTrack.mTrackStatistic.getTrackLength();

        points.mirror();

        for (int i = 0; i < size; i++)
        {
            tp = (Tuple2f)elements[i];
            tp.x = len - tp.x;
        }
    }

    /**
     * Swaps objects pairwise from both ends inward, swapping meta info and timestamps with each
     * pair. Meta and times keep their positions while the objects are reversed. Example:
     * [Start, End] becomes the End object with Start's meta, then the Start object with End's.
     */
    private void mirrorStartEndPoints(VectorNS<TrackPoint> points)
    {
        int size = points.size();
        Object[] elements = points.getAllElements();
        // With an odd count the middle element is left untouched.
        for (int i = 0; i < size / 2; i++)
        {
            TrackPoint stp = (TrackPoint)elements[i];
            TrackPoint etp = (TrackPoint)elements[size - 1 - i];
            TrackPointMetaInfo m = stp.mMetaInfo;
            long t = stp.mTimeStamp;

            stp.mMetaInfo = etp.mMetaInfo;
            stp.mTimeStamp = etp.mTimeStamp;
            etp.mMetaInfo = m;
            etp.mTimeStamp = t;

            elements[i] = etp; // reverse List in Vector
            elements[size - 1 - i] = stp;
        }

    }

    /**
     * Each list is mirrored only with more than one element; nav points are always processed.
     */
    public void mirror()
    {
        if (mPoints != null && mPoints.size() > 1)
        {
            mirrorPoints(mPoints);
        }
        mirrorNavPoints(this.mTrack);
        if (mSimplifyPoints != null && mSimplifyPoints.size() > 1)
        {
            mirrorTuple(mSimplifyPoints);
        }
        if (mSmartPoints != null && mSmartPoints.size() > 1)
        {
            mirrorPoints(mSmartPoints);
        }
        if (mSegmentStartEndPoints != null && mSegmentStartEndPoints.size() > 1)
        {
            mirrorStartEndPoints(mSegmentStartEndPoints);
        }
    }

    /**
     * True once the first point after init has created the Start and End markers.
     */
    public boolean hasSegment()
    {
        return this.mSegmentCounter != 0;
    }
}
