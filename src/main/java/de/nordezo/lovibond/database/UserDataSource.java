/*
 * Stores and looks up users in the user table through the shared MySQLiteHelper, mapping rows to
 * User objects with cursorToUser. As with the results source, open must be called first to set
 * database, and close leaves the shared connection open. createUser first looks the name up with
 * getUserByName and inserts only when no row has that name. Names therefore stay unique for users
 * added through createUser.
 */
package de.nordezo.lovibond.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.nordezo.lovibond.object.User;

import java.util.LinkedList;
import java.util.List;

public class UserDataSource extends AbstractDataSource {
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * Order matches the indexes cursorToUser reads: 0 id, 1 name, 2 password hash, 3 visible.
	 */
	private String[] allColumns = { MySQLiteHelper.COLUMN_ID,
			MySQLiteHelper.COLUMN_NAME, MySQLiteHelper.COLUMN_PASSWORD,
			MySQLiteHelper.COLUMN_VISIBLE };

	public UserDataSource(Context context) {
		dbHelper = MySQLiteHelper.getInstance(context, getRightStorageDirectory(context));
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Returns false when the name is already taken. Otherwise it returns whether the row read back
	 * by its new id has a non-negative id.
	 */
	public boolean createUser(User user) {
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.COLUMN_NAME, user.getName());
		values.put(MySQLiteHelper.COLUMN_PASSWORD, user.getPasswordHash());
		values.put(MySQLiteHelper.COLUMN_VISIBLE, user.getVisible());
		// The lookup compares with '=', which in SQLite is case-sensitive by default, so "Anna"
		// and "anna" can both be inserted.
		User checkForExistingUser = this.getUserByName(user.getName());

		if (checkForExistingUser == null) {
			long insertId = database.insert(MySQLiteHelper.TABLE_USER, null, values);
			Cursor cursor = database.query(MySQLiteHelper.TABLE_USER,
					allColumns, MySQLiteHelper.COLUMN_ID + " = " + insertId,
					null, null, null, null);
			cursor.moveToFirst();
			boolean created = cursor.getLong(0) >= 0;
			cursor.close();
			return created;
		}
		return false;
	}

	public List<User> getAllUser() {
		List<User> users = new LinkedList<User>();

		// COLLATE NOCASE sorts names ignoring ASCII case, so "alice" comes before "Bob" instead of
		// after it.
		Cursor cursor = database.query(MySQLiteHelper.TABLE_USER, allColumns,
				null, null, null, null, MySQLiteHelper.COLUMN_NAME
						+ " COLLATE NOCASE");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			User user = cursorToUser(cursor);
			users.add(user);
			cursor.moveToNext();
		}
		cursor.close();
		return users;
	}

	public User getUserById(long id) {
		if (id == -1) {
			return null;
		}
		User user = new User();

		String selectQuery = MySQLiteHelper.COLUMN_ID + " like '" + id + "'";

		Cursor cursor = database.query(MySQLiteHelper.TABLE_USER, allColumns,
				selectQuery, null, null, null, null);
		cursor.moveToFirst();
		// With no matching row the cursor has nothing to read. cursorToUser catches the resulting
		// exception and returns null, so an unknown id gives null.
		user = cursorToUser(cursor);
		cursor.close();
		return user;
	}

	public User getUserByName(String name) {
		// The name is bound as an argument, so quotes inside a name need no escaping.
		String selectQuery = MySQLiteHelper.COLUMN_NAME + " = ?";

		Cursor cursor = database.query(MySQLiteHelper.TABLE_USER, allColumns,
				selectQuery, new String[] { String.valueOf(name) }, null, null, null);
		cursor.moveToFirst();
		if (cursor.getColumnCount() == 0) {
			cursor.close();
			return null;
		}
		User user = null;
		try {
			// A name with no row ends up as null here through cursorToUser's own catch. createUser
			// relies on that null to treat the name as free.
			user = cursorToUser(cursor);
		} catch (Exception ex) {
		}
		cursor.close();
		return user;
	}

	public boolean deleteUser(long id) {
		// The id is spliced in without quotes; for example, id 4 gives _id like 4. Returns true
		// when a row was removed.
		return database.delete(MySQLiteHelper.TABLE_USER, MySQLiteHelper.COLUMN_ID + " like "
				+ id, null) >= 1;
	}

	public boolean updateUser(String name, String passwordHash, int visible,
			int id) {
		ContentValues cv = new ContentValues();
		cv.put(MySQLiteHelper.COLUMN_NAME, name);
		cv.put(MySQLiteHelper.COLUMN_PASSWORD, passwordHash);
		cv.put(MySQLiteHelper.COLUMN_VISIBLE, visible);

		int i = database.update(MySQLiteHelper.TABLE_USER, cv,
				MySQLiteHelper.COLUMN_ID + " like '" + id + "'", null);
		return i >= 1;
	}

	/**
	 * Any exception while reading, including reading from a cursor that sits on no row, yields
	 * null instead of propagating to the caller.
	 */
	private User cursorToUser(Cursor cursor) {
		try {
			if (cursor == null) {
				return null;
			}
			if (cursor.getColumnCount() < 4) {
				return null;
			}
			User user = new User();
			user.setId(cursor.getLong(0));
			user.setName(cursor.getString(1));
			user.setPasswordHash(cursor.getString(2));
			user.setVisible(cursor.getInt(3));

			return user;
		} catch (Exception e) {
			return null;
		}
	}
}
