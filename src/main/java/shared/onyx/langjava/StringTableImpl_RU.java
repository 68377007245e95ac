/*
 * Assigns Russian text to the shared static fields of StringTable. The work is done entirely by
 * the constructor: it stores nothing in the instance, and its only effect is to set each
 * StringTable field it names. The values hold only once an instance has been built, and any later
 * assignment to the same static fields replaces them. Each field is assigned exactly once here.
 */
package shared.onyx.langjava;

public class StringTableImpl_RU
{
	/**
	 * Building this object is what installs the texts. Building it again reassigns the same
	 * literals, so the fields end up with the same values.
	 */
	public StringTableImpl_RU(					)
	{
		StringTable.mMichiTest = "Супер пупер!";
		StringTable.mMichiTest2 = "Супер пупер! 1";
		StringTable.mProperty = "Свойство";
		StringTable.mNotFound = "Не найдено";
		StringTable.mNotAWholeNumber = "не является целым числом";
		StringTable.mNotANumber = "не является числом! (Неправильный десятичного разделителя?)";
		StringTable.mTrack_InfoText = "[Нажмите] для получения подробной информации";
		StringTable.mNavStart = "Начать";
		StringTable.mNavEnd = "Конец";
		StringTable.mNavStartTour = "Начните, Экскурсионное информация";
		StringTable.mCanceledByUser = "Отменено пользователем";
		StringTable.mSortAscending = "Восходящий";
		StringTable.mSortDescending = "Нисходящий";
		StringTable.mSortByName = "По имени";
		StringTable.mSortByDate = "Дата";
		// The difficulty fields cover three scales: a verbal level, distances in kilometres and
		// durations in hours, with the last one open-ended.
		StringTable.mDifficultyEgal = "все равно";
		StringTable.mDifficultyLeicht = "легко";
		StringTable.mDifficultyMittel = "среда";
		StringTable.mDifficultySchwer = "трудно";
		StringTable.mDifficulty5km = "5 км";
		StringTable.mDifficulty20km = "20 км";
		StringTable.mDifficulty50km = "50 км";
		StringTable.mDifficulty100km = "100 км";
		StringTable.mDifficulty1h = "на 1 час,";
		StringTable.mDifficulty2h = "2ч";
		StringTable.mDifficulty4h = "в 4 ч";
		StringTable.mDifficulty4hmore = "более 4 часов";
		// The search-mode and sort labels are separate fields, even where their meanings overlap,
		// such as the tour name and the plain name.
		StringTable.mSearchModeAktuelleKartenPos = "Текущее положение на карте";
		StringTable.mSearchModeAktuelleGpsPos = "Текущее положение GPS";
		StringTable.mSearchModeTourenName = "Название тура";
		StringTable.mSearchModeOrtsName = "Название места";
		StringTable.mSortName = "Название";
		StringTable.mSortDistance = "удаление";
		StringTable.mSortDifficulty = "Трудность";
		StringTable.mSortHohe = "Высота";
		StringTable.mSortErlebnis = "Значение Опыт";
		// Each error text starts with the same four-digit number that ends its field name, so a
		// shown message can be traced back to its field. The '@' marks are kept literally in the
		// stored string.
		StringTable.mError_0021 = "0021 Не удалось открыть файл! '@'";
		StringTable.mError_0049 = "0049 Файл не найден: &quot;@&quot;!";
		StringTable.mError_0051 = "0051 Переименование каталога '@' не удалось!\nКаталог не найден!";
		StringTable.mError_0085 = "0085 Трек :: тип проверки (@) Неверный тип!";
		// This text has two '@' marks: the first follows the number label and the second follows
		// the maximum label.
		StringTable.mError_0086 = "0086 getTrackPoint (№ = @) аргумент вне диапазона, макс: @";
		StringTable.mError_0088 = "0088 Сохранение дорожки, что каких скачал с предварительным просмотром, не допускается!";
		StringTable.mError_0089 = "0089 Незаконное маркер в стартовый раздел '@'";
		StringTable.mError_0090 = "0090 Track.sectiontype2str (@)";
		StringTable.mError_0091 = "0091 автосохранение не удалось!";
		StringTable.mError_0101 = "0101 TrackPoint - ул == NULL";
		StringTable.mError_0102 = "0102 TrackPoint ('@') ни одна часть не найдено!";
		StringTable.mError_0103 = "0103 TrackPoint - '@' не вектор с размерами 2-4!";
		StringTable.mError_0126 = "0126 Неверный точки трека! (Binary)";
		StringTable.mError_0127 = "0127 Неверный точки трека! (String)";
		// Point-of-interest category names follow. Each is a separate field even where the
		// displayed words coincide.
		StringTable.mPoiCategory_Waypoint = "Точки";
		StringTable.mPoiCategory_DestinationPt = "Конечная точка";
		StringTable.mPoiCategory_Navpoint = "Навигационный пункт";
		StringTable.mPoiCategory_Camera = "Камера";
		StringTable.mPoiCategory_Peak = "Топ";
		StringTable.mPoiCategory_AlpineHut = "Хижина";
		StringTable.mPoiCategory_Capital = "Капитал";
		StringTable.mPoiCategory_City = "Город";
		// City and Town are given identical text, so the two categories cannot be told apart by
		// their label alone.
		StringTable.mPoiCategory_Town = "Город";
		StringTable.mPoiCategory_Village = "Деревня";
		StringTable.mPoiCategory_Parking = "Стоянка для машин";
		StringTable.mPoiCategory_Restaurant = "Ресторан";
		StringTable.mPoiCategory_Fuel = "Автозаправочная станция";
		StringTable.mPoiCategory_Fastfood = "Фастфуд";
		StringTable.mPoiCategory_Cafe = "Кофейня";
		StringTable.mPoiCategory_Hospital = "Больница";
		StringTable.mPoiCategory_Pub = "Паб";
		StringTable.mPoiCategory_BusStation = "Автовокзал";
		StringTable.mPoiCategory_Toilets = "ТУАЛЕТ";
		StringTable.mPoiCategory_Atm = "Банкомат";
		StringTable.mPoiCategory_Bar = "Бар";
		StringTable.mPoiCategory_Theater = "Театр";
		StringTable.mPoiCategory_Cinema = "Кино";
		StringTable.mPoiCategory_Nightclub = "Ночной клуб";
		StringTable.mPoiCategory_Biergarten = "Пивной сад";
		StringTable.mPoiCategory_IceCream = "Мороженое салон";
		StringTable.mPoiCategory_Taxi = "Такси";
		// Sport names follow, one field per activity, up to the final running entry.
		StringTable.mSportsWandern = "Пеший туризм";
		StringTable.mSportsMountainbiken = "Горный велосипед";
		StringTable.mSportsRadfahren = "Езда на велосипеде";
		StringTable.mSportsSkitouren = "Лыжные прогулки";
		StringTable.mSportsNordicWalking = "Скандинавская ходьба";
		StringTable.mSportsReiten = "Верховая езда";
		StringTable.mSportsRodeln = "Сани";
		StringTable.mSportsSchneeschuh = "Снегоступ";
		StringTable.mSportsSnowboard = "Сноуборд";
		StringTable.mSportsKlettern = "Альпинизм";
		// Klettersteig gets the same label as Klettern, so these two sports also show identical
		// text.
		StringTable.mSportsKlettersteig = "Альпинизм";
		StringTable.mSportsRunning = "Пробег";
	}


}
