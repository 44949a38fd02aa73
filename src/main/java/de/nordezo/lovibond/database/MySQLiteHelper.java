/*
 * Defines the SQLite schema for the app's nine tables and hands out one SQLiteOpenHelper per
 * storage directory. Data sources call getInstance with their root directory. The first call for a
 * given string builds a helper whose file name comes from makeName, and later calls with the same
 * string get that helper back, so they share one database. SQLiteOpenHelper runs onCreate for a
 * file with no schema yet, and onUpgrade when the stored version is below DATABASE_VERSION;
 * onUpgrade applies the step migrations in order. The table and column constants are the names
 * every data source uses to build its SQL, so renaming one here changes the queries they send.
 */
package de.nordezo.lovibond.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

public class MySQLiteHelper extends SQLiteOpenHelper {

	// database
	public static final String COLUMN_RESULT_AMOUNT = "result_number";
	public static final String COLUMN_CODE_NUMBER = "code_number_value";
	public static final String COLUMN_DIFF_CODE = "differentation_code";
	public static final String COLUMN_STATUS_CODE = "status_code";
	public static final String COLUMN_CITATION_CODE = "citation_code";
	public static final String COLUMN_FIRMWARE_NUMBER = "instrument_firmware_number";
	public static final String COLUMN_SERIAL_NUMBER = "instrument_serial_number";
	public static final String COLUMN_RANGE = "range_value";
	public static final String COLUMN_MAJOR_ID = "major_id";
	public static final String COLUMN_TEST_NUMBER = "test_number";
	public static final String COLUMN_METHOD_NUMBER = "method_number";
	public static final String COLUMN_METHOD_DESCRIPTION = "description";
	public static final String COLUMN_LOC_CODE = "loc_code";
	public static final String COLUMN_CHART_ID = "chart_id";
	public static final String COLUMN_VISIBLE = "Visible";
	public static final String COLUMN_MEASURMENT_ID = "measurement_id";
	public static final String COLUMN_LATITUDE = "latitude";
	public static final String COLUMN_LONGITUDE = "longitude";

	public static final String COLUMN_PICTURE = "picture";
	public static final String COLUMN_THUMBNAIL = "thumbnail";

	public static final String COLUMN_MAX_VALUE = "max_value";
	public static final String COLUMN_MIN_VALUE = "min_value";
	public static final String COLUMN_IDEAL_VALUE = "ideal_value";

	public static final String COLUMN_TOP_WARN_VALUE = "top_warn_value";
	public static final String COLUMN_BOTTOM_WARN_VALUE = "bottom_warn_value";

	public static final String COLUMN_LINES_VISIBLE = "lines_visible";

	public static final String COLUMN_RESULT_VALUE = "result_value";
	public static final String COLUMN_UNIT = "unit";

	public static final String COLUMN_DEVICE_ID = "device_id";
	public static final String COLUMN_METHOD_ID = "method_id";
	public static final String COLUMN_LOCATION_ID = "location_id";
	public static final String COLUMN_USER_ID = "user_id";
	public static final String COLUMN_CITY_ID = "city_id";
	public static final String COLUMN_CUSTOMER_ID = "customer_id";

	public static final String COLUMN_RESULT_ID_1 = "result_id_one";
	public static final String COLUMN_RESULT_ID_2 = "result_id_two";
	public static final String COLUMN_RESULT_ID_3 = "result_id_three";
	public static final String COLUMN_RESULT_ID_4 = "result_id_four";

	public static final String COLUMN_DATE_START = "date_start";
	public static final String COLUMN_DATE_END = "date_end";

	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_PASSWORD = "password";
	public static final String COLUMN_CSV_VALUE = "csv_value";
	public static final String COLUMN_COMMENT = "comment";
	public static final String COLUMN_ASSIGNED = "assigned";
	public static final String COLUMN_PROFI_MODE = "profi_mode";

	public static final String COLUMN_USER_CAL = "user_cal";

	/**
	 * Every table's integer primary key uses this name, and each data source puts it first in its
	 * projection, so cursor index 0 is always the row id.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_PROPERTIES = "properties";
	public static final String COLUMN_IS_NFC = "isNfc";

	public static final String TABLE_RESULTS = "lovibond_results";
	public static final String TABLE_CUSTOMER = "lovibond_customer";
	public static final String TABLE_CHARTS = "lovibond_charts";
	public static final String TABLE_CITIES = "lovibond_cities";
	public static final String TABLE_DEVICES = "lovibond_devices";
	public static final String TABLE_LOCATIONS = "lovibond_locations";
	public static final String TABLE_MEASUREMENTS = "lovibond_measurements";
	public static final String TABLE_METHODS = "lovibond_methods";
	public static final String TABLE_USER = "lovibond_user";

	public static final String FILE_DIR = "AquaLX";

	private static final String DATABASE_NAME_PREFIX = "aqualx";
	/**
	 * makeName appends this directly to the root directory string. For example, a root of "dir/"
	 * gives "dir/aqualx.db".
	 */
	private static final String DATABASE_NAME = DATABASE_NAME_PREFIX + ".db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing files. onUpgrade only knows
	 * steps starting from versions 1 and 2, so a new version needs its own migrate step there and
	 * the same change in the create statements, or fresh and upgraded databases end up with
	 * different columns.
	 */
	private static final int DATABASE_VERSION = 3;

	// Database creation sql statement
	private static final String DATABASE_CREATE_MEASUREMENTS = "create table "
			+ TABLE_MEASUREMENTS + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_NAME
			+ " text not null, " + COLUMN_DATE + " text not null, "
			+ COLUMN_METHOD_ID + " integer, " + COLUMN_DEVICE_ID + " integer, "
			+ COLUMN_RANGE + " text not null,"
			+ COLUMN_MAJOR_ID + " text not null,"
			+ COLUMN_PROFI_MODE + " integer, "
			+ COLUMN_USER_CAL + " text not null, "
			+ COLUMN_TEST_NUMBER + " integer, "
			+ COLUMN_CODE_NUMBER + " integer, " 
			+ COLUMN_CITATION_CODE + " integer, "
			+ COLUMN_RESULT_AMOUNT + " integer, "
			+ COLUMN_RESULT_ID_1 + " integer, " 
			+ COLUMN_RESULT_ID_2 + " integer, "
			+ COLUMN_RESULT_ID_3 + " integer, " 
			+ COLUMN_RESULT_ID_4 + " integer, "
			+ COLUMN_USER_ID + " integer, " 
			+ COLUMN_CUSTOMER_ID
			+ " integer, " + COLUMN_CITY_ID + " integer, "
			+ COLUMN_LOCATION_ID + " integer, " 
			+ COLUMN_COMMENT + " text not null, "
			+ COLUMN_VISIBLE + " integer, " 
			+ COLUMN_CSV_VALUE + " text not null, " 
			+ COLUMN_PROPERTIES
			+ " text, " + COLUMN_LATITUDE + " float, " 
			+ COLUMN_LONGITUDE + " float,"
			+ COLUMN_IS_NFC+" integer"+");";

	/**
	 * Holds chart settings: a date window, max, min and ideal values, and the two warning
	 * thresholds as floats, plus method and location ids. measurement_id is declared text not
	 * null, while the other id columns are integers.
	 */
	private static final String DATABASE_CREATE_CHARTS = "create table "
			+ TABLE_CHARTS + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_NAME
			+ " text not null, " + COLUMN_DATE_START + " text not null, "
			+ COLUMN_DATE_END + " text not null, " 
			+ COLUMN_MAX_VALUE + " float, " 
			+ COLUMN_MIN_VALUE + " float, " 
			+ COLUMN_IDEAL_VALUE + " float, "
			+ COLUMN_TOP_WARN_VALUE + " float, " 
			+ COLUMN_BOTTOM_WARN_VALUE + " float, "
			+ COLUMN_METHOD_ID + " integer, " 
			+ COLUMN_LOCATION_ID + " integer, " 
			+ COLUMN_MEASURMENT_ID
			+ " text not null, " + COLUMN_VISIBLE + " integer, "
			+ COLUMN_DIFF_CODE + " integer, "
			+ COLUMN_CITATION_CODE + " integer, "
			+ COLUMN_LINES_VISIBLE + " integer, " 
			+ COLUMN_PROPERTIES + " text);";

	private static final String DATABASE_CREATE_CITIES = "create table "
			+ TABLE_CITIES + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_NAME
			+ " text not null, " + COLUMN_VISIBLE + " integer,"
			+ COLUMN_PROPERTIES + " text);";

	/**
	 * None of the create statements declare foreign keys, so columns such as city_id are plain
	 * integers that the database does not check against the other tables.
	 */
	private static final String DATABASE_CREATE_CUSTOMER = "create table "
			+ TABLE_CUSTOMER + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_NAME
			+ " text not null, " + COLUMN_CITY_ID + " integer, "
			+ COLUMN_VISIBLE + " integer, " + COLUMN_PROPERTIES + " text);";

	private static final String DATABASE_CREATE_DEVICES = "create table "
			+ TABLE_DEVICES
			+ "("
			+ COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_NAME
			+ " text not null, "
			+ COLUMN_SERIAL_NUMBER
			+ " text not null, "
			+ COLUMN_FIRMWARE_NUMBER
			+ " text not null, "
			+ COLUMN_VISIBLE
			+ " integer, "
			+ COLUMN_PROPERTIES
			+ " text " + ");";

	/**
	 * latitude and longitude are declared text here but float in the measurements table, so the
	 * same kind of value is stored with different column types in the two tables.
	 */
	private static final String DATABASE_CREATE_LOCATIONS = "create table "
			+ TABLE_LOCATIONS
			+ "("
			+ COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_NAME
			+ " text not null, "
			+ COLUMN_LATITUDE
			+ " text, "
			+ COLUMN_LONGITUDE
			+ " text, "
			+ COLUMN_CITY_ID
			+ " integer, "
			+ COLUMN_CUSTOMER_ID
			+ " integer, "
			+ COLUMN_LOC_CODE
			+ " text, "
			+ COLUMN_VISIBLE
			+ " integer, "
			+ COLUMN_PICTURE
			+ " text,"
			+ COLUMN_THUMBNAIL
			+ " text, "
			+ COLUMN_PROPERTIES + " text);";

	private static final String DATABASE_CREATE_METHODS = "create table "
			+ TABLE_METHODS + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_NAME
			+ " text not null, " + COLUMN_METHOD_DESCRIPTION
			+ " text not null, " + COLUMN_METHOD_NUMBER
			+ " text not null, " + COLUMN_VISIBLE + " integer,"
			+ COLUMN_PROPERTIES + " text);";

	/**
	 * The password column stores whatever the caller passes; UserDataSource writes
	 * User.getPasswordHash() into it.
	 */
	private static final String DATABASE_CREATE_USER = "create table "
			+ TABLE_USER + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_NAME
			+ " text not null, " + COLUMN_PASSWORD + " text not null, "
			+ COLUMN_VISIBLE + " integer, "
			+ COLUMN_PROPERTIES + " text);";

	/**
	 * Every column except properties is in ResultDataSource's projection, in the same order that
	 * its cursorToResult reads them by index.
	 */
	private static final String DATABASE_CREATE_RESULTS = "create table "
			+ TABLE_RESULTS + "("
			+ COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_DIFF_CODE + " integer, "
			+ COLUMN_STATUS_CODE + " integer, "
			+ COLUMN_RESULT_VALUE + " text, " + COLUMN_UNIT + " text, "
			+ COLUMN_VISIBLE + " integer, " + COLUMN_PROPERTIES + " text );";

	/**
	 * Keyed by root directory, so every data source on the same directory shares one helper.
	 * close() from any of them leaves the database open for the others (see close()).
	 */
	private static final HashMap<String, MySQLiteHelper> instances = new HashMap<String, MySQLiteHelper>();

	/**
	 * The cache is looked up by exact string equality, so callers must pass the identical root
	 * string to share a helper. On a cache hit the given Context is ignored.
	 */
	public static MySQLiteHelper getInstance(Context context,
			String dbRootDirectory) {
		// One cached helper per storage directory
		MySQLiteHelper instance = instances.get(dbRootDirectory);
		if(instance != null) {
			Log.d("MySQLiteHelper","cache hit");
			return instance;
		}
		Log.d("MySQLiteHelper","cache miss");
		// Only the first caller's Context reaches the constructor for this directory.
		instance = new MySQLiteHelper(context, dbRootDirectory);
		instances.put(dbRootDirectory, instance);
		return instance;
	}

	private MySQLiteHelper(Context context, String dbRootDirectory) {
		super(context, makeName(dbRootDirectory), null, DATABASE_VERSION);
	}

	/**
	 * Checks root + "aqualx.db" first. If that file exists but is not writable, or the check
	 * throws, it tries root + "aqualx_1.db", then _2 and so on, and returns the first name that is
	 * writable or does not exist yet. Example: aqualx.db is read-only and aqualx_1.db is absent,
	 * so the result is root + "aqualx_1.db".
	 */
	private static String makeName(String dbRootDirectory) {
		// No separator is inserted, so dbRootDirectory must end with one for the file to land
		// inside that directory.
		String fileName = dbRootDirectory + DATABASE_NAME;
		// Falls back to numbered file names while the current one exists but is not writable
		int i = 0;
		for (;; i++) {
			boolean fineToWrite = true;
			try {
				File file = new File(fileName);
				// A file that does not exist yet counts as usable, because opening the database
				// will create it.
				fineToWrite = file.canWrite() || !file.exists();
				if (!fineToWrite)
					Log.w("SQL", "cannot write " + file);
			} catch (Exception e) {
				// Any exception during the check, such as a SecurityException from canWrite, is
				// treated like an unwritable file and moves on to the next name.
				fineToWrite = false;
				Log.w("SQL", "cannot open file", e);
			}
			if (fineToWrite)
				break;
			fileName = dbRootDirectory + DATABASE_NAME_PREFIX + "_" + (i+1) + ".db";
			// i+1 is the number just built into fileName, so the last name actually checked is
			// aqualx_1000.db. If that one fails too, the loop throws instead of testing
			// aqualx_1001.db.
			if(i + 1 > 1000)
				throw new IllegalStateException();
		}
		Log.w("SQL", "using file " + fileName);
		return fileName;
	}


	/**
	 * The database is shared by every data source, so one source's close() must not close it under
	 * the others: it stays open for the app's lifetime.
	 */
	@Override
	public synchronized void close() {
	}

	/**
	 * SQLiteOpenHelper calls this inside its own transaction for a database that has no schema
	 * yet. It creates all nine tables at the current version, so it must already contain every
	 * column the migrate steps add.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		// Measurements gets latitude, longitude and isNfc here directly, in the same order that
		// migrate1To2 followed by migrate2To3 appends them to an older table.
		database.execSQL(DATABASE_CREATE_MEASUREMENTS);
		database.execSQL(DATABASE_CREATE_CHARTS);
		database.execSQL(DATABASE_CREATE_CITIES);
		database.execSQL(DATABASE_CREATE_CUSTOMER);
		database.execSQL(DATABASE_CREATE_DEVICES);
		database.execSQL(DATABASE_CREATE_LOCATIONS);
		database.execSQL(DATABASE_CREATE_METHODS);
		database.execSQL(DATABASE_CREATE_USER);
		database.execSQL(DATABASE_CREATE_RESULTS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The warning is logged on every call, but only the equal-version branch below drops data;
		// the migration branch keeps existing rows.
		Log.w(MySQLiteHelper.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// With equal versions, every table is dropped and recreated through onCreate, so all
		// stored rows are lost. No foreign keys exist, so the drop order does not matter.
		if (oldVersion == newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CUSTOMER);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHARTS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CITIES);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICES);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATIONS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEASUREMENTS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_METHODS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_RESULTS);
			onCreate(db);
		} else {
			// supported stays false unless a known path ran. An unknown version pair, such as old
			// version 3 or higher, therefore ends in the exception below instead of returning with
			// the schema unchanged.
			boolean supported = false;
			if (oldVersion == 1) {
				if (newVersion >= 2) {
					migrate1To2(db);
					supported = true;
				}
				// This is not an else-if, so a jump from 1 straight to 3 applies both steps, first
				// 1 to 2 and then 2 to 3.
				if (newVersion >= 3) {
					migrate2To3(db);
					supported = true;
				}
			} else if (oldVersion == 2) {
				if (newVersion >= 3) {
					migrate2To3(db);
					supported = true;
				}
			}
			if (!supported)
				throw new IllegalStateException("DB migration from "
						+ oldVersion + " to " + newVersion
						+ " not yet supported!");
		}
	}

	/**
	 * Adds the two coordinate columns as nullable floats, so rows that already exist read back
	 * NULL for both.
	 */
	private void migrate1To2(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + TABLE_MEASUREMENTS + " add column "
				+ COLUMN_LATITUDE + " float default NULL");
		db.execSQL("ALTER TABLE " + TABLE_MEASUREMENTS + " add column "
				+ COLUMN_LONGITUDE + " float default NULL");
	}

	/**
	 * Rows that already exist get isNfc 0.
	 */
	private void migrate2To3(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + TABLE_MEASUREMENTS + " add column "
				+ COLUMN_IS_NFC + " integer default 0");
	}
}
