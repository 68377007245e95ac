/*
 * Rewrites, in place, the altitude of coordinates that follow a sudden drop. A drop of more than
 * altThreshold over less than distThreshold of horizontal distance starts a lock, which holds the
 * previous altitude for up to lockWindowLen further coordinates.
 */
package onyx.util.filter;

import shared.onyx.location.Coordinate;

public class AndroidAltitudeSpecialFilter {
    private Coordinate prev;
    private float altThreshold;
    private float distThreshold;
    private int lockWindowLen;

    private Coordinate lockedAlt;
    private int lockCount;

    public AndroidAltitudeSpecialFilter(float altThreshold, float distThreshold, int lockWindowLen) {
        this.altThreshold = altThreshold;
        this.distThreshold = distThreshold;
        this.lockWindowLen = lockWindowLen;
    }

    public AndroidAltitudeSpecialFilter() {
        this(20f, 15f, 10);
    }

    /**
     * With the defaults, take a previous altitude of 500 m and a new one of 470 m only 5 away: the
     * drop is 30 > 20, so this point and up to 10 after it get 500 m. A step longer than 30, which
     * is twice distThreshold, ends the lock and leaves that point's own altitude.
     */
    public void processCoordinate(Coordinate c) {
        if (lockCount > 0) {
            double dist = prev.distanceWithoutAltitude(c);
            if (dist > distThreshold * 2) {
                // we moved to far lock can die early ;)
                lockCount = 0;
            } else {
                c.setAltitude(lockedAlt.getAltitude());
                lockCount--;
            }
        } else {
            if (prev != null) {
                float dAlt = prev.getAltitude() - c.getAltitude();
                if (dAlt > altThreshold) {
                    double dist = prev.distanceWithoutAltitude(c);
                    if (dist < distThreshold) {
                        // looks like the gps is going nuts move the altitude up..
                        lockedAlt = prev;
                        lockCount = lockWindowLen;
                        c.setAltitude(prev.getAltitude());
                    }
                }
            }
        }

        // prev keeps the caller's object after any rewrite, so the next drop is measured from the
        // smoothed altitude.
        prev = c;
    }
}
