/*
 * Holds a user token and email pair, set once in the constructor and never changed.
 */
package shared.onyx.services;

/**
 * Information about a user
 *
 */
public class UserInfo {

	private String userToken;
	private String email;

	public UserInfo(String userToken, String email) {
		super();
		this.email = email;
		this.userToken = userToken;
	}

	public String getUserToken() {
		return userToken;
	}

	public String getEmail() {
		return email;
	}
	
}
