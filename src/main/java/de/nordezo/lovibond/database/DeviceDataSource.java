/*
 * Maps Device objects to rows of the lovibond_devices table and back, through a SQLiteDatabase
 * taken from MySQLiteHelper for the directory that getRightStorageDirectory picks. open() must run
 * before any query or write, since it is the only place that sets the database field, and close()
 * hands closing to the helper. Each reader turns rows into Device objects with cursorToDevice,
 * which relies on the column order in allColumns.
 */
package de.nordezo.lovibond.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.nordezo.lovibond.object.Device;

import java.util.LinkedList;
import java.util.List;

/**
 * CRUD operations class for Lovibond Device
 *
 */

public class DeviceDataSource extends AbstractDataSource {
	
	// Database fields
	  private SQLiteDatabase database;
	  private MySQLiteHelper dbHelper;
	  /**
	   * Order matters: cursorToDevice reads by index, so _id is 0 and Visible is 4.
	   */
	  private String[] allColumns = { "_id",
			  "name", 
			  "instrument_serial_number",
			  "instrument_firmware_number",
			  "Visible" };
	  
	  public DeviceDataSource(Context context) {
		  	String storageDirectory = getRightStorageDirectory(context);
		  	dbHelper = MySQLiteHelper.getInstance(context, storageDirectory);
	  }

	  public void open() throws SQLException {
	    database = dbHelper.getWritableDatabase();
	  }

	  public void close() {
	    dbHelper.close();
	  }
	
	  /**
	   * Inserts the device, then reads the new row back by its id; returns that id, or -1 when the
	   * row read back has a negative id.
	   */
	  public long createDevice(Device device) {
		    ContentValues values = new ContentValues();
		    values.put("name", device.getName());
		    values.put("instrument_serial_number", device.getSerialNumber());
		    values.put("instrument_firmware_number", device.getFirmwareNumber());
		    values.put("Visible", device.getVisible());
		    
		    long insertId = database.insert("lovibond_devices", null, values);
		    long rid=-1;
		    Cursor cursor = database.query("lovibond_devices",
		    		allColumns, "_id = " + insertId, null,
		            null, null, null);

		    cursor.moveToFirst();
		    
		    if (cursor.getLong(0) < 0){
		    	rid=-1;
		    } else {
		    	rid=insertId;
		    }
 			cursor.close();

			return rid;
	  }
	  
	  /**
	   * Returns every device sorted by name without regard to case; an empty table gives an empty
	   * list, as isAfterLast is already true after moveToFirst.
	   */
	  public List<Device> getAllDevices() {
		    List<Device> devices = new LinkedList<Device>();

		    Cursor cursor = database.query("lovibond_devices",
		    		allColumns, null, null, null, null, "name COLLATE NOCASE");

		    cursor.moveToFirst();
		    
		    while (!cursor.isAfterLast()) {
		    	Device device = cursorToDevice(cursor);
		    	devices.add(device);
		    	cursor.moveToNext();
		    }
			cursor.close();

		    return devices;
	  }
	  
	  /**
	   * -1 means no device and returns null without querying.
	   */
	  public Device getDeviceById(long id) {
		    if (id == -1)
		    	return null;

		    Device device = new Device();

		    Cursor cursor = database.query("lovibond_devices",
		    		allColumns, "_id like '" + id + "'", null,
		            null, null, null);

		    // An id with no row gives null.
		    device = cursor.moveToFirst() ? cursorToDevice(cursor) : null;

			cursor.close();

		    return device;
	  }
	  
	  /**
	   * LIKE in SQLite ignores ASCII case and treats % and _ as wildcards, so "pump" also finds
	   * "Pump"; only the first matching row is returned. A null name is searched as the text
	   * "null", which is what String.valueOf gives for it.
	   */
	  public Device getDeviceByName(String name) {

		    Cursor cursor = database.query("lovibond_devices",
		    		allColumns, "name like ?", new String[] { String.valueOf(name) },
		            null, null, null);

		    // A name with no row gives null.
		    Device device = cursor.moveToFirst() ? cursorToDevice(cursor) : null;
			cursor.close();
		    return device;
	  }
	  
	  /**
	   * Collects every device whose serial number matches through LIKE, sorted by name.
	   */
	  public List<Device> getDevicesBySerialNumber(String serialNumber) {
		    List<Device> devices = new LinkedList<Device>();
		    
		    Cursor cursor = database.query("lovibond_devices",
		    		allColumns, "instrument_serial_number like ?", new String[] { String.valueOf(serialNumber) },
		            null, null, "name COLLATE NOCASE");

		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
		    	Device device = cursorToDevice(cursor);
		    	devices.add(device);
		    	cursor.moveToNext();
		    }
			cursor.close();
		    return devices;
	  }
	  
	  /**
	   * True when at least one row was removed, false when no _id matched.
	   */
	  public boolean deleteDevice(String id) {
		  
		  if (database.delete("lovibond_devices", "_id like ?",
				  	new String[] { String.valueOf(id) }) < 1){
			  return false;
		  }
		  return true;

	  }
	  
	  /**
	   * Overwrites all four data columns of the row with the given id; true when a row changed.
	   */
	  public boolean updateDevice(String name, String sn, String fn, int vis, int id) {
		    ContentValues args = new ContentValues();
		    args.put("name", name);
		    args.put("instrument_serial_number", sn);
		    args.put("instrument_firmware_number", fn);
		    args.put("Visible", vis);
		    
		    if (database.update("lovibond_devices", args, "_id like '" + id + "'", null) < 1){
			  return false;
		  }
		  return true;

	  }
	  
	  /**
	   * A null cursor or fewer than five columns yields an empty Device rather than null.
	   */
	  private Device cursorToDevice(Cursor cursor) {
		  Device device = new Device();

		  if (cursor!=null && cursor.getColumnCount()>=5){
			  device.setId(cursor.getLong(0));
			  device.setName(cursor.getString(1));
			  device.setSerialNumber(cursor.getString(2));
			  device.setFirmwareNumber(cursor.getString(3));
			  device.setVisible(cursor.getInt(4));
		  }
		  return device;
	  }
}
