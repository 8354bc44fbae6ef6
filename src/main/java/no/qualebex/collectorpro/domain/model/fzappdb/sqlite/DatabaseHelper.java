/*
 * Keeps one SQLiteOpenHelper per process for the database file "fzapp.db" at schema version 64. It
 * runs the same set of "create table if not exists" statements on create, on every open and after
 * a reset. Because of that, any of the tables this helper defines that are missing come back
 * without a version bump. Upgrades run cumulative version-gated steps and record the old version
 * in runtime config, and didJustUpgradeDatabaseVersion later reads that record once and overwrites
 * it. A cached writable handle backs rawQuery, and close releases both that handle and the
 * helper's own.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import no.qualebex.collectorpro.domain.logging.LogUtility;
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth;
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig;

/**
 * Manage all database activities.
 * This is a singleton.
 * <p/>
 * Get the instance of this class by using {@link #getInstance(Context)}
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String
        TAG = "DatabaseHelper";
    /**
     * Shared instance, null until the first getInstance call creates it.
     */
    private static DatabaseHelper
        mInstance;
    /**
     * Runtime config store that holds "LastDatabaseVersion" between launches; resetData clears all
     * of it.
     */
    private RunTimeConfig
        rtc;
    /**
     * Source of the logged-in user id that the upgrade to version 60 stamps onto existing
     * datalookup rows.
     */
    private Auth
        auth;
    /**
     * Cached writable handle, reopened by getMyWritableDatabase whenever it is null or closed.
     */
    private SQLiteDatabase
        myWritableDb;


    private DatabaseHelper(Context context) {
        // Version 64 must stay in step with the 64 in didJustUpgradeDatabaseVersion; a higher
        // number here makes the platform call onUpgrade with the stored old version.
        super(context, "fzapp.db", null, 64);
        rtc = new RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_RUNTIME);
        auth = new Auth(context);
    }


    /**
     * This method handles the singleton connection with database
     *
     * @param context any context; its application context is used
     * @return the instance of the class
     */
    public static DatabaseHelper getInstance(Context context) {
        // Only the first call builds the instance; the context passed to later calls is ignored.
        if (mInstance == null) {
            // The application context is used so the long-lived singleton does not hold on to an
            // activity.
            mInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    public SQLiteDatabase getMyWritableDatabase() {
        // A closed handle is replaced as well as a null one, so callers still get a usable
        // database after close().
        if (myWritableDb == null || !myWritableDb.isOpen()) {
            myWritableDb = getWritableDatabase();
        }
        return myWritableDb;
    }

    @Override
    public void close() {
        // The cached reference is cleared after closing so that the next getMyWritableDatabase
        // call opens a fresh handle.
        super.close();
        if (myWritableDb != null) {
            myWritableDb.close();
            myWritableDb = null;
            LogUtility.w(TAG, "close() >> Closing the db");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtility.i(TAG, "onCreate() >> Creating the db");
        // Runs only when the database file is new; existing files go through onUpgrade and onOpen
        // instead.
        makeAllTables(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        LogUtility.i(TAG, "onOpen() >> Opening the db");
        // Runs on every open, after onCreate or onUpgrade, so tables dropped during an upgrade are
        // recreated here with the current schema.
        makeAllTables(db);
    }

    /**
     * Runs the provided SQL and returns a {@link Cursor}.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        // Goes through the cached writable handle, opening it if needed; the caller owns the
        // returned cursor and must close it.
        return getMyWritableDatabase().rawQuery(sql, selectionArgs);
    }

    private void makeAllTables(SQLiteDatabase db) {
        // CREATE statements need a writable handle, so a read-only one is swapped for the helper's
        // writable database.
        if (db.isReadOnly()) {
            db = getWritableDatabase();
        }
        LogUtility.i(TAG, "makeAllTables() >> Creating the tables");

        db.execSQL("create table if not exists statusdata(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "orderno" + " text not null, " + "statusid" + " integer not null, "
            + "comment" + " text, " + "dateandtime" + " text,"
            + "uploaded" + " integer not null," + "functype"
            + " integer not null" + ");");

        db.execSQL("create table if not exists datalookup(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "description" + " text not null," + "criteria" + " text not null,"
            + "functypeid" + " integer not null," + "functype" + " integer not null,"
            + "enabled" + " integer not null," + "userId" + " integer);");

        // upload and failCount default to 0, so inserts may leave them out.
        db.execSQL(
            "create table if not exists queue(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "mode" + " INTEGER, " + "type" + " INTEGER, " + "ref"
                + " TEXT, " + "ref2" + " TEXT, " + "upload"
                + " INTEGER DEFAULT 0, " + "failCount" + " INTEGER DEFAULT 0, "
                + "message" + " TEXT" + ");");
        makeFilesTable(db);
        makeProjectTable(db);
        makeRememberTable(db);
        makeRememberProjectTable(db);
        makeWorkOrderFilterTable(db);
        makeWorkOrderSortingTable(db);
        // _id in FunctionData and WorkOrders is a plain integer column, not an autoincrement key,
        // so its value comes from whoever inserts the row.
        db.execSQL("create table if not exists FunctionData("
            + "_id integer ,"
            + "Guid text not null, "
            + "Formid integer not null, "
            + "IndexNo integer not null, "
            + "Data text, "
            + "Priority integer not null, "
            + "SaveTime text, "
            + "FunctionTypeId integer not null, "
            + "FunctionType integer not null, "
            + "Uploaded integer not null, "
            + "Preview text, "
            + "Start text, "
            + "End text, "
            + "Inspection text, "
            + "Project integer, "
            + "User integer, "
            + "CurrentStatus integer"
            + ");"
        );
        db.execSQL("create table if not exists WorkOrders("
            + "_id integer,"
            + "UniqueId text not null, "
            + "Title text, "
            + "Description text, "
            + "FunctionTypeId integer not null, "
            + "Status integer not null,"
            + "AssignedUserIds text,"
            + "CreatedDate text,"
            + "ModifiedDate text,"
            + "EstimatedStartDate text, "
            + "EstimatedEndDate text, "
            + "Project integer, "
            + "files text, "
            + "Preview text"
            + "); "
        );
        db.execSQL("create table if not exists mapdata(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "dataid" + " integer not null," + "guid" + " text not null,"
            + "lookupid" + " integer not null," + "companyid"
            + " integer not null," + "username" + " text not null," + "savedate"
            + " text not null," + "funcid" + " integer not null," + "functype"
            + " integer not null," + "lat" + " real not null," + "lon"
            + " real not null," + "mapinfo" + " text," + "status"
            + " integer not null,"
            + "fromsearch" + " integer not null,"
            + "ownreg" + " integer not null" + ");");
    }


    /**
     * Upgrades the database schema
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Steps run only when the version rises; a call with oldVersion not below newVersion does
        // nothing.
        if (oldVersion < newVersion) {
            // Save which previous db version we had
            rtc.setInt("LastDatabaseVersion", oldVersion);
            LogUtility.i(TAG, "onUpgrade() >> Updating database schema oldVersion=" + oldVersion + " newVersion=" + newVersion);

            try {
                // An old WorkOrders table without AssignedUserIds is dropped here but not rebuilt;
                // makeAllTables in onOpen recreates it after the upgrade.
                if (isColumnNotExists(db, "WorkOrders", "AssignedUserIds")) {
                    db.execSQL("DROP TABLE IF EXISTS " + "WorkOrders");
                }
                /*
                 * Recreate the files table when its data or queueType column is missing
                 */
                if (isColumnNotExists(db, "files", "data") || isColumnNotExists(db, "files", "queueType")) {
                    LogUtility.i(TAG, "onUpgrade() >> Config.DB_FILE_DATA or Config.DB_FILE_QTYPE Missing.");
                    db.execSQL("DROP TABLE IF EXISTS " + "files");
                    makeFilesTable(db);
                }
            } catch (SQLException e) {
                LogUtility.e(TAG, e);
            }

            // The blocks are cumulative: each one runs for every oldVersion at or below its
            // threshold. Upgrading from 60 runs only the 61, 62 and 63 blocks, while upgrading
            // from 48 runs all of them in order.
            if (oldVersion <= 48) {
                makeProjectTable(db);
            }
            if (oldVersion <= 49) {
                try {
                    // ALTER TABLE ADD fails if the column already exists; the exception is caught
                    // and logged so the later steps still run.
                    db.execSQL("ALTER TABLE " + "FunctionData" + " ADD " + "Project" + " integer;");
                    db.execSQL("ALTER TABLE " + "FunctionData" + " ADD " + "User" + " integer;");
                }
                 catch (SQLException e) {
                    LogUtility.e(TAG, e);
                }
            }
            if (oldVersion <= 50) {
                addProjectToWorkOrderTable(db);
            }
            if (oldVersion <= 54) {
                try {
                    db.execSQL("ALTER TABLE " + "WorkOrders" + " ADD files text;");
                } catch (SQLException e) {
                    LogUtility.e(TAG, e);
                }
            }
            if (oldVersion <= 56) {
                makeRememberTable(db);
            }
            if (oldVersion <= 57) {
                db.execSQL("DROP TABLE IF EXISTS FunctionPermission");
                db.execSQL("DROP TABLE IF EXISTS StatusTransitionPermission");
                db.execSQL("DROP TABLE IF EXISTS DataFieldPermission");
            }
            if (oldVersion <= 59) {
                // Adds the column and then fills it on existing rows with the current user before
                // the Form table is dropped.
                db.execSQL("ALTER TABLE " + "datalookup" + " ADD " + "userId" + " integer;");
                updateLookupDataWithLoggedInUser(db);
                db.execSQL("DROP TABLE IF EXISTS " + "Form");
            }
            if (oldVersion <= 61) {
                try {
                    // The inner catch makes a County failure a warning only, so Preview is still
                    // added to WorkOrders.
                    try {
                        db.execSQL("ALTER TABLE " + "County" + " ADD "+ "Number" +" integer;");
                        db.execSQL("ALTER TABLE " + "County" + " ADD "+ "Version" +" integer;");
                    } catch (SQLiteException ex) {
                        LogUtility.w(TAG, "Could not alter county table. Message: " + ex.getMessage());
                    }
                    db.execSQL("ALTER TABLE " + "WorkOrders" + " ADD "+ "Preview" +" text;");
                } catch (SQLException e) {
                    LogUtility.e(TAG, e);
                }
            }
            if (oldVersion <= 62) {
                makeRememberProjectTable(db);
            }
            // Adds the filter and sorting tables and the CreatedDate column that the current
            // WorkOrders schema defines.
            if (oldVersion <= 63) {
                makeWorkOrderFilterTable(db);
                makeWorkOrderSortingTable(db);
                addCreatedDateToWorkOrderTable(db);
            }
        }
    }

    private void updateLookupDataWithLoggedInUser(SQLiteDatabase db) {
        // A user id of 0 skips the update, leaving userId null on all existing rows.
        if (auth.getUserId() != 0) {
            // No WHERE clause, so every datalookup row gets the same user id.
            db.execSQL("UPDATE " + "datalookup" + " SET " + "userId" + " = " + auth.getUserId());
        }
    }

    /**
     * Wrapped in its own catch so that an existing Project column only logs an error.
     */
    private void addProjectToWorkOrderTable(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + "WorkOrders" + " ADD " + "Project" + " integer;");
        } catch (SQLException e) {
            LogUtility.e(TAG, e);
        }
    }

    private void addCreatedDateToWorkOrderTable(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + "WorkOrders" + " ADD " + "CreatedDate" + " text;");
        } catch (SQLException e) {
            LogUtility.e(TAG, e);
        }
    }

    /**
     * Drops the data, lookup-cache and settings tables, keeps datalookup unless allTables is true,
     * clears runtime config and rebuilds the tables this helper defines. The caller supplies the
     * handle to work on.
     */
    public void resetData(SQLiteDatabase db, boolean allTables) {
        LogUtility.i(TAG, "resetData() >> Reset the database.");
        db.execSQL("DROP TABLE IF EXISTS " + "Category");
        db.execSQL("DROP TABLE IF EXISTS " + "County");
        db.execSQL("DROP TABLE IF EXISTS " + "Functions");
        db.execSQL("DROP TABLE IF EXISTS " + "MobileCustomText");
        db.execSQL("DROP TABLE IF EXISTS " + "DataField");
        db.execSQL("DROP TABLE IF EXISTS " + "DataFieldListItem");
        db.execSQL("DROP TABLE IF EXISTS " + "DataFieldAttribute");
        db.execSQL("DROP TABLE IF EXISTS " + "DataFieldDefaultData");
        db.execSQL("DROP TABLE IF EXISTS " + "MobileDataFieldSetting");
        db.execSQL("DROP TABLE IF EXISTS " + "FunctionPermission");
        db.execSQL("DROP TABLE IF EXISTS " + "DataFieldRestriction");
        db.execSQL("DROP TABLE IF EXISTS " + "StatusTransition");
        db.execSQL("DROP TABLE IF EXISTS " + "StatusTransitionPermission");
        db.execSQL("DROP TABLE IF EXISTS " + "LinkedObjectFields");
        db.execSQL("DROP TABLE IF EXISTS " + "WorkFlowStatus");
        db.execSQL("DROP TABLE IF EXISTS " + "CompanyUserDefaultFieldData");
        db.execSQL("DROP TABLE IF EXISTS " + "statusdata");
        db.execSQL("DROP TABLE IF EXISTS " + "queue");
        db.execSQL("DROP TABLE IF EXISTS " + "FunctionData");
        db.execSQL("DROP TABLE IF EXISTS " + "WorkOrders");
        db.execSQL("DROP TABLE IF EXISTS " + "mapdata");
        db.execSQL("DROP TABLE IF EXISTS " + "files");
        db.execSQL("DROP TABLE IF EXISTS " + "projects");
        db.execSQL("DROP TABLE IF EXISTS " + "ObjectDatabase");
        db.execSQL("DROP TABLE IF EXISTS " + "DataFieldLastValue");
        db.execSQL("DROP TABLE IF EXISTS " + "DataFieldLastProjectValue");
        db.execSQL("DROP TABLE IF EXISTS " + "WorkOrderFilter");
        db.execSQL("DROP TABLE IF EXISTS " + "WorkOrderSorting");

        if (allTables) {
            db.execSQL("DROP TABLE IF EXISTS " + "datalookup");
        }

        // This also erases "LastDatabaseVersion", so a following didJustUpgradeDatabaseVersion
        // call falls back to 9000 and returns false.
        rtc.clear();

        // Tables such as Category or County are dropped above but not recreated here, since
        // makeAllTables does not define them.
        makeAllTables(db);
    }

    private boolean isColumnNotExists(SQLiteDatabase db,
                               String tableName,
                               String colName){
        // try-with-resources closes the cursor on every return path.
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null)){
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String columnName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    if (colName.equalsIgnoreCase(columnName)) {
                        return false;
                    }
                }

            }
        }
        return true; // column not found
    }

    private void makeFilesTable(SQLiteDatabase db) {
        // path is UNIQUE, so inserting a second row with the same path breaks the constraint.
        db.execSQL("create table if not exists files(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "functionType" + " INTEGER, " + "queueType" + " INTEGER, "
            + "guid" + " TEXT, " + "name" + " TEXT, " + "type" + " TEXT, "
            + "path" + " TEXT UNIQUE, " + "size" + " INTEGER, "
            + "origin" + " INTEGER, " + "data" + " TEXT, "
            + "sync" + " INTEGER DEFAULT 0, "
            + "syncwifionly" + " INTEGER DEFAULT 0, "
            + "failCount" + " INTEGER DEFAULT 0, "
            + "message" + " TEXT);");
    }

    private void makeProjectTable(SQLiteDatabase db) {
        // uniqueid is UNIQUE, allowing at most one row per project identifier.
        db.execSQL("create table if not exists projects("
            + "_id INTEGER,"
            + "title" + " TEXT, "
            + "description" + " TEXT, "
            + "uniqueid" + " TEXT UNIQUE, "
            + "status" + " INTEGER);");
    }

    private void makeRememberTable(SQLiteDatabase db) {
        // Holds at most one remembered value per _id.
        db.execSQL("create table if not exists " + "DataFieldLastValue" + "(_id INTEGER PRIMARY KEY,value text);");
    }

    private void makeRememberProjectTable(SQLiteDatabase db) {
        // Holds at most one remembered value per FunctionType.
        db.execSQL("create table if not exists " + "DataFieldLastProjectValue" + "(FunctionType INTEGER PRIMARY KEY,value text);");
    }

    private void makeWorkOrderFilterTable(SQLiteDatabase db) {
        // The composite key allows at most one filter value per FunctionType and DataFieldId pair.
        db.execSQL("create table if not exists " + "WorkOrderFilter" + "("+ "FunctionType" + " INTEGER NOT NULL,"
                + "DataFieldId" +" INTEGER NOT NULL,"
                + "FilterValue" + " text,"
                + "PRIMARY KEY("+"FunctionType"+", "+ "DataFieldId" +"));");
    }

    private void makeWorkOrderSortingTable(SQLiteDatabase db) {
        // Holds at most one sort setting per FunctionType.
        db.execSQL("create table if not exists " + "WorkOrderSorting" + "("+ "FunctionType" + " INTEGER PRIMARY KEY,"
                + "SortedById" +" INTEGER,"
                + "SortOrder" + " INTEGER);"
                );
    }

    public boolean didJustUpgradeDatabaseVersion(){
        // Returns true only after onUpgrade stored an older version. For example, a stored 62
        // gives true, while a fresh install or a cleared config has no key and falls back to 9000,
        // giving false.
        boolean didJustUpgrade = rtc.getInt("LastDatabaseVersion", 9000) < 64;
        if(didJustUpgrade){
            LogUtility.i(TAG, "didJustUpgradeDatabaseVersion >> didJustUpgrade is true");
            // Storing 64 makes the next call return false, so each upgrade is reported once.
            rtc.setInt("LastDatabaseVersion", 64);
        }
        return didJustUpgrade;
    }
}
