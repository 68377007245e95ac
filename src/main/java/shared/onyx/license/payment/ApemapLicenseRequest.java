/*
 * Models a license request as a command plus a table of string properties. It is either built in
 * code through the typed setters or parsed from XML. The stream constructor runs a SAX parse with
 * this object as handler, so startElement fills in the command and the properties. toXml writes
 * the same shape back, so its output can be read by the stream constructor.
 */
package shared.onyx.license.payment;

import java.io.InputStream;
import java.util.Enumeration;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import shared.onyx.license.paymentapp.AppPaymentResult;
import shared.onyx.services.IUserInfoService;
import shared.onyx.util.CollectionHelper;
import shared.onyx.util.MyHashtable;
import shared.onyx.util.StringHelper;

public class ApemapLicenseRequest extends DefaultHandler {
	private String mCommand = null;
	private MyHashtable mProperties = new MyHashtable();
	
	private static final String PropUserTokens = "usertokens";
	
	/**
	 * Keeps the caller's table itself, so later setters write into it; null keeps the empty table.
	 */
	public ApemapLicenseRequest(String command, MyHashtable additionalProperties) {
		mCommand = command; 
		if (additionalProperties != null) {
			mProperties = additionalProperties;
		}
	}

	
	public void setUserTokens(String[] userTokens) {
		mProperties.put(PropUserTokens, CollectionHelper.concatValues(userTokens, ";"));
	}

	/**
	 * A missing or empty value gives an empty array rather than one empty token.
	 */
	public String[] getUserTokens() {
		String val = (String)mProperties.get(PropUserTokens);
		if (val == null || val.length() == 0) {
			return new String[0];
		}

		return StringHelper.split(val, ';', 10);
	}

	public ApemapLicenseRequest(InputStream istr) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// requests never carry a DOCTYPE; refusing it blocks external entities
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        SAXParser saxParser = factory.newSAXParser();
        
    	saxParser.parse(istr, this);
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (qName.equals("ApemapLicenseRequest")) {
			mCommand = attributes.getValue("command");
		} else if (qName.equals("property")) {
			mProperties.put(attributes.getValue("name"), attributes.getValue("value"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
	}

	public String getCommand() {
		return mCommand;
	}
	
	public void setTransactionId(String id) {
		mProperties.put("transactionid", id);
	}

	public String getTransactionId() {
		return (String)mProperties.get("transactionid");
	}

	public String getContentId() {
		String id = (String)mProperties.get("contentid");
		if (id != null) {
			return id;
		}
		return null;
	}

	public void setContentId(String contentId) {
		mProperties.put("contentid", contentId);
	}

	public void setInAppPaymentResult(IUserInfoService userInfoService, AppPaymentResult paymentResult) {
		if (paymentResult != null) {
			paymentResult.toHashtable(userInfoService, mProperties);
		}
	}
	
	/**
	 * A result exists only when a non-empty provider id is stored, and it is then built from the
	 * whole property table.
	 */
	public AppPaymentResult getInAppPaymentResult() {
		String id = mProperties.getString("inapp.providerid");
		if (id != null && id.length() != 0) {
			return new AppPaymentResult(mProperties);
		}
		return null;
	}
	
	public void setGroupidshort(String groupIdShort) {
		mProperties.put("groupidshort", groupIdShort);
	}

	public String getGroupidshort() {
		return (String)mProperties.get("groupidshort");
	}
	
	public void setMagic(String magic) {
		mProperties.put("magic", magic);
	}

	public String getMagic() {
		return (String)mProperties.get("magic");
	}
	
	public MyHashtable getProperties() {
		return mProperties;
	}
	
    public int getPhoneVendor() {
    	return mProperties.getInt("pi.vendor");
    }
    
    /**
     * Keys and values go through replaceNoneXmlCharacters, while the command and deviceId are
     * appended as given. The deviceid entry comes after the table entries and is written only when
     * deviceId is non-null.
     */
    public void toXml(String deviceId, StringBuffer sb) throws Exception {
    	sb.append("<ApemapLicenseRequest command=\"" + mCommand + "\" >\n");
    	sb.append("    <properties>\n");
    	Enumeration keys_emum = mProperties.keys();
    	while(keys_emum.hasMoreElements()) {
    		Object key = keys_emum.nextElement();
    		Object value = mProperties.get(key);
    		
        	sb.append("        <property name=\"" + replaceNoneXmlCharacters("" + key) + "\" value=\"" + replaceNoneXmlCharacters("" + value) + "\"/>\n");
    	}
    	if (deviceId != null) {
        	sb.append("        <property name=\"deviceid\" value=\"" + deviceId + "\"/>\n");
    	}
    	sb.append("    </properties>\n");
    	sb.append("</ApemapLicenseRequest>\n");
    }

	private static String replaceNoneXmlCharacters(String inp) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<inp.length(); i++) {
			char ch = inp.charAt(i);
			if (isValidXmlChar(ch)) {
				sb.append(ch);
			} else {
				sb.append(" ");
			}
		}
		return sb.toString();
	}

	/**
	 * Accepts only ASCII letters, digits, space and - _ / : , . @ ;, so quotes, angle brackets,
	 * ampersands and non-ASCII chars become spaces: "a<b & c" becomes "a b   c".
	 */
	private static boolean isValidXmlChar(char ch) {
		if ('A' <= ch && ch <= 'Z') {
			return true;
		}
		if ('a' <= ch && ch <= 'z') {
			return true;
		}
		if ('0' <= ch && ch <= '9') {
			return true;
		}
		if ( ch == ' ' || ch == '-' || ch == '_' || ch == '/' || ch == ':' || ch == ',' || ch == '.' 
		  || ch == '@' || ch == ';') {
			return true;
		}
		
		return false;
	}

}
