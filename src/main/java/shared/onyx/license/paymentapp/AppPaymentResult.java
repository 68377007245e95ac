package shared.onyx.license.paymentapp;

import java.util.Enumeration;

import shared.onyx.services.IUserInfoService;
import shared.onyx.util.MyHashtable;

/**
 * The result of an in-app payment, carried as the "inapp.*" properties of an ApemapLicenseRequest
 * (present when "inapp.providerid" is set).
 */
public class AppPaymentResult {
	private static final String PREFIX = "inapp.";

	private MyHashtable mValues = new MyHashtable();

	/**
	 * Takes the "inapp.*" entries of props.
	 */
	public AppPaymentResult(MyHashtable props) {
		Enumeration keys = props.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			if (key.toString().startsWith(PREFIX)) {
				mValues.put(key, props.get(key));
			}
		}
	}

	/**
	 * Puts the "inapp.*" entries back into props. The user info service is not read.
	 */
	public void toHashtable(IUserInfoService userInfoService, MyHashtable props) {
		Enumeration keys = mValues.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			props.put(key, mValues.get(key));
		}
	}
}
