/*
 * Computes summary statistics for a Track: duration, length, altitude gain and loss, heart rate,
 * calories and speeds, read from the track's point list and segment markers. Some values are
 * recomputed from the points on demand, while others are built up incrementally: the recorder
 * calls initGainLossAltitude, then addGainLossAltitude and addLength for each stored point, and
 * addTemporaryAltitudeLengthOffset for a provisional fix. The getters ending in WithOffset add
 * these provisional deltas on top of the accumulated totals. Speeds are returned as km/h times
 * ten, and the filtered speed pass is shared by the maximum speed and by the per-point speed
 * curve.
 */
package shared.onyx.track;

import shared.onyx.filter.WeightedAverageFilterFloat;
import shared.onyx.location.Coordinate;
import shared.onyx.util.MathUtil;
import shared.onyx.util.VectorNS;

public class TrackStatistic
{
	private static final long MinTimeDistanceForMaxSpeedCalculationMs = 6000;
	private static final long MaxSpeedCalculationOffsetFromTrackStartSeconds = 10;
	
	
	/**
	 * Starts the duration end mark at the recording start divided by 1000, so a recording track
	 * with no usable points measures its live duration from the moment recording began.
	 */
	public TrackStatistic(Track track)
	{
		mTrack = track;
		mTrackDurationSeconds_CalculationEndTimeStamp = mTrack.getRecordingStartTimeStamp()/1000;
	}
	/**
	 * Caches calcTrackMaxSpeed; zero means not yet computed, so a track whose maximum speed is
	 * zero is recomputed on every call.
	 */
	private float mMaxSpeedSaved;
	private Track mTrack;
	public float mAltitude;
	public float mAltitudeGain; // altitude of track
	public float mAltitudeLoss; // altitude of track in negative direction
	public float mTrackLength;
	public float mPreAltitude;
	public long mTimeGain; // time
	public long mTimeLoss; // time in negative direction
	public float mAltitudeGainOffset;  // used for current Coordinate
	public float mAltitudeLossOffset;
	public float mTrackLengthOffset;
	private TrackPoint prev_pointGain = null;
	private TrackPoint prev_pointLoss = null;
	private int mTrackDurationSeconds = -1;
	private long mTrackDurationSeconds_CalculationEndTimeStamp;
	/**
	 * The point-based part is computed on the first call and then reused. For a recording track,
	 * the time elapsed since the last counted timestamp, up to now or up to the pause moment, is
	 * added live and the accumulated pause time is subtracted.
	 */
	public long getTrackDurationSeconds()
	{
		if(mTrackDurationSeconds < 0)
		{
			long ret = 0;
			if(mTrack.getTrackPointCount() > 1)
			{
				// With segments, mSegmentStartEndPoints holds start and end points in pairs, and
				// only those pairs are summed, so gaps between segments are not counted. A pair is
				// skipped unless both timestamps are positive and the end is later than the start.
				if(mTrack.mTrackData.mSegmentCounter >= 1)
				{
					int size = mTrack.mTrackData.mSegmentStartEndPoints.size();
					Object[] e = mTrack.mTrackData.mSegmentStartEndPoints.getAllElements();
					TrackPoint p1, p2;
					for(int i = 0; i+1 < size; i += 2)
					{
						p1 = (TrackPoint)e[i];
						p2 = (TrackPoint)e[i+1];
						if(p2.mTimeStamp > p1.mTimeStamp && p2.mTimeStamp > 0 && p1.mTimeStamp > 0)
						{
							ret += p2.mTimeStamp - p1.mTimeStamp;
							mTrackDurationSeconds_CalculationEndTimeStamp = p2.mTimeStamp;
						}
					}
				}
				else
				{
					TrackPoint lastTrackPoint = mTrack.getTrackPoint(mTrack.getTrackPointCount() - 1);
					TrackPoint firstTrackPoint = mTrack.getTrackPoint(0);
					ret = lastTrackPoint.mTimeStamp - firstTrackPoint.mTimeStamp;
					if(ret < 0) ret = 0;
					mTrackDurationSeconds_CalculationEndTimeStamp = lastTrackPoint.mTimeStamp;
				}
			}
			mTrackDurationSeconds = (int)ret;
		}		
		if(mTrack.isRecordingTrack())
		{
			long recordingPausedTimeStamp = mTrack.getRecordingPausedTimeStamp()/1000;
			long currentTime = recordingPausedTimeStamp > 0 ? recordingPausedTimeStamp : System.currentTimeMillis()/1000;
			long timesinceDurationsWasCalculated = currentTime - mTrackDurationSeconds_CalculationEndTimeStamp;
			return mTrackDurationSeconds + timesinceDurationsWasCalculated - mTrack.getRecordingPauseDurationSeconds();
		}
		else
		{
			return mTrackDurationSeconds;
		}
	}
	public float getTrackAltitude()
	{
		return mAltitudeGain;
	}
	public float getTrackAltitudeNegativ()
	{
		return mAltitudeLoss;
	}
	public float getTrackLength()
	{
		return mTrackLength;
	}
	
	public float getTrackSpeed(boolean max)
	{
		float ret = 0;
		if(max)
		{
			return calcTrackMaxSpeed();
		}
		{
			// Example: 1000 m over 360 s gives 1000/360*36 = 100, which means 10.0 km/h.
			float t = getTrackDurationSeconds();
			if(t > 0)
			{
				// km/h with one fixed decimal (x10)
				ret = getTrackLength()/getTrackDurationSeconds()*36.0f;
			}
		}
		return ret;
	}

	/**
	 * The maximum is 0 for a track without points. The average counts only positive readings, so
	 * points without a heart-rate reading do not pull it down.
	 */
	public float getHeartrate(boolean max)
	{			
		float ret = 0;
		if(max)
		{
			for(TrackPoint tp: mTrack.mTrackData.mPoints)
			{
				ret = Math.max(tp.mHeartRate, ret);
			}
		}
		else
		{
			int count = 0;
			for(TrackPoint tp: mTrack.mTrackData.mPoints)
			{
				if(tp.mHeartRate > 0)
				{
					ret += tp.mHeartRate;
					++count;
				}
			}
			if(count > 0)
			{
				ret /= count;
			}
		}
		return ret;
	}
	/**
	 * Feeds the points to the calculator in track order, skipping null points and zero timestamps;
	 * the result is whatever total the calculator holds afterwards.
	 */
	public int getTrackCalories(ICalorieCalculator calorieCalculator)
	{
		for(int i = 0; i < mTrack.getTrackPointCount(); i++)
		{
			TrackPoint tp = mTrack.getTrackPoint(i);
			if(tp != null)
			{
				long timestamp = tp.getTimeStamp();
				if(timestamp != 0)
				{
					calorieCalculator.updateCalories(timestamp, mTrack.getTrackPoint(i));
				}
			}
		}
		return calorieCalculator.getCurrentCalories();
	}

	
	public int getTrackLength(Coordinate c)
	{
		TrackPoint tp = getTrackLengthPoint(c);
		if(tp != null)
		{
			return tp.mTrackAltLength;
		}
		return 0;
	}
	/**
	 * Returns the track length at the point matched to c and the seconds since the first smart
	 * point, or null when no point is found.
	 */
	public int[] getTrackLengthTime(Coordinate c)
	{
		TrackPoint tp = getTrackLengthPoint(c);
		if(tp != null)
		{
			VectorNS<TrackPoint> v = mTrack.getSmartTrackPoints();
			TrackPoint ftp = v.elementAt(0);
			if(ftp != null)
			{
				return new int[]{tp.mTrackAltLength, (int)((tp.getTimeStamp()-ftp.getTimeStamp())/1000)};
			}
		}
		return null;
	}

	public static float[] getTrackSpeedValues(VectorNS<TrackPoint> points_)
	{
		float[] filteredSpeedValues = new float[points_.size()];
		int[] maxSpeed = new int[1];
		calcSpeedValuesFiltered(points_, filteredSpeedValues, maxSpeed);
		return filteredSpeedValues;
	}
	/**
	 * Each slot holds the point's heart rate in list order; a point without a reading contributes
	 * its raw value.
	 */
	public static float[] getTrackHeartrateValues(VectorNS<TrackPoint> points_)
	{
		float[] values = new float[points_.size()];

		if(points_ != null)
		{
			int i = 0;
			for(TrackPoint tp: points_)
			{
				values[i] = tp.mHeartRate;
				++i;
			}			
		}
		return values;
	}
	
	/**
	 * With WIN = 1 the loop runs only for i = size-2, so the speed comes from points size-3 and
	 * size-2 and the newest point is left out. Pairs touching a segment separator, or with a zero
	 * or non-increasing time, are skipped. last_time_stamp[0] is written only when a pair is
	 * counted.
	 */
	public float getTrackCurrentSpeed(long[] /*out*/ last_time_stamp)
	{
		int size = mTrack.mTrackData.mPoints.size(); 
		Object[] ps = mTrack.mTrackData.mPoints.getAllElements();
		final int WIN = 1;
		float current_speed = 0;
		if(size > WIN+1)
		{
			float cnt = 0;
			int i;
			TrackPoint cur_point,prev_point;
			for(i = size-1-WIN; i < size-1; ++i)
			{
				prev_point = (TrackPoint)ps[i-1];
				cur_point = (TrackPoint)ps[i];
				float t = 0;
				if(cur_point.isNewSegmentSeparator() || prev_point.isNewSegmentSeparator())
					continue;
				long t0,t1;
				t0 = prev_point.getTimeStamp();
				t1 = cur_point.getTimeStamp();
				if(t0 != 0 && t1 != 0)
				{
					t = (t1 - t0)/1000f;
				}
				if(t > 0f)
				{
					float speed = (cur_point.mTrackAltLength - prev_point.mTrackAltLength)/t;
					current_speed += speed;
					last_time_stamp[0] = t1;
					++cnt;
				}
			}
			if(cnt > 0)
				current_speed /= cnt;
		}
		return current_speed;
	}

	/**
	 * The filter pass stores the maximum as an int in km/h times ten, which matches the scale of
	 * getTrackSpeed.
	 */
	public float calcTrackMaxSpeed()
	{
		if(mMaxSpeedSaved != 0)
		{
			return mMaxSpeedSaved;
		}
		int[] maxSpeed = new int[1];
		calcSpeedValuesFiltered(mTrack.mTrackData.mPoints, null, maxSpeed);
		mMaxSpeedSaved = maxSpeed[0];
		return maxSpeed[0];
	}
	/**
	 * Pairs each point with the point four positions earlier, starting at index 5, and divides the
	 * total distance by the total whole seconds. Pairs that touch a separator or have no positive
	 * time are left out.
	 */
	public float calcTrackAvgSpeed()
	{
		int size = mTrack.mTrackData.mPoints.size(); 
		Object[] ps = mTrack.mTrackData.mPoints.getAllElements();
		final int d = 4;
		float sums = 0;
		float sumt = 0;
		if(size > 1)
		{
			int i;
			TrackPoint cur_point,prev_point;
			for(i = d+1; i < size; ++i)
			{
				prev_point = (TrackPoint)ps[i-d];
				cur_point = (TrackPoint)ps[i];
				long t = 0;
				if(!cur_point.isNewSegmentSeparator() && !prev_point.isNewSegmentSeparator())
				{
					t = (cur_point.getTimeStamp() - prev_point.getTimeStamp())/1000;
				}
				if(t > 0)
				{
					float s = cur_point.mTrackAltLength - prev_point.mTrackAltLength;
					sums += s;
					sumt += t;
				}
			}
		}
		return sums/sumt*36.0f;
	}


	
	public float getGainAltitudeWithOffset()
	{
		return mAltitudeGainOffset + mAltitudeGain;
	}
	public float getLossAltitudeWithOffset()
	{
		return mAltitudeLossOffset + mAltitudeLoss;
	}
	/**
	 * Sets provisional deltas from the last stored point to an unstored coordinate. The deltas
	 * replace the earlier ones instead of adding to them. While mPreAltitude is still 0 the
	 * altitude delta is 0 and falls into the loss branch as a zero offset.
	 */
	public void addTemporaryAltitudeLengthOffset(Coordinate c)
	{
		Coordinate cc = (Coordinate)mTrack.mTrackData.mPoints.lastElement(); 
		if(cc != null)
		{
		    float da = 0;
		    if(mPreAltitude != 0)
		    {
		    	da = c.getAltitude() - mPreAltitude;
		    }
		    float dl = (float)c.distanceWithoutAltitude(cc);
			if(da > 0)
			{
				 mAltitudeGainOffset = da;
				 mAltitudeLossOffset = 0;
			}
			else
			{
				mAltitudeLossOffset = da*-1f;
				mAltitudeGainOffset = 0;
			}
			mTrackLengthOffset = dl;
		}
	}
	public float getLengthWithOffset()
	{
		return mTrackLength + mTrackLengthOffset;
	}
	/**
	 * Clears the provisional length so that getLengthWithOffset does not count this step twice
	 * once it is committed.
	 */
	public void addLength(float div)
	{
		mTrackLengthOffset = 0;
		mTrackLength += div;					
	}
	/**
	 * Zero stands for "no reference altitude yet", so only the first nonzero call sets the
	 * reference.
	 */
	public void initGainLossAltitude(float alt)
	{
	    if(mPreAltitude == 0)
	    {
	    	mPreAltitude = alt;
	    }			
	}
	
	
	public long getTrackDurationSecondsLoss()
	{
		return (mTimeLoss + mTimeLossOff)/1000;
	}
	public long getTrackDurationSecondsGain()
	{
		return (mTimeGain + mTimeGainOff)/1000;
	}
	private TrackPoint mCalcPointRef;
	private long mTimeGainOff;
	private long mTimeLossOff;
	/**
	 * A rise goes to gain, and a zero or negative step goes to loss. Climb or descent time is
	 * measured from an anchor: the last stored point when the direction starts, with the anchor of
	 * the other direction cleared. While the anchor stays the same, the pending offset is
	 * overwritten with the elapsed time. When a new anchor appears, the pending offset is added to
	 * the total. The duration getters add the pending offset too, so it counts before it is
	 * committed.
	 */
	public void addGainLossAltitude(float alt, TrackPoint cur_point)
	{
		mAltitudeGainOffset = 0;
		mAltitudeLossOffset = 0;
		float div = alt-mPreAltitude;
		mPreAltitude = alt;
		if(div > 0)
		{
			mAltitudeGain += div;
			if(prev_pointGain == null)
			{
				prev_pointGain = mTrack.mTrackData.mPoints.lastElement(); 
				if(prev_pointGain.isNewSegmentSeparator())
					prev_pointGain = null;
    			prev_pointLoss = null;
			}
			if(prev_pointGain != null && cur_point != null)
			{
				if(mCalcPointRef == prev_pointGain)
				{
					mTimeGainOff = cur_point.getTimeStamp() - prev_pointGain.getTimeStamp();
				}
				else
				{
					mTimeGain += mTimeGainOff;
					mTimeGainOff = 0;
					mCalcPointRef = prev_pointGain;
				}
			}
		}
		else
		{
			mAltitudeLoss += (div*-1);
			if(prev_pointLoss == null && cur_point != null)
			{
				prev_pointLoss = mTrack.mTrackData.mPoints.lastElement(); 
				if(prev_pointLoss.isNewSegmentSeparator())
					prev_pointLoss = null;
    			prev_pointGain = null;
			}
			if(prev_pointLoss != null && cur_point != null)
			{
				if(mCalcPointRef == prev_pointLoss)
				{
					mTimeLossOff = cur_point.getTimeStamp() - prev_pointLoss.getTimeStamp();
				}
				else
				{
					mTimeLoss += mTimeLossOff;
					mTimeLossOff = 0;
					mCalcPointRef = prev_pointLoss;
				}
			}
		}
	}		


	
	/**
	 * Sums the distances between all consecutive stored points and truncates the sum to whole
	 * units.
	 */
	public int calcTrackLength()
	{
		double trackLength = 0;
		int size = mTrack.mTrackData.mPoints.size(); 
		Object[] ps = mTrack.mTrackData.mPoints.getAllElements();
		if(size > 1)
		{
	    	int i;
	    	TrackPoint prev_point, cur_point;
	    	double distance;
	    	for(i = 1; i < size; i++)
	    	{
	    	  prev_point = (TrackPoint)ps[i-1];
	    	  cur_point = (TrackPoint)ps[i];
	    	  distance = cur_point.distance(prev_point);
	    	  trackLength += distance;
	    	}
		}
		return (int)trackLength;
	}
	/**
	 * Points are (x = length along the track, y = altitude), and only rises count. The segment
	 * that crosses the requested length is interpolated. Example: (0,100), (50,120), (150,100),
	 * (200,150) with length 175 gives 20, then nothing for the drop, then the slope 1 over 25
	 * gives 25, for a result of 45. If the length lies past the last point, the full ascent is
	 * returned.
	 */
	public static int calcAltitude(VectorNS simplify_points, float length)
	{
		float altitude = 0;
		int size = simplify_points.size(); 
		Object[] ps = simplify_points.getAllElements();
		if(size>0)
        {
			Tuple2f p = (Tuple2f)ps[0];
 			float alt = 0;
			for(int i = 0; i < size; ++i)
			{
				Tuple2f t = (Tuple2f)(ps[i]);
				float dy = t.y - p.y;
				float dx = t.x - p.x;
				if(t.x >= length)
				{
                    // interpolate the climb up to the requested length
                    if(dy > 0)
                    {
                        float k = dy/dx;
                        dx = length - p.x;
                        dy = k*dx;
                    }
					if(dy > 0)
					{
						altitude = alt+dy;
					}
					else
					{
						altitude = alt;
					}
					break;
				}
				if(dy > 0)
				{
					alt += dy;
				}
				if(i == size-1)
				{
					altitude = alt;
				}
				p = t;
			}
			p = (Tuple2f)simplify_points.elementAt(size-1);
        }
		return (int)altitude;
	}
	
	
	/**
	 * Caches the match on the track, keyed by the coordinate, and looks it up again only when
	 * nothing is cached or the coordinate differs by hasDiv.
	 */
	private TrackPoint getTrackLengthPoint(Coordinate c)
	{
		TrackPoint tp = null;
		if(mTrack.mCurrentLengthTrackPoint == null || mTrack.mCurrentLengthCoordinate == null || mTrack.mCurrentLengthCoordinate.hasDiv(c))
		{
			tp = getLengthPoint(c);
			mTrack.mCurrentLengthTrackPoint = tp; 
			mTrack.mCurrentLengthCoordinate = c;			
		}
		else
		{
			tp = mTrack.mCurrentLengthTrackPoint;
		}
		return tp;
	}
	/**
	 * A direction point takes priority. Otherwise the nearest display index is used, and if none
	 * is known the nearest smart point is computed and stored in the track data, then checked
	 * against the list bounds.
	 */
	private TrackPoint getLengthPoint(Coordinate c)
	{
		TrackPoint tp = mTrack.getDirectionPoint();
		if(tp != null) return tp;
		VectorNS<TrackPoint> v = mTrack.getSmartTrackPoints();
		int p = mTrack.getNearestDisplPoint();  
		if(p == -1)
		{
			p = TrackUtil.getNearestPoint(c,v);
			mTrack.mTrackData.mNearestPoint = p;
		}
		if(p != -1 && v != null && v.size() > p)
		{
			tp = v.elementAt(p);
		}
		return tp;
	}
	


	

	/**
	 * Returns how many points past index 1 it takes to cover at least 100 length units, searching
	 * only the first 20 points. Example: lengths 0, 0, 40, 80, 120 give 3. If that distance is not
	 * reached, or there are fewer than 3 points, the window is 3.
	 */
	private static int estimateOptimalSpeedAveragingWindow(VectorNS<TrackPoint> points_)
	{
		final int defaultWindowLength = 3;
		final int maxWindowLength = 20;
		
		final int limit = MathUtil.min(maxWindowLength, points_.size());
		final int optimalWindowLengthMeters = 100;
		if(points_.size() >= defaultWindowLength)
		{
			final int startIdx = 1;
			TrackPoint start = points_.elementAt(startIdx), 
				cur;
			int i,dis;
			for(i = startIdx+1; i < limit; ++i)
			{
				cur = points_.elementAt(i);
				dis = cur.mTrackAltLength - start.mTrackAltLength;
				if(dis >= optimalWindowLengthMeters)
					return (i - startIdx);
			}
		}
		return defaultWindowLength;
	}
	/**
	 * For each point from index 1 on, speed is measured to the point one window ahead, and the
	 * window end is pinned to the last point or to a segment separator so that it never crosses
	 * either. When the current point reaches the pinned point, the filter is reset and the pin is
	 * cleared. Slot 0 of the output is never written.
	 */
	private static void calcSpeedValuesFiltered(VectorNS<TrackPoint> trackpoints_, /*in out*/float[] /*has to be at least as big as points*/speedValuesFiltered_, int[] /*in out*/maxSpeedFixComma10Value_)
	{
		final int standardWindowAverage = estimateOptimalSpeedAveragingWindow(trackpoints_),
				  maxTimePerPoint = 100,
			 	  maxTimeNoStandstill = maxTimePerPoint*standardWindowAverage;
		Object[] points = trackpoints_.getAllElements();
		final int filterSize = MathUtil.max(5,standardWindowAverage); 
		final int numberOfDecimalsFloatFilter = 3;
		WeightedAverageFilterFloat speedFilter = new WeightedAverageFilterFloat(filterSize, numberOfDecimalsFloatFilter);				
		float cur_speed,max_speed = 0;
		int i, dis, fixNextPointIdx = -1;
		long deltaTimeSeconds;  
		int limit = trackpoints_.size(),
		    nextPointIdx;  
		TrackPoint cur_point,next_point;
		float filteredSpeed;
		for(i = 1; i < limit; i++)
		{
			nextPointIdx = i+standardWindowAverage;
			if(nextPointIdx >= limit)
			{
				fixNextPointIdx = limit-1;
			}
			nextPointIdx = fixNextPointIdx >= 0 ? fixNextPointIdx : nextPointIdx;
			cur_point = (TrackPoint)points[i];
			next_point = (TrackPoint)points[nextPointIdx];
			if(cur_point == next_point)
			{
				speedFilter = new WeightedAverageFilterFloat(filterSize, numberOfDecimalsFloatFilter);
				fixNextPointIdx = -1;
				continue;
			}
			if(fixNextPointIdx == -1 && next_point.isNewSegmentSeparator())
			{
				fixNextPointIdx = nextPointIdx;
			}

			deltaTimeSeconds = (next_point.getTimeStamp()-cur_point.getTimeStamp())/1000;
			if(fixNextPointIdx == -1 && deltaTimeSeconds > maxTimeNoStandstill) 
			{
				next_point = (TrackPoint)points[i+1];
				deltaTimeSeconds = (next_point.getTimeStamp()-cur_point.getTimeStamp())/1000;				
			}
			dis = next_point.mTrackAltLength-cur_point.mTrackAltLength;
		    // Whole seconds are used, so a span shorter than 1 s gives speed 0 rather than a
		    // division by zero.
		    cur_speed = deltaTimeSeconds >= 1 ? ((float)dis)/deltaTimeSeconds*3.6f : 0; 
			filteredSpeed = speedFilter.filterValue(cur_speed, 1);
			if(filteredSpeed > max_speed)
				max_speed = filteredSpeed;
			if(speedValuesFiltered_ != null)
			{
				speedValuesFiltered_[i] = filteredSpeed;
			}
		}
		// Stores km/h times ten as an int; for example, 12.34 is stored as 123.
		maxSpeedFixComma10Value_[0] = (int)(max_speed*10);
	}
}
