/*
 * Maps latitude and longitude to integer cluster cells on a grid with ten levels, where each level
 * doubles the cell side in degrees. A point's address is its row times the cells per row plus its
 * column, after the coordinates are shifted to be non-negative. Rectangles become
 * ClusterAddressSet rows of consecutive addresses. The overflow methods first split rectangles
 * whose start lies past their end into pieces bounded by the map edges. Helpers pick a level from
 * a box extent or a pixel factor, and fill gaps between addresses.
 */
package shared.onyx.location;

import shared.onyx.util.VectorNS;

public class ClusterAddressCalculator {
	public static final int NotSetValue = -1;
	private static final double ClusterAddressDeltaGradFactorsLevel0 = 0.11301208601475436;
	/**
	 * Cell side in degrees per level; each entry is twice the one before.
	 */
	public static final double[] ClusterAddressDeltaGradFactors = {0.11301208601475436, 0.22602417202950872,
		0.45204834405901745, 0.9040966881180349, 1.8081933762360698, 3.6163867524721396, 7.232773504944279,
		14.465547009888558, 28.931094019777117, 57.86218803955423};

	private static final double ClusterDistanceForLevel0 = 0.007063255375922148;
	/**
	 * Each entry equals the cell side of the same level divided by 16, e.g. level 4 gives 0.113.
	 */
	public static final double[] ClusterDistanceForLevel = {0.007063255375922148, 0.014126510751844295,
		0.02825302150368859, 0.05650604300737718, 0.11301208601475436, 0.22602417202950872, 0.45204834405901745,
		0.9040966881180349, 1.8081933762360698, 3.6163867524721396};

    public static final double pixelMeterFactor0 = 1.0;
    /**
     * Powers of two, one per level, matched by getClusterLevelFromPixel2MeterFactor.
     */
    public static final double[] PixelMeterFactors = {1.0, 2.0, 4.0, 8.0, 16.0, 32.0, 64.0,
            128.0, 256.0, 512.0};

    public static int getOptimalClusterLevelFor(BoundingBox bb) {
        int ret = 0;
        if (bb != null) {
            double dlat = bb.getLatEnd() - bb.getLatStart();
            // A box that crosses the pole seam wraps, e.g. start 80, end -80 gives -160 + 180 = 20
            // degrees.
            if (dlat < 0) {
                dlat = 180 + dlat;
            }
            double dlon = bb.getLonEnd() - bb.getLonStart();
            if (dlon < 0) {
                dlon = 360 + dlon;
            }
            // Example: dlat 0.3 and dlon 0.1 give maxd 0.3, which first fits 0.452, so level 2.
            double maxd = Math.max(dlat, dlon);
            // smallest level whose cell size covers the largest extent
            for (ret = 0; ret < ClusterAddressDeltaGradFactors.length; ret++) {
                double cur = ClusterAddressDeltaGradFactors[ret];
                if (maxd <= cur) {
                    break;
                }
            }
            // If maxd exceeds every entry, the loop ends at 10 and this clamps it to 9; a null box
            // keeps level 0.
            ret = Math.min(ret, getMaxClusterLevel());
        }
        return ret;
    }

    /**
     * Picks the level whose factor is nearest; on a tie the strict comparison keeps the lower
     * level, so 3.0 gives level 1 and 5.0 gives level 2.
     */
    public static int getClusterLevelFromPixel2MeterFactor(float pixel2meterfactor) {
        double minDistance = 999999;
        int minDistanceIndex = -1;
        for (int i = 0; i < PixelMeterFactors.length; i++) {
            double cur = PixelMeterFactors[i];
            final double distance = Math.abs(cur - pixel2meterfactor);
            if (distance < minDistance) {
                minDistance = distance;
                minDistanceIndex = i;

            }
        }
        // Only NaN or a factor more than 999999 away from every entry leaves the index at -1,
        // which falls back to the top level.
        if (minDistanceIndex >= 0) {
            return minDistanceIndex;
        }

        return ClusterAddressDeltaGradFactors.length - 1;
    }

	/**
	 * Latitude and longitude are shifted to be non-negative, so the cast acts as a floor and
	 * addresses run row by row. For example, level 9 at 0,0 gives 6 per row, y 1, x 3, so address
	 * 9; at 0,170 x is 5, the last column of the row.
	 */
	public static long calculateClusterAddress(int clusterLevel, double lat, double lon) {
		final double deltaGrad = ClusterAddressDeltaGradFactors[clusterLevel];
		// es gibt 360 grad in gesamtheit von lon
		final long fullx = (long)(360 / deltaGrad);
		lat = lat + 90;
		lon = lon + 180;
		long y = (long)(lat / deltaGrad);
		// The partial column left over before 180 east joins the row's last column.
		long x = Math.min((long)(lon / deltaGrad), fullx - 1);
		return fullx * y + x;
	}

    /**
     * The same column count that calculateClusterAddress multiplies rows by, e.g. 6 at level 9.
     */
    public static long getFullRow(int clusterLevel) {
        final double deltaGrad = ClusterAddressDeltaGradFactors[clusterLevel];
        // es gibt 360 grad in gesamtheit von lon
        return (long)(360 / deltaGrad);
    }

    public static long[] calculateClusterAddressXY(int clusterLevel, double lat, double lon) {
        final double deltaGrad = ClusterAddressDeltaGradFactors[clusterLevel];
        // es gibt 360 grad in gesamtheit von lon
        final long fullx = (long)(360 / deltaGrad);
        lat = lat + 90;
        lon = lon + 180;
        long y = (long)(lat / deltaGrad);
        long x = Math.min((long)(lon / deltaGrad), fullx - 1);
        // Gives the same cell as calculateClusterAddress, whose address is fullx * y + x.
        return new long[] {x, y};
    }
    public static void calculateClusterAddressesForRange(int clusterLevel, BoundingBox boundingBox, ClusterAddressSet ret_clusterAddresses) {
        calculateClusterAddressesForRange(clusterLevel, boundingBox.getLatStart(), boundingBox.getLatEnd(), boundingBox.getLonStart(), boundingBox.getLonEnd(), ret_clusterAddresses);
    }

    public static ClusterAddressSet calculateClusterAddressesForRange(int clusterLevel, double latStart,double latEnd, double lonStart, double lonEnd) {
        ClusterAddressSet clusterAddressSet = new ClusterAddressSet();
        calculateClusterAddressesForRange(clusterLevel, latStart, latEnd, lonStart, lonEnd, clusterAddressSet);
        return clusterAddressSet;
    }

    public static VectorNS<Long> closeHoles(VectorNS<Long> addresses, int clusterLevel, VectorNS<Long> retClosedHoles) {
        if (retClosedHoles == null) {
            retClosedHoles = new VectorNS<Long>();
        }
        // Any previous content is dropped, and only missing addresses are returned, never the
        // inputs.
        retClosedHoles.clear();
        long full = getFullRow(clusterLevel);
        addresses.sort();
        // A prev of 0 means no predecessor, so no gap is filled right after address 0.
        long prev = 0;
        for (long addr : addresses) {
            long diff = addr - prev;
            // Gaps wider than half a row are left open. At level 9 (row 6), 7 then 9 adds 8, while
            // 7 then 11 adds nothing; duplicates give diff 0 and add nothing.
            if ((prev != 0) && (diff <= (full / 2))) {
                for (long i = 1; i < diff; i++) {
                    retClosedHoles.add(prev + i);
                }
            }
            prev = addr;
        }

        return retClosedHoles;
    }
    /**
     * Start must not exceed end in either axis; otherwise dy can go negative and the array
     * allocation throws, so wrapped boxes go through the overflow variant.
     */
    public static void calculateClusterAddressesForRange(int clusterLevel, double latStart,double latEnd, double lonStart, double lonEnd, ClusterAddressSet ret_clusterAddresses) {
            latStart = latStart + 90;
            latEnd = latEnd + 90;
            lonStart = lonStart + 180;
            lonEnd = lonEnd + 180;

        final double deltaGrad = ClusterAddressDeltaGradFactors[clusterLevel];
        // es gibt 360 grad in gesamtheit von lon
            long fullx = (long) (360 / deltaGrad);

            // latEnd gives the top row and latStart the bottom row.
            long tl_y = (long) (latEnd / deltaGrad);
            long tl_x = Math.min((long) (lonStart / deltaGrad), fullx - 1);

            long br_y = (long) (latStart / deltaGrad);
            long br_x = Math.min((long) (lonEnd / deltaGrad), fullx - 1);

            // Example at level 9, lat -10..10 and lon 0..170: rows 1..1, columns 3..5, so dx 2,
            // one start of 6*1+3 = 9, covering 9 to 11.
            int dx = (int)(br_x - tl_x);
            int dy = (int)(tl_y - br_y) + 1;
            {
                // one start address per row, each row spans dx further addresses
                long ret[] = new long[dy];
                int pos = 0;
                for (long y = br_y; y <= tl_y; y++) {
                    // Starts are stored from the bottom row upward.
                    ret[pos] = (fullx * y) + tl_x;
                    pos++;
                }
                ret_clusterAddresses.mAddressRange = dx;
                ret_clusterAddresses.mAddressStartValues = ret;
            }
        }

    public static VectorNS<ClusterAddressSet> calculateClusterAddressesForRangeWithOverflow(int clusterLevel, BoundingBox boundingBox) {
        return calculateClusterAddressesForRangeWithOverflow(clusterLevel, boundingBox.getLatStart(), boundingBox.getLatEnd(), boundingBox.getLonStart(), boundingBox.getLonEnd());
    }

    // splits ranges that wrap around the map edges into non-wrapping parts
    public static VectorNS<ClusterAddressSet> calculateClusterAddressesForRangeWithOverflow(int clusterLevel, double latStart, double latEnd, double lonStart, double lonEnd) {
        VectorNS<ClusterAddressSet> clusterAdressSetList = new VectorNS<ClusterAddressSet>();
        // Start past end marks a wrap, so each wrapped axis is cut into a piece from the lower
        // edge to the end and a piece from the start to the upper edge; both axes wrapped gives
        // four sets.
        if (latStart > latEnd) {
            if (lonStart > lonEnd) {
                clusterAdressSetList.addElement(calculateClusterAddressesForRange(clusterLevel, -90, latEnd, -180, lonEnd));
                clusterAdressSetList.addElement(calculateClusterAddressesForRange(clusterLevel, -90, latEnd, lonStart, 180));
                clusterAdressSetList.addElement(calculateClusterAddressesForRange(clusterLevel, latStart, 90, -180, lonEnd));
                clusterAdressSetList.addElement(calculateClusterAddressesForRange(clusterLevel, latStart, 90, lonStart, 180));
            } else {
                clusterAdressSetList.addElement(calculateClusterAddressesForRange(clusterLevel, -90, latEnd, lonStart, lonEnd));
                clusterAdressSetList.addElement(calculateClusterAddressesForRange(clusterLevel, latStart, 90, lonStart, lonEnd));
            }
        } else if (lonStart > lonEnd) {
            clusterAdressSetList.addElement(calculateClusterAddressesForRange(clusterLevel, latStart, latEnd, -180, lonEnd));
            // A longitude of 180 shifts to 360, which the column clamp maps to the last column.
            clusterAdressSetList.addElement(calculateClusterAddressesForRange(clusterLevel, latStart, latEnd, lonStart, 180));
        } else {
            clusterAdressSetList.addElement(calculateClusterAddressesForRange(clusterLevel, latStart, latEnd, lonStart, lonEnd));
        }
        return clusterAdressSetList;
    }

    public static int getMaxClusterLevel() {
        return ClusterAddressDeltaGradFactors.length - 1;
    }
}
