/*
 * Stores and reads measurement rows in the lovibond_measurements table through a database handle
 * that open() gets from MySQLiteHelper. Every query needs open() first, because the handle stays
 * null until then. Each read selects the columns in allColumns, and cursorToMeasurement turns a
 * row into a Measurement by those same positions. createMeasurement asks DeviceDataSource whether
 * a major id is already stored for the same device. deleteMeasurement removes the method row
 * through MethodDataSource once no measurement uses it. The date-range queries filter by method
 * (and location) in SQL, then filter the dates in Java with isDateInTimeInterval.
 */
package de.nordezo.lovibond.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.nordezo.lovibond.constants.Utility;
import de.nordezo.lovibond.object.Device;
import de.nordezo.lovibond.object.Location;
import de.nordezo.lovibond.object.Measurement;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class MeasurementDataSource extends AbstractDataSource {

    // Database fields
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    /**
     * Order matters: cursorToMeasurement reads by index, so position 0 is _id and position 26 is
     * isNfc, 27 columns in all to match its column-count check. A new column must be added here
     * and there at the same index.
     */
    private String[] allColumns = { "_id",
            "name",
            "date",
            "method_id",
            "device_id",
            "range_value",
            "major_id",
            "profi_mode",
            "user_cal",
            "test_number",
            "code_number_value",
            "citation_code",
            "result_number",
            "result_id_one",
            "result_id_two",
            "result_id_three",
            "result_id_four",
            "user_id",
            "customer_id",
            "city_id",
            "location_id",
            "comment",
            "Visible",
            "csv_value",
            "latitude",
            "longitude",
            "isNfc" };

    /**
     * Kept so createMeasurement and deleteMeasurement can build the DeviceDataSource and
     * MethodDataSource they consult.
     */
    Context cxt;

    public MeasurementDataSource(Context context) {
        // The helper comes from MySQLiteHelper.getInstance with the directory chosen by
        // getRightStorageDirectory, the same call MethodDataSource makes.
        dbHelper = MySQLiteHelper.getInstance(context, getRightStorageDirectory(context));
        cxt = context;
    }

    public void open() throws SQLException {
        // Until this runs, database is null and every query or update method here fails.
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        // Closes through dbHelper while database still holds the old handle, so open() must run
        // again before more queries.
        dbHelper.close();
    }

    public long createMeasurement(Measurement m) {
        ContentValues values = new ContentValues();
        values.put("name", m.getName());
        values.put("date", m.getDate());
        values.put("method_id", m.getMethod_id());
        values.put("device_id", m.getDevice_id());
        values.put("range_value", m.getRange());
        values.put("major_id", m.getMajor_id());
        values.put("profi_mode", m.getProfi_mode());
        values.put("user_cal", m.getUser_cal());
        values.put("test_number", m.getTest_number());
        values.put("code_number_value", m.getCode_number());
        values.put("citation_code", m.getCitation_code());
        values.put("result_number", m.getResult_amount());
        values.put("result_id_one", m.getResult_id_1());
        values.put("result_id_two", m.getResult_id_2());
        values.put("result_id_three", m.getResult_id_3());
        values.put("result_id_four", m.getResult_id_4());
        values.put("user_id", m.getUser_id());
        values.put("customer_id", m.getCustomer_id());
        values.put("city_id", m.getCity_id());
        values.put("location_id", m.getLocation_id());
        values.put("comment", m.getComment());
        values.put("Visible", m.getVisible());
        values.put("csv_value", m.getCsvValue());
        values.put("latitude", m.getLatitude());
        values.put("longitude", m.getLongitude());
        values.put("isNfc", m.getIsNFC());

        // Looked up on this object's own handle, so open() must already have been called. When
        // several rows share the major id, the newest one is compared.
        Measurement old_m = getMeasurementByMajorId(m.getMajor_id());

        // Opened only to fetch the two devices whose serial numbers decide whether the new row
        // counts as a repeat.
        DeviceDataSource ds = new DeviceDataSource(cxt);
        ds.open();

        Device old_device = null;
        if (old_m != null)
            old_device = ds.getDeviceById(old_m.getDevice_id());
        Device new_device = ds.getDeviceById(m.getDevice_id());

        ds.close();

        // A measurement with this major id is only stored again if it comes from a different device
        if (old_m != null && (old_device == null || new_device == null
                || old_device.getSerialNumber().equalsIgnoreCase(new_device.getSerialNumber()))) {
            // Example: a stored row with major id M on device 3 (serial ab1) and a new row with M
            // on device 5 (serial AB1) compare equal ignoring case, so -1 is returned and nothing
            // is inserted. With serial ab2 instead, the row is inserted. A device that can't be
            // found on either side also gives -1.
            return -1;
        }

        // ds.close() above leaves the shared database open; a closed handle is reopened anyway.
        if (!database.isOpen())
            this.open();

        // insert returns the new row id, or -1 when SQLite rejects the row.
        long insertId = database.insert("lovibond_measurements", null, values);
        Cursor cursor = database.query("lovibond_measurements", allColumns,
                "_id" + " = " + insertId, null, null, null, null);
        // The new row is read back and its _id (column 0 of allColumns) is checked; a negative
        // value turns the result into -1.
        cursor.moveToFirst();

        if (cursor.getLong(0) < 0)
            insertId = -1;

        cursor.close();
        return insertId;
    }

    /**
     * Returns every row, newest (highest _id) first. An empty table gives an empty list, since
     * isAfterLast is already true before the loop.
     */
    public List<Measurement> getAllMeasurements() {
        List<Measurement> measurements = new LinkedList<Measurement>();

        Cursor cursor = database.query("lovibond_measurements", allColumns, null, null, null,
                null,
                "_id" + " DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Measurement measurement = cursorToMeasurement(cursor);
            measurements.add(measurement);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return measurements;
    }

    public List<Measurement> getAllMeasurementsWithFilter(long city, long customer, long location, long method, long user) {
        List<Measurement> measurements = new LinkedList<Measurement>();

        // The base clause _id > 0 lets each filter simply append an AND term; -1 in an argument
        // leaves that column unfiltered. Example: city 4, user 2 and the rest -1 give "_id > 0 AND
        // city_id = '4' AND user_id = '2'".
        String whereClause = "_id" + " > 0";

        if (city != -1)
            whereClause += " AND " + "city_id" + " = '" + city + "'";

        if (customer != -1)
            whereClause += " AND " + "customer_id" + " = '" + customer + "'";

        if (location != -1)
            whereClause += " AND " + "location_id" + " = '" + location + "'";

        if (method != -1)
            whereClause += " AND " + "method_id" + " = '" + method + "'";

        if (user != -1)
            whereClause += " AND " + "user_id" + " = '" + user + "'";


        Cursor cursor = database.query("lovibond_measurements", allColumns, whereClause, null,
                null,
                null,
                "_id" + " DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Measurement measurement = cursorToMeasurement(cursor);
            measurements.add(measurement);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        // Writes the row count to standard output.
        System.out.println("Measurements count: " + measurements.size());
        return measurements;
    }

    public Measurement getMeasurementById(long id) {
        // -1 stands for no id and returns null without a query.
        if (id == -1L)
            return null;
        Measurement m = new Measurement();
        // LIKE with no wildcard in the digits matches the row whose _id text equals id.
        Cursor cursor = database.query("lovibond_measurements", allColumns,
                "_id" + " " + "like" + " '"
                        + id + "'", null, null, null, "_id" + " DESC");
        // An id with no row gives null.
        m = cursor.moveToFirst() ? cursorToMeasurement(cursor) : null;

        cursor.close();
        return m;
    }

    public Measurement getMeasurmentByName(String name) {
        // The name is bound as the LIKE pattern, so % and _ in it act as wildcards and ASCII case
        // is ignored. A null name becomes the text "null" through String.valueOf. With several
        // matches, the newest row wins.
        Cursor cursor = database.query("lovibond_measurements", allColumns,
                "name" + " " + "like" + " ?", new String[] { String.valueOf(name) },
                null, null, "_id" + " DESC");
        // A name with no row gives null.
        Measurement measurement = cursor.moveToFirst() ? cursorToMeasurement(cursor) : null;
        cursor.close();
        return measurement;
    }

    public Measurement getMeasurmentByDate(String date) {
        Cursor cursor = database.query("lovibond_measurements", allColumns,
                "date" + " " + "like" + " ?", new String[] { String.valueOf(date) },
                null, null, "_id" + " DESC");
        // Same lookup as by name but on the date column; no match returns null before any row is
        // read.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        Measurement measurement = cursorToMeasurement(cursor);
        cursor.close();
        return measurement;

    }

    /**
     * Returns all rows of one user, newest first. The compared id is matched by LIKE on its text.
     */
    public List<Measurement> getMeasurementsByUser(long user_id) {
        List<Measurement> measurements = new LinkedList<Measurement>();

        Cursor cursor = database.query("lovibond_measurements", allColumns,
                "user_id" + " " + "like" + " '"
                        + user_id + "'", null, null, null, "_id" + " DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Measurement measurement = cursorToMeasurement(cursor);
            measurements.add(measurement);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return measurements;

    }

    /**
     * Same pattern as getMeasurementsByUser, comparing customer_id.
     */
    public List<Measurement> getMeasurementsByCustomer(long customer_id) {
        List<Measurement> measurements = new LinkedList<Measurement>();

        Cursor cursor = database.query("lovibond_measurements", allColumns,
                "customer_id" + " " + "like" + " '"
                        + customer_id + "'", null, null, null, "_id" + " DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Measurement measurement = cursorToMeasurement(cursor);
            measurements.add(measurement);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return measurements;

    }

    /**
     * Same pattern as getMeasurementsByUser, comparing city_id.
     */
    public List<Measurement> getMeasurementsByCity(long city_id) {
        List<Measurement> measurements = new LinkedList<Measurement>();

        Cursor cursor = database.query("lovibond_measurements", allColumns,
                "city_id" + " " + "like" + " '"
                        + city_id + "'", null, null, null, "_id" + " DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Measurement measurement = cursorToMeasurement(cursor);
            measurements.add(measurement);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return measurements;

    }

    /**
     * Same pattern as getMeasurementsByUser, comparing location_id.
     */
    public List<Measurement> getMeasurementsByLocation(long location_id) {
        List<Measurement> measurements = new LinkedList<Measurement>();

        Cursor cursor = database.query("lovibond_measurements", allColumns,
                "location_id" + " " + "like" + " '"
                        + location_id + "'", null, null, null, "_id" + " DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Measurement measurement = cursorToMeasurement(cursor);
            measurements.add(measurement);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return measurements;

    }

    /**
     * deleteMeasurement calls this to find out whether any measurement still uses a method.
     */
    public List<Measurement> getMeasurementsByMethod(long method_id) {
        List<Measurement> measurements = new LinkedList<Measurement>();

        Cursor cursor = database.query("lovibond_measurements", allColumns,
                "method_id" + " " + "like" + " '"
                        + method_id + "'", null, null, null, "_id" + " DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Measurement measurement = cursorToMeasurement(cursor);
            measurements.add(measurement);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return measurements;

    }

    /**
     * Matches chart_id by LIKE against the given id; rows come newest first.
     */
    public List<Measurement> getMeasurementsByChart(long chart_id) {
        List<Measurement> measurements = new LinkedList<Measurement>();

        Cursor cursor = database.query("lovibond_measurements", allColumns,
                "chart_id" + " " + "like" + " '"
                        + chart_id + "'", null, null, null, "_id" + " DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Measurement measurement = cursorToMeasurement(cursor);
            measurements.add(measurement);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return measurements;

    }

    public Measurement getMeasurementByMajorId(String major_id) {

        // A null or empty major id returns null, so createMeasurement never treats such a
        // measurement as a repeat and always inserts it.
        if (major_id == null || major_id.length() == 0)
            return null;

        Measurement measurement = null;
        // Exact match with a bound argument. createMeasurement lets the same major id in from
        // different devices, so several rows can match; the newest (highest _id) is returned.
        Cursor cursor = database.query("lovibond_measurements", allColumns,
                "major_id" + " = ?", new String[] { major_id },
                null, null, "_id" + " DESC");

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        measurement = cursorToMeasurement(cursor);

        cursor.close();
        return measurement;

    }

    public List<Measurement> getMeasurementsForTimeIntervalAndMethod(String startDate, String endDate, int method_id) {
        List<Measurement> measurements = new LinkedList<Measurement>();

        // Only the method is filtered in SQL, oldest first. The dates are strings, so they are
        // compared after parsing in the loop below, which keeps that order.
        Cursor cursor = database.query("lovibond_measurements", allColumns,
                "method_id" + " " + "=" + " '"
                        + method_id + "'", null, null, null, "_id" + " ASC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Measurement measurement = cursorToMeasurement(cursor);
            measurements.add(measurement);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();

        List<Measurement> measurementsForTimeInterval = new LinkedList<Measurement>();

        for (Measurement m : measurements) {
            // Each comparison and each hit is printed to standard output.
            System.out.println("Vergleich: " + m.getDate() + " mit " + startDate + " und " + endDate);
            if (isDateInTimeInterval(m.getDate(), startDate, endDate)) {
                measurementsForTimeInterval.add(m);
                System.out.println("Ergebnis: true");
            }
        }

        return measurementsForTimeInterval;

    }

    public List<Measurement> getMeasurementsForTimeIntervalAndMethodAndLocation(String startDate, String endDate,
                                                                                int method_id,
                                                                                int location_id) {
        List<Measurement> measurements = new LinkedList<Measurement>();

        MethodDataSource mds = new MethodDataSource(cxt);
        mds.open();
        mds.close();

        // Method and location are filtered in SQL, oldest first; the date range is then applied in
        // Java as in getMeasurementsForTimeIntervalAndMethod.
        Cursor cursor = database.query("lovibond_measurements", allColumns,
                "method_id" + " " + "=" + " '"
                        + method_id + "'" + " AND " + "location_id"
                        + " = " + "'" + location_id + "'", null, null, null,
                "_id" + " ASC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Measurement measurement = cursorToMeasurement(cursor);
            measurements.add(measurement);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();

        List<Measurement> measurementsForTimeInterval = new LinkedList<Measurement>();

        for (Measurement m : measurements) {
            System.out.println("Vergleich: " + m.getDate() + " mit " + startDate + " und " + endDate);
            if (isDateInTimeInterval(m.getDate(), startDate, endDate)) {
                measurementsForTimeInterval.add(m);
                System.out.println("Ergebnis: true");
            }
        }

        return measurementsForTimeInterval;

    }

    /**
     * Both bounds are inclusive. The bounds are parsed with the default-locale default-style date
     * format; a stored date is read as a scan writes it (Utility.dateFormat), else in that format.
     */
    private boolean isDateInTimeInterval(String date, String startDate, String endDate) {
        System.out.println("DATE: " + date + ", startDate:" + startDate + ", endDate:" + endDate);
        DateFormat df = DateFormat.getDateInstance();
        Date date1 = null;
        try {
            date1 = Utility.dateFormat.parse(date);
        } catch (Exception e) {
            // If this parse fails too, date1 stays null. The compareTo below then throws, and the
            // catch turns that into false.
            try {
                date1 = df.parse(date);
            } catch (Exception e1) {
            }
        }

        // Bounds parsed this way carry no time of day and fall at the start of their day. A stored
        // date that parses with a later time on the end day is therefore past endDate1 and left
        // out.
        DateFormat sd = DateFormat.getDateInstance();
        Date startDate1 = null;
        Date endDate1 = null;

        try {
            startDate1 = sd.parse(startDate);
            endDate1 = sd.parse(endDate);

            if (startDate1.compareTo(date1) <= 0 && endDate1.compareTo(date1) >= 0)
                return true;
        } catch (Exception e) {
            // A bound that fails to parse lands here as well, printing the trace, and the method
            // returns false.
            e.printStackTrace();

        }

        return false;

    }

    public boolean deleteMeasurement(long id) {
        // Loaded first for its method id, which is still needed after the row is gone. An unknown
        // id returns false without deleting anything.
        Measurement measurement = getMeasurementById(id);

        if (measurement == null)
            return false;

        long method_id = measurement.getMethod_id();

        int value = database.delete("lovibond_measurements", "_id"
                + " = " + id, null);

        // When the deleted row was the last one using its method, that method row is removed from
        // lovibond_methods too.
        if ((getMeasurementsByMethod(method_id) != null && getMeasurementsByMethod(method_id).size() == 0)) {
            MethodDataSource ds = new MethodDataSource(cxt);
            ds.open();
            ds.deleteMethod(method_id);
            ds.close();
        }

        // The result reflects only the measurement delete, not the method cleanup above.
        if (value >= 1)
            return true;

        return false;
    }

    public boolean updateMeasurement(String name, int user_id, int customer_id, int city_id,
                                     int location_id, int method_id, int device_id, String comment, int visible,
                                     int old_id) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("user_id", user_id);
        values.put("customer_id", customer_id);
        values.put("city_id", city_id);
        values.put("location_id", location_id);
        values.put("method_id", method_id);
        values.put("device_id", device_id);
        values.put("comment", comment);
        values.put("Visible", visible);

        // Only the nine columns put above change; date, results, major id and coordinates stay as
        // stored. The row is matched by LIKE on old_id's text.
        int value = database.update("lovibond_measurements", values,
                "_id" + " " + "like" + " " + "'" + old_id + "'",
                null);

        if (value >= 1)
            return true;
        return false;
    }


    public boolean updateLocation(String locationCode, int old_id, Context ctx) {
        LocationDataSource ds = new LocationDataSource(ctx);
        ds.open();

        // Looks up the location by its code using the caller's context; the first match supplies
        // all three ids.
        List<Location> temp = ds.getLocationsByCode(locationCode);
        ds.close();

        if (temp == null || temp.size() <= 0)
            return false;

        Location location = temp.get(0);

        int customer_id = location.getCustomer_id();
        int city_id = location.getCity_id();
        int location_id = (int) location.getId();

        System.out.println("Zu dem Code " + locationCode + " geh\ufffdren: " + customer_id + " , " + city_id + " und " + location_id);


        // Customer, city and location ids all come from the one Location, so the measurement moves
        // to that location together with its customer and city.
        ContentValues values = new ContentValues();
        values.put("customer_id", customer_id);
        values.put("city_id", city_id);
        values.put("location_id", location_id);

        int value = database.update("lovibond_measurements", values,
                "_id" + " = '" + old_id + "'", null);

        // Prints the number of updated rows to standard output before it is turned into a boolean.
        System.out.println("return value is: " + value);
        if (value >= 1)
            return true;
        return false;
    }

    public boolean updateComment(String comment, int old_id, Context ctx) {

        ContentValues values = new ContentValues();
        values.put("comment", comment);

        // Changes only the comment column of the row whose _id text matches old_id; returns true
        // when a row changed.
        int value = database.update("lovibond_measurements", values,
                "_id" + " " + "like" + " " + "'" + old_id + "'",
                null);

        if (value >= 1)
            return true;
        return false;

    }

    /**
     * Reads by position in allColumns order. A cursor with fewer than 27 columns yields a
     * Measurement with no fields set.
     */
    private Measurement cursorToMeasurement(Cursor cursor) {
        Measurement measurement = new Measurement();

        if (cursor != null && cursor.getColumnCount() >= 27) {
            measurement.setId(cursor.getLong(0));
            measurement.setName(cursor.getString(1));
            measurement.setDate(cursor.getString(2));
            measurement.setMethod_id(cursor.getInt(3));
            measurement.setDevice_id(cursor.getInt(4));
            measurement.setRange(cursor.getString(5));
            measurement.setMajor_id(cursor.getString(6));
            measurement.setProfi_mode(cursor.getInt(7));
            measurement.setUser_cal(cursor.getString(8));
            measurement.setTest_number(cursor.getInt(9));
            measurement.setCode_number(cursor.getInt(10));
            measurement.setCitation_code(cursor.getInt(11));
            measurement.setResult_amount(cursor.getInt(12));
            measurement.setResult_id_1(cursor.getInt(13));
            measurement.setResult_id_2(cursor.getInt(14));
            measurement.setResult_id_3(cursor.getInt(15));
            measurement.setResult_id_4(cursor.getInt(16));
            measurement.setUser_id(cursor.getInt(17));
            measurement.setCustomer_id(cursor.getInt(18));
            measurement.setCity_id(cursor.getInt(19));
            measurement.setLocation_id(cursor.getInt(20));
            measurement.setComment(cursor.getString(21));
            measurement.setVisible(cursor.getInt(22));
            measurement.setCsvValue(cursor.getString(23));
            // Coordinates are checked with isNull, so a row without a position keeps null rather
            // than a number.
            if (cursor.isNull(24)) {
                measurement.setLatitude(null);
            } else {
                measurement.setLatitude(cursor.getDouble(24));
            }
            if (cursor.isNull(25)) {
                measurement.setLongitude(null);
            } else {
                measurement.setLongitude(cursor.getDouble(25));
            }

            measurement.setIsNFC(cursor.getInt(26));

        }
        return measurement;
    }
}
