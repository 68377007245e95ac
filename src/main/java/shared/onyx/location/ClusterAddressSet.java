/*
 * Holds a rectangle of cluster addresses as row starts plus a shared span.
 */
package shared.onyx.location;

public class ClusterAddressSet {
    public long mAddressStartValues[];
    public int mAddressRange;
}
