package onyx.map;

import java.net.URL;

public interface IUrlProvider
{
	/**
	 * @return the URL to download, or null when it cannot be built
	 */
	URL getUrl();
}
