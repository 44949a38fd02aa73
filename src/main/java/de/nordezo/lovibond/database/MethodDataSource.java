/*
 * Keeps the method rows in lovibond_methods, creating, listing, looking up, updating and deleting
 * them through the handle that open() gets from MySQLiteHelper. open() must run before any other
 * call. createMethod reuses an existing row with the same name instead of adding another. Every
 * read maps rows to Method objects through cursorToMethod, using the positions in allColumns.
 * MeasurementDataSource.deleteMeasurement calls deleteMethod once a method has no measurements
 * left.
 */
package de.nordezo.lovibond.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.nordezo.lovibond.object.Method;

import java.util.LinkedList;
import java.util.List;

public class MethodDataSource extends AbstractDataSource {

    // Database fields
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    /**
     * cursorToMethod reads by this position order: _id 0, name 1, description 2, method_number 3,
     * Visible 4.
     */
    private String[] allColumns = {"_id",
            "name",
            "description",
            "method_number",
            "Visible"};

    public MethodDataSource(Context context) {
        dbHelper = MySQLiteHelper.getInstance(context, getRightStorageDirectory(context));
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public long createMethod(Method m) {
        Method existingMethod = null;
        try {
            // getMethodByName matches with LIKE, so names differing only in ASCII case, such as pH
            // and PH, count as the same method. Any exception here is treated as not found.
            existingMethod = this.getMethodByName(m.getName());
        } catch (Exception e) {
            System.out.println("No Method found. It's the first time, this method is saved.");
        }

        if (existingMethod == null) {
            ContentValues values = new ContentValues();
            values.put("name", m.getName());
            values.put("description", m.getDescription());
            values.put("method_number", m.getNumber());
            values.put("Visible", m.getVisible());
            // insert returns -1 when the row is rejected; the read-back below turns a negative _id
            // into -1.
            long insertId = database.insert("lovibond_methods", null,
                    values);
            Cursor cursor = database.query("lovibond_methods",
                    allColumns, "_id" + " = " + insertId, null,
                    null, null, null);
            cursor.moveToFirst();

            if (cursor.getLong(0) < 0)
                insertId = -1;
            cursor.close();
            // Make sure to close the cursor

            return insertId;
        }
        // An existing method keeps its stored description, number and visibility; only its id is
        // returned.
        return existingMethod.getId();
    }

    public List<Method> getAllMethods() {
        List<Method> methods = new LinkedList<Method>();

        Cursor cursor = database.query("lovibond_methods",
                allColumns, null, null, null, null, "name" + " COLLATE NOCASE");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Method method = cursorToMethod(cursor);
            methods.add(method);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return methods;
    }

    public Method getMethodById(long id) {
        // -1 stands for no id and returns null without a query.
        if (id == -1)
            return null;

        Method m = new Method();
        Cursor cursor = database.query("lovibond_methods", allColumns,
                "_id" + " " + "like" + " '"
                        + id + "'", null, null, null, null);
        // An id with no row gives null.
        m = cursor.moveToFirst() ? cursorToMethod(cursor) : null;

        cursor.close();
        return m;
    }

    public Method getMethodByName(String name) {
        Cursor cursor = database.query("lovibond_methods", allColumns,
                "name" + " " + "like" + " ?", new String[] { String.valueOf(name) },
                null, null, null);
        // A name with no row gives null.
        Method method = cursor.moveToFirst() ? cursorToMethod(cursor) : null;
        cursor.close();
        return method;
    }

    public List<Method> getMethodsByMethodNumber(String number) {
        List<Method> methods = new LinkedList<Method>();

        // The number is bound as a LIKE pattern, so % and _ act as wildcards; results are sorted
        // by name, ignoring case.
        Cursor cursor = database.query("lovibond_methods",
                allColumns, "method_number" + " " + "like" + " ?", new String[] { String.valueOf(number) },
                null, null, "name" + " COLLATE NOCASE");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Method method = cursorToMethod(cursor);
            methods.add(method);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return methods;
    }

    public boolean deleteMethod(long id) {
        // Removes only the method row; measurements that refer to it are left as they are. Returns
        // true when a row was deleted.
        int success = database.delete("lovibond_methods", "_id"
                + " = " + id, null);
        if (success >= 1)
            return true;
        else
            return false;
    }

    public boolean updateMethod(String name, String description, String method_number, int visible, int old_id) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("description", description);
        values.put("method_number", method_number);
        values.put("Visible", visible);

        // The row is matched by LIKE on old_id's text; returns true when at least one row changed.
        int value = database.update("lovibond_methods", values,
                "_id" + " " + "like" + " " + "'" + old_id + "'", null);

        if (value >= 1)
            return true;
        return false;
    }

    private Method cursorToMethod(Cursor cursor) {
        Method method = new Method();

        // A cursor with fewer than five columns yields a Method with no fields set.
        if (cursor != null && cursor.getColumnCount() >= 5) {
            method.setId(cursor.getLong(0));
            method.setName(cursor.getString(1));
            method.setDescription(cursor.getString(2));
            method.setNumber(cursor.getString(3));
            method.setVisible(cursor.getInt(4));
        }
        return method;
    }
}
