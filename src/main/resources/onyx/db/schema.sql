-- Tables of the MySQL-type database that onyx.db.DbConnection opens (database DbConnection.DEFAULT_DB, "apemap").
-- No class creates them. Load with: mariadb apemap < schema.sql

-- tours (onyx.tour.TourStorageApemap, TourFinderSql, legacy setfreietouren)
CREATE TABLE IF NOT EXISTS `tour` (
	`id` VARCHAR(64) NOT NULL,
	`quelle` VARCHAR(16) NOT NULL DEFAULT '',
	`name` VARCHAR(255) NOT NULL DEFAULT '',
	`kategorie` INT NOT NULL DEFAULT 0,
	`latitude` DOUBLE NOT NULL DEFAULT 0,
	`longitude` DOUBLE NOT NULL DEFAULT 0,
	`dauerm` INT NOT NULL DEFAULT 0,
	`laengem` INT NOT NULL DEFAULT 0,
	`hoehem` INT NOT NULL DEFAULT 0,
	`schwierigkeit` INT NOT NULL DEFAULT 0,
	`erlebniswert` INT NOT NULL DEFAULT 0,
	`description` TEXT,
	`changed` DATETIME NULL,
	`changed2` DATETIME NULL,
	`freietour` TINYINT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;

-- POIs (onyx.tour.PoiStorageSql, PoiFinderSql, PoiProviderGeonamesWiki)
CREATE TABLE IF NOT EXISTS `poi` (
	`id` VARCHAR(64) NOT NULL,
	`quelle` VARCHAR(16) NOT NULL DEFAULT '',
	`name` VARCHAR(255) NOT NULL DEFAULT '',
	`description` TEXT NOT NULL DEFAULT '',
	`category` VARCHAR(64) NOT NULL DEFAULT '',
	`countrycode` VARCHAR(8) NOT NULL DEFAULT '',
	`latitude` DOUBLE NOT NULL DEFAULT 0,
	`longitude` DOUBLE NOT NULL DEFAULT 0,
	`altitude` DOUBLE NOT NULL DEFAULT 0,
	`url` TEXT,
	`imagecount` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;

-- remote keys, id = remotekeynr, key = hex of 20 bytes (onyx.db.Keymaterial)
CREATE TABLE IF NOT EXISTS `keymaterial` (
	`id` INT NOT NULL,
	`key` VARCHAR(40) NOT NULL,
	PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;

-- contents; id is MAX(id)+1 from Java (onyx.db.Content)
CREATE TABLE IF NOT EXISTS `content` (
	`id` INT NOT NULL,
	`name` VARCHAR(255) NOT NULL DEFAULT '',
	`contentid` VARCHAR(40) NOT NULL DEFAULT '',
	`refcontentid` VARCHAR(40) NULL,
	`settings` TEXT,
	`contenttype` VARCHAR(64) NOT NULL DEFAULT '',
	`remotekeynr` INT NOT NULL DEFAULT 0,
	`properties` TEXT NULL,
	PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;

-- users; id is MAX(id)+1 from Java (onyx.db.User)
CREATE TABLE IF NOT EXISTS `user` (
	`id` INT NOT NULL,
	`name` VARCHAR(64) NOT NULL DEFAULT '',
	`paymentstatus` VARCHAR(64) NOT NULL DEFAULT 'notpaid',
	`forum_user_id` INT NOT NULL DEFAULT 0,
	`forum_downloadid` VARCHAR(64) NOT NULL DEFAULT '',
	`forum_password` VARCHAR(64) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;

-- licence records (onyx.db.LicenseRecord); the INSERT leaves out id, requestcnt, freecnt and download_id,
-- and weblic looks for free records with download_id=''
CREATE TABLE IF NOT EXISTS `licenserecord` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`licenseid` VARCHAR(40) NOT NULL,
	`active` TINYINT NOT NULL DEFAULT 1,
	`content_id` INT NOT NULL,
	`user_id` INT NOT NULL,
	`deviceid` VARCHAR(64) NOT NULL DEFAULT '',
	`phonenr` VARCHAR(64) NOT NULL DEFAULT '',
	`remotekeynr` INT NOT NULL DEFAULT 0,
	`requestcnt` INT NOT NULL DEFAULT 0,
	`freecnt` INT NOT NULL DEFAULT 0,
	`download_id` VARCHAR(64) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;

-- web licences (onyx.db.WebLicenseInfoDb); the INSERT leaves out id
CREATE TABLE IF NOT EXISTS `weblicenserecord` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`groupid` VARCHAR(40) NOT NULL DEFAULT '',
	`licenseid` VARCHAR(40) NOT NULL,
	`contenttype` VARCHAR(64) NULL,
	`contentid` VARCHAR(40) NULL,
	`userid` VARCHAR(64) NOT NULL DEFAULT '',
	`deviceid` VARCHAR(64) NOT NULL DEFAULT '',
	`pcid` VARCHAR(64) NOT NULL DEFAULT '',
	`maxbindcount` INT NOT NULL DEFAULT 0,
	`maxbindduration` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;

-- licence log (onyx.db.LogDb); the INSERT leaves out id
CREATE TABLE IF NOT EXISTS `log` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`category` VARCHAR(64) NOT NULL DEFAULT '',
	`info` TEXT,
	`content` VARCHAR(64) NOT NULL DEFAULT '',
	`userid` VARCHAR(64) NOT NULL DEFAULT '',
	`phonenr` VARCHAR(64) NOT NULL DEFAULT '',
	`license` VARCHAR(64) NOT NULL DEFAULT '',
	`deviceid` VARCHAR(64) NOT NULL DEFAULT '',
	PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;

-- links of numbered mass mails; id is MAX(id)+1 from Java (onyx.db.Links)
CREATE TABLE IF NOT EXISTS `links` (
	`id` INT NOT NULL,
	`mailnr` INT NOT NULL DEFAULT 0,
	`url` TEXT,
	`context` VARCHAR(255) NOT NULL DEFAULT '',
	`count` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;

-- forum users (onyx.db.phpBb.PhpBbUser, onyx.mail.AddressBookPhpBb); user_active comes back as Boolean
CREATE TABLE IF NOT EXISTS `phpbb_users` (
	`user_id` BIGINT NOT NULL AUTO_INCREMENT,
	`user_active` TINYINT(1) NOT NULL DEFAULT 1,
	`username` VARCHAR(255) NOT NULL DEFAULT '',
	`user_email` VARCHAR(255) NOT NULL DEFAULT '',
	`user_password` VARCHAR(255) NOT NULL DEFAULT '',
	`user_id_ext` VARCHAR(255) NOT NULL DEFAULT '',
	`user_allow_massemail` TINYINT NOT NULL DEFAULT 1,
	PRIMARY KEY (`user_id`)
) DEFAULT CHARSET=utf8mb4;

-- customers: the order data of onyx.db.Customer (INSERT without id) and the shop columns of
-- onyx.db.XtCommerce.XtCustomers, in one table
CREATE TABLE IF NOT EXISTS `customers` (
	`customers_id` BIGINT NOT NULL AUTO_INCREMENT,
	`customers_email_address` VARCHAR(255) NOT NULL DEFAULT '',
	`customers_password` VARCHAR(255) NOT NULL DEFAULT '',
	`vorname` VARCHAR(255) NOT NULL DEFAULT '',
	`nachname` VARCHAR(255) NOT NULL DEFAULT '',
	`land` VARCHAR(255) NOT NULL DEFAULT '',
	`plz` VARCHAR(32) NOT NULL DEFAULT '',
	`ort` VARCHAR(255) NOT NULL DEFAULT '',
	`strasse` VARCHAR(255) NOT NULL DEFAULT '',
	`bergrettungsnr` VARCHAR(64) NOT NULL DEFAULT '',
	`info` TEXT,
	PRIMARY KEY (`customers_id`)
) DEFAULT CHARSET=utf8mb4;
