/*
 * Manages rows of lovibond_cities, holding an id, a name and a visibility flag, and maps them to
 * City objects. open() must come before any other call, and it only requests a new handle when the
 * current one is missing, closed or read-only. List reads sort by name without regard to case.
 * Single lookups return null when nothing matches, and lookups by id also return null for -1.
 */
package de.nordezo.lovibond.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.nordezo.lovibond.object.City;

import java.util.LinkedList;
import java.util.List;

public class CityDataSource extends AbstractDataSource{

	// Database fields
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	private String[] allColumns = { "_id",
			"name", "Visible" };

	public CityDataSource(Context context) {
		dbHelper = MySQLiteHelper.getInstance(context, getRightStorageDirectory(context));
	}

	public void open() throws SQLException {
		// Reuses a handle that is already open and writable, so repeated open() calls are cheap.
		if(database == null || !database.isOpen() || database.isReadOnly()){
			database = dbHelper.getWritableDatabase();
		}
		
	}

	public void close() {
		dbHelper.close();
	}

	public boolean createCity(City city) {
		ContentValues values = new ContentValues();
		values.put("name", city.getName());
		values.put("Visible", city.getVisible());
		long insertId = database.insert("lovibond_cities", null,
				values);
		Cursor cursor = database.query("lovibond_cities",
				allColumns, "_id" + " = " + insertId, null,
				null, null, null);
		// The moveToFirst check means an empty result, such as the -1 id of a failed insert, gives
		// false instead of reading an empty cursor.
		boolean reval = cursor.moveToFirst() && cursor.getLong(0) >= 0;
		cursor.close();
		return reval;
	}

	public List<City> getAllCities() {
		List<City> cities = new LinkedList<City>();
		Cursor cursor = database.query("lovibond_cities",
				allColumns, null, null, null, null, "name COLLATE NOCASE");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			City city = cursorToCity(cursor);
			cities.add(city);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return cities;
	}
	
	/**
	 * -1 returns every city. Any other id restricts the result to that row, giving at most one
	 * city.
	 */
	public List<City> getCitiesWithFilter(long cityId){
		List<City> cities = new LinkedList<City>();
		Cursor cursor;
		if(cityId == -1)
			cursor = database.query("lovibond_cities",
					allColumns, null, null, null, null, "name COLLATE NOCASE");
		else{
			cursor = database.query("lovibond_cities",
					allColumns, "_id = "+"'"+cityId+"'", null, null, null, "name COLLATE NOCASE");
		}
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			City city = cursorToCity(cursor);
			cities.add(city);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return cities;
	}

	/**
	 * Any exception during the query is printed and turned into null.
	 */
	public City getCityById(long Id) {
		if(Id != -1){
			try {
				City city = new City();
				Cursor cursor = database.query("lovibond_cities",
						allColumns, "_id" + " like '" + Id + "'", null, null,
						null, null);
				city = cursor.moveToFirst() ? cursorToCity(cursor) : null;
				// make sure to close the cursor
				cursor.close();
				return city;
			} catch (Exception e) {
				System.out.println("Error:"+e.getMessage());
				return null;
			}
		}
		return null;
	}

	public City getCityByName(String name) {
		Cursor cursor = database.query("lovibond_cities",
				allColumns, "name like ?", new String[]{String.valueOf(name)}, null,
				null, null);
		// The getCount check makes a name with no matching row return null.
		if(cursor != null && cursor.getCount() > 0){
			cursor.moveToFirst();
			City city = cursorToCity(cursor);
			// make sure to close the cursor
			cursor.close();
			return city;
		}
		cursor.close();
		return null;
	}

	/**
	 * The distinct query is grouped by name, so two rows both named "A" yield a single "A" in the
	 * list.
	 */
	public List<String> getCityNames(){
		List<City> cities = new LinkedList<City>();
		List<String> names = new LinkedList<String>();
		Cursor cursor = database.query(true, "lovibond_cities",
				allColumns, null, null, "name", null, "name COLLATE NOCASE", null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			City city = cursorToCity(cursor);
			cities.add(city);
			cursor.moveToNext();
		}
		
		for(City city : cities){
			names.add(city.getName());
		}
		// make sure to close the cursor
		cursor.close();
		return names;
	}

	public boolean deleteCity(long Id) {
		return database.delete("lovibond_cities", "_id"
				+ " = " + Id, null) >= 1;
	}

	/**
	 * Matches the row by id as quoted text. Returns true when at least one row changed.
	 */
	public boolean updateCity(String name, int visible, int Id) {
		ContentValues args = new ContentValues();
		args.put("name", name);
		args.put("Visible", visible);
		return database.update("lovibond_cities", args,
				"_id" + " = '"+ Id+"'", null) >= 1;

	}
	
	/**
	 * With fewer than three columns an empty City is returned, not null.
	 */
	private City cursorToCity(Cursor cursor) {
		City city = new City();
		if(cursor != null && cursor.getColumnCount() >= 3){
			city.setId(cursor.getLong(0));
			city.setName(cursor.getString(1));
			city.setVisible(cursor.getInt(2));
		}
		return city;
	}
}
