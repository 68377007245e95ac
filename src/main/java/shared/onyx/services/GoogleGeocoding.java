package shared.onyx.services;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import shared.onyx.io.FileIo;
import shared.onyx.location.Coordinate;
import shared.onyx.util.StringHelper;

/**
 * Support for Google geocoding including reverse geocoding
 * 
 */
public class GoogleGeocoding implements IGeocodingService {

	/**
	 * Results come back in the order the service lists them; a search with no match gives an empty
	 * array, never null.
	 */
	@Override
	public INamedLocation[] searchByName(String searchName) throws Exception {
		NamedLocationVector result = new NamedLocationVector();
		search(searchName, result);
		return result.toNamedLocationArray();
	}

	@Override
	public INamedLocation[] searchByLocation(Coordinate location) throws Exception {
		NamedLocationVector result = new NamedLocationVector();
		reverseSearch(location, result);
		return result.toNamedLocationArray();
	}
	

	/**
	 * The encoded search term is appended directly to this prefix, so address has to stay the last
	 * query parameter.
	 */
	static private final String GOOGLE_URL = "http://maps.googleapis.com/maps/api/geocode/xml?sensor=false&address=";
	static private final String GOOGLE_URL_INVERSE_1 = "http://maps.googleapis.com/maps/api/geocode/xml?latlng=";
	static private final String GOOGLE_URL_INVERSE_2 = "&sensor=false";

	/**
	 * Use the Google geocoding module
	 * 
	 * @param location
	 * 
	 * @param ret_namedLocations
	 * 
	 * @throws Exception
	 */
	public void reverseSearch(final Coordinate location,
			final NamedLocationVector ret_namedLocations)
			throws Exception {
		// Latitude and longitude are joined with a comma: 48.1 and 11.5 give
		// latlng=48.1,11.5&sensor=false.
		String urlStr = GOOGLE_URL_INVERSE_1 + location.getLatitude() + ","
				+ location.getLongitude() + GOOGLE_URL_INVERSE_2;

		new FileIo(urlStr) {

			@Override
			protected void process(InputStream istream, OutputStream ostream,
					Object context) throws Exception {
				// Country codes are null here, so reverse results are never filtered by country.
				parseGoogleResult(istream, null, ret_namedLocations);
			}
		}.process();

	}

	/**
	 * Fields are public and filled directly by the parser as the matching tags close.
	 */
	static public class NamedLocation implements INamedLocation {

		public String mAddress;
		public String mCity;
		public Coordinate mLocation;
		public String mCountry;

		/**
		 * Get the name of the location
		 * 
		 * @return the name of the location
		 */
		public String getName() {
			// The space goes in only when both address and city are non-empty.
			StringBuffer sb = new StringBuffer();
			sb.append(mAddress);
			if (mCity != null && mCity.length() > 0) {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(mCity);
			}
			return sb.toString();
		}

		/**
		 * Get the coordinate of the location
		 * 
		 * @return the location
		 */
		public Coordinate getLocation() {
			return mLocation;
		}

		/**
		 * Get an info URL for this location. An example is to go to wikipedia
		 * for historical information.
		 * 
		 * @return a URL to provide more information, or null if there is none.
		 */
		public String getInfoUrl() {
			return null;
		}

		@Override
		public String toString() {
			// Needs mLocation to be non-null; results kept by parseGoogleResult always have one.
			return getName() + " " + mLocation.toString();
		}

		@Override
		public String getCategory() {
			return null;
		}

		@Override
		public String getDescription() {
			return null;
		}
	}

	/**
	 * Parser state lives on the instance, so one GoogleGeocoding must not run two searches at the
	 * same time.
	 */
	private NamedLocation mCurrentLocation;
	private boolean mInLocation;
	private double mLatitude;
	private double mLongitude;
	private AddressComponent mAddressComponent;
	private StringBuffer curChars;

	static class AddressComponent {
		public String mLongName;
		public String mShortName;
		public boolean mIsCountry;
	}

	/**
	 * Use the Google geocoding module
	 * 
	 * @param name_to_search
	 * 
	 * @param ret_namedLocations
	 * 
	 * @throws Exception
	 */
	public void search(String name_to_search,
			NamedLocationVector ret_namedLocations) throws Exception {
		search(name_to_search, null, ret_namedLocations);
	}

	/**
	 * Use the Google geocoding module
	 * 
	 * @param name_to_search
	 * 
	 * @param country_codes
	 *            an array of country codes ("DEU", "NLD", "BEL" etc.)
	 * @param ret_namedLocations
	 * 
	 * @throws Exception
	 */
	public void search(String name_to_search, final String[] country_codes,
			final NamedLocationVector ret_namedLocations) throws Exception {
		name_to_search += "*";
		// The star is added before encoding; encodeString leaves it unchanged.
		String urlStr = GOOGLE_URL + encodeString(name_to_search);

		new FileIo(urlStr) {

			@Override
			protected void process(InputStream istream, OutputStream ostream,
					Object context) throws Exception {
				parseGoogleResult(istream, country_codes, ret_namedLocations);
			}
		}.process();
	}

	private void parseGoogleResult(InputStream istr, String[] country_codes,
			final NamedLocationVector ret_namedLocations) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// do not resolve external entities from the downloaded document
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// parser does not support these features
		}
		SAXParser saxParser = factory.newSAXParser();
		saxParser.parse(istr, new DefaultHandler() {

			@Override
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) {
				// Each start tag begins a new text buffer, so endElement sees only the text after
				// the most recent start tag.
				curChars = new StringBuffer();
				if (qName.equals("result")) {
					mCurrentLocation = new NamedLocation();
				} else if (qName.equals("location")) {
					mInLocation = true;
				} else if (qName.equals("address_component")) {
					mAddressComponent = new AddressComponent();
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				if (qName.equals("formatted_address")) {
					if (mCurrentLocation != null) {
						mCurrentLocation.mAddress = curChars.toString();
					}
				} else if (qName.equals("location")) {
					mInLocation = false;
					if (mCurrentLocation != null) {
						mCurrentLocation.mLocation = new Coordinate(
								mLatitude, mLongitude, 0);
					}
				} else if (qName.equals("lat")) {
					// lat and lng count only inside a location element; pairs anywhere else are
					// ignored.
					if (mInLocation) {
						// Non-numeric text throws NumberFormatException, which aborts the whole
						// parse and the search.
						mLatitude = Double.valueOf(curChars.toString());
					}
				} else if (qName.equals("lng")) {
					if (mInLocation) {
						mLongitude = Double.valueOf(curChars.toString());
					}
				} else if (qName.equals("result")) {
					// A result is kept only if it has a position, a non-empty address and a
					// country accepted by testCountryCode; all others are dropped silently.
					if (mCurrentLocation != null
							&& mCurrentLocation.mLocation != null &&
							mCurrentLocation.mAddress != null &&
							mCurrentLocation.mAddress.length() > 0 &&
							testCountryCode(country_codes,
									mCurrentLocation.mCountry)) {
						ret_namedLocations.addElement(mCurrentLocation);
					}
				}

				if (mAddressComponent != null) {
					if (qName.equals("long_name")) {
						mAddressComponent.mLongName = curChars.toString();
					} else if (qName.equals("short_name")) {
						mAddressComponent.mShortName = curChars.toString();
					} else if (qName.equals("type")) {
						// Only a component typed country sets mIsCountry; its short name then becomes
						// mCountry.
						if (curChars.toString().equals("country")) {
							mAddressComponent.mIsCountry = true;
						}
					} else if (qName.equals("address_component")) {
						// A component read before any result has been opened has no location to
						// update and is ignored.
						if (mCurrentLocation != null && mAddressComponent.mIsCountry) {
							mCurrentLocation.mCountry = mAddressComponent.mShortName;
						}
					}
				}

			}

			// The parser may split one element's text into several calls, so each chunk is
			// appended.
			public void characters(char[] ch, int start, int length) {
				// Text before the first start tag arrives when no buffer exists yet.
				if (curChars == null) {
					curChars = new StringBuffer();
				}
				curChars.append(new String(ch, start, length));
			}

		});
	}

	/**
	 * A null list, or a result with no known country, is accepted. Otherwise the match ignores
	 * case: {"DEU"} accepts "deu".
	 */
	private boolean testCountryCode(String[] country_codes, String country_code) {
		if (country_codes == null) {
			return true;
		}
		if (country_code == null) {
			return true;
		}
		int limit = country_codes.length;
		for (int i = 0; i < limit; i++) {
			if (country_codes[i].equalsIgnoreCase(country_code)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only spaces, the characters % &amp; # +, the listed umlauts and sharp s are changed, and all other characters pass
	 * through: "Köln Süd" becomes "Koln%20Sud".
	 */
	private static String encodeString(String str) {
		str = StringHelper.replaceCharWithString(str, '%', "%25");
		str = StringHelper.replaceCharWithString(str, '&', "%26");
		str = StringHelper.replaceCharWithString(str, '#', "%23");
		str = StringHelper.replaceCharWithString(str, '+', "%2B");
		str = StringHelper.replaceCharWithString(str, ' ', "%20");
		str = StringHelper.replaceCharWithString(str, '\u00DC', "U");
		str = StringHelper.replaceCharWithString(str, '\u00FC', "u");
		str = StringHelper.replaceCharWithString(str, '\u00C4', "A");
		str = StringHelper.replaceCharWithString(str, '\u00E4', "a");
		str = StringHelper.replaceCharWithString(str, '\u00D6', "O");
		str = StringHelper.replaceCharWithString(str, '\u00F6', "o");
		// Sharp s turns into two letters, so the result can be longer than the input.
		str = StringHelper.replaceCharWithString(str, '\u00DF', "ss");
		return str;
	}

	/**
	 * A vector of named locations
	 * 
	 */
	static public class NamedLocationVector extends Vector<INamedLocation> {

		/**
		 * Convert the vector to usable array of NamedLocation objects
		 * 
		 * @return the array
		 */
		public INamedLocation[] toNamedLocationArray() {
			// Elements are copied in their current order; an empty vector gives a zero-length
			// array.
			INamedLocation[] ret = new INamedLocation[size()];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = elementAt(i);
			}
			return ret;
		}

	}

}
