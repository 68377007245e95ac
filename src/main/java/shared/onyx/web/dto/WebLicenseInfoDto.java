/*
 * Reports the binding state of one license group: a short group id, the maximum and current bind
 * counts, a maximum bind duration, the first and last bind timestamps, a content id and the bound
 * user tokens. All of these are public fields with getters and setters.
 */
package shared.onyx.web.dto;

public class WebLicenseInfoDto
{
    public long  groupIdShort;
    public long  maxBindCount;
    public long  curBindCount;
    public long  maxBindDuration;
    public long  firstBindTimeStamp;
    public long lastBindTimeStamp;
    public String contentId;
    public String[] userTokens;


    /**
     * maxBindCount and curBindCount come in as int and are widened to long, so values beyond the
     * int range can only be set through the setters or the fields.
     */
    public WebLicenseInfoDto(long groupIdShort,int maxBindCount, int curBindCount, long maxBindDuration, long firstBindTimeStamp, long lastBindTimeStamp, String contentId, String[] userTokens)
    {
        this.groupIdShort = groupIdShort;
        this.maxBindCount = maxBindCount;
        this.curBindCount = curBindCount;
        this.maxBindDuration = maxBindDuration;
        this.firstBindTimeStamp = firstBindTimeStamp;
        this.lastBindTimeStamp = lastBindTimeStamp;
        this.contentId = contentId;
        this.userTokens = userTokens;
    }

    /**
     * Leaves every number at 0 and contentId and userTokens null.
     */
    public WebLicenseInfoDto()
    {

    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public long getGroupIdShort() {
        return groupIdShort;
    }

    public void setGroupIdShort(long groupIdShort) {
        this.groupIdShort = groupIdShort;
    }

    public long getMaxBindCount() {
        return maxBindCount;
    }

    public void setMaxBindCount(long maxBindCount) {
        this.maxBindCount = maxBindCount;
    }

    public long getCurBindCount() {
        return curBindCount;
    }

    public void setCurBindCount(long curBindCount) {
        this.curBindCount = curBindCount;
    }

    public long getMaxBindDuration() {
        return maxBindDuration;
    }

    public void setMaxBindDuration(long maxBindDuration) {
        this.maxBindDuration = maxBindDuration;
    }

    public long getFirstBindTimeStamp() {
        return firstBindTimeStamp;
    }

    public void setFirstBindTimeStamp(long firstBindTimeStamp) {
        this.firstBindTimeStamp = firstBindTimeStamp;
    }

    public long getLastBindTimeStamp() {
        return lastBindTimeStamp;
    }

    public void setLastBindTimeStamp(long lastBindTimeStamp) {
        this.lastBindTimeStamp = lastBindTimeStamp;
    }

    public String[] getUserTokens() {
        return userTokens;
    }

    /**
     * The array is stored as given, so the caller and this object share it.
     */
    public void setUserTokens(String[] userTokens) {
        this.userTokens = userTokens;
    }
}
