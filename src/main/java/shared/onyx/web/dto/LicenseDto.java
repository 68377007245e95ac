/*
 * Holds a license string, the WebLicenseInfoDto it belongs to and an error text, in public fields
 * with accessors.
 */
package shared.onyx.web.dto;

public class LicenseDto
{
    public String license;
    public WebLicenseInfoDto licenseInfo;
    public String errorInfo;

    /**
     * The info comes before the license in the argument order, and errorInfo stays null.
     */
    public LicenseDto(WebLicenseInfoDto licenseInfo, String license)
    {
        this.license = license;
        this.licenseInfo = licenseInfo;
    }

    public LicenseDto()
    {

    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public WebLicenseInfoDto getLicenseInfo() {
        return licenseInfo;
    }

    public void setLicenseInfo(WebLicenseInfoDto licenseInfo) {
        this.licenseInfo = licenseInfo;
    }
}
