package shared.onyx.map;

import shared.onyx.location.Coordinate;
import shared.onyx.track.TrackPoint;
import shared.onyx.util.MathUtil;

/**
 * Static helpers for map geometry; getDirection keeps its state in static fields, so all callers
 * share one heading history.
 */
public class MapUtil{

	private static Coordinate mPrevPoint = null;
	private static long mLastUpdatePointTime = 0;
	private static float mT[] = new float[2]; // we need two last points in the line for direction end line

	/**
	 * Angle of the vector from (x,y) to (xx,yy) in whole degrees, shifted into 0..359; e.g. -90
	 * becomes 270.
	 */
	public static int getAngle(int x, int y, int xx, int yy) {
		int dx =  xx - x;
		int dy =  yy - y;
        int a = (int) Math.toDegrees(MathUtil.atan2(dy,dx));
        return (a < 0) ? 360 + a : a;
	}
	public static void initStatic() {
		mPrevPoint = null;
		mT = new float[2];
	}

	/**
	 * Returns 0 if either corner is null. Each side is measured along one axis only, and the
	 * product is divided by 1,000,000, which gives square kilometers when distance is in meters.
	 */
	public static double getArea(Coordinate p1, Coordinate p2) {
		if((p1 == null) || (p2 == null)) return 0;
		
		// p1 and p2 are the two arbitrary coordinates that represent two opposite corners
		// (not necessarily the west-north and east-south corner respectively)

		// p3 and p4 are the other two corners of the rectangle. They are calculated by the
		// permutations of p1's and p2's latitude and longitude.
		Coordinate p3 = new Coordinate(p1.getLatitude(), p2.getLongitude(), 0);
		Coordinate p4 = new Coordinate(p2.getLatitude(), p1.getLongitude(), 0);

		double a = p1.distance(p3);
		double b = p1.distance(p4);

		return  a * b / (1000.0 * 1000.0);
    }

	/**
	 * Smoothed heading from successive points, or -1 when none is known. mT[0] holds the accepted
	 * heading and mT[1] a candidate. A new bearing within 15 degrees of either is averaged with
	 * it; e.g. mT[0]=100 and ct=110 give 105.
	 */
	public static double getDirection(Coordinate point) {
		float ct;
		double theta = -1;

		if(point == null) return theta;

		// The first point only becomes the reference for later calls.
		if(mPrevPoint == null) {
			mPrevPoint = point;
		}

		long stamp_ms = System.currentTimeMillis();

		if(mPrevPoint.hasDiv(point)) {
			// Bearing rotated by 270 degrees and wrapped with % 360.
			ct = (float)(( mPrevPoint.azimuthTo(point)) + 270) % 360;
			
			if((mT[0] + 15 > ct) && (mT[0] -15 < ct)) {
				theta = (mT[0] + ct) / 2;
				mT[0] = ct;
			}
			else if((mT[1] + 15 > ct) && (mT[1] -15 < ct)) {
				theta = (mT[1] + ct) / 2;
				mT[0] = ct;
				mT[1] = ct;
			}
			else {
				// A bearing matching neither slot replaces the candidate and yields no heading
				// this time.
				mT[1] = ct;
			}
			
			mPrevPoint = point;
			mLastUpdatePointTime = stamp_ms;
		}

		// With no new point for over 40 seconds, the heading is reported as unknown.
		if((stamp_ms - mLastUpdatePointTime) > 40000) {
			theta = -1;
		}

		return theta;
	}
	/**
	 * Distance of tp_cur from the segment tp_prev to tp_next, in degrees, with longitude as x and
	 * latitude as y.
	 */
	public static double getNearestDis(TrackPoint tp_prev, TrackPoint tp_cur, TrackPoint tp_next){
		return segDist(tp_next, tp_prev, tp_cur);
	}


	/**
	 * Writes the closest point found on segment a-b into posXY. It searches along the axis with
	 * the larger pixel extent, so the slope passed on has magnitude at most 1. Only the very same
	 * object for a and b gives -1,-1.
	 */
	public static void getNearestPos(int x_pos, int y_pos, TrackPoint a, TrackPoint b, int[] posXY)
	{

		double xp = a.mPixelPosX - b.mPixelPosX;
		double yp = a.mPixelPosY - b.mPixelPosY;

		// Avoid division by zero.
		if(a == b) {
		  posXY[0] = -1;
		  posXY[1] = -1;
		}
		else {
		  
	    if(Math.abs(xp) >= Math.abs(yp)){
	      // x has he bigger line-diff.
	      getNearestPosX(x_pos,y_pos,a,b, yp/xp, posXY);
	    }else{
	      getNearestPosY(x_pos,y_pos,a,b, xp/yp, posXY);
	    }
		}
	}

	/**
	 * Starts at the lower-x end, then samples x, halving the interval each step and switching
	 * halves whenever a sample beats the best distance. posXY holds the best sample, and the
	 * method returns its calcDis value.
	 */
	private static int getNearestPosX(int xk, int yk, TrackPoint a, TrackPoint b, double k, int[] posXY)
	{
		// find the nearest x.
		int low;
		int high;
		int minDis;
		int x;
		int xo,yo;

		if(a.mPixelPosX > b.mPixelPosX) {
			low = b.mPixelPosX;
			high = a.mPixelPosX;
			minDis = MathUtil.calcDis(xk, yk, b.mPixelPosX, b.mPixelPosY);
			x = a.mPixelPosX;
			xo = b.mPixelPosX;
			yo = b.mPixelPosY;
		} else {
			low = a.mPixelPosX;
			high = b.mPixelPosX;
			minDis = MathUtil.calcDis(xk, yk, a.mPixelPosX, a.mPixelPosY);
			x = b.mPixelPosX;
			xo = a.mPixelPosX;
			yo = a.mPixelPosY;
		}
		posXY[0] = xo;
		posXY[1] = yo;

		boolean begin = true;
		int dis, y;


		// do the binary search for x and nearest dis.
		while((high - low) > 1){
			y = yo + (int)((x - xo) * k);
			dis = MathUtil.calcDis(x,y,xk, yk);

			if(dis < minDis){
				minDis = dis;
				posXY[0] = x;
				posXY[1] = y;
				if(begin){
					begin = false;
				}else{
					begin = true;
				}
			}

			if(begin){		
				x = (low + high) >> 1;
				high = x;
			}else{
				x = (low + high) >> 1;
				low = x;
			}
		}

		return minDis;
	}

	/**
	 * Same search as getNearestPosX, with the roles of x and y swapped.
	 */
	private static int getNearestPosY(int xk, int yk, TrackPoint a, TrackPoint b, double k, int[] posXY)
	{
		int low;
		int high;
		int dis;
		int minDis;
		int y;
		int xo,yo;
		
		if(a.mPixelPosY > b.mPixelPosY) {
			low = b.mPixelPosY;
			high = a.mPixelPosY;
			dis = MathUtil.calcDis(xk,yk,b.mPixelPosX,b.mPixelPosY);
			y = a.mPixelPosY;
			xo = b.mPixelPosX;
			yo = b.mPixelPosY;
		}else{
			low = a.mPixelPosY;
			high = b.mPixelPosY;
			dis = MathUtil.calcDis(xk, yk, a.mPixelPosX, a.mPixelPosY);
			y = b.mPixelPosY;
			xo = a.mPixelPosX;
			yo = a.mPixelPosY;
		}
		posXY[0] = xo;
		posXY[1] = yo;

		// do the binary search for y and nearest dis.
		int x;
		boolean begin = true;

		minDis = dis;
		while((high - low) > 1){
			x = xo + (int)((y - yo) * k);

			dis = MathUtil.calcDis(x,y,xk,yk);

			if(dis < minDis){
				minDis = dis;
				posXY[0] = x;
				posXY[1] = y;
				if(begin){
					begin = false;
				}else{
					begin = true;
				}
			}

			if(begin){
				y = (low + high) >> 1;
				high = y;
			}else{
				y = (low + high) >> 1;
				low = y;
			}
		}

		return minDis;
	}

	/**
	 * Squared distance from (px,py) to the segment (x1,y1)-(x2,y2) in integer math. E.g. segment
	 * (0,0)-(10,0) and point (5,3): projlenSq = 2500/100 = 25, lenSq = 34 - 25 = 9.
	 */
	public static int ptSegDistSq(int x1, int y1, int x2, int y2, int px, int py) {
		// Adjust vectors relative to x1,y1
		// x2,y2 becomes relative vector from x1,y1 to end of segment
		x2 -= x1;
		y2 -= y1;
		// px,py becomes relative vector from x1,y1 to test point
		px -= x1;
		py -= y1;
		int dotprod = px * x2 + py * y2;
		int projlenSq;
		if (dotprod <= 0.0) {
			// px,py is on the side of x1,y1 away from x2,y2
			// distance to segment is distance from px,py to x1,y1
			projlenSq = 0;
		} else {
			// switch to backwards vectors relative to x2,y2
			// x2,y2 are already the negative of x1,y1=>x2,y2
			// to get px,py to be the negative of px,py=>x2,y2
			// the dot product of two negated vectors is the same
			// as the dot product of the two normal vectors
			px = x2 - px;
			py = y2 - py;
			dotprod = px * x2 + py * y2;
			if (dotprod <= 0.0) {
				// px,py is on the side of x2,y2 away from x1,y1
				// distance to segment is distance from px,py to x2,y2
				projlenSq = 0;
			} else {
				// px,py is between x1,y1 and x2,y2
				// dotprod is the length of the px,py vector
				// projected on the x2,y2=>x1,y1 vector times the
				// length of the x2,y2=>x1,y1 vector
				projlenSq = (int) ((long) dotprod * dotprod
				/ (x2 * x2 + y2 * y2));
			}
		}
		// Distance to line is now the length of the relative point
		// vector minus the length of its projection onto the line
		// (which is zero if the projection falls outside the range
		// of the line segment).
		int lenSq = px * px + py * py - projlenSq;
		if (lenSq < 0) {
			lenSq = 0;
		}
		return lenSq;
	}
	/**
	 * Planar distance from p to segment p1-p2 in degrees, with longitude as x and latitude as y. A
	 * zero-length segment gives dotprod 0, so the distance to p1 is returned without dividing.
	 */
	public static double segDist(Coordinate p1, Coordinate p2, Coordinate p) {
		
		double x1 = p1.getLongitude();
		double y1 = p1.getLatitude();
		double x2 = p2.getLongitude();
		double y2 = p2.getLatitude();
		double px = p.getLongitude();
		double py = p.getLatitude();
	  	double projlenSq;
	  	// Adjust vectors relative to x1,y1
	  	// x2,y2 becomes relative vector from x1,y1 to end of segment
	  	x2 -= x1;
	  	y2 -= y1;
	  	
	  	// px,py becomes relative vector from x1,y1 to test point
	  	px -= x1;
	  	py -= y1;
	  	
	  	double dotprod = px*x2 + py*y2;
	  	
	  	if (dotprod <= 0.0) {
	      // px,py is on the side of x1,y1 away from x2,y2
	      // distance to segment is distance from px,py to x1,y1
	      projlenSq = 0;
	    } else {
	      // switch to backwards vectors relative to x2,y2
	      // x2,y2 are already the negative of x1,y1=>x2,y2
	      // to get px,py to be the negative of px,py=>x2,y2
	      // the dot product of two negated vectors is the same
	      // as the dot product of the two normal vectors
	      px = x2 - px;
	      py = y2 - py;
	      dotprod = px*x2 + py*y2;
	      if (dotprod <= 0.0) {
	        // px,py is on the side of x2,y2 away from x1,y1
	        // distance to segment is distance from px,py to x2,y2
	        projlenSq = 0;
	      } else {
	        // px,py is between x1,y1 and x2,y2
	        // dotprod is the length of the px,py vector
	        // projected on the x2,y2=>x1,y1 vector times the
	        // length of the x2,y2=>x1,y1 vector
	        projlenSq = (dotprod * dotprod) / (x2 * x2 + y2 * y2);
	      }
	    }
		
	  	// Distance to line is now the length of the relative point
	  	// vector minus the length of its projection onto the line
	  	// (which is zero if the projection falls outside the range
	  	//  of the line segment).
	  	double lenSq = px * px + py * py - projlenSq;
	
	  	// Floating-point rounding can leave a tiny negative value, so it is clamped before sqrt.
	  	if (lenSq < 0) {
	      	lenSq = 0;
	  	}
	  	return Math.sqrt(lenSq);
	}
	  /**
	   * True only if both axis differences are strictly below threshold, which checks a square
	   * rather than a circle; a threshold of 0 or less is never met.
	   */
	  public static boolean checkPointerDistance(int last_posX, int last_posY, int x, int y, int threshold){
		  boolean flag = false;
	
		  if(Math.abs(last_posX - x) < threshold){
			  if(Math.abs(last_posY - y) < threshold){
				  flag = true;
			  }
		  }
	
		  return flag;
	  }
}
