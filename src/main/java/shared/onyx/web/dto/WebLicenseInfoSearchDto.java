/*
 * Holds search criteria for license info, either user tokens or short group ids; each one-argument
 * constructor sets one of them and leaves the other null.
 */
package shared.onyx.web.dto;

public class WebLicenseInfoSearchDto
{
        public String[] userTokens;
        public long[] groupIdsShort;

        public WebLicenseInfoSearchDto(long[] groupIdsShort)
        {
            this.groupIdsShort = groupIdsShort;
        }

        public WebLicenseInfoSearchDto(String[] userTokens)
        {
            this.userTokens = userTokens;
        }

        /**
         * Leaves both arrays null, for filling later through the setters or the public fields.
         */
        public WebLicenseInfoSearchDto()
        {

        }

    public String[] getUserTokens() {
        return userTokens;
    }

    public void setUserTokens(String[] userTokens) {
        this.userTokens = userTokens;
    }

    public long[] getGroupIdsShort() {
        return groupIdsShort;
    }

    public void setGroupIdsShort(long[] groupIdsShort) {
        this.groupIdsShort = groupIdsShort;
    }
}
