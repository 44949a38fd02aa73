/*
 * Reads and writes rows of the results table through the shared MySQLiteHelper, turning them into
 * Result objects and back. The constructor only fetches the helper for the directory given by
 * getRightStorageDirectory. open must run before any query method, since only open sets database.
 * close calls the helper's close, which leaves the connection open for the other data sources.
 * Every read uses allColumns as its projection and cursorToResult to map each row by column index.
 */
package de.nordezo.lovibond.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.nordezo.lovibond.object.Result;

import java.util.LinkedList;
import java.util.List;

public class ResultDataSource extends AbstractDataSource {
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * This order fixes the indexes that cursorToResult reads: 0 id, 1 diff code, 2 status code, 3
	 * value, 4 unit, 5 visible. properties is not selected.
	 */
	private String[] allColumns = { MySQLiteHelper.COLUMN_ID,
			MySQLiteHelper.COLUMN_DIFF_CODE, MySQLiteHelper.COLUMN_STATUS_CODE,
			MySQLiteHelper.COLUMN_RESULT_VALUE, MySQLiteHelper.COLUMN_UNIT,
			MySQLiteHelper.COLUMN_VISIBLE };

	public ResultDataSource(Context context) {
		dbHelper = MySQLiteHelper.getInstance(context,
				getRightStorageDirectory(context));
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Returns the new row id, or -1. SQLiteDatabase.insert itself returns -1 when the insert
	 * fails, and the read-back below then finds no row with that id.
	 */
	public long createResult(Result result) {
		System.out.println("In Datasourvce: result unit: " + result.getUnit());
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.COLUMN_DIFF_CODE, result.getDiffCode());
		values.put(MySQLiteHelper.COLUMN_STATUS_CODE, result.getStatusCode());
		values.put(MySQLiteHelper.COLUMN_RESULT_VALUE, result.getResultValue());
		values.put(MySQLiteHelper.COLUMN_UNIT, result.getUnit());
		values.put(MySQLiteHelper.COLUMN_VISIBLE, result.getVisible());

		long insertId = database
				.insert(MySQLiteHelper.TABLE_RESULTS, null, values);

		// Reads the row back by that id. No row there, or a negative id, turns the return value into -1.
		Cursor cursor = database.query(MySQLiteHelper.TABLE_RESULTS,
				allColumns, MySQLiteHelper.COLUMN_ID + " = " + insertId, null,
				null, null, null);
		long newId = cursor.moveToFirst() ? cursor.getLong(0) : -1;
		if (newId < 0) {
			insertId = -1;
		}
		cursor.close();
		return insertId;
	}

	public List<Result> getAllResults() {
		List<Result> results = new LinkedList<Result>();

		Cursor cursor = database.query(MySQLiteHelper.TABLE_RESULTS,
				allColumns, null, null, null, null, null);
		cursor.moveToFirst();
		// On an empty table, moveToFirst leaves the cursor after the last row, so the loop body
		// never runs and an empty list is returned rather than null.
		while (!cursor.isAfterLast()) {
			Result result = cursorToResult(cursor);
			results.add(result);
			cursor.moveToNext();
		}
		cursor.close();

		return results;
	}

	public Result getResultById(long id) {
		// -1 is the value createResult returns on failure, so it is turned into null without a
		// query.
		if (id == -1) {
			System.out.println("ResultDataSource: id is -1");
			return null;
		}
		Result result = new Result();

		// The id is compared with LIKE against a quoted literal. A number contains no % or _, so
		// this matches the row whose _id reads as that text; for example, id 7 builds _id like
		// '7'.
		String selectQuery = MySQLiteHelper.COLUMN_ID + " like '" + id + "'";

		Cursor cursor = database.query(MySQLiteHelper.TABLE_RESULTS,
				allColumns, selectQuery, null, null, null, null);
		cursor.moveToFirst();
		// With no matching row, cursorToResult would read from a cursor that has no row, so null
		// is returned before that call.
		if (cursor.getCount() == 0) {
			System.out.println("ResultDataSource: cursor is 0");
			cursor.close();
			return null;
		}
		result = cursorToResult(cursor);
		cursor.close();
		return result;
	}

	public List<Result> getResultsByDiffCode(int diffCode) {
		List<Result> results = new LinkedList<Result>();

		// Same LIKE form as getResultById: diff code 3 selects rows whose diff code is 3. An
		// unmatched code gives an empty list, not null.
		String selectQuery = MySQLiteHelper.COLUMN_DIFF_CODE + " like '"
				+ diffCode + "'";

		Cursor cursor = database.query(MySQLiteHelper.TABLE_RESULTS,
				allColumns, selectQuery, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Result result = cursorToResult(cursor);
			results.add(result);
			cursor.moveToNext();
		}
		cursor.close();
		return results;
	}

	public List<Result> getResultsByStatusCode(int statusCode) {
		List<Result> results = new LinkedList<Result>();

		String selectQuery = MySQLiteHelper.COLUMN_STATUS_CODE + " like '"
				+ statusCode + "'";

		Cursor cursor = database.query(MySQLiteHelper.TABLE_RESULTS,
				allColumns, selectQuery, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Result result = cursorToResult(cursor);
			results.add(result);
			cursor.moveToNext();
		}
		cursor.close();

		return results;
	}

	/**
	 * The id is bound as an argument instead of being spliced into the SQL. Returns true when at
	 * least one row was removed.
	 */
	public boolean deleteResult(String id) {
		return database.delete(MySQLiteHelper.TABLE_RESULTS,
				MySQLiteHelper.COLUMN_ID + " like ?",
				new String[] { String.valueOf(id) }) >= 1;
	}

	public boolean updateResult(String name, String description,
			String methodNumber, int visible, int id) {
		ContentValues cv = new ContentValues();
		cv.put(MySQLiteHelper.COLUMN_NAME, name);
		cv.put(MySQLiteHelper.COLUMN_METHOD_DESCRIPTION, description);
		cv.put(MySQLiteHelper.COLUMN_METHOD_NUMBER, methodNumber);
		cv.put(MySQLiteHelper.COLUMN_VISIBLE, visible);

		// Returns true when at least one row whose _id matches the given id was changed.
		int i = database.update(MySQLiteHelper.TABLE_RESULTS, cv,
				MySQLiteHelper.COLUMN_ID + " like '" + id + "'", null);
		return i >= 1;
	}

	private Result cursorToResult(Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		// Fewer than six columns means the cursor lacks fields read below, so null is returned
		// instead of reading past them.
		if (cursor.getColumnCount() < 6) {
			return null;
		}
		Result result = new Result();
		result.setId(cursor.getLong(0));
		result.setDiffCode(cursor.getInt(1));
		result.setStatusCode(cursor.getInt(2));
		result.setResultValue(cursor.getString(3));
		result.setUnit(cursor.getString(4));
		result.setVisible(cursor.getInt(5));
		return result;
	}
}
