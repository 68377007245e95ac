/*
 * Collects the tokens of a user info service's users into a string array.
 */
package shared.onyx.services;

import shared.onyx.log.OnyxLogger;
import shared.onyx.util.VectorNS;

/**
 * A helper to manage user info
 * 
 */
public class UserInfoServiceHelper {

	private UserInfoServiceHelper() {
	}

	/**
	 * Returns an empty array for a null service or when an Exception is thrown, which is logged,
	 * not rethrown; otherwise tokens keep the service's order.
	 */
	public static String[] getUserTokens(IUserInfoService userInfoService) {
		try {
			if (userInfoService != null) {
				VectorNS<UserInfo> userInfos = userInfoService.getUserInfos();
				String[] ret = new String[userInfos.size()];
				for (int i = 0; i < ret.length; i++) {
					ret[i] = userInfos.elementAt(i).getUserToken();
				}
				return ret;
			}
		} catch (Exception e) {
			OnyxLogger.error("getUserTokens", e);

		}
		return new String[0];
	}	
}
