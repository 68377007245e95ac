package shared.onyx.web.dto;

/**
 * Argument of ILicenseInfo.connectLicensesToUserTokens. Nothing in the tree reads or fills it, so
 * it carries no fields.
 */
public class ConnectToUsertokenDto
{
    public ConnectToUsertokenDto()
    {

    }
}
