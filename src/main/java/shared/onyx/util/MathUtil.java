/*
 * Numeric helpers: polynomial- and series-based atan, asin, acos, log and exp; 64-bit byte-order
 * reversal; rounding; squared-distance checks; decimal string parsing; and a stable merge sort
 * driven by an IComparator. atan is built in layers: mxatan evaluates a rational polynomial,
 * msatan reduces non-negative arguments for it, atan handles the sign, and atan2 and asin call
 * atan while acos calls asin. log and exp likewise split their input into a scaled part and a
 * remainder that is fed to a series. The class keeps no mutable state.
 */
package shared.onyx.util;

public final class MathUtil {



    /**
     * An absolute tolerance used by withinEpsilon.
     */
    public static final double EPSILON_DOUBLE = 0.000001;

/* ====== Method atan ======
 *
 * double atan(double arg)
 *
 * Abstract: Compute the arctangent of a double precision argument of double precision.
 *
 */
    static final double
            sq2p1 = 2.414213562373095048802e0,
            sq2m1 = .414213562373095048802e0,
            p4 = .161536412982230228262e2,
            p3 = .26842548195503973794141e3,
            p2 = .11530293515404850115428136e4,
            p1 = .178040631643319697105464587e4,
            p0 = .89678597403663861959987488e3,
            q4 = .5895697050844462222791e2,
            q3 = .536265374031215315104235e3,
            q2 = .16667838148816337184521798e4,
            q1 = .207933497444540981287275926e4,
            q0 = .89678597403663861962481162e3,
            PIO2 = 1.5707963267948966135E0,
            nan = 0.0 / 0.0;

    /**
     * Reverses the byte order by swapping the 32-bit halves, then the 16-bit blocks within each
     * half, then adjacent bytes. 0x0102030405060708 becomes 0x0506070801020304, then
     * 0x0708050603040102, then 0x0807060504030201.
     */
    public static long endianswap(long a) {
        a = swapblock(a, 0x00000000ffffffffL, 32);
        a = swapblock(a, 0x0000ffff0000ffffL, 16);
        a = swapblock(a, 0x00ff00ff00ff00ffL, 8);
        return a;
    }

    private static long swapblock(long a, long mask, int shift) {
        long b1 = a & mask;
        long b2 = a ^ b1;
        // b1 moves up by shift and b2 moves down. The & mask clears the copies of the sign bit
        // that >> drags in for negative values, so no stray high bits reach the result.
        return b1 << shift | ((b2 >> shift) & mask);
    }

    /**
     * A rational approximation: a degree-4 polynomial in arg² divided by another, multiplied by
     * arg. msatan feeds it reduced arguments.
     */
    private static double mxatan(double arg) {
        double argsq, value;

        argsq = arg * arg;
        value = ((((p4 * argsq + p3) * argsq + p2) * argsq + p1) * argsq + p0) /
                (((((argsq + q4) * argsq + q3) * argsq + q2) * argsq + q1) * argsq + q0);
        return (value * arg);
    }

    /**
     * Expects arg ≥ 0 and picks one of three forms so that mxatan sees a small argument. Below
     * sq2m1 it calls mxatan directly. Above sq2p1 it uses atan(x) = PIO2 − atan(1/x). Between them
     * it uses PIO2/2 + atan((x − 1)/(x + 1)), so x = 1 gives PIO2/2 + mxatan(0) = PIO2/2.
     */
    private static double msatan(double arg) {
        if (arg < sq2m1)
            return (mxatan(arg));
        else if (arg > sq2p1)
            return (PIO2 - mxatan(1 / arg));
        else
            return (PIO2 / 2 + mxatan((arg - 1) / (arg + 1)));
    }

    /**
     * Odd symmetry: negative input is negated before msatan and the result negated back, so msatan
     * only sees non-negative values.
     */
    public static double atan(double arg) {
        if (arg > 0) return (msatan(arg));
        else return (-msatan(-arg));
    }

    /**
     * Returns the angle of the point whose y coordinate is arg1 and whose x coordinate is arg2.
     */
    public static double atan2(double arg1, double arg2) {
        // True when arg2 is zero or too small to change arg1 in double precision. The division
        // below would then blow up, so the result is ±PIO2 by the sign of arg1, with zero counted
        // as positive.
        if (arg1 + arg2 == arg1) {
            if (arg1 >= 0) return PIO2;
            else return -PIO2;
        }
        arg1 = atan(arg1 / arg2);
        // For points with negative x, atan lands in the opposite half-plane, so the result is
        // shifted by π. atan2(1, -1) first gives atan(-1) ≈ -0.785, which is ≤ 0, so it returns ≈
        // 2.356.
        if (arg2 < 0) {
            if (arg1 <= 0) return arg1 + Math.PI;
            else return arg1 - Math.PI;
        }
        return arg1;
    }

/* ====== Method asin ========
 *
 * double asin ( double arg)
 *
 * Abstract: Compute the principle arcsin of x. The principle
 *           arcsin of x is the angle between -pi/2 and pi/2 whose
 *           sine is x.
 *
 */

    public static double asin(double arg) {
        double temp;
        int sign;

        sign = 0;
        // Negatives are folded onto positives so one path serves both signs. sign restores the
        // sign at the end.
        if (arg < 0) {
            arg = -arg;
            sign++;
        }
        // No angle exists outside [-1, 1]. nan is 0.0/0.0, which is NaN.
        if (arg > 1) return nan;

        temp = Math.sqrt(1 - arg * arg);
        // As arg nears 1, temp = sqrt(1 − arg²) goes to 0 and arg/temp would explode, so above 0.7
        // the complementary form is used. At arg = 1 this gives PIO2 − atan(0) = PIO2. For arg =
        // 0.5, temp ≈ 0.866 and atan(0.577) ≈ 0.524.
        if (arg > 0.7)
            temp = PIO2 - atan(temp / arg);
        else
            temp = atan(arg / temp);

        if (sign > 0) temp = -temp;
        return temp;
    }

/* ====== Method acos ========
 *
 * double acos ( double arg)
 *
 * Abstract: Compute the principle arccosin of x. The
 *           arccosin of x is the angle between 0 and pi whose
 *           cosine is x.
 *
 */

    public static double acos(double arg) {
        // Uses acos(x) = PIO2 − asin(x). The range check returns NaN directly for out-of-range
        // input.
        if (arg > 1 || arg < -1) return nan;

        return (PIO2 - asin(arg));
    }



    /**
     * Rounds halves toward positive infinity. 2.5 has floor 2 and remainder 0.5, so it gives ceil
     * 3; -2.5 has floor -3 and remainder 0.5, so it gives ceil -2. round, further down, instead
     * rounds halves away from zero.
     */
    public final static int toInt(double v) {
        double i = Math.floor(v);
        if (v - i >= 0.5)
            return (int) Math.ceil(v);
        else
            return (int) i;
    }

    public final static int absInt(int v) {
        if (v < 0) {
            return -1 * v;
        }
        return v;
    }

    public final static double absDouble(double v) {
        if (v < 0) {
            return -1 * v;
        }
        return v;
    }

    /**
     * Returns the squared Euclidean distance, not the distance. The squares are summed in long and
     * the result is capped at 2000000000 so it fits an int. For (0,0) and (3,4) it returns 25.
     */
    public static final int calcDis(final int x1, final int y1, final int x2, final int y2) {
        final long xq = x1 - x2;
        final long yq = y1 - y2;
        final long ret = xq * xq + yq * yq;
        if (ret > 2000000000)
            return 2000000000;

        return (int) ret;
    }

    public final static int max(final int v1, final int v2) {
        if (v1 > v2) {
            return v1;
        }

        return v2;
    }

    /**
     * Ties resolve to v1 first. v2 must be strictly larger than both, otherwise v3 is returned,
     * which is still a maximum: (1, 5, 5) returns v3.
     */
    public final static int max(final int v1, final int v2, final int v3) {
        if (v1 >= v2 && v1 >= v3) {
            return v1;
        }
        if (v2 > v1 && v2 > v3) {
            return v2;
        }
        return v3;
    }

    public final static int min(final int v1, final int v2) {
        if (v1 < v2) {
            return v1;
        }

        return v2;
    }

    /**
     * Compares squared values, so no square root is needed. The bound is inclusive: (0,0) and
     * (3,4) with maxDis 5 give 25 ≥ 25 and return true.
     */
    public final static boolean checkLowerDis(final int x1, final int y1, final int x2, final int y2, final int maxDis) {
        final int disSq = maxDis * maxDis;

        if (disSq >= calcDis(x1, y1, x2, y2)) {
            return true;
        }

        return false;
    }

    /**
     * Appends src's elements to the end of dst in order. Only the first src.size() slots of the
     * getAllElements array are read.
     */
    public static void transferEntries(VectorNS src, VectorNS dst) {
        int limit = src.size();
        final Object[] o = src.getAllElements();
        for (int i = 0; i < limit; i++) {
            dst.addElement(o[i]);
        }
    }

    public static final double parseDouble(String d) {
        // Parses decimal text without Double.parseDouble. The integer part and up to nine
        // fractional digits are parsed separately with Integer.parseInt, and the fraction is
        // scaled down by a power of ten. For "-3.25": sign = -1, d1 = 3, l goes 3 then 2, d2 = 25
        // and pw = 100, giving -3.25.
        int sign = 1;
        // Stripping the '-' first keeps "-0.5" negative, since its integer part parses to 0 and
        // could not carry the sign.
        if (d.length() > 0 && d.charAt(0) == '-') {
            sign = -1;
            d = d.substring(1);
        }

        int p = d.indexOf('.');
        if (p < 0)
            return Integer.parseInt(d);

        // l counts the '.' plus the fractional digits. The else branch drops the '.' so that l
        // equals the digit count and pw = 10^l. This keeps leading zeros correct: "0.05" gives d2
        // = 5 and pw = 100.
        int l = d.length() - p;
        String s;
        s = d.substring(0, p);
        double d1 = Integer.parseInt(s);

        // Fractional digits beyond the ninth are dropped, not rounded, which keeps d2 and pw
        // within int range.
        if (l > 9) {
            s = d.substring(p + 1, p + 10);
            l = 9;
        }
        else {
            s = d.substring(p + 1);
            l--;
        }

        double d2 = Integer.parseInt(s);
        int pw = 1;
        while (l > 0) {
            pw *= 10;
            l--;
        }

        return sign * (d1 < 0 ? d1 - d2 / pw : d1 + d2 / pw);
    }

    /**
     * Follows the same steps as parseDouble but with float arithmetic, so the result has float
     * precision.
     */
    public static float parseFloat(String d) {
        int sign = 1;
        if (d.length() > 0 && d.charAt(0) == '-') {
            sign = -1;
            d = d.substring(1);
        }

        int p = d.indexOf('.');
        if (p < 0)
            return Integer.parseInt(d);

        int l = d.length() - p;
        String s;
        s = d.substring(0, p);
        float d1 = Integer.parseInt(s);

        if (l > 9) {
            s = d.substring(p + 1, p + 10);
            l = 9;
        }
        else {
            s = d.substring(p + 1);
            l--;
        }

        float d2 = Integer.parseInt(s);
        int pw = 1;
        while (l > 0) {
            pw *= 10;
            l--;
        }

        return sign * (d1 < 0 ? d1 - d2 / pw : d1 + d2 / pw);
    }

    public static void mergeSort(Object[] src, Object[] dest, IComparator comparator) {
        // Sorts stably into dest, which first receives a copy of src. src serves as scratch space
        // during the recursion and may end up reordered. dest must be at least as long as src.
        System.arraycopy(src, 0, dest, 0, src.length);
        mergeSort(src, dest, 0, src.length, 0, comparator);
    }

    //Won't sort the first start elements of dest;
    public static void mergeSort(Object[] src, Object[] dest, int start, IComparator comparator) {
        System.arraycopy(src, 0, dest, 0, src.length);
        // A start past the end is clamped to the last index, leaving a one-element range to sort.
        if(start >= src.length)
            start = src.length - 1;
        for(int i = 0; i < start; ++i) {
            dest[i] = src[i];
        }
        mergeSort(src, dest, start, src.length, 0, comparator);
    }

    /**
     * The minimum size of a sublist required to invoke recursive calls on
     * subLists during the mergeSort algorithm.  SubLists smaller than this
     * length are sorted using insertion sort.
     */
    private static final int INSERTIONSORT_THRESHOLD = 7;

    /**
     * A top-down merge sort in which src and dest hold the same elements over [low, high). Each
     * half is sorted into src, using dest as scratch, by swapping the array roles in the recursive
     * calls; the halves are then merged back into dest. off shifts indices between the two arrays,
     * and both public callers pass 0.
     */
    private static void mergeSort(Object[] src, Object[] dest, int low, int high, int off, IComparator comparator) {
        int length = high - low;
        // Insertion sort on smallest arrays
        if (length < INSERTIONSORT_THRESHOLD) {
            // Short ranges are insertion-sorted in place in dest. Swapping only on > 0 never moves
            // equal elements past each other, which keeps the sort stable.
            for (int i = low; i < high; i++) {
                for (int j = i; j > low && comparator.compare(dest[j - 1], dest[j]) > 0; j--) {
                    swap(dest, j, j - 1);
                }
            }
            return;
        }
        // Recursively sort halves of dest into src
        int destLow = low;
        int destHigh = high;
        low += off;
        high += off;
        int mid = (low + high) >>> 1;
        mergeSort(dest, src, low, mid, -off, comparator);
        mergeSort(dest, src, mid, high, -off, comparator);
        // Merge sorted halves (now in src) into dest
        int p = low;
        int q = mid;
        for (int i = destLow; i < destHigh; i++) {
            // Takes from the left half while it has items and its head is ≤ the right head.
            // Preferring the left on ties keeps equal elements in their original order. q >= high
            // means the right half is used up.
            if (q >= high || p < mid && comparator.compare(src[p], src[q]) <= 0)
                dest[i] = src[p++];
            else
                dest[i] = src[q++];
        }
    }

    /**
     * Swaps x[a] with x[b].
     */
    private static void swap(Object[] x, int a, int b) {
        Object t = x[a];
        x[a] = x[b];
        x[b] = t;
    }


    /**
     * Requires x > 0. Splits x = 2^m · r and returns m·ln 2 + ln r, since 2·LogSqrt2 is ln 2. For
     * x = 10: m = 3, r = 1.25, 2.079 + 0.223 = 2.303. Values in [1, 2) are not scaled, and
     * values below 1 use ln x = -ln(1/x).
     */
    static public double log(double x) {
        // Recursing on 1/x keeps the rest of the method working on x ≥ 1, where the truncated long
        // is at least 1.
        if (x < 1) return -log(1 / x);
        double LogSqrt2 = 0.346573590279973;
        // m is the index of the highest set bit of the truncated x, so pm = 2^m ≤ x and x / pm
        // stays below 2.
        int m = findBiggestBitSet((long) x);
        long pm = 1L << m;
        return 2 * m * LogSqrt2 + logInt(x / pm);
    }

    /**
     * Counts right shifts until x becomes 0, returning the zero-based index of the shift that
     * emptied it. 10 (binary 1010) reaches 0 at i = 3. Values above 2000000000 get 64 rounds so
     * that bits past the 32nd are reached.
     */
    private static int findBiggestBitSet(long x) {
        int limit = 32;
        if (x > 2000000000) limit = 64;
        for (int i = 0; i < limit; i++) {
            x >>= 1;
            if (x == 0) return i;
        }
        return 1;
    }

    // series approximation of ln(x) via (x - 1) / (x + 1)
    private static double logInt(double x) {
        // px runs through y³, y⁵ … y¹⁷ with coefficients 2/3 … 2/17, adding eight odd terms after
        // 2y. For x in [1, 2), y ≤ 1/3, so the terms shrink fast; at x = 1.25, y = 1/9.
        double xq = (x - 1) / (x + 1);
        double px = xq;
        double ret = xq * 2;
        for (int k = 0; k < 8; k++) {
            px = px * (xq * xq);
            ret += 2. / (2. * (k + 1) + 1) * px;
        }
        return ret;
    }

    /**
     * Splits |x| into an integer part n and a fraction f. e^n is built from n multiplications by
     * Math.E, and e^f comes from expInt. A negative x is computed as 1 / e^|x|. For x = 2.5, ret =
     * e² ≈ 7.389 and expInt(0.5, 10) ≈ 1.649, giving ≈ 12.18.
     */
    static public double exp(double x) {
        boolean invert = false;
        if (x < 0) {
            x = -1 * x;
            invert = true;
        }

        // glieder_count grows with |x|, but it only raises the number of series terms that expInt
        // sums for the fractional part.
        int glieder_count = 10;
        if (x > 1000) glieder_count = 21;
        else if (x > 100) glieder_count = 18;
        else if (x > 10) glieder_count = 15;

        double ret = 1;
        int exp = (int) x;
        for (int i = 0; i < exp; i++) {
            ret *= Math.E;
        }
        if (invert)
            return 1 / (ret * expInt(x - exp, glieder_count));
        return ret * expInt(x - exp, glieder_count);
    }

    /**
     * Sums the Taylor series of e^x over glieder_count × 10 terms of x^n / n!, with px holding x^n
     * and nf holding n!. nf stays 1 for n = 0, matching 0! = 1. With glieder_count 10 that is 100
     * terms.
     */
    static public double expInt(double x, int glieder_count) {
        double px = 1;
        double nf = 1; //n-faktoriel
        double ret = 0;
        for (int n = 0; n < glieder_count * 10; n++) {
            if (n != 0) nf *= n;
            ret += px / nf;
            px *= x;
        }
        return ret;
    }

    /**
     * Rounds halves away from zero by adding or subtracting 0.5 before truncating: 2.5 gives 3 and
     * -2.5 gives -3.
     */
    public static int round(double value) {
        if (value > 0) return (int) (value + 0.5);
        else return (int) (value - 0.5);
    }

    public static boolean equalsRelative(double d1, double d2, double relativeEpsilon) {
        // The tolerance scales with the smaller value. For 100 and 100.5 with relativeEpsilon 0.01
        // the tolerance is 1, the difference is 0.5, and the result is true.
        return equals(d1, d2, Math.min(d1, d2) * relativeEpsilon);
    }

    public static boolean equals(double d1, double d2, double epsilon) {
        double diff = d2 - d1;
        if (diff < 0) diff = -1 * diff;
        // The difference must be strictly below epsilon; a difference exactly equal to epsilon
        // counts as unequal.
        return diff < epsilon;
    }

    public static boolean withinEpsilon(double val) {
        // Both bounds are inclusive, unlike equals, so exactly EPSILON_DOUBLE counts as within.
        return -MathUtil.EPSILON_DOUBLE <= val && val <= MathUtil.EPSILON_DOUBLE;
    }

}
