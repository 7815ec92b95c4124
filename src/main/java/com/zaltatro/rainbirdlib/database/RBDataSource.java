package com.zaltatro.rainbirdlib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.model.RBDataModel;

/**
 * Provides basic CRUD operations for database and persistence
 */
public abstract class RBDataSource {

    private static final String TAG = "RBDataSource";
    private final DatabaseHelper databaseHelper;
    private final String table;
    private final String idColumn;
    private String[] allColumns;
    /**
     * A single static handle shared by every data source. Each open() reassigns it, and close() on
     * any instance closes it for all.
     */
    protected static SQLiteDatabase database;

    /**
     * Constructor.
     *
     * @param allColumns Names of the columns associated with the table.
     * @param table      Table Name.
     * @param idColumn   The column's id
     */
    public RBDataSource(String[] allColumns, String table, String idColumn) {
        databaseHelper = DatabaseHelper.getInstance();
        this.allColumns = allColumns;
        this.table = table;
        this.idColumn = idColumn;
    }

    /**
     * Open the writable database.
     *
     * @return Status of object.
     */
    public boolean open() {
        // Called before every operation, so callers need not open explicitly.
        database = databaseHelper.getWritableDatabase();
        return database.isOpen();
    }

    /**
     * Disconnects database
     */
    public void close() {
        if (database.isOpen()) {
            database.close();
        }
    }

    /**
     * Create function
     *
     * @param values - These are all the content values (what's offered to database to be saved)
     * @return - The object that was created
     */
    protected Cursor createObject(ContentValues values) {
        try {
            long insertId;
            Cursor cursor = null;

            if (open()) {
                // The insert returns -1 on failure, and the following query then finds no row, so
                // the cursor comes back empty instead of throwing.
                insertId = database.insert(table, null, values);
                cursor = database.query(table, allColumns, idColumn + " = "
                        + insertId, null, null, null, null);
                if (cursor == null) throw new SQLException();
                try {
                    cursor.moveToFirst();
                } catch (IllegalStateException e) {
                    throw new SQLException();
                }
            }
            // Null when the database could not be opened, and callers that use it without a check
            // then fail with a NullPointerException.
            return cursor;
        } catch (IllegalStateException e) {
            throw new SQLException();
        }
    }

    /**
     * Delete function for database
     *
     * @param model - object to be deleted
     */
    protected void deleteObject(RBDataModel model) {
        long id = model.getId();
        try {
            if (open()) {
                // The id is concatenated into the where clause, which is fine for a long but
                // differs from the bound arguments used by the lookups.
                database.delete(table, idColumn + " = " + id, null);
            }
        } catch (SQLException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Executes a SQL query
     *
     * @param query     Database query
     * @return Status of function
     */
    protected boolean executeQuery(String query) {
        boolean isSuccessful = false;
        // Like the other operations, this calls open() first to obtain the shared handle.
        if (open()) {
            try {
                database.execSQL(query);
                isSuccessful = true;
            } catch (SQLiteException e) {
                // The empty string prefix keeps a null message from reaching the log call.
                Log.e(TAG, "" + e.getMessage());
            }
        }
        return isSuccessful;
    }

    /**
     * Lookup function for database
     *
     * @return Cursor over all database entries
     */
    protected Cursor getAllObjects() {
        try {
            Cursor cursor = null;

            if (open()) {
                cursor = database.query(table, allColumns, null, null, null, null, null);
                if (cursor == null) throw new SQLException();
                try {
                    cursor.moveToFirst();
                } catch (IllegalStateException e) {
                    throw new SQLException();
                }
            }
            return cursor;
        } catch (IllegalStateException e) {
            throw new SQLException();
        }
    }

    /**
     * Lookup function for database
     *
     * @param id      ID associated with the object
     * @return Database entry
     */
    protected Cursor getObject(long id) {

        try {
            Cursor cursor = null;
            String toLookFor = idColumn + " = ?";
            String[] arguments = new String[]{String.valueOf(id)};

            if (open()) {
                cursor = database.query(table, allColumns, toLookFor, arguments, null, null, null);

                if (cursor == null) throw new SQLException();
                try {
                    // The cursor is moved onto its first row, so callers read columns without
                    // moving it; with no rows, callers must check getCount first.
                    cursor.moveToFirst();
                } catch (IllegalStateException e) {
                    throw new SQLException();
                }
            }
            return cursor;
        } catch (IllegalStateException e) {
            throw new SQLException();
        }
    }

    /**
     * Lookup function for database
     *
     * @param parentId      ID for lookup
     * @param parentIdColumn    ID column for lookup
     * @return Cursor for lookup
     */
    protected Cursor getObjectByParentId(long parentId, String parentIdColumn) {
        Cursor cursor = null;
        String toLookFor = parentIdColumn + " = ?";
        String[] arguments = new String[]{String.valueOf(parentId)};

        if (open()) {
            cursor = database.query(table, allColumns, toLookFor, arguments, null, null, null);

            if (cursor == null) throw new SQLException();
            try {
                cursor.moveToFirst();
            } catch (IllegalStateException e) {
                throw new SQLException();
            }
        }
        return cursor;
    }

    /**
     * As above, but with an ORDER BY clause passed straight to the query. Null means no ordering.
     */
    protected Cursor getObjectByParentId(long parentId, String parentIdColumn, String sort) {
        Cursor cursor = null;
        String toLookFor = parentIdColumn + " = ?";
        String[] arguments = new String[]{String.valueOf(parentId)};

        if (open()) {
            cursor = database.query(table, allColumns, toLookFor, arguments, null, null, sort);

            if (cursor == null) throw new SQLException();
            try {
                cursor.moveToFirst();
            } catch (IllegalStateException e) {
                throw new SQLException();
            }
        }
        return cursor;
    }

    /**
     * Lookup function for database
     * @param arguments      Values for lookup
     * @param columns    Column names for lookup
     * @return Cursor for lookup
     */
    protected Cursor getObjectByColumnValue(String[] arguments, String[] columns) {
        Cursor cursor = null;
        // Only the first two columns are used and joined with AND, so both arrays need at least
        // two entries, in matching order.
        String toLookFor = columns[0] + " = ? AND " + columns[1] + " = ?";

        if (open()) {
            cursor = database.query(table, allColumns, toLookFor, arguments, null, null, null);

            if (cursor == null) throw new SQLException();
            try {
                cursor.moveToFirst();
            } catch (IllegalStateException e) {
                throw new SQLException();
            }
        }
        return cursor;
    }

    protected Cursor getObjectByColumnValue(String arguments, String column) {
        Cursor cursor = null;
        String toLookFor = column + " = ?";

        if (open()) {
            cursor = database.query(table, allColumns, toLookFor, new String[]{arguments}, null, null, null);

            if (cursor == null) throw new SQLException();
            try {
                cursor.moveToFirst();
            } catch (IllegalStateException e) {
                throw new SQLException();
            }
        }
        return cursor;
    }

    /**
     * Update function for database
     * @param values     Values to be persisted to database
     * @param model     Object to be updated
     * @return Whether any row was updated
     */
    protected boolean updateObject(ContentValues values, RBDataModel model) {
        String toLookFor = idColumn + " = ?";
        String[] arguments = new String[]{String.valueOf(model.getId())};
        int rowsAffected = 0;
        try {
            if (open()) {
                rowsAffected = database.update(table, values, toLookFor, arguments);
            }
        } catch (SQLiteException e) {
            Log.d(TAG, e.getMessage());
        }
        // A false result covers no matching id, a closed database and a logged SQLiteException
        // alike.
        return rowsAffected > 0;
    }

    /**
     * Returns name of database table
     *
     * @return table name
     */
    public String getTable() {
        return table;
    }
}
