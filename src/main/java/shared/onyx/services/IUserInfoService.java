package shared.onyx.services;

import shared.onyx.util.VectorNS;

/**
 * An interface to an access service for getting info about the users defined
 * for the user.
 * 
 */
public interface IUserInfoService {

	/**
	 * Callers index the result from 0 to size minus 1 in order.
	 */
	VectorNS<UserInfo> getUserInfos();
	
}
