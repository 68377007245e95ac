/*
 * Read-only license view: content id, area, validity times and short group id.
 */
package shared.onyx.license;

import shared.onyx.location.BoundingBox;

public interface ILicense {
	byte[] getContentId();
	BoundingBox getBoundingBox() throws Exception;
	long getStartTime();
	long getEndTime();
	int getGroupIdShort();
}
