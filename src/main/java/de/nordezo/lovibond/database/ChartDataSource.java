/*
 * Stores charts in the lovibond_charts table and rebuilds Chart objects from its rows. Each
 * chart's measurements are resolved through MeasurementDataSource, and most read methods drop
 * charts whose method no longer resolves through MethodDataSource. Callers must call open() before
 * any read or write, because database is only assigned there, and should call close() afterwards.
 * Measurement ids are stored as one ";"-joined string by createChart and split again in
 * cursorToChart. The filtered read uses -1 to mean "no filter" for each id and uses
 * LocationDataSource to turn a city or customer into a list of locations.
 */
package de.nordezo.lovibond.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.nordezo.lovibond.object.Chart;
import de.nordezo.lovibond.object.Location;
import de.nordezo.lovibond.object.Measurement;

import java.util.LinkedList;
import java.util.List;

public class ChartDataSource extends AbstractDataSource{

	// Database fields
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * cursorToChart reads these columns by position 0 to 15, so a new column must be appended at
	 * the end and mapped there as well.
	 */
	private String[] allColumns = { "_id", "name", "date_start", "date_end",
			"max_value", "min_value", "ideal_value", "top_warn_value",
			"bottom_warn_value", "method_id", "location_id", "measurement_id", "Visible",
			"differentation_code", "citation_code", "lines_visible"};

	/**
	 * Kept so that getAllCharts, the filter method and cursorToChart can open the method and
	 * measurement data sources for related rows.
	 */
	Context cxt;
	
	public ChartDataSource(Context context) {
		// The database folder comes from getRightStorageDirectory, which yields "" when external
		// storage is not mounted for read and write.
		dbHelper = MySQLiteHelper.getInstance(context, getRightStorageDirectory(context));
		this.cxt = context;
	}

	/**
	 * Must run before every other method here, since database stays null until then.
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Returns true when the inserted row can be read back by its new id.
	 */
	public boolean createChart(Chart chart) {
		// concatenate measurements, zum speichern in der DB
		String measueres = "";
		for(Measurement meas : chart.getMeasurements()){
			// Each id is followed by ";", so ids 3 and 7 are stored as "3;7;".
			measueres += meas.getId()+";";
		}
		
		ContentValues values = new ContentValues();
		values.put("name", chart.getName());
		values.put("date_start", chart.getDate_start());
		values.put("date_end", chart.getDate_end());
		values.put("max_value", chart.getMax_value());
		values.put("min_value", chart.getMin_value());
		values.put("ideal_value", chart.getIdeal_value());
		values.put("top_warn_value", chart.getTop_warn_value());
		values.put("bottom_warn_value", chart.getBottom_warn_value());
		values.put("method_id", chart.getMethod_id());
		values.put("location_id", chart.getLocation_id());
		values.put("measurement_id", measueres);
		values.put("Visible", chart.getVisible());
		values.put("differentation_code", chart.getDiff_code());
		values.put("citation_code", chart.getCitation_code());
		values.put("lines_visible", chart.getLines_visible());
		long insertId = database.insert("lovibond_charts", null, values);
		Cursor cursor = database.query("lovibond_charts",allColumns, "_id = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		boolean reval = cursor.getLong(0) >= 0;
		cursor.close();
		return reval;
	}

	/**
	 * A chart is kept only when getMethodById returns non-null for its method id. A lookup that
	 * throws drops the chart silently.
	 */
	public List<Chart> getAllCharts() {
		List<Chart> charts = new LinkedList<Chart>();
		Cursor cursor = database.query("lovibond_charts",	allColumns, null, null, null, null, null);
		cursor.moveToFirst();
		// One method source is opened for the whole loop and closed after it.
		MethodDataSource datasource = new MethodDataSource(cxt);
		datasource.open();
		while (!cursor.isAfterLast()) {
			Chart chart = cursorToChart(cursor);
			try {
				if(datasource.getMethodById(chart.getMethod_id()) != null){
					charts.add(chart);
				}
			} catch (Exception e) {
				
			}
			cursor.moveToNext();
		}
		datasource.close();
		// make sure to close the cursor
		cursor.close();
		return charts;
	}
	
	/**
	 * Each id parameter is -1 for "any". With a location given, a single query filters by that
	 * location and, optionally, the method. Otherwise a city and/or customer is turned into
	 * locations, and each location is queried in turn, with results appended. With all three -1,
	 * only the method filter applies. Example: cityId=4, customerId=-1, locationId=-1, methodId=2
	 * calls getLocationsByCity(4), then runs "_id > 0 AND location_id = 'L' AND method_id = '2'"
	 * once per location L.
	 */
	public List<Chart> getChartsWithFilter(long cityId, long customerId, long locationId, long methodId){
		List<Chart> charts = new LinkedList<Chart>();
		LocationDataSource datasource = new LocationDataSource(cxt);
		datasource.open();
		
		if(locationId == -1){
			
			List<Location> locations = null;
			
			// At most one of these three branches matches. With both city and customer at -1,
			// locations stays null and the guarded loop below is skipped.
			if(cityId != -1 && customerId == -1){
				locations = datasource.getLocationsByCity((int) cityId);
			}
			if(customerId != -1 && cityId == -1){
				locations = datasource.getLocationsByCustomer((int)customerId);
			}
			if(customerId != -1 && cityId != -1){
				locations = datasource.getLocationsByCityAndCustomer((int)cityId, (int)customerId);
			}
			
			if(locationId == -1 && (cityId != -1 || customerId != -1)){
				for(Location loc : locations){
					String query = "";
					if(loc.getId() != -1){
						query = "_id > "+0+"";
						query += " AND location_id = '"+loc.getId()+"'"; 
					}
					else
						query = "_id > 0";
						
					if(methodId != -1)
						query += " AND method_id = '"+methodId+"'";
					
					// The location list is already fully loaded, so only the chart table and the
					// method source are used from here on.
					datasource.close();
					System.out.println("Fire query: "+query);
					Cursor cursor = database.query("lovibond_charts",	allColumns, query, null, null, null, null);
					cursor.moveToFirst();
					MethodDataSource methsource = new MethodDataSource(cxt);
					methsource.open();
					while (!cursor.isAfterLast()) {
						Chart chart = cursorToChart(cursor);
						try {
							if(methsource.getMethodById((chart.getMethod_id())) != null){
								charts.add(chart);
							}
						} catch (Exception e) {
							
						}
						
						cursor.moveToNext();
					}
					methsource.close();
					// make sure to close the cursor
					cursor.close();
				}
			}
			// Runs only when no location, city or customer filter is set, so the method id is the
			// only possible condition.
			if(locationId == -1 && cityId == -1 && customerId == -1){
				String query = "_id > "+0+"";
				if(methodId != -1)
					query += " AND method_id = '"+methodId+"'";
				Cursor cursor = database.query("lovibond_charts",	allColumns, query, null, null, null, null);
				cursor.moveToFirst();
				MethodDataSource methsource = new MethodDataSource(cxt);
				methsource.open();
				while (!cursor.isAfterLast()) {
					Chart chart = cursorToChart(cursor);
					try {
						if(methsource.getMethodById((chart.getMethod_id())) != null){
							charts.add(chart);
						}
					} catch (Exception e) {
						
					}
					cursor.moveToNext();
				}
				methsource.close();
				// make sure to close the cursor
				cursor.close();
			}
			
		}else{
			
			String query = "";
			
			if(locationId != -1){
				query = "_id > "+0+"";
				query += " AND location_id = '"+locationId+"'"; 
			}
			else
				query = "_id > 0";
				
			if(methodId != -1)
				query += " AND method_id = '"+methodId+"'";
			
			datasource.close();
			System.out.println("Fire query no city and customer: "+query);
			Cursor cursor = database.query("lovibond_charts",	allColumns, query, null, null, null, null);
			cursor.moveToFirst();
			MethodDataSource methsource = new MethodDataSource(cxt);
			methsource.open();
			while (!cursor.isAfterLast()) {
				Chart chart = cursorToChart(cursor);
				try {
					if(methsource.getMethodById((chart.getMethod_id())) != null){
						charts.add(chart);
					}
				} catch (Exception e) {
				}
				cursor.moveToNext();
			}
			methsource.close();
			// make sure to close the cursor
			cursor.close();
		}
		return charts;
	}

	/**
	 * -1 returns null without querying. Otherwise the id is matched as text with like, and an id
	 * with no row also gives null.
	 */
	public Chart getChartById(long Id) {
		if(Id != -1){
		Chart chart = new Chart();
		Cursor cursor = database.query("lovibond_charts", allColumns, "_id like '"+Id+"'", null, null, null, null);
		// An id with no row gives null.
		chart = cursor.moveToFirst() ? cursorToChart(cursor) : null;
		// make sure to close the cursor
		cursor.close();
		return chart;
		}
		return null;
	}
	
	/**
	 * Unlike getAllCharts, this does not check whether the chart's method still exists.
	 */
	public List<Chart> getChartsByLocation(long locID){
		List<Chart> charts = new LinkedList<Chart>();
		Cursor cursor = database.query("lovibond_charts", allColumns, "location_id like '"+locID+"'", null, null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			Chart chart = cursorToChart(cursor);
			charts.add(chart);
			cursor.moveToNext();
		}
		cursor.close();
		return charts;
	}
	
	/**
	 * Returns every chart with this method id, matched as text, with no existence check on the
	 * method.
	 */
	public List<Chart> getChartsByMethod(long methodID){
		List<Chart> charts = new LinkedList<Chart>();
		Cursor cursor = database.query("lovibond_charts", allColumns, "method_id like '"+methodID+"'", null, null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			Chart chart = cursorToChart(cursor);
			charts.add(chart);
			cursor.moveToNext();
		}
		cursor.close();
		return charts;
	}
	
	/**
	 * The name is bound as an argument. SQLite's like matches ASCII letters without regard to case
	 * and treats % and _ as wildcards, and only the first matching row is returned.
	 */
	public Chart getChartByName(String name){
		Cursor cursor = database.query("lovibond_charts", allColumns, "name like ?", new String[]{String.valueOf(name)}, null, null, null);
		// A name with no row gives null.
		Chart chart = cursor.moveToFirst() ? cursorToChart(cursor) : null;
		cursor.close();
		return chart;
	}
	
	/**
	 * The cxt parameter shadows the field and is used to open the location source. Each chart
	 * costs one location lookup, and a chart is kept when that location's city id equals city.
	 */
	public List<Chart> getChartsByCity(int city, Context cxt){
		LinkedList<Chart> charts = new LinkedList<Chart>();
		
		// Builds on getAllCharts, so charts with a missing method are already excluded.
		List<Chart> allCharts = getAllCharts();
		
		LocationDataSource datasource = new LocationDataSource(cxt);
		datasource.open();
		
		for(Chart chart: allCharts){
			if(datasource.getLocationById(chart.getLocation_id()).getCity_id() == city){
				charts.add(chart);
			}
		}
		datasource.close();
		return charts;
	}
	
	/**
	 * Same pattern as getChartsByCity, but a chart is kept when its location's customer id equals
	 * customer.
	 */
	public List<Chart> getChartsByCustomer(int customer, Context cxt){
		LinkedList<Chart> charts = new LinkedList<Chart>();
		
		List<Chart> allCharts = getAllCharts();
		
		LocationDataSource datasource = new LocationDataSource(cxt);
		datasource.open();
		
		for(Chart chart: allCharts){
			int customerId = datasource.getLocationById(chart.getLocation_id()).getCustomer_id();
			
			if(customerId == customer){
				charts.add(chart);
			}
		}
		datasource.close();
		return charts;
	}

	/**
	 * True when at least one row with this id was removed.
	 */
	public boolean deleteChart(long id) {
		return database.delete("lovibond_charts", "_id"
				+ " = " + id, null) >= 1;
	}

	/**
	 * measurement is a single int, so the stored text becomes e.g. "5". cursorToChart splits that
	 * into the single id 5. The target row is chosen by matching oldId as text.
	 */
	public boolean updateChart(String name, String date_start, String date_end,
			float max_value, float min_value, float ideal_value,
			float top_warn_value, float bottom_warn_value,
			int method, int location, int measurement, int visible, int diff_code, int citation_code, int lines_visible, int oldId) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("date_start", date_start);
		values.put("date_end", date_end);
		values.put("max_value", max_value);
		values.put("min_value", min_value);
		values.put("ideal_value", ideal_value);
		values.put("top_warn_value", top_warn_value);
		values.put("bottom_warn_value", bottom_warn_value);
		values.put("method_id", method);
		values.put("location_id", location);
		values.put("measurement_id", measurement);
		values.put("Visible", visible);
		values.put("differentation_code", diff_code);
		values.put("citation_code", citation_code);
		values.put("lines_visible", lines_visible);
		return database.update("lovibond_charts", values,
				"_id" + " like '" + oldId + "'", null) >= 1;
	}

	// Bildet einen Datenbanksatz auf das Objekt ab
	private Chart cursorToChart(Cursor cursor) {
		Chart chart = new Chart();
		// With fewer than 16 columns the chart keeps its default values. Every query in this class
		// selects allColumns, so all 16 are present.
		if(cursor != null && cursor.getColumnCount() >= 16){
			chart.setId(cursor.getLong(0));
			chart.setName(cursor.getString(1));
			chart.setDate_start(cursor.getString(2));
			chart.setDate_end(cursor.getString(3));
			chart.setMax_value(cursor.getFloat(4));
			chart.setMin_value(cursor.getFloat(5));
			chart.setIdeal_value(cursor.getFloat(6));
			chart.setTop_warn_value(cursor.getFloat(7));
			chart.setBottom_warn_value(cursor.getFloat(8));
			chart.setMethod_id(cursor.getInt(9));
			chart.setLocation_id(cursor.getInt(10));
			
			// split measurement ids to array and cast to integeres
			String[] measuresString = cursor.getString(11).split(";");
			
			List<Measurement> measures = new LinkedList<Measurement>();
			MeasurementDataSource datasource = new MeasurementDataSource(cxt);
			datasource.open();
			
			for(int i = 0; i < measuresString.length; i++){
				try {
					// A null result is skipped silently. A non-numeric id or a lookup that throws
					// is logged and skipped.
					Measurement meas = datasource.getMeasurementById(Integer.parseInt(measuresString[i]));
					if(meas != null){
						measures.add(meas);
					}
				} catch (Exception e) {
					System.out.println("Measurement in chart already deleted");
					datasource.close();
					continue;
				}
			}
			// The measurement source is closed once all ids have been resolved.
			datasource.close();
			chart.setMeasurements(measures);
			chart.setVisible(cursor.getInt(12));
			chart.setDiff_code(cursor.getInt(13));
			chart.setCitation_code(cursor.getInt(14));
			chart.setLines_visible(cursor.getInt(15));
		}
		return chart;
	}
}
