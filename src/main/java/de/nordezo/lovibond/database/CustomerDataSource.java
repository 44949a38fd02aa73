/*
 * Manages rows of lovibond_customer, holding an id, a name, a city id and a visibility flag, and
 * maps them to Customer objects. Unlike the city source, open() always requests the writable
 * database again. cursorToCustomer returns null when the cursor has too few columns or a read
 * throws, so single lookups yield null when no row matches.
 */
package de.nordezo.lovibond.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.nordezo.lovibond.object.Customer;

import java.util.LinkedList;
import java.util.List;

public class CustomerDataSource extends AbstractDataSource {

	// Database fields
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	private String[] allColumns = { "_id",
			"name", "city_id", "Visible" };

	public CustomerDataSource(Context context) {
		dbHelper = MySQLiteHelper.getInstance(context, getRightStorageDirectory(context));
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public boolean createCustomer(Customer customer) {
		ContentValues values = new ContentValues();
		values.put("name", customer.getName());
		values.put("city_id", customer.getCity_id());
		values.put("Visible", customer.getVisible());
		long insertId = database.insert("lovibond_customer", null,
				values);
		Cursor cursor = database.query("lovibond_customer",
				allColumns, "_id" + " = " + insertId, null,
				null, null, null);
		boolean reval = cursor.moveToFirst() && cursor.getLong(0) >= 0;
		cursor.close();
		return reval;
	}

	public List<Customer> getAllCustomer() {
		List<Customer> customer = new LinkedList<Customer>();
		Cursor cursor = database.query("lovibond_customer",
				allColumns, null, null, null, null, "name COLLATE NOCASE");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Customer cust = cursorToCustomer(cursor);
			customer.add(cust);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return customer;
	}
	
	/**
	 * Builds the condition from the two optional ids, where -1 means "any". For example,
	 * customerId=5 and cityId=2 give "_id > 0 AND city_id = '2' AND _id = '5'", while both at -1
	 * give "_id > 0", which keeps every row with a positive id.
	 */
	public List<Customer> getCustomersWithFilter(long customerId, long cityId){
		List<Customer> customer = new LinkedList<Customer>();
		String query = "";
		if(cityId != -1){
			query = "_id > "+0+"";
			query += " AND city_id = '"+cityId+"'"; 
		}
		else{
			query = "_id > 0";
		}
			
		if(customerId != -1)
			query += " AND _id = '"+customerId+"'";
		
		Cursor cursor = database.query("lovibond_customer",
				allColumns, query, null, null, null, "name COLLATE NOCASE");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Customer cust = cursorToCustomer(cursor);
			customer.add(cust);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return customer;
	}

	/**
	 * Both -1 and 0 return null without a query. With no matching row the cursor has no current
	 * row, so reading it throws inside cursorToCustomer, which returns null.
	 */
	public Customer getCustomerById(long Id) {
		if(Id != -1 && Id != 0){
			Customer customer = new Customer();
			Cursor cursor = database.query("lovibond_customer",
					allColumns, "_id" + " like '" + Id + "'", null, null,
					null, null);
			cursor.moveToFirst();
			customer = cursorToCustomer(cursor);
			// make sure to close the cursor
			cursor.close();
			return customer;
		}
		return null;
	}

	public Customer getCustomerByName(String name) {
		Cursor cursor = database.query("lovibond_customer",
				allColumns, "name like ?", new String[]{String.valueOf(name)}, null,
				null, null);
		cursor.moveToFirst();
		// The getCount check decides between returning the first match and returning null.
		if(cursor.getCount() > 0){
			Customer customer = cursorToCustomer(cursor);
			cursor.close();
			return customer;
		}
		cursor.close();
		return null;
	}

	/**
	 * Grouping by name in a distinct query collapses rows that share a name into one entry, sorted
	 * without regard to case.
	 */
	public List<String> getCustomerNames(){
		List<Customer> customers = new LinkedList<Customer>();
		List<String> names = new LinkedList<String>();
		Cursor cursor = database.query(true, "lovibond_customer",
				allColumns, null, null, "name", null, "name COLLATE NOCASE", null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Customer customer = cursorToCustomer(cursor);
			customers.add(customer);
			cursor.moveToNext();
		}
		
		for(Customer customer : customers){
			names.add(customer.getName());
		}
		
		// make sure to close the cursor
		cursor.close();
		return names;
	}
	
	/**
	 * The city id is compared as text, and the results are sorted by name.
	 */
	public List<Customer> getCustomersByCity(int cityId){
		List<Customer> customers = new LinkedList<Customer>();
		Cursor cursor = database.query("lovibond_customer",
				allColumns, "city_id" + " like '" + cityId + "'", null, null,
				null, "name COLLATE NOCASE");
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			Customer customer = cursorToCustomer(cursor);
			customers.add(customer);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		
		return customers;
	}

	/**
	 * The id is matched with an unquoted like. Returns true when at least one row was removed.
	 */
	public boolean deleteCustomer(long Id) {
		return database.delete("lovibond_customer", "_id"
				+ " like " + Id, null) >= 1;
	}

	/**
	 * Overwrites name, city and visibility of the row whose id matches as text. True when a row
	 * changed.
	 */
	public boolean updateCustomer(String name, int city_Id, int visible, int Id) {
		ContentValues args = new ContentValues();
		args.put("name", name);
		args.put("city_id", city_Id);
		args.put("Visible", visible);
		return database.update("lovibond_customer", args,
				"_id" + " like '"+ Id+"'", null) >= 1;
	}
	
	/**
	 * Returns null instead of a partly filled Customer when reading any column throws.
	 */
	private Customer cursorToCustomer(Cursor cursor) {
		try {
			if(cursor != null && cursor.getColumnCount() >= 4){
				Customer customer = new Customer();
				customer.setId(cursor.getLong(0));
				customer.setName(cursor.getString(1));
				customer.setCity_id(cursor.getInt(2));
				customer.setVisible(cursor.getInt(3));
				return customer;
			}
		} catch (Exception e) {
		}
		return null;
	}
}
