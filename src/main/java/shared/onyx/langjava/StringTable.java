/*
 * Holds the texts shown to users as public static fields that start out with English values. They
 * are not final, so a language's constructor can assign new values at run time and every later
 * read sees them. A final field with a constant value would be copied into other classes when they
 * are compiled, and it could no longer be reassigned.
 */
package shared.onyx.langjava;

/**
 * Shared texts with English defaults. The StringTableImpl_* constructors overwrite the fields with
 * their language. '@' in an error text marks where StringHelper.replaceVariables inserts a value.
 */
public class StringTable
{
	public static String mMichiTest = "Super duper!";
	public static String mMichiTest2 = "Super duper! (1)";
	/**
	 * mNotFound, mNotAWholeNumber and mNotANumber start in lower case and hold no '@' marker, so
	 * no value can be inserted into them and they read as the ends of sentences.
	 */
	public static String mProperty = "Property";
	public static String mNotFound = "not found";
	public static String mNotAWholeNumber = "is not a whole number";
	public static String mNotANumber = "is not a number! (wrong decimal separator?)";

	// Trackui
	public static String mTrack_InfoText = "[Press] for details";
	public static String mNavStart = "Start";
	public static String mNavEnd = "End";
	public static String mNavStartTour = "Start, tour info";
	public static String mCanceledByUser = "Canceled by user";
	public static String mSortAscending = "ascending";
	public static String mSortDescending = "descending";
	public static String mSortByName = "By name";
	public static String mSortByDate = "Date";
	public static String mDifficultyEgal = "any";
	public static String mDifficultyLeicht = "easy";
	public static String mDifficultyMittel = "medium";
	public static String mDifficultySchwer = "hard";

	/**
	 * The numbers 5, 20, 50 and 100 appear both in the text and in the field name, so a translated
	 * text that changed a number would no longer match its field.
	 */
	public static String mDifficulty5km = "5km";
	public static String mDifficulty20km = "20km";
	public static String mDifficulty50km = "50km";
	public static String mDifficulty100km = "100km";

	/**
	 * The first three are upper limits of 1, 2 and 4 hours, and mDifficulty4hmore covers
	 * everything above the last limit, so together they leave no gap.
	 */
	public static String mDifficulty1h = "up to 1h";
	public static String mDifficulty2h = "up to 2h";
	public static String mDifficulty4h = "up to 4h";
	public static String mDifficulty4hmore = "more than 4h";

	public static String mSearchModeAktuelleKartenPos = "Current map position";
	public static String mSearchModeAktuelleGpsPos = "Current GPS position";
	public static String mSearchModeTourenName = "Tour name";
	public static String mSearchModeOrtsName = "Place name";
	public static String mSortName = "Name";
	public static String mSortDistance = "Distance";
	public static String mSortDifficulty = "Difficulty";
	public static String mSortHohe = "Altitude";
	public static String mSortErlebnis = "Experience value";

	// Error texts: '@' marks where a parameter is inserted
	public static String mError_0021 = "0021 Cannot open file! '@'";
	/**
	 * Each error text begins with its four-digit code inside the string. A translation that
	 * replaces the field has to repeat the code, or the number changes with the language.
	 */
	public static String mError_0049 = "0049 File not found: '@'!";
	/**
	 * The \n splits this message over two lines wherever it is shown as text.
	 */
	public static String mError_0051 = "0051 Renaming directory '@' failed!\nDirectory not found!";

	// Track
	public static String mError_0085 = "0085 Track::checkType (@) wrong type!";
	/**
	 * Holds two '@' markers: the first for the requested point number and the second for the
	 * allowed maximum, as the words around them say.
	 */
	public static String mError_0086 = "0086 getTrackPoint (nr = @) argument out of range, max: @";
	public static String mError_0088 = "0088 Saving a track downloaded with preview is not allowed!";
	public static String mError_0089 = "0089 Illegal token in start section '@'";
	public static String mError_0090 = "0090 Track.sectiontype2str (@)";
	public static String mError_0091 = "0091 Autosave failed!";

	// Trackpoint
	public static String mError_0101 = "0101 TrackPoint - str == null";
	public static String mError_0102 = "0102 TrackPoint ('@') no part found!";
	public static String mError_0103 = "0103 TrackPoint - '@' is not a vector of dimension 2-4!";
	/**
	 * 0126 and 0127 share one sentence and differ only in the bracketed word, binary or string.
	 */
	public static String mError_0126 = "0126 Invalid track point! (binary)";
	public static String mError_0127 = "0127 Invalid track point! (string)";

	// POI categories
	public static String mPoiCategory_Waypoint = "Waypoint";
	public static String mPoiCategory_DestinationPt = "End point";
	public static String mPoiCategory_Navpoint = "Navigation point";
	public static String mPoiCategory_Camera = "Camera";
	public static String mPoiCategory_Peak = "Peak";
	public static String mPoiCategory_AlpineHut = "Alpine hut";
	public static String mPoiCategory_Capital = "Capital";
	public static String mPoiCategory_City = "City";
	public static String mPoiCategory_Town = "Town";
	public static String mPoiCategory_Village = "Village";
	public static String mPoiCategory_Parking = "Parking";
	public static String mPoiCategory_Restaurant = "Restaurant";
	public static String mPoiCategory_Fuel = "Petrol station";
	public static String mPoiCategory_Fastfood = "Fast food";
	public static String mPoiCategory_Cafe = "Cafe";
	public static String mPoiCategory_Hospital = "Hospital";
	public static String mPoiCategory_Pub = "Pub";
	public static String mPoiCategory_BusStation = "Bus station";
	public static String mPoiCategory_Toilets = "Toilets";
	public static String mPoiCategory_Atm = "ATM";
	public static String mPoiCategory_Bar = "Bar";
	public static String mPoiCategory_Theater = "Theatre";
	public static String mPoiCategory_Cinema = "Cinema";
	public static String mPoiCategory_Nightclub = "Nightclub";
	public static String mPoiCategory_Biergarten = "Beer garden";
	public static String mPoiCategory_IceCream = "Ice cream parlour";
	public static String mPoiCategory_Taxi = "Taxi";

	/* Names of sports */
	public static String mSportsWandern = "Hiking";
	public static String mSportsMountainbiken = "Mountain biking";
	public static String mSportsRadfahren = "Cycling";
	public static String mSportsSkitouren = "Ski touring";
	public static String mSportsNordicWalking = "Nordic walking";
	public static String mSportsReiten = "Horse riding";
	public static String mSportsRodeln = "Sledging";
	public static String mSportsSchneeschuh = "Snowshoeing";
	public static String mSportsSnowboard = "Snowboarding";
	public static String mSportsKlettern = "Climbing";
	public static String mSportsKlettersteig = "Via ferrata";
	public static String mSportsBarrierefrei = "Accessible";
	public static String mSportsRunning = "Running";
}
