/*
 * Static helpers for tracks and their point lists. They build file names from dates, sequence
 * numbers and statistics, map points to pixel positions, find the nearest point and project onto
 * segments, and thin or filter recorded points. The elevation path runs
 * calcAndSimplifyPoints(track, clear), which builds length/altitude tuples, then simplifyPoints,
 * which thins them and recomputes altitude gain and loss, then adjustDistanceWithAltitude, which
 * rescales each point's length and fills the graph packed with toInt. minimize keeps its run state
 * in the static count and removeSequenz, so that state carries over from one call to the next.
 */
package shared.onyx.track;

import java.util.Date;

import shared.onyx.io.FileIo;
import shared.onyx.langjava.StringTable;
import shared.onyx.location.Coordinate;
import shared.onyx.map.IMapDescriptor;
import shared.onyx.map.MapUtil;
import shared.onyx.mapobject.Poi;
import shared.onyx.util.DateHelper;
import shared.onyx.util.MathUtil;
import shared.onyx.util.StringHelper;
import shared.onyx.util.VectorNS;
import shared.onyx.util.WmException;

/**
 * Contains all helper routines for track handling.
 */
public class TrackUtil {

  /**
   * Checks whether the track is a tour, i.e. it has an html document.
   */
  public static boolean isTour(Track track) throws Exception {
    // True exactly when the properties hold a non-empty "doc" entry, since only then does
    // getFullPathDocumentUrl return non-null.
    return getFullPathDocumentUrl(track) != null;
  }


  /**
   * Gets full path of html document for tours
   */
  public static String getFullPathDocumentUrl(Track track) throws Exception {
    // Without properties no document can be named, so the method falls through to null.
    if (track.getProperties() != null) {
      String main_doc_url = track.getProperties().getString("doc");
      if (main_doc_url != null && main_doc_url.length() > 0) {
        // The "doc" value is taken as relative to the track directory; ensureSlashAtTheEnd makes
        // sure a separator sits between the two parts.
        return StringHelper.ensureSlashAtTheEnd(track.getDirectory()) + main_doc_url;
      }
    }

    return null;
  }


  /**
   * Gets the default track name. No postfix!
   */
  public static String getDefaultTrackName() {
    // The reversed current date is copied into a mutable buffer so that each ':' can be turned
    // into '_' in place; the caller adds any extension.
    StringBuffer date_string = new StringBuffer(DateHelper.date2stringReverse(new Date()));
    for (int i = 0; i < date_string.length(); i++) {
      int ch = date_string.charAt(i);
      if (ch == ':') {
        date_string.setCharAt(i, '_');
      }
    }

    return date_string.toString();
  }


  /**
   * Adds the points of src to dst. No Flags are set the src.
   */
  public static void transferPoints(Track src, Track dst) throws Exception {
    // The lock is released in finally, so it is freed even when addTrackPoint throws; the catch
    // only rethrows. The loop stops at size(), so array slots past the element count are never
    // read.
    src.waitForlock();
    try {
      VectorNS<TrackPoint> src_pts = src.getTrackPoints();
      Object[] ps = src_pts.getAllElements();
      for (int i = 0, limit = src_pts.size(); i < limit; i++) {
        dst.addTrackPoint((TrackPoint) ps[i]);
      }
    } catch (Exception e) {
      throw e;
    } finally {
      src.releaseLock();
    }
  }


  /**
   * Builds the next sequence name. "a/run.trk" has no '#', so it gives "a/run#1.trk".
   * "a/run#3.trk" gives "a/run#4.trk". e - s < 3 allows at most one character between '#' and '.',
   * so "#12.trk" is returned unchanged. "#.trk" fails in Integer.valueOf; the error is printed and
   * the name comes back unchanged. A name without '.' comes back unchanged. New names always end
   * in ".trk".
   */
  public static String getTrackNameSequenzAtPeriod(String track_name) {
    if (track_name != null) {
      int s = track_name.lastIndexOf("#");
      int e = track_name.lastIndexOf(".");
      if (s == -1 || e == -1) {
        if (e != -1) {
          return track_name.substring(0, e) + "#" + "1.trk";
        }
      } else if (e > s && e - s < 3) {
        try {
          String ss = track_name.substring(s + 1, e).trim();
          int n = Integer.valueOf(ss).intValue() + 1;
          return track_name.substring(0, s) + "#" + n + ".trk";
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
    return track_name;
  }

  /**
   * pixel_pos is a caller-supplied buffer of at least two ints. The result is also cached in the
   * position's mPixelPosX/Y. A null descriptor or POI leaves both untouched.
   */
  public static void fillPixelPos(Poi tp, IMapDescriptor desc, int[] pixel_pos) {
    if (desc != null && tp != null) {
      desc.toXyPoint(tp.getPosition().getCoordinate(), pixel_pos);
      tp.getPosition().mPixelPosX = pixel_pos[0];
      tp.getPosition().mPixelPosY = pixel_pos[1];
    }
  }

  /**
   * Directory name that getMirrorTrackName inserts before the file name and that
   * getRegularTrackName strips as ".mirror/".
   */
  public static final String TRACK_MIRROR = ".mirror";

  /**
   * Number of points minimize has removed in the current run of collinear points. It is reset to 0
   * when the run breaks, and reaching 10 makes the next call start a fresh run.
   */
  protected static int count;

  protected static int[] posxy = new int[3];

  /**
   * The points removed in the current minimize run, at indices 0..count-1. The capacity of 10
   * matches the limit checked on count.
   */
  protected static TrackPoint[] removeSequenz = new TrackPoint[10];

  /**
   * Thinning must come before the rescaling, because adjustDistanceWithAltitude reads the thinned
   * tuple list, including the length-0 and end tuples that simplifyPoints inserts.
   */
  private static void calcAndSimplifyPoints(Track track) {
    simplifyPoints(track);
    adjustDistanceWithAltitude(track, true);
  }


  /**
   * Calculates the simplified points to draw the elevation data on the map
   */
  public static VectorNS calcAndSimplifyPoints(Track track, boolean clear) {
    // Acts as a cache: with clear false, a non-empty list is returned without recomputing; with
    // clear true, it is emptied and rebuilt.
    VectorNS sPoints = track.mTrackData.mSimplifyPoints;
    if (clear) {
      sPoints.removeAllElements();
    } else if (sPoints.size() > 0) {
      return sPoints;
    }
    VectorNS<TrackPoint> points = track.getTrackPoints();

    int size = points.size();
    Object[] ps = points.getAllElements();
    // With fewer than two points nothing is computed, and the existing, possibly empty, list is
    // returned.
    if (size > 1) {
      TrackPoint tp = null;
      TrackPoint ptp = points.elementAt(0);

      // min starts high so the first visited point replaces it. max is only updated on steps where
      // the altitude rises (dy > 0).
      float min = 200000.0f;
      float max = 0.0f;


      float pre_alt = 0.0f;
      float cur_alt = 0.0f;
      float alt = 0.0f;
      float len = 0.0f;
      // The track length is rebuilt from horizontal distances only (distanceWithoutAltitude);
      // altitude changes do not lengthen it here.
      track.mTrackStatistic.mTrackLength = 0.0f;
      for (int i = 1; i < size; i++) {
        tp = (TrackPoint) ps[i];
        alt = tp.getAltitude();
        float dy = alt - ptp.getAltitude();
        float dx = (float) tp.distanceWithoutAltitude(ptp);
        float dl = dx;
        len += dl;
        track.mTrackStatistic.mTrackLength += dl;
        if (dy > 0.0f) {
          // A vertical jump with dx 0 makes k +Infinity, so the slope check rejects it.
          float k = dy / dx;
          // Only points with a positive altitude and a slope between 0 and 2 are used
          if (alt > 0.0f && k <= 2.0f && k >= 0.0f) {
            // Squared rises accumulate, and a tuple is emitted once the sum has grown by 16 since
            // the last emitted tuple. Rises of 2 m add 4 each, so every fourth qualifying step
            // emits (len, alt); a single 4 m rise emits at once.
            cur_alt += dy * dy;
            if (cur_alt - pre_alt >= 16.0f) {
              pre_alt = cur_alt;
              sPoints.addElement(new Tuple2f(len, alt));
            }
          }
          if (max < alt) {
            max = alt;
            track.mMaxAltTrackPoint = tp;
          }
        }
        // On the first step min is still 200000, so the altitude of point 1 replaces it. Point 0
        // never takes part in min or max because the loop starts at 1.
        if (min < 0.0f || min > alt) {
          min = alt;
          track.mMinAltTrackPoint = tp;
        }
        // Cumulative horizontal length, truncated to whole meters; adjustDistanceWithAltitude
        // later overwrites it with the rescaled length.
        tp.mTrackAltLength = (int) len;
        ptp = tp;
      }
      calcAndSimplifyPoints(track);
    }
    // Reads the field again rather than returning sPoints, because simplifyPoints may replace the
    // vector with the SGImplify result.
    return track.mTrackData.mSimplifyPoints;
  } // calcAndSimplifyPoints


  /**
   * Calculates the point on the line through a and b which is closest to p.
   */
  public static Coordinate closestPointToSegment(Coordinate pc, Coordinate ac, Coordinate bc) {
    // Tuple2d maps longitude to x and latitude to y. t is not clamped, so the result can lie
    // beyond a or b on the line. Example: a=(0,0), b=(2,0), p=(1,5) gives t = 2/4 = 0.5 and the
    // result (1,0).
    Tuple2d p = new Tuple2d(pc);
    Tuple2d a = new Tuple2d(ac);
    Tuple2d b = new Tuple2d(bc);
    Tuple2d a_to_p = new Tuple2d();
    Tuple2d a_to_b = new Tuple2d();

    a_to_p.x = p.x - a.x;
    a_to_p.y = p.y - a.y;

    a_to_b.x = b.x - a.x;
    a_to_b.y = b.y - a.y;

    double atb2 = a_to_b.x * a_to_b.x + a_to_b.y * a_to_b.y;
    double atp_dot_atb = a_to_p.x * a_to_b.x + a_to_p.y * a_to_b.y;
    double t = atp_dot_atb / atb2;
    // y goes back as the first argument and x as the second, mirroring how Tuple2d read the
    // coordinate. The altitude is 0.
    return new Coordinate(a.y + a_to_b.y * t, a.x + a_to_b.x * t, 0.0f);
  }


  /**
   * Writes the nearest index into idxRet[0] when idxRet is given. Returns null when
   * getNearestPoint finds nothing, which happens with fewer than two points or a null c. Otherwise
   * size > 1 guarantees at least one neighbour, so the overload below never gets both neighbours
   * null.
   */
  public static Coordinate getNearestPointInterpolated(Coordinate c, VectorNS<TrackPoint> points, int[] idxRet) {
    int iNearest = getNearestPoint(c, points);
    if (iNearest != -1) {
      int size = points.size();
      Object[] ps = points.getAllElements();
      if (idxRet != null) {
        idxRet[0] = iNearest;
      }
      TrackPoint tp = (TrackPoint) ps[iNearest];
      TrackPoint tp0 = null;
      TrackPoint tp1 = null;
      // At the first or last index the missing neighbour stays null, and the overload then uses
      // the other one.
      if (iNearest - 1 >= 0) {
        tp0 = (TrackPoint) ps[iNearest - 1];
      }
      if (iNearest + 1 < size) {
        tp1 = (TrackPoint) ps[iNearest + 1];
      }
      return getNearestPointInterpolated(c, tp0, tp, tp1);
    }
    return null;
  }


  /**
   * Projects c onto the segment between cur and the closer of its neighbours pre and pos.
   **/
  public static Coordinate getNearestPointInterpolated(Coordinate c, Coordinate pre, Coordinate cur,
                                                       Coordinate pos) {
    Tuple2d pc = new Tuple2d(c);
    Tuple2d px = new Tuple2d(cur);
    Tuple2d pn = null;

    // With both neighbours present, the one whose segment to cur lies closer to c by squared
    // distance wins; a tie goes to pos.
    if (pre == null) {
      pn = new Tuple2d(pos);
    } else if (pos == null) {
      pn = new Tuple2d(pre);
    } else {
      Tuple2d p0 = new Tuple2d(pre);
      Tuple2d p1 = new Tuple2d(pos);
      double d0 = pc.distanceSquaredToSegment(p0, px);
      double d1 = pc.distanceSquaredToSegment(px, p1);
      pn = d0 < d1 ? p0 : p1;
    }

    Tuple2d vD = pn.minus(px);
    Tuple2d vC = pc.minus(px);

    double lenSq = vD.lengthSquared();
    double dist = vD.dot(vC);
    // w0 is the fraction along cur→pn of c's projection, clamped to [0,1] so the result stays on
    // the segment; a zero-length segment gives w0 0, i.e. cur itself. Example: cur=(0,0),
    // pn=(4,0), c=(1,3) gives dist 4, lenSq 16, w0 0.25 and the result (1,0). c=(-2,1) gives dist
    // -8, clamped to cur.
    double w0 = (lenSq > 0.0) ? (dist / lenSq) : 0.0;
    w0 = Math.max(w0, 0.0);
    w0 = Math.min(w0, 1.0);
    Tuple2d vP = px.plus(vD.times(w0));
    return new Coordinate(vP.y, vP.x, 0.0f);
  }


  public static int str2sectiontype(String line) {
    // The handmade prefix must be tested first, because "[track][handmade]" also starts with
    // "[track". An unknown prefix throws with the line put into error message 0089.
    if (line.startsWith("[track][handmade]")) {
      return Track.TYPE_TRACK_HANDMADE;
    } else if (line.startsWith("[track")) {
      return Track.TYPE_TRACK;
    } else if (line.startsWith("[points")) {
      return Track.TYPE_POINTS;
    }

    throw new RuntimeException(StringHelper.replaceVariables(StringTable.mError_0089, new String[]{line}));
  }


  /**
   * Uses the pixel positions cached by fillPixelPos. It only checks that the projection of (x,y)
   * onto t1→t2 falls strictly between the ends; the perpendicular distance is not checked.
   * Example: t1=(0,0), t2=(10,0): (5,100) gives 50 < 100, true; (0,0) gives 0, false. A
   * zero-length segment always gives false.
   */
  public static boolean isPointNearLineSegent(int x, int y, TrackPoint t1, TrackPoint t2) {
    int x1 = t1.mPixelPosX;
    int y1 = t1.mPixelPosY;
    int x2 = t2.mPixelPosX;
    int y2 = t2.mPixelPosY;

    // p2-p1 = [x2 - x1, y2 - y1]
    int p2_p1_x = x2 - x1;
    int p2_p1_y = y2 - y1;
    int p2_p1_Len_Sqare = p2_p1_x * p2_p1_x + p2_p1_y * p2_p1_y;

    // p-p1 = [x - x1, y - y1]
    int p_p1_x = x - x1;
    int p_p1_y = y - y1;
    // (p-p1) * (p2-p1) = (x-x1) * (x2 - x1) + (y-y1) * (y2-y1)
    int scalar_pr = p_p1_x * p2_p1_x + p_p1_y * p2_p1_y;

    // Restriction r = (0 < (p-p1) * (p2-p1) < (p2-p1) * (p2-p1))
    return (0 < scalar_pr && scalar_pr < p2_p1_Len_Sqare);
  }


  public static void checkType(int type) throws Exception {
    // Only TYPE_POINTS and TYPE_TRACK pass; any other code, including TYPE_TRACK_HANDMADE, raises
    // a WmException carrying the number as text.
    if (type == Track.TYPE_POINTS) {
      return;
    }
    if (type == Track.TYPE_TRACK) {
      return;
    }
    throw new WmException(StringTable.mError_0085, "" + type);
  }


  public static String sectiontype2str(int type) {
    // Inverse of str2sectiontype: each string parses back to the same type there. Any other code
    // throws IllegalArgumentException.
    switch (type) {
      case Track.TYPE_POINTS:
        return "[points]";
      case Track.TYPE_TRACK:
        return "[track]";
      case Track.TYPE_TRACK_HANDMADE:
        return "[track][handmade]";
      default:
        throw new IllegalArgumentException(StringHelper.replaceVariables(StringTable.mError_0090,
            new String[]{"" + type}));
    }
  }


  /**
   * Renames the track file so that the name contains length, altitude gain and duration.
   */
  public static void renameTrackWithDetail(Track track, boolean force) {
    String trackName = track.getName();
    // Acts only on names ending in "trk" with more than 10 m of length. With force set, a name
    // that already has a '#' part is skipped; without force, that part is replaced. The path must
    // contain '/', or nothing happens.
    if (trackName.endsWith("trk") && track.mTrackStatistic.mTrackLength > 10.0f) {
      int i = trackName.indexOf('#');
      int e = trackName.lastIndexOf('.');
      if (i != -1 && force) {
        return;
      }
      if (i == -1) {
        i = e;
      }
      if (i == -1) {
        return;
      }
      String rname = trackName.substring(0, i);
      String ex = trackName.substring(e);
      i = rname.lastIndexOf('/');
      if (i == -1) {
        return;
      }
      String name = rname.substring(i + 1);
      // s holds minutes, not seconds. Example: 5000 s, 12345 m, gain 456.7 gives s=83, h=1, m=23,
      // km=12, me=34 (tens of meters), so info is "#12km34#456m#1h23.trk".
      int s = (int) track.mTrackStatistic.getTrackDurationSeconds() / 60;
      int m = s % 60;
      int h = s / 60;
      int km = (int) track.mTrackStatistic.mTrackLength / 1000;
      int me = (int) track.mTrackStatistic.mTrackLength % 1000 / 10;
      String info = "#" + km + "km" + me + "#" + (int) track.mTrackStatistic.mAltitudeGain + "m#" + h + "h" + m
          + ex;
      name = name + info;
      try {
        // FileIo.rename gets only the new file name, while setName stores the full path plus info.
        FileIo.rename(trackName, name);
        track.setName(rname + info);
      } catch (Exception e1) {
        // The track keeps its old name
      }
    }
  }


  /**
   * Removes the latest points if they imply an implausible speed.
   */
  public static void filterTrackPoints(TrackData data) {
    // Compares only the last two points. Points with meta info are never removed. s is distance
    // over timestamp difference, or the raw distance when either timestamp is missing.
    int size = data.mPoints.size();
    if (size > 1) {
      TrackPoint p1 = data.mPoints.elementAt(size - 1);
      TrackPoint p2 = data.mPoints.elementAt(size - 2);
      if (p1.hasMetaInfo() || p2.hasMetaInfo()) {
        return;
      }
      long t = p1.mTimeStamp > 0L && p2.mTimeStamp > 0L ? p1.mTimeStamp - p2.mTimeStamp : 0L;
      double s = t > 0L ? p1.calMeterDiv(p2) / t : p1.calMeterDiv(p2);
      if (s == 0.0) {
        return;
      }
      // The limit is 70, or 40 when the previous speed was above 70. After 5 or more accepted
      // steps the jump is taken as the new speed instead of being removed. Either way the run
      // counter restarts at 1.
      if (s > 70.0 || data.mPs > 70.0 && s > 40.0) {
        if (data.mSequenceCounter < 5) {
          for (int i = 1; i <= data.mSequenceCounter + 1; i++) {
            // With more than five points the newest point is kept and indices from size-2 downward
            // go. Example: size 10, counter 2 removes 8, 7, 6. With five or fewer, removal starts
            // at the last point. Removing from high to low keeps the lower indices valid.
            int idx = size > 5 ? size - 1 - i : size - i;
            if (idx >= 0) {
              TrackPoint p = data.mPoints.elementAt(idx);
              if (!p.hasMetaInfo()) {
                // Indices shift after a removal, so the cached nearest index is reset.
                data.mNearestPoint = -1;
                data.mPoints.removeElementAt(idx);
              }
            }
          }
        } else {
          data.mPs = s;
        }
        data.mSequenceCounter = 1;
        return;
      }
      data.mPs = s;
    }
    // Counts accepted calls; calls that return early for meta info or zero speed do not count.
    data.mSequenceCounter++;
  }


  public static String getRegularTrackName(String trackName) {
    if (trackName != null) {
      // Undoes getMirrorTrackName: "/t/.mirror/run#3.trk" becomes "/t/run". The cut is at the
      // first '#', or else at the last '.'.
      String name = trackName.replace(".mirror/", "");
      int s = name.indexOf("#");
      int e = name.lastIndexOf(".");
      name = s != -1 ? name.substring(0, s) : name.substring(0, e);
      return name;
    }
    return trackName;
  }


  /**
   * Gets nearest track point to the given Coordinate.
   *
   * @param c
   * @param points
   * @return The index of the neareset point
   */
  public static int getNearestPoint(Coordinate c, VectorNS<TrackPoint> points) {
    // Linear scan keeping the first strict minimum of calDoubleDiv; negative distances are
    // skipped. Returns -1 for fewer than two points, a null c, or no usable distance.
    int size = points.size();
    double div = Double.MAX_VALUE;
    int pos = -1;
    Object[] ps = points.getAllElements();

    if (size > 1 && c != null) {
      for (int i = 0; i < size; i++) {
        TrackPoint tp = (TrackPoint) ps[i];
        double d = c.calDoubleDiv(tp);
        if (d >= 0.0 && d < div) {
          div = d;
          pos = i;
        }
      }
    }
    return pos;
  }


  /**
   * Adjust the distance with respect to the elevation.
   * Now the distance to the start point depending on the splided length in the elevation profile.
   * So the current fake distances will be recalculated.
   * <p/>
   */
  public static void adjustDistanceWithAltitude(Track track, boolean hasNoTrackInfo) {
    // Walks the thinned tuples and the points together. For each tuple after the first, it finds
    // the first point whose length reaches the tuple's x, then rescales the lengths from
    // adjustSegmentStart up to that point by the slope factor against the previous tuple. The
    // change of each segment's end is carried into later segments through disOffset. It needs at
    // least two tuples and two points.
    Tuple2f tuple = null;
    TrackPoint tp = null;

    VectorNS<TrackPoint> points = track.getTrackPoints();
    VectorNS sPoints = track.mTrackData.mSimplifyPoints;
    int adjustSegmentStart = 0;
    int adjustSegmentEnd = 0;
    int sizeTp = points.size();
    int sizeSimpl = sPoints.size();
    int preTrackAltLength = 0;

    if (sizeSimpl > 1 && sizeTp > 1) {
      Object[] pTp = points.getAllElements();
      Object[] pSimpl = sPoints.getAllElements();
      int j = 0;
      int pre_alt = 0;
      float disOffset = 0.0f;

      tp = (TrackPoint) pTp[j];
      if (hasNoTrackInfo && track.mGraph != null) {
        track.mGraph.clear();
      }
      Tuple2f ptuple = new Tuple2f(tp.mTrackAltLength, tp.getAltitude());

      for (int i = 1; i < sizeSimpl; i++) {
        tuple = (Tuple2f) pSimpl[i];

        // The sPoints gets are presorted vector.
        // So it is always a unique forwared iteration.
        while (j < sizeTp) {
          tp = (TrackPoint) pTp[j];
          if ( (int) tuple.x > tp.mTrackAltLength) {
            j++;
            continue;
          }
          float disFactor = 1.0f;
          // A tuple at length 0 keeps factor 1; otherwise the factor comes from Tuple2f.slope
          // against the previous tuple.
          if (tuple.x > 0.0f) {
            disFactor = tuple.slope(ptuple);
          }
          ptuple = tuple;

          float dis = 0.0f;

          adjustSegmentEnd = j;
          tp = (TrackPoint) pTp[adjustSegmentStart];
          // Each length becomes offset + (length - offset) * factor, then shifted by disOffset.
          // Example: offset 100, length 150, factor 1.2 gives 160, and dis is 10.
          float offset = (float) tp.mTrackAltLength;
          for (int n = adjustSegmentStart; n <= adjustSegmentEnd && n < sizeTp; n++) {
            tp = (TrackPoint) pTp[n];
            float c = (tp.mTrackAltLength - offset) * disFactor;
            float d = tp.mTrackAltLength;

            float l = offset + c;
            // Only the value from the segment's last point survives the loop, and it becomes that
            // segment's contribution to disOffset.
            dis = l - d;
            tp.mTrackAltLength = (int) l;
            tp.mTrackAltLength += (int) disOffset;
            int cur_alt = ( (int) tp.getAltitude());
            // Negative altitudes count as 0, so they never enter the graph.
            cur_alt = cur_alt < 0 ? 0 : cur_alt;
            if (hasNoTrackInfo && tp.mTrackAltLength != 0 && cur_alt > 0) {
              // Adds a graph entry only when the altitude moved by at least 5 m since the last
              // entry.
              if (MathUtil.absInt(cur_alt - pre_alt) >= 5) {
                // Do not store two peaks at the same length
                if (preTrackAltLength < tp.mTrackAltLength) {
                  preTrackAltLength = tp.mTrackAltLength;
                  pre_alt = cur_alt;
                  track.mGraph.addElement(new Integer(TrackUtil.toInt(preTrackAltLength, cur_alt)));
                }
              }
            } else if (tp.mTrackAltLength == 0 && track.mGraph.size() == 0 && cur_alt > 0) {
              track.mGraph.addElement(new Integer(TrackUtil.toInt(tp.mTrackAltLength, cur_alt)));
            }
          }
          disOffset += dis;
          adjustSegmentStart = adjustSegmentEnd + 1; // Skip the last point, the is the start point fort he next round
          j++;
          break;
        }
      }
      // tp is the last point read, so the statistic takes its possibly rescaled length, and the
      // graph ends with that length and altitude.
      if (tp != null) {
        track.mTrackStatistic.mTrackLength = tp.mTrackAltLength;
        if (hasNoTrackInfo) {
          track.mGraph.addElement(new Integer(TrackUtil.toInt(track.mTrackStatistic.mTrackLength, tp.getAltitude())));
        }
      }
    } // if
  }


  /**
   * "/t/run#3.trk" becomes "/t/.mirror/run", and with makeDir the directory "/t/.mirror" is
   * created. A name already containing ".mirror", or one without '/', is only cut at '#' or '.'.
   */
  public static String getMirrorTrackName(String trackName, boolean makeDir) {
    if (trackName != null) {
      int s = trackName.indexOf("#");
      int e = trackName.lastIndexOf(".");
      String name = s != -1 ? trackName.substring(0, s) : trackName.substring(0, e);
      if (!name.contains(TRACK_MIRROR)) {
        int i = name.lastIndexOf('/');
        if (i != -1) {
          String path = name.substring(0, i + 1);
          if (makeDir) {
            FileIo.createDirectory(path + TRACK_MIRROR);
          }
          return new StringBuilder().append(path).append(TRACK_MIRROR).append("/").append(name.substring(i + 1))
              .toString();
        }
      }
      return name;
    }
    return trackName;
  }


  /**
   * Removes the second to last point if it lies on the line of its neighbours.
   */
  public static boolean minimize(VectorNS<TrackPoint> points) {
    // Needs at least four points. The middle of the last three is removed when getNearestDis to
    // the line through its neighbours is below 1e-05. Every point removed earlier in the run must
    // also stay within that tolerance of the new line, else the run resets and nothing is removed.
    // Meta-info points stay. Returns true only on removal; at count 10 the next call resets the
    // run.
    Object[] ps = points.getAllElements();
    int pos = points.size() - 1;
    if (pos >= 3 && count != 10) {
      TrackPoint sp = (TrackPoint) ps[pos - 2];
      TrackPoint mp = (TrackPoint) ps[pos - 1];
      TrackPoint ep = (TrackPoint) ps[pos];
      double d = MapUtil.getNearestDis(sp, mp, ep);
      double offset = 1e-05;
      if (d < offset) {
        if (count != 10) {
          for (int i = 0; i < count; i++) {
            d = MapUtil.getNearestDis(sp, removeSequenz[i], ep);
            if (d >= offset) {
              count = 0;
              return false;
            }
          }
        }
        if (!mp.hasMetaInfo()) {
          points.removeElement(mp);
          removeSequenz[count++] = mp;
          return true;
        }
      } else {
        count = 0;
      }
      return false;
    }
    count = 0;
    return false;
  }


  /**
   * The TrackPoint itself goes to toXyPoint, and its mPixelPosX/Y cache is what
   * isPointNearLineSegent reads.
   */
  public static void fillPixelPos(TrackPoint tp, IMapDescriptor desc, int[] pixel_pos) {
    if (desc != null && tp != null) {
      desc.toXyPoint(tp, pixel_pos);
      tp.mPixelPosX = pixel_pos[0];
      tp.mPixelPosY = pixel_pos[1];
    }
  }


  /**
   * Reduce the number of points
   */
  public static void simplifyPoints(Track track) {
    // The altitude span mMaxAlt - mMinAlt selects the simplification tolerance.
    simplifyPoints(track, MathUtil.absInt((int) (track.mTrackData.mMaxAlt - track.mTrackData.mMinAlt)));
  }


  public static void simplifyPoints(Track track, int range) {
    if (track.shouldSimplify()) {
      track.getTrackPoints();
      int size;
      float fr = 10f;
      VectorNS sPoints = track.mTrackData.mSimplifyPoints;
      size = sPoints.size();
      if (size > 1) {
        // The first and last tuples are taken before thinning, so the added end tuples keep the
        // original altitudes.
        Tuple2f sFirst = (Tuple2f) sPoints.firstElement();
        Tuple2f sLast = (Tuple2f) sPoints.lastElement();

        // Only lists longer than 20 tuples on tracks that are not handmade are thinned, with
        // tolerance 25 for spans under 500, else 30.
        if (size > 20 && !track.mHandMade) {
          if (range < 500) {
            fr = 25f;
          } else {
            fr = 30f;
          }
          track.mTrackData.mSimplifyPoints = SGImplify.simplify(fr, sPoints);
          sPoints = track.mTrackData.mSimplifyPoints;
        }

        // Add points at length 0 and at the track length.
        sPoints.insertElementAt(new Tuple2f(0.0f, sFirst.y), 0);
        sPoints.addElement(new Tuple2f(track.mTrackStatistic.mTrackLength, sLast.y));
        // Reset altitude gain and loss
        track.mTrackStatistic.mAltitudeGain = 0.0f;
        track.mTrackStatistic.mAltitudeLoss = 0.0f;
        // Gain and loss become sums of rises and drops between consecutive tuples. Example:
        // altitudes 100, 130, 110, 150 give gain 70 and loss 20.
        size = track.mTrackData.mSimplifyPoints.size();
        Object[] ps = track.mTrackData.mSimplifyPoints.getAllElements();
        Tuple2f tn = (Tuple2f) sPoints.elementAt(0);
        float pny = tn.y;
        for (int i = 1; i < size; i++) {
          tn = (Tuple2f) ps[i];
          float div = tn.y - pny;

          if (div < 0.0f) {
            track.mTrackStatistic.mAltitudeLoss += div * -1.0f;
          }
          if (div > 0.0f) {
            track.mTrackStatistic.mAltitudeGain += div;
          }

          pny = tn.y;
        }
      }
    }
  }


  // *************************************
  // Converter
  // *************************************

  /*  for the altitude graph

The altitude and the length are packed into one int: the altitude is shifted 18 bits to the left,
the length divided by 4 (meters) is kept in the lower 18 bits.

   */

  public static int toInt(float len, float alt) {
    // Altitude goes in the bits from 18 up, and the length divided by 4 goes in the low 18 bits.
    // Example: len 1000, alt 500 gives (500<<18) | 250 = 131072250. Lengths beyond 0x3FFFF*4 =
    // 1048572 m wrap through the mask.
    return ( (int) alt << 18) | (0x3FFFF & (int) len / 4);
  }


  public static int toAlt(int alt_len) {
    // The arithmetic shift returns the altitude with its sign, so negative altitudes survive.
    return (alt_len >> 18);
  }


  public static int toLen(int alt_len) {
    // Returns the length rounded down to a multiple of 4: 1002 was stored as 250 and comes back as
    // 1000.
    return ( (alt_len & 0x3FFFF) * 4);
  }
}
