/*
 * Carries a license request with a device id, short group ids, an iPhone flag and a free-text info
 * string, held in public fields with accessors.
 */
package shared.onyx.web.dto;

public class GetLicenseDto
{
    public long[] groupIdsShort;
    public String deviceId;
    public String info;
    public boolean isIphone;

    public GetLicenseDto(String deviceId, long[] groupIdsShort,boolean isIphone,String info)
    {
        this.deviceId = deviceId;
        this.groupIdsShort = groupIdsShort;
        this.isIphone = isIphone;
        this.info = info;
    }

    /**
     * Leaves the strings and the array null and the flag false, to be filled later through the
     * setters or the fields.
     */
    public GetLicenseDto()
    {

    }

    public long[] getGroupIdsShort() {
        return groupIdsShort;
    }

    public void setGroupIdShort(long[] groupIdsShort) {
        this.groupIdsShort = groupIdsShort;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public boolean getIphone() {
        return isIphone;
    }

    public void setIphone(boolean iphone) {
        isIphone = iphone;
    }



    /**
     * Lists the device id, the flag and each id, each followed by a space, and leaves info out: id
     * "d1", false and {5,7} give "DeviceId: d1 IsIphone: false Ids: 5 7 ". A null groupIdsShort
     * throws NullPointerException in the loop.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("DeviceId: ").append(getDeviceId()).append(" ");
        sb.append("IsIphone: ").append(getIphone()).append(" ");
        sb.append("Ids: ");
        for (long id : getGroupIdsShort())
        {
            sb.append(String.valueOf(id)).append( " ");
        }
        return sb.toString();
    }
}
