/*
 * Holds app-wide constants: the prefix from which broadcast action names are built, Bluetooth
 * identifiers, a brand colour, an export folder path, screen tags, type codes and the keys of the
 * filter maps in FilterSingleton.
 */
package de.nordezo.lovibond.constants;

import android.graphics.Color;
import android.os.Environment;

import java.io.File;

public class Constants {
	/**
	 * MyReceiver forms its action names by appending suffixes such as "datareceived" to this
	 * prefix.
	 */
	public static final String packagePrefix = "de.nordezo.lovibond.";

	public static final String myServiceID = "2D303136444D09140BD51666E7CB469B";
	public static final String myNewServiceID = "80124031-d429-4c44-b902-7868174e2a96";

	public static final String UUID_DATA = "e7add780-b042-4876-aae1-112855353cc1";

	public static final String ACTION_GATT_CONNECTED = packagePrefix + "ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = packagePrefix + "ACTION_GATT_DISCONNECTED";
	/**
	 * Color.rgb returns an opaque ARGB int.
	 */
	public static final int NORDEZO_BLUE = Color.rgb(0, 44, 82);

	private static final String FILE_DIR = "AquaLX";
	/**
	 * Computed once when the class loads. It ends in a separator, so a file name can be appended
	 * directly; nothing here creates the folder.
	 */
	public static final String STORAGE_FOLDER = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + Constants.FILE_DIR + File.separator;

	public static final String ACTIVITY_SCAN = "Scan";
	public static final String ACTIVITY_MEMORY = "Memory";
	public static final String ACTIVITY_GRAPHICS = "Charts";
	public static final String ACTIVITY_SETTINGS = "Settings";

	public static final int TYPE_CITY = 1;
	public static final int TYPE_CUSTOMER = 2;
	public static final int TYPE_SPOT = 3;
	public static final int TYPE_METHOD = 4;
	public static final int TYPE_USER = 5;

	/**
	 * Keys of both FilterSingleton maps; the graphics map uses only the first four.
	 */
	public static final String FILTER_CITY = "cityId";
	public static final String FILTER_CUSTOMER = "customerId";
	public static final String FILTER_LOCATION = "locationId";
	public static final String FILTER_METHOD = "methodId";
	public static final String FILTER_USER = "userId";

	private static final String DATABASE_NAME = "aqualx.db";
	private static final int DATABASE_VERSION = 1;

}
