/*
 * Carries the outcome of freeing one license record: a RESULT_ code plus the phone number, content
 * id, license id and the free count reached. clearLicenseRecord builds one per attempt, and
 * RESULT_MAX_FREE_COUNT marks a refused free.
 */
package onyx.db;

public class FreeInfo {
	public static final int RESULT_OK = 0;
	public static final int RESULT_ERR = 1;
	public static final int RESULT_MAX_FREE_COUNT = 2;
	public static final int RESULT_LAST = 3;

	public int mResult;
	public String mPhoneNr;
	public String mContentId;
	public String mLicenseId;
	public int mFreeCount;

	public FreeInfo(int ret, String phone_nr, String content_id, String licenseid, int freecount) {
		mResult = ret;
		mPhoneNr = phone_nr;
		mContentId = content_id;
		mLicenseId = licenseid;
		mFreeCount = freecount;
	}


	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("result=" + mResult);
		sb.append("phone_nr=" + mPhoneNr);
		sb.append("content_id=" + mContentId);
		sb.append("licenseid=" + mLicenseId);
		sb.append("freecount=" + mFreeCount);

		return sb.toString();
	}
}
