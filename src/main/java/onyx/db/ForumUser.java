/*
 * Registers a new forum account by posting a form-encoded registration request to a configurable
 * URL, then turns the reply into a ForumUser. createUser supplies a random password and a
 * placeholder email when those are null, writes the parameters, and reads the whole response into
 * one string. parseOutput then pulls the key=value pairs out from between {begin} and {end}
 * markers. The URL is a static field, so setUrl on any instance changes it for every later
 * createUser call.
 */
package onyx.db;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Random;

public class ForumUser {

	public String mName;
	public String mEmail;
	public String mPassword;
	public int mUserId;
	public String mUserDownloadId;

	private static String FORUM_REGISTER_URL = "http://forum-host.example/forum/profile.php";


	public void setUrl(String url) {
		FORUM_REGISTER_URL = url;
	}



	public static ForumUser createUser(String user_name) throws Exception {
		return createUser(user_name, null);
	}

	public static ForumUser createUser(String user_name, String password) throws Exception {
		return createUser(user_name, password, null);
	}

	public static ForumUser createUser(String user_name, String password, String email) throws Exception {
		// The password is fixed before the request so that the same value goes into new_password
		// and password_confirm and is returned in mPassword.
		if(password == null) {
			password = createRandomPassword();
		}
		URL url = new URL(FORUM_REGISTER_URL);

		URLConnection con = url.openConnection();


		// A placeholder email is built from the user name so that the form always carries an email
		// value.
		if(email == null) {
			email = user_name + "@undefined.com";
		}
		StringBuilder params = new StringBuilder();
		params.append("username=");
		params.append(URLEncoder.encode(user_name, "UTF-8"));
		params.append("&");
		params.append("email=");
		params.append(URLEncoder.encode(email, "UTF-8"));
		params.append("&");
		params.append("new_password=");
		params.append(password);
		params.append("&");
		params.append("password_confirm=");
		params.append(password);
		params.append("&");
		params.append("confirm_code=");
		params.append("");
		params.append("&");
		params.append("createdirect=");
		params.append("CREATEDIRECT_SECRET");
		params.append("&");
		params.append("mode=");
		params.append("register");
		params.append("&");
		params.append("agreed=");
		params.append("true");
		params.append("&");
		params.append("submit=");
		params.append("submit");
		params.append("&");
		params.append("coppa=");
		params.append("0");

		String parametersAsString = params.toString();

		// Content-Length is taken from the encoded byte count, because those bytes are what get
		// written to the stream.
		byte [] parameterAsBytes = parametersAsString.getBytes();
		con.setRequestProperty("Content-Length", String.valueOf(parameterAsBytes.length));
		// setDoOutput must be set before getOutputStream is called; for an http URL this makes the
		// request a POST with the parameters as its body.
		con.setDoOutput(true);
		OutputStream os = con.getOutputStream();
		try {
			os.write(parameterAsBytes);
			os.flush();
		} finally {
			os.close();
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		StringBuilder sb = new StringBuilder();
		String line = null;
		// Lines are joined with no separator, so markers are still found when the reply is split
		// across lines.
		try {
			while((line = in.readLine()) != null) {

				sb.append(line);
			}
		} finally {
			in.close();
		}


		Hashtable ht = parseOutput(sb.toString());
		// Any error value other than "no" aborts with the server's error_info. A successful reply
		// must also carry userid, which is parsed as an int, and user_downloadid.
		if(!ht.get("error").toString().equals("no")) {
			throw new Exception("Error! " + ht.get("error_info"));
		}

		ForumUser ret = new ForumUser();
		ret.mName = user_name;
		ret.mEmail = email;
		ret.mPassword = password;
		ret.mUserId = Integer.valueOf(ht.get("userid").toString());
		ret.mUserDownloadId = ht.get("user_downloadid").toString();

		return ret;
	}

	private static Hashtable parseOutput(String line) throws Exception {
		// Example: "x{begin}error=no;userid=17{end}" gives the section "error=no;userid=17",
		// because the 7 skips the length of "{begin}". That section maps to error→no and
		// userid→17. A missing marker throws, and so does any segment without "=", including an
		// empty section. A repeated key keeps its last value.
		int start_pos = line.indexOf("{begin}");
		int end_pos = line.indexOf("{end}");
		if(start_pos < 0 || end_pos < 0) {
			throw new Exception("{begin} / {end} marker not found! (User or email did probably already exist)");
		}
		String sub = line.substring(start_pos + 7, end_pos);
		Hashtable ht = new Hashtable();

		String vars[] = sub.split(";");
		for(int i = 0; i < vars.length; i++) {
			String var_str = vars[i];
			// The limit of 2 splits on the first "=" only, so a value may itself contain "=".
			String parts[] = var_str.split("=", 2);
			if(parts.length < 2) {
				throw new Exception("Invalid variable found! \"=\" missing in str: " + var_str);
			}
			ht.put(parts[0], parts[1]);
		}
		return ht;
	}




	/**
	 * One SecureRandom is shared by all calls to createRandomString.
	 */
	private static Random mRandom = new SecureRandom();

	/**
	 * Each character is start plus a random offset below max_val, which is 26 for letters or 10
	 * for digits. For example, offset 3 on letters gives 'D', which lowercasing turns into 'd'.
	 * Digits pass through the lowercasing unchanged.
	 */
	public static String createRandomString(int len, boolean numeric) {
		StringBuilder sb = new StringBuilder();
		char start = 'A';
		char end = 'Z';
		if(numeric) {
			start = '0';
			end = '9';
		}

		final int max_val = end - start + 1;
		for(int i = 0; i < len; i ++) {
			int val = Math.abs(mRandom.nextInt()) % max_val;
			char ch = (char)(start + val);
			sb.append(ch);
		}


		return sb.toString().toLowerCase();
	}

	/**
	 *
	 * @return sieht wie "mbgd92" aus
	 */
	private static String createRandomPassword() {
		// Four lowercase letters are followed by two digits.
		return createRandomString(4, false) + createRandomString(2, true);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("mName:           " + mName + "\n");
		sb.append("mEmail:          " + mEmail + "\n");
		sb.append("mPassword:       " + mPassword + "\n");
		sb.append("mUserId:         " + mUserId + "\n");
		sb.append("mUserDownloadId: " + mUserDownloadId + "\n");

		return sb.toString();
	}
}
