/*
 * Holds one GPS track in a TrackData: its points, waypoints, bounding box and properties. It loads
 * the track from text, GPX or binary input, takes live points while recording and writes the track
 * back to a file. Loading runs through load and loadInternal into loadString or loadGpx, and
 * loadQualified or addQualifiedPoint then rebuild the statistics. setMapDescriptor turns every
 * point into pixel positions and rebuilds the reduced "smart" list and its clusters for display.
 * While recording, addTrackPointInternal appends points under the loading lock, marks segment
 * breaks and calls processAutoSave, which rewrites the file through saveAppendInternal on an
 * executor; mAutoSavePosition and mAutoSavePositionWaypoints record how much has already been
 * written.
 */
package shared.onyx.track;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

import org.xml.sax.SAXException;

import shared.onyx.elevation.IElevationModel;
import shared.onyx.io.BufferedReader2;
import shared.onyx.io.FileIo;
import shared.onyx.langjava.StringTable;
import shared.onyx.location.Coordinate;
import shared.onyx.log.OnyxLogger;
import shared.onyx.map.IMapDescriptor;
import shared.onyx.mapobject.Poi;
import shared.onyx.mapobject.PoiCollection;
import shared.onyx.mapobject.importer.OsmCategories;
import shared.onyx.services.IHeartRateChoice;
import shared.onyx.services.IHeartRateReceiver;
import shared.onyx.track.cluster.TrackpointCluster;
import shared.onyx.track.importexport.GpxImporter;
import shared.onyx.track.importexport.TrackExporterGpx;
import shared.onyx.track.navigation.NearestTrackPositionInfo;
import shared.onyx.track.navigation.TrackNavigationUtil;
import shared.onyx.track.navigation.TrackPosition;
import shared.onyx.util.DateHelper;
import shared.onyx.util.Executor;
import shared.onyx.util.ExecutorId;
import shared.onyx.util.Lock;
import shared.onyx.util.MyHashtable;
import shared.onyx.util.StringHelper;
import shared.onyx.util.VectorNS;
import shared.onyx.util.VectorNsWithRanges;

public class Track implements IHeartRateReceiver, ITrack
{
	/**
	 * Keeps the latest heart-rate sample; only heartRate is copied onto track points, and the
	 * timestamp is stored but not read in this class.
	 */
	private class HeartRateMeasurement
	{
		public int heartRate;
		public long timestamp;

		public HeartRateMeasurement(int heartRate, long timestamp)
		{
			this.heartRate = heartRate;
			this.timestamp = timestamp;
		}
	}

	/**
	 * States of the line parser in loadString, which moves through them in order: section header,
	 * top-left corner, bottom-right corner, properties, then point lines.
	 */
	static final int READ_SECTION = 1;
	static final int READ_TOP_LEFT = 2;
	static final int READ_BOTTOM_RIGHT = 3;
	static final int READ_PROPERTIES = 4;
	static final int READ_POINTS = 5;
	/**
	 * Counts of trailing points passed as dontSaveLastNPoints; auto save passes SKIP_LAST_POINT so
	 * the newest point is left out of the file.
	 */
	static final int SAVE_ALL_POINTS = 0;
	static final int SKIP_LAST_POINT = 1;
	/**
	 * processAutoSave writes only when more than 600 seconds have passed and more than 20 points
	 * were added since the last write, unless the write is forced.
	 */
	static final int AUTO_SAVE_INTERVALL_SECONDS = 10 * 60; // seconds
	static final int AUTO_SAVE_INTERVALL_POINTS = 20;

	/**
	 * Creation time in milliseconds; notifyStartRecording divides it by 1000 to compare it with a
	 * point timestamp in seconds.
	 */
	public long mTrackCreationTimeStamp = System.currentTimeMillis();

	public static final String PROPERTY_AUTO_SAVE_INTERVALL_POINTS = "auto save points";

	public static final String PROPERTY_USE_TRACK_FILTER = "use filter";
	public static final String PROPERTY_USE_NEW_TRACK_AT_START = "new track at start";
	public static final int PROPERTY_AUTO_TRACK_MODE_OFF = 0;

	/**
	 * Section types; save writes TYPE_TRACK or TYPE_TRACK_HANDMADE as the header line through
	 * TrackUtil.sectiontype2str.
	 */
	public static final int TYPE_UNDEF = 0;
	public static final int TYPE_POINTS = 1;
	public static final int TYPE_TRACK = 2;
	public static final int TYPE_TRACK_HANDMADE = 3;

	/**
	 * Packed graph values decoded by getXYGraph; a size of 1 or less counts as "no track info",
	 * which makes the loaders rebuild the simplified points.
	 */
	public VectorNS mGraph = new VectorNS();
	public int mTypeIdx = -1;
	/**
	 * Lock used only when mDynamicallyChanged is set; see waitForlock.
	 */
	public final Lock SEM = new Lock();
	public boolean mDynamicallyChanged;

	public boolean mMinimized;
	public boolean mPreviewed;
	public boolean mNeedLic;
	public boolean mHandMade;
	public boolean mEditable;
	public boolean mEditableDelete;
	public boolean mHasMapDescriptorChanged;

	/**
	 * These three helpers are each built with this Track and work on the same TrackData lists.
	 */
	public TrackData mTrackData = new TrackData(this);
	public TrackStatistic mTrackStatistic = new TrackStatistic(this);
	public TrackNavigation mTrackNavigation = new TrackNavigation(this);

	protected IMapDescriptor mMapDescriptor = null;
	protected String mTrackName = null;
	protected String mTrackPrintName = null;
	/**
	 * Cleared by saveFinish and set again only in the executor job's finish(), so a second
	 * saveFinish returns at once while a write is pending.
	 */
	private boolean mSaveFinish = true;

	protected Coordinate mCurCoordinate;
	public Coordinate mCurrentLengthCoordinate;

	protected TrackPoint mCurrentLengthTrackPoint;

	public TrackPoint mCurrentViewTrackPoint;
	public TrackPoint mCurrentRecTrackPoint;
	public TrackPoint mMinAltTrackPoint;
	public TrackPoint mMaxAltTrackPoint;

	public Coordinate mLastPosition;

	/**
	 * Punkt mit Kompasszeiger
	 */
	protected TrackPoint mDirectionPoint;

	protected int mTrackLengthLastItemNr = 1;
	protected boolean mMinimizedAllowed = true;
	/**
	 * Smallest pixel-to-meter factor seen so far; setMapDescriptor reloads from file when a new
	 * descriptor's factor falls below it, and otherwise rebuilds from memory.
	 */
	private double mMinPixelMeterFactor = Double.MAX_VALUE;

	/**
	 * Countdown set to 10 by startSegment(false). Each following point closer than 200 m to the
	 * last stored point lowers it by one. When the count reaches 1, or a point lies 200 m or more
	 * away, that point gets the new-segment command: with close points this is the tenth one.
	 */
	private int mNewSegment;
	private boolean mForceNewSegment;
	private int mCurrentDisplIdx;

	/**
	 * Index in mPoints up to which the file is already written; an incremental save continues from
	 * here instead of rewriting the header.
	 */
	private int mAutoSavePosition;
	private int mAutoSavePositionWaypoints;
	private int mAutoSavePointCount;
	private long mAutoSaveTimeStamp;

	protected int mAllPoints;
	private int mMaxPoints;
	private int mPointStyle = TrackPoint.TOSTR_4PTS;
	private boolean mAutoSave;
	private boolean mFilter;
	private boolean mInvDir;
	public boolean mHasMirror;
	private boolean mForceMirror;
	private int counter;
	protected int mSpeedErr = 50;
	/**
	 * Scratch buffer handed to TrackUtil.fillPixelPos for every point projected by this track.
	 */
	private int[] mPixel_pos = new int[2];
	/**
	 * Start of the current pause in milliseconds, 0 while not paused; the pause duration stays -1
	 * until the first notifyStartRecording.
	 */
	private long mRecordingPausedTimeStamp;
	private long mRecordingPausedDurationSeconds = -1;
	private boolean mIsRecordingTrack;
	private TrackParameters mTrackParameters;
	public HeartRateMeasurement lastHeartRateMeasurement;

	/**
	 * A name containing ".pk" sets mNeedLic; the same test makes isLicTrack true and makes save
	 * throw.
	 */
	public Track(TrackParameters parameters, String track_name)
	{
		this.mTrackParameters = parameters;
		this.mDynamicallyChanged = parameters.isDynamic();
		mTrackData.mProperties = new MyHashtable();
		mTrackName = track_name;
		this.mSpeedErr = parameters.getSpeedErr();

		if (track_name != null && track_name.indexOf(".pk") != -1)
			mNeedLic = true;
	}

	/**
	 * Picks the loader from the parameters' format; GPX is read with encoding_save_mode true, so
	 * bytes outside ASCII are blanked before parsing.
	 */
	public Track(TrackParameters parameters, InputStream istream) throws Exception
	{
		this(parameters, (String) null);

		if (parameters.getFormat() == TrackFormat.FORMAT_STRING)
			loadString(istream, parameters.isPreview(), null, false);
		else if (parameters.getFormat() == TrackFormat.FORMAT_GPX)
			loadGpx(istream, true);
		else
			loadBinary(istream);
	}

	public static Track loadTrack(TrackParameters parameters, String file_name) throws Exception
	{
		Track ret = new Track(parameters, file_name);
		ret.load(file_name, parameters.isPreview(), null, false);

		return ret;
	}

	/**
	 * Loads the same file twice, first as a preview and then in full, both with plainRead. In the
	 * full pass this makes loadString put meta-info points into waypoints and other points
	 * straight into mPoints without addQualifiedPoint.
	 */
	public static Track loadTrackNoFiltering(TrackParameters parameters, String file_name) throws Exception
	{
		boolean plainRead = true;
		Track ret = new Track(parameters, file_name);
		ret.load(file_name, true, null, plainRead);
		ret.load(file_name, false, null, plainRead);

		return ret;
	}

	public boolean isDynamicallyChangedTrack()
	{
		return mDynamicallyChanged;
	}

	/**
	 * Tracks not marked dynamic skip locking entirely. Each call here is paired with releaseLock
	 * in a finally block throughout the class.
	 */
	public void waitForlock()
	{
		if (mDynamicallyChanged)
			SEM.waitForLoadingLock(this);
	}

	public void releaseLock()
	{
		if (mDynamicallyChanged)
			SEM.relaseLoadingLock(this);
	}

	public void enabledAutoSave(boolean f)
	{
		mAutoSave = f;
	}

	public void setMaxPoints(int pts)
	{
		mMaxPoints = pts;
	}

	public void forceMirrorRead(boolean force)
	{
		mForceMirror = force;
	}

	public void adjustAltitudeWithModel(IElevationModel model)
	{
		if (mTrackData != null)
		{
			mTrackData.adjustAltitude(model);
		}
	}

	/**
	 * Switches between the regular and the mirrored file. On the first call it reuses an existing
	 * mirror file if one is found. Otherwise it reverses the data, recomputes only distances and
	 * saves under the mirror name plus the old extension. On the next call it deletes the mirror
	 * file and switches back, but only if the regular file is found.
	 */
	public void mirror() throws Exception
	{
		if (!mHasMirror)
		{
			String ext = FileIo.getExt(mTrackName);
			String mname = TrackUtil.getMirrorTrackName(mTrackName, true);
			String name = FileIo.searchMatch(mname);

			if (name == null)
			{
				mTrackData.mirror();
				// only adjust distances
				TrackUtil.adjustDistanceWithAltitude(this, true);
				this.mTrackName = mname + ext;
				this.save(TrackPoint.TOSTR_4PTS);
			}
			else
				this.mTrackName = name;

			mHasMirror = true;
		}
		else
		{
			String name = TrackUtil.getRegularTrackName(mTrackName);
			name = FileIo.searchMatch(name);

			if (name != null)
			{
				FileIo.delete(mTrackName);
				this.mTrackName = name;
			}
		}
	}

	/**
	 * A track with a point limit keeps only the newest points; addTrackPointInternal drops the
	 * oldest ones to stay within it.
	 */
	public boolean isSpurTrack()
	{
		return (mMaxPoints > 0) ? true : false;
	}

	public void setDirectionPoint(TrackPoint tp)
	{
		mDirectionPoint = tp;
	}

	public TrackPoint getDirectionPoint()
	{
		return mDirectionPoint;
	}

	public void setMinimizedAllowed(boolean allowed)
	{
		mMinimizedAllowed = allowed;
	}

	/**
	 * Returns false only for a null descriptor. If the descriptor is unchanged or no points are
	 * loaded yet, it is only stored. Dynamic tracks reproject every point. Static tracks either
	 * reload from file, when this is the first descriptor or a finer factor, or rebuild the smart
	 * list and cluster from the points in memory.
	 */
	synchronized public boolean setMapDescriptor(IMapDescriptor md) // TODO: How do we know if a track didn't load yet?
	{
		if (md == null)
			return false;

		IMapDescriptor prev_md = mMapDescriptor;
		mMapDescriptor = md;

		if ((md == prev_md) || (mTrackData.mPoints == null))
		{
			return true;
		}

		if (mDynamicallyChanged)
		{
			int limit = mTrackData.mPoints.size();
			Object[] ps = mTrackData.mPoints.getAllElements();

			for (int i = 0; i < limit; i++)
			{
				TrackPoint tp = (TrackPoint) ps[i];
				fillPixelPos(tp);
			}
		}
		else
		{
			// The 1.0 is overwritten at once by the descriptor's factor.
			double pf = 1.0;
			pf = md.getPixel2MeterFactor();
			if ((prev_md == null) || (pf < mMinPixelMeterFactor))
			{
				mMinPixelMeterFactor = pf;
				mTrackData.mSmartPoints = null;
				mTrackData.mSmartPointCluster = null;

				// reload track to have no 'missing' points at reduced display accuracy
				if (load(false))
				{
					return true; // reload successful
				}
			}
			else
			{
				// rebuild the reduced point list for the new display accuracy
				int limit = mTrackData.mPoints.size();
				Object[] ps = mTrackData.mPoints.getAllElements();
				mTrackData.mSmartPoints = new VectorNS<TrackPoint>();
				TrackPoint ptp = null;

				for (int i = 0; i < limit; i++)
				{
					TrackPoint tp = (TrackPoint) ps[i];
					fillPixelPos(tp);

					if (tp != null)
					{
						ptp = tp;
						mTrackData.mSmartPoints.addElement(tp);

						// minimize runs after every add once the track has more than 300 points,
						// so the smart list is thinned as it grows; mMinimized stays true once any
						// call reports a change.
						if (mMinimizedAllowed && (limit > 300) && TrackUtil.minimize(mTrackData.mSmartPoints))
							mMinimized = true;
					}
				}

				mTrackData.mSmartPointCluster = new TrackpointCluster(mTrackData.mSmartPoints);
			}
		}

		// Waypoints, the current recording point and both corners are reprojected on every path
		// that reaches here.
		int limit = mTrackData.mWaypoints.size();
		Object[] ps = mTrackData.mWaypoints.getAllElements();
		for (int i = 0; i < limit; i++)
		{
			TrackPoint tp = (TrackPoint) ps[i];
			fillPixelPos(tp);
		}

		if (mCurrentRecTrackPoint != null)
			fillPixelPos(mCurrentRecTrackPoint);
		fillPixelPos(mTrackData.mTopLeft);
		fillPixelPos(mTrackData.mBottomRight);

		return true;
	}

	public void setFilter(boolean enable)
	{
		mFilter = enable;
	}

	public boolean isFilter()
	{
		return mFilter;
	}

	public IMapDescriptor getMapDescriptor()
	{
		return mMapDescriptor;
	}

	public boolean isMinimized()
	{
		return mMinimized;
	}

	public boolean isLicTrack()
	{
		return ((mTrackName != null) && (mTrackName.indexOf(".pk") != -1));
	}

	public boolean shouldSimplify()
	{
		return mTrackParameters.isSimplifyPoints();
	}

	@Override
	public String toString()
	{
		return mTrackName;
	}

	public int getType()
	{
		return mTrackData.mType;
	}

	/**
	 * Caches the text between the last '/' and the first '#', or the last '.' when there is no
	 * '#'. Example: "/tracks/tour#x.txt" gives s=7 and e=12, so the result is "tour". Without a
	 * slash, or when the end marker comes before it, the whole name is used.
	 */
	public String getPrintName()
	{
		if (mTrackPrintName == null)
		{
			if (mTrackName == null)
				return ("");

			int s = mTrackName.lastIndexOf('/');

			int e = mTrackName.indexOf('#');
			if (e == -1)
				e = mTrackName.lastIndexOf('.');

			if ((s != -1) && (e > s))
				mTrackPrintName = mTrackName.substring(s + 1, e);
			else
				mTrackPrintName = mTrackName;
		}

		return (mTrackPrintName);
	}

	public void setPrintName(String n)
	{
		mTrackPrintName = n;
	}

	public String getName()
	{
		return (mTrackName);
	}

	public void setName(String name)
	{
		mTrackName = name;
	}

	public TrackPoint getTopLeft()
	{
		return (mTrackData.mTopLeft);
	}

	public TrackPoint getBottomRight()
	{
		return (mTrackData.mBottomRight);
	}

	/**
	 * The in-progress recording point counts as one extra last point. getTrackPoint returns it for
	 * any index at or past the stored count, and idxTrackPoint maps it to size().
	 */
	final public int getTrackPointCount()
	{
		if (mCurrentRecTrackPoint != null)
			return (mTrackData.mPoints.size() + 1);

		return (mTrackData.mPoints.size());
	}

	final public int getWayPointCount()
	{
		if (mTrackData.mWaypoints != null)
			return (mTrackData.mWaypoints.size());

		return (0);
	}

	public TrackPoint getWayPoint(int nr)
	{
		if ((mTrackData.mWaypoints != null) && (mTrackData.mWaypoints.size() > nr))
			return mTrackData.mWaypoints.elementAt(nr);

		return (null);
	}

	final public int getPointCount()
	{
		return (getWayPointCount() + getTrackPointCount());
	}

	/**
	 * An index at or past the stored count returns the recording point if there is one; otherwise
	 * it throws IllegalArgumentException naming the index and the last valid index.
	 */
	public TrackPoint getTrackPoint(int nr)
	{
		try
		{
			waitForlock();

			int cnt = mTrackData.mPoints.size();

			if (nr >= cnt)
			{
				if (mCurrentRecTrackPoint != null)
					return (mCurrentRecTrackPoint);

				throw new IllegalArgumentException(StringHelper.replaceVariables(StringTable.mError_0086, new String[] { "" + nr, "" + (getTrackPointCount() - 1) }));
			}

			return mTrackData.mPoints.elementAt(nr);
		}
		finally
		{
			releaseLock();
		}
	}

	public TrackPoint getLastTrackPoint()
	{
		return mTrackData.mPoints.lastElement();
	}

	public TrackPoint getFirstTrackPoint()
	{
		return mTrackData.mPoints.firstElement();
	}

	public VectorNS<TrackPoint> getTrackPoints()
	{
		return (mTrackData.mPoints);
	}

	/**
	 * While editing, the full list is returned so that edits act on the real points and not on the
	 * thinned copy.
	 */
	public VectorNS<TrackPoint> getSmartTrackPoints()
	{
		if (mEditable || (mTrackData.mSmartPoints == null))
			return mTrackData.mPoints;

		return (mTrackData.mSmartPoints);
	}

	@Override
	public VectorNsWithRanges<TrackPoint> getSmartTrackPointsWithRanges(Coordinate pos)
	{
		if (mEditable || (mTrackData.mSmartPointCluster == null))
		{
			if (mTrackData.mPointCluster != null)
			{
				return new VectorNsWithRanges<TrackPoint>(
						mTrackData.mPoints,
						mTrackData.mPointCluster.getNearestRanges(pos.getLatitude(), pos.getLongitude(), null), false);
			}

			return new VectorNsWithRanges<TrackPoint>(mTrackData.mPoints, null, false);
		}

		return new VectorNsWithRanges<TrackPoint>(
				mTrackData.mSmartPoints,
				mTrackData.mSmartPointCluster.getNearestRanges(pos.getLatitude(), pos.getLongitude(), null), false);
	}

	@Override
	public VectorNS<TrackPoint> getWayPoints()
	{
		return (mTrackData.mWaypoints);
	}

	@Override
	public TrackNavigation getTrackNavigation()
	{
		return mTrackNavigation;
	}

	public void setWayPoints(VectorNS<TrackPoint> wps)
	{
		mTrackData.mWaypoints = wps;
	}

	public TrackPoint getCurrentRecTrackPoint()
	{
		return (mCurrentRecTrackPoint);
	}

	public MyHashtable getProperties()
	{
		return (mTrackData.mProperties);
	}

	/**
	 * True for exactly one track point and no waypoint, one waypoint and no track point, or one of
	 * each.
	 */
	public boolean isSinglePoint()
	{
		int ts = mTrackData.mPoints.size();
		int ws = mTrackData.mWaypoints.size();
		boolean single = (((ts == 1) && (ws == 0)) || ((ts == 1) && (ws == 1)) || ((ts == 0) && (ws == 1)));

		return (single);
	}

	/**
	 * Does nothing on an empty track. With force, the pending recording point is stored first
	 * without auto save, and the next added point carries the new-segment command. Without force,
	 * the break is deferred through the mNewSegment countdown.
	 */
	public void startSegment(boolean force)
	{
		// start new segment: no dist & time
		if (mTrackData.mPoints.size() > 0)
		{
			if (force)
			{
				if (mCurrentRecTrackPoint != null)
					addTrackPointInternal(mCurrentRecTrackPoint, null, false, false);

				mForceNewSegment = true;
				mLastPosition = null;
			}
			else
				mNewSegment = 10; // 10 positions until forcing
		}
	}

	public TrackPoint addTrackPoint(Coordinate coordinate_pt, String meta_info_str, boolean filter)
	{
		return addTrackPointInternal(coordinate_pt, meta_info_str, filter, true);
	}

	private TrackPoint addTrackPointInternal(Coordinate coordinate_pt, String meta_info_str, boolean filter, boolean autoSaveAllowed)
	{
		// The corners grow before the lock is taken; the returned flags make only a corner that
		// changed get reprojected below.
		boolean min = mTrackData.mTopLeft.topleft(coordinate_pt);
		boolean max = mTrackData.mBottomRight.bottomright(coordinate_pt);
		boolean forceSave = false;
		TrackPoint tp;

		// A passed TrackPoint is stored itself, not copied, and its meta info is re-pointed at
		// this track's name.
		if (coordinate_pt instanceof TrackPoint)
		{
			tp = (TrackPoint) coordinate_pt;

			if (tp.mMetaInfo != null)
				tp.mMetaInfo.mTrackPath = mTrackName;

		}
		else
			tp = new TrackPoint(coordinate_pt, meta_info_str, mTrackName);

		try
		{
			waitForlock();

			// getTrackPointCount includes the recording point. Example: with a limit of 100 and
			// 100 counted points, one is removed and the new one brings the count back to 100.
			while ((mMaxPoints > 0) && (getTrackPointCount() >= mMaxPoints))
				mTrackData.mPoints.removeElementAt(0);

			if (mMapDescriptor != null)
			{
				if (min)
					fillPixelPos(mTrackData.mTopLeft);
				if (max)
					fillPixelPos(mTrackData.mBottomRight);
			}

			int size = mTrackData.mPoints.size();

			if (size > 0)
			{
				// added New Segment?
				if (mForceNewSegment)
				{
					// The marker replaces any meta info on the point. forceSave makes auto save
					// write at once, and filtering is skipped for this point.
					mForceNewSegment = false;
					mNewSegment = 0;
					tp.mMetaInfo = TrackPointMetaInfo.createCommandMetaInfo("#CMDNewSegment");
					forceSave = true;
					filter = false;
				}
				else if (mNewSegment > 0)
				{
					TrackPoint ltp = mTrackData.mPoints.lastElement();

					if ((mNewSegment > 1) && (mNewSegment <= 10) && (ltp.distance(tp) < 200))
						mNewSegment--;
					else
					{
						mNewSegment = 0;
						tp.mMetaInfo = TrackPointMetaInfo.createCommandMetaInfo("#CMDNewSegment");
						forceSave = true;
					}

					filter = false;
				}

				mTrackData.adjustStartAltitude(3);
			}

			addHeartRateToTrackpoint(tp);

			mTrackData.addQualifiedPoint(tp, true);

			if (filter)
				TrackUtil.filterTrackPoints(mTrackData);
		}
		catch (Exception e)
		{
			// BUGBUG: this should notify someone...
		}
		finally
		{
			releaseLock();
		}

		// Auto save runs after the lock is released, so the background write does not run while
		// this method still holds it.
		if (autoSaveAllowed && mAutoSave)
			processAutoSave(forceSave);

		return tp;
	}

	/**
	 * Copies the most recent sample whatever its age; no heart rate is set before the first sample
	 * arrives.
	 */
	private void addHeartRateToTrackpoint(TrackPoint tp)
	{
		// TODO: Timestamp in src einfuegen und dementsprechend checken
		if (tp != null && lastHeartRateMeasurement != null)
		{
			tp.mHeartRate = lastHeartRateMeasurement.heartRate;
		}
	}

	/**
	 * Unlike addTrackPoint, this takes no lock, leaves the corners unchanged and never triggers
	 * auto save.
	 */
	public TrackPoint addQualifiedPoint(TrackPoint tp) throws Exception
	{
		addHeartRateToTrackpoint(tp);
		return mTrackData.addQualifiedPoint(tp, false);
	}

	public void addTrackPoint(Coordinate tp, String meta_info_str)
	{
		addTrackPoint(tp, meta_info_str, false);
	}

	public void addTrackPoint(Coordinate tp)
	{
		addTrackPoint(tp, null, false);
	}

	public void addFilteredTrackPoint(Coordinate tp)
	{
		addTrackPoint(tp, null, true);
	}

	/**
	 * Appends without qualification or statistics; only the pixel position is filled.
	 */
	public void addTrackPointNativ(TrackPoint tp)
	{
		try
		{
			waitForlock();
			mTrackData.mPoints.addElement(tp);
			fillPixelPos(tp);
		}
		finally
		{
			releaseLock();
		}
	}

	public int indexOfTrackPointFromLast(TrackPoint tp)
	{
		try
		{
			waitForlock();
			return (mTrackData.mPoints.lastIndexOf(tp));
		}
		finally
		{
			releaseLock();
		}
	}

	public void insertTrackPointNativ(TrackPoint tp, int idx)
	{
		try
		{
			waitForlock();
			mTrackData.mPoints.insertElementAt(tp, idx);
			fillPixelPos(tp);
		}
		finally
		{
			releaseLock();
		}
	}

	public void delTrackPointNativ(TrackPoint tp)
	{
		try
		{
			waitForlock();
			// The cached nearest-point index is cleared because removing a point shifts the
			// indices after it.
			mTrackData.mNearestPoint = -1;
			mTrackData.mPoints.removeElement(tp);
		}
		finally
		{
			releaseLock();
		}
	}

	public int idxTrackPoint(TrackPoint tp)
	{
		try
		{
			waitForlock();

			if (tp == mCurrentRecTrackPoint)
				return (mTrackData.mPoints.size());

			return (mTrackData.mPoints.indexOf(tp));
		}
		finally
		{
			releaseLock();
		}
	}

	public void save(int point_style) throws Exception
	{
		save(point_style, false);
	}

	/**
	 * Throws for ".pk" tracks and deletes the file when there are no points. ".gpx" names go to
	 * TrackExporterGpx. Other names get a full text rewrite, followed by a statistics reload and a
	 * rename when auto save is off.
	 */
	public void save(int point_style, final boolean handmade) throws Exception
	{
		boolean gpxFile = mTrackName.toLowerCase().endsWith(".gpx");
		mPointStyle = point_style;

		if (mTrackName.indexOf(".pk") != -1)
		{
			throw new Exception("Touren sind nicht speicherbar!");
		}

		if (getPointCount() < 1)
		{
			// delete empty tracks
			FileIo.delete(mTrackName);
			return;
		}

		if (gpxFile)
		{
			new TrackExporterGpx().saveGPX(this);
			return;
		}

		FileIo fio = new FileIo(mTrackName, FileIo.MODE_WRITE)
		{
			@Override
			protected void process(InputStream istream, OutputStream ostream, Object context) throws Exception
			{
				Track.this.save(ostream, mPointStyle, Track.SAVE_ALL_POINTS, handmade, mMode);
			}
		};

		fio.process();

		if (!mAutoSave)
		{
			loadQualified(false);
			TrackUtil.renameTrackWithDetail(this, true);
		}
	}

	public void saveAppend()
	{
		saveAppendInternal(SAVE_ALL_POINTS);
	}

	/**
	 * Skips the write when at most 2 points remain after leaving out the trailing ones. Example: 3
	 * points with SKIP_LAST_POINT gives 2, so nothing is written. The write runs on the SAVE_TRACK
	 * executor.
	 */
	private void saveAppendInternal(final int dontSaveLastNPoints)
	{
		int count = getPointCount() - dontSaveLastNPoints;

		if (count <= 2)
			return;

		FileIo fio = new FileIo(this.mTrackName, FileIo.MODE_WRITE)
		{
			@Override
			protected void process(InputStream istream, OutputStream ostream, Object context) throws Exception
			{
				Track.this.save(ostream, mPointStyle, dontSaveLastNPoints, false, mMode);
			}
		};

		Executor.exec(fio, ExecutorId.SAVE_TRACK);
	}

	/**
	 * Returns without running call when the track is empty or a previous saveFinish is still
	 * pending. The last point is stamped with the current time in seconds before the background
	 * write. Statistics are reloaded and the file renamed only when the track length is 0 and auto
	 * save is off; call then runs.
	 */
	public void saveFinish(final Runnable call)
	{
		final Track track = this;
		int count = getPointCount();

		if (count <= 0)
			return;
		if (!mSaveFinish)
			return;

		mSaveFinish = false;

		if (mTrackData.mPoints.size() > 0)
		{
			TrackPoint lastPoint = mTrackData.mPoints.lastElement();
			lastPoint.mTimeStamp = System.currentTimeMillis() / 1000l;
		}

		FileIo fio = new FileIo(this.mTrackName, FileIo.MODE_WRITE)
		{
			@Override
			protected void process(InputStream istream, OutputStream ostream, Object context) throws Exception
			{
				Track.this.save(ostream, mPointStyle, Track.SAVE_ALL_POINTS, false, mMode);
			}

			@Override
			public void finish()
			{
				if (track.mTrackStatistic.mTrackLength == 0)
				{
					if (!mAutoSave)
					{
						try
						{
							loadQualified(false);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

						TrackUtil.renameTrackWithDetail(track, true);
					}
				}

				mSaveFinish = true;

				if (call != null)
					call.run();
			}
		};

		Executor.exec(fio, ExecutorId.SAVE_TRACK);
	}

	/**
	 * Previewed tracks hold only sampled points, so writing them is refused. Text is ISO-8859-1
	 * with CRLF line ends, and the stream is flushed but not closed.
	 */
	private synchronized void save(OutputStream ostream, int point_style, int dontSaveLastNPoints, boolean handmade, int fileMode) throws Exception
	{
		if (mPreviewed)
		{
			throw new RuntimeException(StringTable.mError_0088);
		}

		OutputStreamWriter pstream = new OutputStreamWriter(ostream, "ISO-8859-1");
		// MODE_WRITE writes every point and ignores dontSaveLastNPoints and the auto-save position.
		boolean writeAll = (FileIo.MODE_WRITE == fileMode);

		TrackData track_data = mTrackData;
		int end = writeAll ? mTrackData.mPoints.size() : mTrackData.mPoints.size() - dontSaveLastNPoints;
		int startTrackPoints = 0;
		int startWaypoints = 0;

		// The header is written on a full write, when auto save is off, or when nothing has been
		// written yet. Otherwise writing resumes at the stored point and waypoint positions.
		if (writeAll || !mAutoSave || (mAutoSavePosition <= 0))
		{
			if (handmade)
				println(pstream, TrackUtil.sectiontype2str(Track.TYPE_TRACK_HANDMADE));
			else
				println(pstream, TrackUtil.sectiontype2str(Track.TYPE_TRACK));

			// do no filter coordinates after "(" so TrackPoint will still reconize it
			println(pstream, track_data.mTopLeft.toStringFormat(TrackPoint.TOSTR_2PTS) + "            ");
			println(pstream, track_data.mBottomRight.toStringFormat(TrackPoint.TOSTR_2PTS) + "            ");

			track_data.mProperties.save(pstream);
			println(pstream, "--start--");
		}
		else
		{
			startTrackPoints = mAutoSavePosition;
			startWaypoints = mAutoSavePositionWaypoints;
		}

		// Example: 50 points, position 30, one point skipped and no full write: points 30 to 48
		// are written and the position becomes 49.
		for (int i = startTrackPoints; i < end; i++)
		{
			TrackPoint tp = mTrackData.mPoints.elementAt(i);

			println(pstream, tp.toStringFormat(point_style));
		}

		// save all waypoints
		int limit = mTrackData.mWaypoints.size();
		Object[] ps = mTrackData.mWaypoints.getAllElements();

		for (int i = startWaypoints; i < limit; i++)
		{
			TrackPoint wp = (TrackPoint) ps[i];

			// Only waypoints whose meta info is not temporary reach the file.
			if (wp.hasMetaInfoNotTemp())
			{
				println(pstream, wp.toStringFormat(point_style));
			}
		}

		mAutoSavePosition = end;
		mAutoSavePositionWaypoints = limit;
		pstream.flush();
	}

	private static void println(OutputStreamWriter writer, String str) throws Exception
	{
		writer.write(str, 0, str.length());
		writer.write("\r\n", 0, 2);
	}

	/**
	 * Returns false when there is no name or the load throws; the exception is logged. With
	 * load_full, mDynamicallyChanged is forced true for the load and restored afterwards.
	 */
	public boolean load(boolean load_full)
	{
		boolean ret = false;

		if (mTrackName != null)
		{
			try
			{
				boolean prev = mDynamicallyChanged;
				if (load_full)
					mDynamicallyChanged = true;

				load(mTrackName, false, null, false);

				if (load_full)
					mDynamicallyChanged = prev;
				ret = true;
			}
			catch (Exception ex)
			{
				OnyxLogger.error("load Track Err:", ex);
				ret = false;
			}
		}

		return (ret);
	}

	/**
	 * On a SAX parse error the load is retried once with encoding_save_mode, which only the GPX
	 * path uses.
	 */
	public void load(String file_name, boolean preview, ITrackLoadFilter filter, boolean plainRead) throws Exception
	{
		try
		{
			loadInternal(file_name, preview, filter, false, plainRead);
		}
		catch (SAXException ex)
		{
			loadInternal(file_name, preview, filter, true, plainRead);
		}
	}

	/**
	 * Switches to an existing mirror file when its name contains ".mirror". A GPX preview only
	 * parses. A full GPX load parses again only when the stored native size is 0 or exceeds the
	 * current points, then reruns loadQualified. Every path rebuilds the cluster over the full
	 * point list at the end.
	 */
	private void loadInternal(String file_name, final boolean preview, final ITrackLoadFilter filter, final boolean encoding_save_mode, final boolean plainRead) throws Exception
	{
		final boolean gpxFile = file_name.toLowerCase().endsWith(".gpx");

		String mirror = TrackUtil.getMirrorTrackName(file_name, false);
		String match = FileIo.searchMatch(mirror);

		if (FileIo.exists(match) && match.contains(".mirror"))
		{
			mTrackName = match;
			mHasMirror = true;
		}
		else
		{
			mTrackName = file_name;
		}

		new FileIo(mTrackName)
		{
			@Override
			protected void process(InputStream istream, OutputStream ostream, Object context) throws Exception
			{
				if (gpxFile)
				{
					if (preview)
					{
						Track.this.loadGpx(istream, encoding_save_mode);
					}
					else
					{
						if ((Track.this.mTrackData.mNativeSize > Track.this.mTrackData.mPoints.size()) || (Track.this.mTrackData.mNativeSize == 0))
							Track.this.loadGpx(istream, encoding_save_mode);
						Track.this.loadQualified(false);
					}
				}
				else
				{
					Track.this.loadString(istream, preview, filter, plainRead);
				}
			}
		}.process();

		mTrackData.mPointCluster = new TrackpointCluster(mTrackData.mPoints);
	}

	/**
	 * Provided for old type file skip.
	 */
	private synchronized void loadBinary(InputStream istream) throws Exception
	{
		mTrackData.mNearestPoint = -1;

		DataInputStream dis = null;

		if (istream instanceof DataInputStream)
			dis = (DataInputStream) istream;
		else
			dis = new DataInputStream(istream);

		mTrackData.mType = dis.readByte();
		TrackUtil.checkType(mTrackData.mType);

		int limit = dis.readInt();
		for (int i = 0; i < limit; i++)
		{
			try
			{
				mTrackData.mPoints.addElement(new TrackPoint(dis));
			}
			catch (Exception e)
			{
				// importieren nicht unterbrechen
				OnyxLogger.error(StringTable.mError_0126, e);
			}
		}

		mAutoSavePosition = getTrackPointCount();
		mAutoSavePositionWaypoints = mTrackData.mWaypoints.size();
	}

	/**
	 * Replaces the point list and drops its cluster before parsing. In encoding mode the whole
	 * stream is buffered and every negative byte (values 128 to 255) and every '&' becomes a
	 * blank. Parsing then starts at the first kept byte, so a leading run of high bytes such as a
	 * UTF-8 byte-order mark is cut off. mNativeSize records the parsed count.
	 */
	private synchronized void loadGpx(InputStream istream, boolean encoding_save_mode) throws Exception
	{
		mTrackData.mPoints = new VectorNS();
		mTrackData.mPointCluster = null;

		GpxImporter gpx_loader = new GpxImporter(mTrackParameters);

		if (encoding_save_mode)
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			byte buffer[] = new byte[2048];
			int read;
			while ((read = istream.read(buffer)) > 0)
				bos.write(buffer, 0, read);

			// replace non-ASCII bytes and '&' with blanks, start at the first kept byte
			int offs = -1;
			byte data[] = bos.toByteArray();
			for (int i = 0; i < data.length; i++)
			{
				byte d = data[i];

				if (((d < 0) || (d > 127) || (d == '&')))
				{
					data[i] = ' ';
					continue;
				}

				if (offs < 0)
					offs = i;
			}

			ByteArrayInputStream bis = new ByteArrayInputStream(data, offs, data.length - offs);
			gpx_loader.load(this, bis);
		}
		else
		{
			gpx_loader.load(this, istream);
		}

		mTrackData.mNativeSize = mTrackData.mPoints.size();
	}

	/**
	 * Recomputes statistics by feeding every stored point through addQualifiedPoint after
	 * initAddQualifiedPoint(false). Once mHandMade is set it stays set. forceLoadTrackInfo clears
	 * mGraph, which makes the simplified points and the distances rebuild from scratch.
	 */
	public void loadQualified(boolean forceLoadTrackInfo) throws Exception
	{
		if (mTrackData.mPoints.size() > 0)
		{
			TrackPoint tf = mTrackData.mPoints.firstElement();
			TrackPoint tl = mTrackData.mPoints.lastElement();

			mHandMade = (mHandMade) ? (true) : (isHandMade(tf, tl));
		}

		if (forceLoadTrackInfo)
			mGraph.clear();

		Object[] points = mTrackData.mPoints.getAllElements();
		boolean hasNoTrackInfo = mGraph.size() <= 1;

		mTrackStatistic.mTrackLength = 0.0F;
		mTrackData.initAddQualifiedPoint(false);

		for (int i = 0; i < points.length; i++)
		{
			TrackPoint tp = (TrackPoint) points[i];

			if (tp != null)
				mTrackData.addQualifiedPoint(tp, false);
		}

		if ((mTrackData.mPoints.size() > 1) && hasNoTrackInfo)
		{
			if (mForceMirror)
			{
				mForceMirror = false;
				mTrackData.mirror();
			}

			TrackPoint tl = mTrackData.mPoints.lastElement();
			// The end point is added as (track length, altitude) before simplifyPoints runs.
			mTrackData.mSimplifyPoints.addElement(new Tuple2f(mTrackStatistic.mTrackLength, tl.getAltitude()));
		}

		if (hasNoTrackInfo)
			TrackUtil.simplifyPoints(this);

		TrackUtil.adjustDistanceWithAltitude(this, hasNoTrackInfo);
	}

	/**
	 * Timestamps are compared as seconds: a start and end less than 600 apart count as handmade.
	 * Example: 1000 and 1500 differ by 500, so the result is true.
	 */
	public boolean isHandMade(TrackPoint tf, TrackPoint tl)
	{
		return (Math.abs(tf.mTimeStamp - tl.mTimeStamp) < 10 * 60);
	}

	/**---------------------------- S T R I N G   L O A D   B L O C K ---------------------------*/
	synchronized public void loadString(InputStream istream, boolean preview, ITrackLoadFilter filter, boolean plainRead) throws Exception
	{
		int read_state = READ_SECTION;
		BufferedReader2 reader = new BufferedReader2(istream);
		String line = null;
		int preview_counter = 0;

		TrackPoint tp = null;
		TrackPoint ptp = new TrackPoint();
		TrackPoint ctp = null;
		boolean hasNoTrackInfo = mGraph.size() <= 1;

		if (preview)
			mAllPoints = 0;
		if (hasNoTrackInfo)
		{
			mMinAltTrackPoint = ptp;
			mMaxAltTrackPoint = ptp;
		}
		mTrackData.initAddQualifiedPoint(true);

		mTrackData.mNativeSize = 0;
		mTrackStatistic.mTrackLength = 0.0F;
		mPreviewed = false;
		String strTokenTrack = null;

		while ((line = reader.readLine()) != null)
		{
			line = line.trim();

			if (isComment(line))
				continue;

			switch (read_state)
			{
				case READ_SECTION:
					if (isSectionStart(line))
					{
						int type = TrackUtil.str2sectiontype(line);
						strTokenTrack = TrackUtil.sectiontype2str(type);
						read_state = READ_TOP_LEFT;
					}

					break;

				case READ_TOP_LEFT:
					if (isPoints(line))
					{
						TrackPoint t = new TrackPoint(line, mTrackName);

						// A corner with longitude exactly 179.0 here, or -179.0 for the
						// bottom-right, is not taken over, and the existing corner stays.
						if (t.isValid() && (t.getLongitude() != 179.0))
							mTrackData.mTopLeft = t;

						read_state = READ_BOTTOM_RIGHT;
					}

					break;

				case READ_BOTTOM_RIGHT:
					if (isPoints(line))
					{
						TrackPoint t = new TrackPoint(line, mTrackName);

						if (t.isValid() && (t.getLongitude() != -179.0))
							mTrackData.mBottomRight = t;

						mTrackData.mProperties = new MyHashtable(); // never load properties twice
						read_state = READ_PROPERTIES;
					}

					break;

				case READ_PROPERTIES:
					if (isPointsStart(line))
					{
						read_state = READ_POINTS;
						// The handmade test is made on the section token, not on the "--start--"
						// line.
						mHandMade = (mHandMade) ? (true) : (isPointsStartHandmade(strTokenTrack));
					}
					else
						mTrackData.mProperties.setValueString(line);

					break;

				case READ_POINTS:

					// When the section header appears again inside the points, that line and the
					// three lines after it are skipped.
					if ((strTokenTrack != null) && line.startsWith(strTokenTrack))
					{
						// skip all 3 lines
						reader.readLine();
						reader.readLine();
						reader.readLine();

						continue;
					}

					if (isPoints(line))
					{
						try
						{
							tp = new TrackPoint(line, mTrackName);
							mTrackData.mNativeSize++;

							// With a descriptor, each point is qualified directly, and ptp tracks
							// the last point taken over.
							if (mMapDescriptor != null)
							{
								// Kartenausschnitt vorhanden (= keine Preview)
								ptp = mTrackData.addQualifiedPoint(tp, false);
								continue;
							}

							// Preview ohne Kartenausschnitt
							if (preview)
							{
								// Sampling: a point is kept when it moved more than 0.0001, is the
								// first, or 100 points were passed over. After a kept point,
								// preview_counter further lines are skipped. The counter resets to
								// 1 on a move over 0.0003 or on the first point, and otherwise
								// keeps growing. mAllPoints counts every line passed, skipped
								// lines included.
								double d = ptp.calDoubleDiv(tp);

								if ((d > 0.0001) || (preview_counter == 0) || (preview_counter >= 100))
								{
									mTrackData.mPoints.addElement(tp);
									mTrackData.mTopLeft.topleft(tp);
									mTrackData.mBottomRight.bottomright(tp);

									ptp = tp;
									if ((d > 0.0003) || (preview_counter == 0))
										preview_counter = 1;

									for (int i = 0; i < preview_counter; i++)
									{
										line = reader.readLine(); // skip same quadrant

										if (line == null)
											break;

										mAllPoints++;
									}
								}
								else
									preview_counter++;

								mAllPoints++;
								mPreviewed = true;
							}
							else
							{
								// kompletter Ladelauf ohne Kartenausschnitt
								if (plainRead)
								{
									if (tp.hasMetaInfoNoCommand())
										mTrackData.mWaypoints.addElement(tp);
									else
										mTrackData.mPoints.addElement(tp);
								}
								else
									ptp = mTrackData.addQualifiedPoint(tp, false);
							}

							mMinimized = false;
						}
						catch (Exception e)
						{
							// A bad line aborts a preview, but a full load logs it and continues.
							if (preview)
								throw e;
							OnyxLogger.error(StringTable.mError_0127, e);
						}
					}

					break;

				default:
					break;
			}
		}

		// With more than one point, a pending mirror is applied once. The handmade check runs only
		// for previews, and a full load appends the end (length, altitude) for simplification. A
		// preview with a single kept point also gets the last parsed point when it differs.
		if (mTrackData.mPoints.size() > 1)
		{
			if (mForceMirror)
			{
				mForceMirror = false;
				mTrackData.mirror();
			}

			TrackPoint tf = mTrackData.mPoints.firstElement();
			TrackPoint tl = mTrackData.mPoints.lastElement();

			if (preview && (mAllPoints > 1) && (mTrackData.mPoints.size() > 0))
				mHandMade = (mHandMade) ? (true) : (isHandMade(tf, tl));

			if (!preview)
				mTrackData.mSimplifyPoints.addElement(new Tuple2f(mTrackStatistic.mTrackLength, tl.getAltitude()));
		}
		else if (preview && (tp != null) && !tp.equals(ptp))
		{
			mTrackData.mPoints.addElement(tp);
			mTrackData.mTopLeft.topleft(tp);
			mTrackData.mBottomRight.bottomright(tp);
		}

		if (hasNoTrackInfo)
			TrackUtil.simplifyPoints(this);

		int al = 0;

		// A negative altitude gain is clamped to 0 and the distance adjustment is skipped.
		if (mTrackStatistic.mAltitudeGain < 0.0f)
		{
			mTrackStatistic.mAltitudeGain = 0.0f;
		}
		else
		{
			TrackUtil.adjustDistanceWithAltitude(this, hasNoTrackInfo);
		}

		// The last parsed point that was not taken over is projected and gets the track length. It
		// is appended to the points unless it has non-temporary meta info.
		if ((tp != null) && (tp != ptp))
		{
			fillPixelPos(tp);
			if (!tp.hasMetaInfoNotTemp())
				mTrackData.mPoints.addElement(tp);
			tp.mTrackAltLength = (int) mTrackStatistic.mTrackLength;
		}
		if (mMapDescriptor != null)
		{
			fillPixelPos(mTrackData.mTopLeft);
			fillPixelPos(mTrackData.mBottomRight);
		}

		mAutoSavePosition = getTrackPointCount();
		mAutoSavePositionWaypoints = mTrackData.mWaypoints.size();
	}

	// ===================== A U X I L I A R Y ( H E L P E R ) M E T H O D S
	// ============================
	private boolean isSectionStart(String line)
	{
		// Empty lines never get here, since isComment filters them first; charAt(0) needs at least
		// one character.
		return (line.charAt(0) == '[');
	}

	private boolean isComment(String line)
	{
		return (line.length() == 0) || (line.charAt(0) == ';');
	}

	private boolean isPointsStart(String line)
	{
		return (line.startsWith("--start--"));
	}

	private boolean isPointsStartHandmade(String line)
	{
		return (line.contains("handmade"));
	}

	private boolean isPoints(String line)
	{
		return (line.charAt(0) == '(');
	}

	private boolean isPointsEnd(String line)
	{
		return (line.startsWith("--end--"));
	}

	/**---------------------------- E N D   S T R I N G   L O A D   B L O C K ---------------------------*/
	public boolean isPreviewed()
	{
		return (mPreviewed);
	}

	/**
	 * Each packed int holds x in its low 18 bits, scaled by 4, and y in the bits above. Example:
	 * (5<<18)|100 gives x=400 and y=5. The output interleaves x and y, so its length is twice the
	 * graph size.
	 */
	public int[] getXYGraph()
	{
		int size = mGraph.size();
		int[] xy_chart = new int[size * 2];

		for (int i = 0, j = 0; i < size; i++, j += 2)
		{
			int val = ((Integer) (mGraph.elementAt(i))).intValue();
			xy_chart[j] = ((val & 0x3FFFF) * 4);
			xy_chart[j + 1] = val >> 18;
		}
		return (xy_chart);
	}

	public void fillPixelPos(TrackPoint tp)
	{
		TrackUtil.fillPixelPos(tp, mMapDescriptor, mPixel_pos);
	}

	/**
	 * The first call starts the timer. Example: 700 s elapsed with 25 points gives a write. The
	 * counter and timer reset only after a write, and failures are logged.
	 */
	private void processAutoSave(boolean force_save)
	{
		boolean auto_save = false;

		mAutoSavePointCount++;

		if (mAutoSaveTimeStamp == 0)
		{
			mAutoSaveTimeStamp = System.currentTimeMillis();
		}

		try
		{
			int duration_s = (int) (System.currentTimeMillis() - mAutoSaveTimeStamp) / 1000;

			if (duration_s > AUTO_SAVE_INTERVALL_SECONDS)
			{
				if (mAutoSavePointCount > AUTO_SAVE_INTERVALL_POINTS)
				{
					auto_save = true;
				}
			}

			if ((force_save || auto_save) && (mTrackName != null) && (mTrackName.trim().length() > 0))
			{
				saveAppendInternal(SKIP_LAST_POINT);

				mAutoSavePointCount = 0;
				mAutoSaveTimeStamp = System.currentTimeMillis();
			}
		}
		catch (Exception e)
		{
			OnyxLogger.error(StringTable.mError_0091 + "" + e);
		}
	}

	public TrackPosition getNearestTrackPosition(Coordinate c)
	{
		// The search uses the Map location slot and returns null when no nearest position is
		// found.
		NearestTrackPositionInfo nearestPos = mTrackNavigation.calcCurrentNearestTrackPosition(c, LocationSourceSlot.Map);

		if (nearestPos != null)
			return nearestPos.getPosNoPenalties();
		else
			return null;
	}

	/**
	 * First tries the cluster-limited search. Only if that finds nothing does it interpolate over
	 * the whole smart list and record the index for getNearestDisplPoint.
	 */
	public Coordinate getNearestPointInterpolated(Coordinate c)
	{
		NearestTrackPositionInfo nearestPos = TrackNavigationUtil.getNearestPointDoubleIndex(c, getSmartTrackPointsWithRanges(c));

		if (nearestPos != null)
			return nearestPos.getPosNoPenalties().getTrackPointCoordinate();

		int[] retIdx = new int[1];
		Coordinate ret = TrackUtil.getNearestPointInterpolated(c, this.getSmartTrackPoints(), retIdx);
		mCurrentDisplIdx = retIdx[0];
		return ret;
	}

	public int getNearestDisplPoint()
	{
		return (mCurrentDisplIdx);
	}

	public void setCurrentDisplIdx(boolean iv, int i)
	{
		mCurrentDisplIdx = i;
		mInvDir = iv;
	}

	/**
	 * Samples only the middle point, index count/2; its altitude must be above 0.1 and not -1.
	 */
	public boolean containsAltitudeInfo()
	{
		int count = getTrackPointCount();

		if (count > 0)
		{
			float alt = getTrackPoint(count / 2).getAltitude();
			return ((alt != -1.0f) && (alt > 0.1f)) ? true : false;
		}

		return false;
	}

	/**
	 * Always a full write with header, whatever the auto-save state, and it also moves the
	 * auto-save positions to the end.
	 */
	public void save(OutputStream ostream, int point_style) throws Exception
	{
		save(ostream, point_style, Track.SAVE_ALL_POINTS, false, FileIo.MODE_WRITE);
	}

	/**
	 * Only the first point's timestamp is checked.
	 */
	public boolean containsTimestampInfo()
	{
		if ((getTrackPointCount() > 0) && (getTrackPoint(0).getTimeStamp() != 0))
			return true;

		return false;
	}

	/**
	 * Needs a map descriptor set, since the coordinate is projected through it before the segment
	 * test.
	 */
	public boolean isPointNearLineSegent(Coordinate c, TrackPoint t1, TrackPoint t2)
	{
		int[] pixel_pos = mMapDescriptor.toXyPoint(c, null);

		return TrackUtil.isPointNearLineSegent(pixel_pos[0], pixel_pos[1], t1, t2);
	}

	/**
	 * Delegates to TrackData; returns 0 only when there is no TrackData.
	 */
	@Override
	public int hashCode()
	{
		if (mTrackData != null)
		{
			return mTrackData.hashCode();
		}

		return 0;
	}

	public boolean hasAltRange()
	{
		return ((mMinAltTrackPoint != null) && (mMaxAltTrackPoint != null));
	}

	/**
	 * Example: "/a/b/t.txt" gives "/a/b". A name without '/' makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	public String getDirectory() throws Exception
	{
		String track_name = getName();

		if (track_name == null)
		{
			throw new Exception("Track.getDirectory() must not be called for tracks without a name url!");
		}

		return track_name.substring(0, track_name.lastIndexOf('/'));
	}

	/**
	 * The corners are not reset first, so this only widens the box and never shrinks it.
	 */
	public void updateBoundingBox()
	{
		int limit = mTrackData.mPoints.size();
		Object[] ps = mTrackData.mPoints.getAllElements();

		for (int i = 0; i < limit; i++)
		{
			TrackPoint tp = (TrackPoint) ps[i];
			mTrackData.mTopLeft.topleft(tp);
			mTrackData.mBottomRight.bottomright(tp);
		}
	}

	/**
	 * The first call sets the pause duration to the gap between creation time and the last stored
	 * point, in seconds, or 0 for an empty track. Example: created at 1,000,000 ms with the last
	 * point at 900 gives 100. If a pause is running, its length is added before the pause is
	 * cleared.
	 */
	public void notifyStartRecording()
	{
		if (mRecordingPausedDurationSeconds < 0)
		{
			if (mTrackData.mPoints.size() > 0)
			{
				TrackPoint lastTp = mTrackData.mPoints.lastElement();
				mRecordingPausedDurationSeconds = (mTrackCreationTimeStamp / 1000) - lastTp.mTimeStamp;
			}
			else
			{
				mRecordingPausedDurationSeconds = 0;
			}
		}

		if (mRecordingPausedTimeStamp > 0)
		{
			long recordingPauseSeconds = (System.currentTimeMillis() - mRecordingPausedTimeStamp) / 1000;
			mRecordingPausedDurationSeconds += recordingPauseSeconds;
		}

		mIsRecordingTrack = true;
		mRecordingPausedTimeStamp = 0;
	}

	/**
	 * Calling this again during a pause restarts the pause at the new time.
	 */
	public void notifyPauseRecording()
	{
		mRecordingPausedTimeStamp = System.currentTimeMillis();
	}

	public boolean isRecordingPaused()
	{
		return (mRecordingPausedTimeStamp > 0);
	}

	public void notifyStopRecording()
	{
		mIsRecordingTrack = false;
	}

	public boolean isRecordingTrack()
	{
		return mIsRecordingTrack;
	}

	public long getRecordingStartTimeStamp()
	{
		return mTrackCreationTimeStamp;
	}

	public long getRecordingPauseDurationSeconds()
	{
		return mRecordingPausedDurationSeconds;
	}

	public long getRecordingPausedTimeStamp()
	{
		return mRecordingPausedTimeStamp;
	}

	/**
	 * An update is a delete followed by an add: an existing TrackPoi is deleted, then the point is
	 * appended as a new waypoint.
	 */
	public void addOrUpdatePoi(Poi poi) throws Exception
	{
		if (poi instanceof TrackPoi)
		{
			TrackPoi trackPoi = (TrackPoi) poi;
			trackPoi.delete();
		}

		this.getWayPoints().addElement(convertPoi2Trackpoint(poi));
	}

	/**
	 * Start and end points are added only for tracks not marked dynamic. A null category list
	 * accepts all waypoints, and showAlways points ignore the filter. POIs are read-only unless
	 * the track is editable or dynamic.
	 */
	public void getPois(PoiCollection retPois, boolean addStartEnd, VectorNS<Integer> categories)
	{
		if (addStartEnd && !mDynamicallyChanged)
			requestInsertStartEndPoints(retPois);

		VectorNS<TrackPoint> waypoints = this.getWayPoints();

		for (Object tp : waypoints)
		{
			Poi poi = TrackPoi.convertTrackpoint2Poi(this, (TrackPoint) tp);

			if (poi != null)
			{
				if (poi.showAlways() || (categories == null) || categories.contains(poi.getCategory()))
				{
					poi.setReadOnly(!mEditable && !mDynamicallyChanged);
					retPois.addPoi(poi);
				}
			}
		}
	}

	public void getPois(PoiCollection retPois, VectorNS<Integer> categories)
	{
		getPois(retPois, !mEditable, categories);
	}

	/**
	 * Needs at least two segment start/end points and two track points. A "doc" property is
	 * resolved against the track's directory and attached to the first point, which is also
	 * renamed. Example: name "/t/a.txt" and doc "info.html" give "/t/info.html".
	 */
	private void requestInsertStartEndPoints(PoiCollection retPois)
	{
		Object[] ps = mTrackData.mSegmentStartEndPoints.getAllElements();
		int size = mTrackData.mSegmentStartEndPoints.size();

		if ((size > 1) && (mTrackData.mPoints.size() > 1))
		{
			TrackPoint start = (TrackPoint) ps[0];
			String docUrl = null;

			if (this.getProperties() != null)
			{
				docUrl = this.getProperties().getString("doc");

				if ((docUrl != null) && (docUrl.length() > 0))
				{
					String track_directory = getName();

					track_directory = track_directory.substring(0, track_directory.lastIndexOf('/'));
					docUrl = StringHelper.ensureSlashAtTheEnd(track_directory) + docUrl;
				}
			}

			for (int i = 0; i < size; i++)
			{
				TrackPoint tp = (TrackPoint) ps[i];
				Poi poi = TrackPoi.convertTrackpoint2Poi(this, tp);

				if (poi != null)
				{
					if ((i == 0) && (docUrl != null) && (docUrl.length() > 0))
					{
						poi.setDocumentUrl(docUrl);
						poi.setName(StringTable.mNavStartTour);
					}

					poi.setReadOnly(true);
					retPois.addPoi(poi);
				}
			}
		}
	}

	/**
	 * The meta-info parts are an empty timestamp, the name, the category number and the properties
	 * JSON text; all four are passed with offset 0.
	 */
	private static TrackPoint convertPoi2Trackpoint(Poi poi)
	{
		TrackPoint ret = new TrackPoint(poi.getPosition().getCoordinate(), ""/* metaInfo */, ""/* trackPath */);
		String propertiesJsonString = poi.getProperties().toString();
		final String[] parts = new String[] { "" /* timestamp */, poi.getName(), String.valueOf(poi.getCategory()), propertiesJsonString };
		TrackPointMetaInfo metaInfo = new TrackPointMetaInfo(parts, parts.length, 0);
		ret.setMetaInfo(metaInfo);
		return ret;
	}

	/**
	 * Returns null for a track without points; otherwise it formats the first point's timestamp
	 * through DateHelper.
	 */
	public String getPrintStartTime()
	{
		if (getTrackPointCount() > 0)
		{
			long millis = getTrackPoint(0).getTimeStamp();
			Date date = new Date(millis);
			return DateHelper.date2string(date);
		}

		return null;
	}

	public String getPrintEndTime()
	{
		if (getTrackPointCount() > 0)
		{
			long millis = getTrackPoint(getTrackPointCount() - 1).getTimeStamp();
			Date date = new Date(millis);
			return DateHelper.date2string(date);
		}

		return null;
	}

	/**
	 * Builds the POI list with no category filter, then looks for the general navigation point
	 * category.
	 */
	public boolean hasNavPois()
	{
		PoiCollection poiCollection = new PoiCollection();
		getPois(poiCollection, null);
		VectorNS<Poi> pois = poiCollection.getPois();

		for (int i = 0; i < pois.size(); i++)
		{
			Poi poi = pois.elementAt(i);

			if (poi.getCategory() == OsmCategories.getInstance().GENERAL_NAVPOINT.getCategory())
				return true;
		}

		return false;
	}

	@Override
	public void onHeartRateStateChanged(int state, String errorInfo)
	{
	}

	/**
	 * Only the latest sample is kept, and each call replaces the previous one.
	 */
	@Override
	public void onHeartRateSampleReceived(long estTimestamp, int heartRate)
	{
		lastHeartRateMeasurement = new HeartRateMeasurement(heartRate, estTimestamp);
	}

	@Override
	public void onHeartRateAddingChoice(IHeartRateChoice choice, boolean isLast)
	{
	}

	/**
	 * Only the first waypoint is checked. It must lie inside md when one is given, and its meta
	 * text must match ignoring case.
	 */
	public TrackPoint getDestinationPoint(String destinationPointText, IMapDescriptor md)
	{
		TrackPoint tp = getWayPoint(0);

		if (tp != null && (md == null || md.containsLocation(tp)))
		{
			String metaInfo = tp.getMetaInfoText();

			if (metaInfo.equalsIgnoreCase(destinationPointText))
			{
				return tp;
			}
		}

		return null;
	}
}
