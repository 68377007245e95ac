/*
 * Declares license service calls: find license info by user tokens or group ids, link licenses to
 * user tokens and get a count back, and fetch licenses for a device request.
 */
package shared.onyx.web.api;

import java.util.Collection;

import shared.onyx.web.dto.ConnectToUsertokenDto;
import shared.onyx.web.dto.GetLicenseDto;
import shared.onyx.web.dto.LicenseDto;
import shared.onyx.web.dto.WebLicenseInfoDto;
import shared.onyx.web.dto.WebLicenseInfoSearchDto;

public interface ILicenseInfo
{
    public Collection<WebLicenseInfoDto> getLicenseInfo (WebLicenseInfoSearchDto webLicenseInfoSearchDto)throws Exception;
    public int connectLicensesToUserTokens(ConnectToUsertokenDto connectToUsertokenDto)throws Exception;
    public Collection<LicenseDto> getLicense(GetLicenseDto getLicenseDto)throws Exception;
}
