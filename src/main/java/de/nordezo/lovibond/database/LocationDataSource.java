/*
 * Stores and reads Location rows in lovibond_locations through a SQLiteDatabase that open() takes
 * from MySQLiteHelper; open() must run first, as no other method sets the database field. Each
 * reader walks a cursor sorted by name without regard to case and turns rows into Location objects
 * with cursorToLocation, which depends on the order of allColumns. createLocation asks
 * getLocationsByCode, which pads codes to six characters with fillCodeWithZeros before matching,
 * so code checks compare padded values.
 */
package de.nordezo.lovibond.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.nordezo.lovibond.object.Location;

import java.util.LinkedList;
import java.util.List;

/**
 * CRUD operations class for Lovibond Locations
 *
 */
public class LocationDataSource extends AbstractDataSource {

	// Database fields
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * cursorToLocation reads by index in this order, so customer_id is 4 and city_id is 5.
	 */
	private String[] allColumns = { "_id",
			"name", "latitude",
			"longitude", "customer_id", "city_id", "loc_code","Visible" };

	private Context context=null;
	public LocationDataSource(Context context) {
		String storageDirectory = getRightStorageDirectory(context);
		dbHelper = MySQLiteHelper.getInstance(context, storageDirectory);
		this.context=context;
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Returns true only when a row was inserted and read back with a non-negative id. An empty
	 * code always inserts; a non-empty one inserts only when no row holds its padded form, e.g.
	 * code "42" is refused if a row has loc_code "000042". The code itself is stored as given, not
	 * padded.
	 */
	public boolean createLocation(Location loc) {

		// only insert when the code is empty or no location with that code exists yet
 		boolean created=false;
		
	if (loc.getCode().length() == 0 ||
			loc.getCode().length() != 0  && (
			getLocationsByCode(loc.getCode()) == null || 
			getLocationsByCode(loc.getCode()).size() == 0		
			)
		){

		ContentValues values = new ContentValues();
		values.put("name", loc.getName());
		values.put("latitude", loc.getLatitude());
		values.put("longitude", loc.getLongitude());
		values.put("customer_id", loc.getCustomer_id());
		values.put("city_id", loc.getCity_id());
		values.put("loc_code", loc.getCode());
		values.put("Visible", loc.getVisible());

		long insertId = database.insert("lovibond_locations", null,
				values);
		Cursor cursor = database.query("lovibond_locations", allColumns,
				"_id = " + insertId, null, null, null, null);

		cursor.moveToFirst();
		
		if (cursor.getLong(0) >= 0)
			created = true;
 		cursor.close();
		}
		return created;
	}
	
	public List<Location> getAllLocations() {
		List<Location> locations = new LinkedList<Location>();

		Cursor cursor = database.query("lovibond_locations", allColumns,
				null, null, null, null, "name COLLATE NOCASE");

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			Location location = cursorToLocation(cursor);
			locations.add(location);

			cursor.moveToNext();
		}

		cursor.close();

		return locations;
	}

	/**
	 * An argument equal to -1 drops its condition. The base clause "_id > 0" lets each extra
	 * condition start with AND: city 3, cust -1, loc -1 gives "_id > 0 AND city_id = '3'".
	 */
	public List<Location> getLocationsWithFilter(long city, long cust, long loc) {
		List<Location> locations = new LinkedList<Location>();
		String filter = "_id > 0";

		if (city != -1) {
			filter = filter + " AND city_id = '" + city + "'";
		}

		if (cust != -1) {
			filter = filter + " AND customer_id = '" + cust + "'";
		}

		if (loc != -1) {
			filter = filter + " AND _id = '" + loc + "'";
		}

		Cursor cursor = database.query("lovibond_locations", allColumns,
				filter, null, null, null, "name COLLATE NOCASE");

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			Location location = cursorToLocation(cursor);
			locations.add(location);

			cursor.moveToNext();
		}

		cursor.close();

		return locations;
	}

	/**
	 * -1 returns null without querying; otherwise the first row whose id matches, or null if none
	 * does.
	 */
	public Location getLocationById(long id) {
		if (id == -1)
			return null;

		Location location = new Location();

		Cursor cursor = database.query("lovibond_locations", allColumns,
				"_id like '" + id + "'", null, null,
				null, null);

		// An id with no row gives null.
		location = cursor.moveToFirst() ? cursorToLocation(cursor) : null;

		cursor.close();

		return location;
	}

	/**
	 * LIKE ignores ASCII case and treats % and _ as wildcards, so several locations may come back.
	 */
	public List<Location> getLocationsByName(String name) {
		List<Location> locations = new LinkedList<Location>();

		Cursor cursor = database.query("lovibond_locations", allColumns,
				"name like ?", new String[] { String.valueOf(name) }, null,
				null, "name COLLATE NOCASE");

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			Location location = cursorToLocation(cursor);
			locations.add(location);

			cursor.moveToNext();
		}

		cursor.close();

		return locations;
	}

	/**
	 * The distinct query grouped by name yields one row per name, so each name appears once, in
	 * case-insensitive order; the Location objects only serve to pull out the names.
	 */
	public List<String> getLocationNames() {
		List<String> locations = new LinkedList<String>();
		List<Location> locationsater = new LinkedList<Location>();

		Cursor cursor = database.query(true, "lovibond_locations",
				allColumns, null, null, "name", null,
				"name COLLATE NOCASE",null,null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			Location location = cursorToLocation(cursor);
			locationsater.add(location);

			cursor.moveToNext();
		}

		for (Location location : locationsater) {
			locations.add(location.getName());
		}

		cursor.close();
		
		return locations;
	}

	/**
	 * Both coordinates are compared as text through LIKE, so they must match the stored strings,
	 * not nearby values.
	 */
	public List<Location> getLocationsByLongitudeLatitude(String longitude,
			String latitude) {
		List<Location> locations = new LinkedList<Location>();

		Cursor cursor = database.query(
				"lovibond_locations",
				allColumns,
				"longitude like ? AND latitude like ?",
				new String[] { String.valueOf(longitude), String.valueOf(latitude) },
				null, null, "name COLLATE NOCASE");

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			Location location = cursorToLocation(cursor);
			locations.add(location);
			cursor.moveToNext();
		}

		cursor.close();

		return locations;
	}

	/**
	 * The number is compared as text through LIKE against city_id.
	 */
	public List<Location> getLocationsByCity(int city) {
		List<Location> locations = new LinkedList<Location>();

		Cursor cursor = database.query("lovibond_locations", allColumns,
				"city_id like '" + city + "'",
				null, null, null,  "name COLLATE NOCASE");

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			Location location = cursorToLocation(cursor);
			locations.add(location);
			cursor.moveToNext();
		}

		cursor.close();

		return locations;
	}

	/**
	 * Filters on customer_id, compared as text through LIKE.
	 */
	public List<Location> getLocationsByCustomer(int cust) {
		List<Location> locations = new LinkedList<Location>();

		Cursor cursor = database.query("lovibond_locations", allColumns,
				"customer_id like '" + cust + "'",
				null, null, null, "name COLLATE NOCASE");

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			Location location = cursorToLocation(cursor);
			locations.add(location);
			cursor.moveToNext();
		}

		cursor.close();

		return locations;
	}
	/**
	 * The code is padded before matching with =, so "7" finds loc_code "000007" but not a stored
	 * "7".
	 */
	public List<Location> getLocationsByCode(String code) {
		List<Location> locations = new LinkedList<Location>();
		code=fillCodeWithZeros(code);
		
		System.out.println("get Locatoin by code: "+code);
		Cursor cursor = database.query("lovibond_locations", allColumns,
				"loc_code = ?",
				new String[] { code }, null, null, "name COLLATE NOCASE");
		
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			Location location = cursorToLocation(cursor);
			locations.add(location);
			cursor.moveToNext();
		}

		cursor.close();

		return locations;
	}
	
	// left-pads the code with zeros to six characters
	public String fillCodeWithZeros(String code){
		String fillWithZeros="";
		int lengthCode=6;
		// Adds one zero for each character the code is short of six: for "42", i runs from 6 down
		// to 3, four zeros, giving "000042"; codes of six or more characters come back unchanged.
		for(int i=lengthCode;i>code.length();i--){
			fillWithZeros +="0";
		}
		fillWithZeros+=code;
		
		return fillWithZeros;
		
	}

	/**
	 * Both ids must match, each compared as text through LIKE.
	 */
	public List<Location> getLocationsByCityAndCustomer(int city, int cust) {
		List<Location> locations = new LinkedList<Location>();

		Cursor cursor = database.query("lovibond_locations", allColumns,
				"customer_id like '" + cust + "'" +
						" and city_id like '" + city + "'",
				null, null, null, 
				"name COLLATE NOCASE");

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			Location location = cursorToLocation(cursor);
			locations.add(location);
			cursor.moveToNext();
		}

		cursor.close();

		return locations;
	}

	/**
	 * True when a row with that id was removed.
	 */
	public boolean deleteLocation(long id) {
		if (database.delete("lovibond_locations", "_id like " + id, null) < 1) {
			return false;
		}
		return true;

	}

	/**
	 * Overwrites all seven data columns of the row with the given id, the code as given without
	 * padding; true when a row changed.
	 */
	public boolean updateLocation(String name, String latitude, String longitude,
			int customer, int city, int vis, int id, String code) {
		ContentValues args = new ContentValues();
		args.put("name", name);
		args.put("latitude", latitude);
		args.put("longitude", longitude);
		args.put("customer_id", customer);
		args.put("city_id", city);
		args.put("loc_code", code);
		args.put("Visible", vis);

		if (database.update("lovibond_locations", args,
				"_id like '" + id + "'", null) < 1) {
			return false;
		}
		return true;

	}

	private Location cursorToLocation(Cursor cursor) {
		Location location = new Location();

		// A null cursor or fewer than eight columns yields an empty Location instead of null.
		if (cursor != null && cursor.getColumnCount() >= 8) {
			location.setId(cursor.getLong(0));
			location.setName(cursor.getString(1));
			location.setLatitude(cursor.getString(2));
			location.setLongitude(cursor.getString(3));
			location.setCity_id(cursor.getInt(5));
			location.setCustomer_id(cursor.getInt(4));
			location.setCode(cursor.getString(6));
			location.setVisible(cursor.getInt(7));
		}
		return location;
	}
}
