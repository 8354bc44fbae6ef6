/*
 * Serves road locations near a GPS fix from a SQLite file in the app's external Documents folder,
 * usually through the lazily created instance from getInstance. findPointsInSector returns a
 * cached list and re-queries only after CACHE_TIME has passed. When it re-queries,
 * readLocationsFromDb builds a bounding-box query and maps each row to a MyPoint. getDb checks the
 * persisted download state and the file, opens the connection once into the shared db field, and
 * builds the roadtypestoshow filter table when it is missing. updateDB runs a batch of SQL in one
 * transaction and then forces that table to be rebuilt.
 */
package no.qualebex.collectorpro.domain.model.roaddb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import no.qualebex.collectorpro.R;
import no.qualebex.collectorpro.domain.logging.LogUtility;
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig;
import no.qualebex.collectorpro.domain.roadlocation.MyPoint;
import no.qualebex.collectorpro.domain.utilities.RoadDbUtility;

public class SqliteRoadDatabase {

    public static final String DB_FILE_NAME = "roaddb.sqlite";
    public static final String DB_FILE_NAME_TEMP = "roaddb_temp.sqlite";

    private static final String BACKUP_DB_FILE_NAME = "roaddb.sqlite.backup";

    private static final String DB_PATH = File.separator + "fzAppRoadDb" + File.separator + DB_FILE_NAME;
    private static final String DB_PATH_TEMP = File.separator + "fzAppRoadDb" + File.separator + DB_FILE_NAME_TEMP;
    private static final String BACKUP_DB_PATH = File.separator + "fzAppRoadDb" + File.separator + BACKUP_DB_FILE_NAME;


    private static SqliteRoadDatabase instance;

    private SQLiteDatabase db = null;

    private final static String TAG = "SqliteRoadDatabase";

    /**
     * This is half the width of a square box, not a circle's radius: 0.4 km on each side gives a
     * box about 0.8 km across.
     */
    private static final double SECTOR_RADIUS_IN_KM = 0.4; // sector radius around current location, in kilometers
    /**
     * A point list stays cached for 6 seconds before the database is queried again.
     */
    private static final long CACHE_TIME = 6 * 1000; // in milliseconds

    /**
     * Starts at 0, so the first call to findPointsInSector always reads from the database.
     */
    private long nextTimeToReadFromDb;
    private List<MyPoint> locationCache;

    /**
     * The cache ignores the location argument: a call within 6 seconds of the last read returns
     * points around the earlier location. Callers get the same list object until the next read.
     */
    public List<MyPoint> findPointsInSector(Context context, Location location) {

        if (System.currentTimeMillis() >= nextTimeToReadFromDb ||
                locationCache == null) {

            // readLocationsFromDb returns an empty list rather than null on failure or when no
            // database is available, and that empty list is also cached for 6 seconds.
            locationCache = readLocationsFromDb(context, location);

            nextTimeToReadFromDb = System.currentTimeMillis() + CACHE_TIME;
        }

        return locationCache;
    }

    /**
     * Returns the rows ordered by segment and meter value. Any SQLiteException is logged and
     * yields the points collected so far.
     */
    private List<MyPoint> readLocationsFromDb( Context context, Location location) {
        Cursor cursor = null;

        List<MyPoint> points = new ArrayList<>();


        try {
            String queryPoints = createQueryForNearbyPoints(location);

            // This local shadows the field. It is null while the database is downloading, not
            // downloaded, failed or missing.
            SQLiteDatabase db = getDb(context, false);
            if (db == null) {
                return points;
            }
            else {
                cursor = db.rawQuery(queryPoints, null);

                // On an empty result moveToFirst fails and isAfterLast is already true, so the
                // loop body never runs.
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    // Column indexes follow the SELECT order, where 0 is Longitude and 1 is
                    // Latitude, so latitude is passed first. For example, 59.9 becomes 59900000.
                    // MeterValue is truncated to an int, and columns 9 to 11 pass null when the
                    // row has no value.
                    MyPoint point = new MyPoint(
                            (int)(cursor.getDouble(1)*1E6),
                            (int)(cursor.getDouble(0)*1E6),    // Latitude and longitude scaled to microdegrees
                            cursor.getString(2),
                            (int) cursor.getFloat(3),
                            cursor.getString(4),
                            cursor.getInt(5),
                            cursor.getString(6),
                            cursor.getInt(7),
                            cursor.getInt(8),
                            cursor.isNull(9)?null:cursor.getInt(9),
                            cursor.isNull(10)?null:cursor.getInt(10),
                            cursor.isNull(11)?null:cursor.getInt(11)
                    );

                    points.add(point);  // Add the data to the return list

                    cursor.moveToNext();
                }
            }
        } catch (SQLiteException e) {
            // The local db ends with the try block, so this closes and clears the shared field,
            // and the next getDb call reopens the file.
            LogUtility.e(TAG, e);
            if (db != null) db.close();
            db=null;
        }
        finally {
            if (cursor != null) cursor.close();
        }

        return points;
    }

    /**
     * At latitude 60, cos is 0.5, so a longitude degree is about 55.29 km. The longitude offset is
     * 0.4 / 55.29 ≈ 0.00724 degrees and the latitude offset is 0.4 / 110.57 ≈ 0.00362 degrees.
     */
    private String createQueryForNearbyPoints(Location location) {

        // Get current location bounding box
        double oneLatitudeDegreeInKM = 110.572833;
        double oneLongitudeDegreeInKM = Math.cos(Math.toRadians(location.getLatitude())) * oneLatitudeDegreeInKM;

        double longitudeOffset = SECTOR_RADIUS_IN_KM / (oneLongitudeDegreeInKM);
        double latitudeOffset  = SECTOR_RADIUS_IN_KM / (oneLatitudeDegreeInKM);


        // The inner join on roadtypestoshow with shouldshow = 1 keeps only enabled category and
        // status pairs, so that table must exist. getDb creates it before this query runs.
        String queryPoints =
                "SELECT Locations.Longitude, Locations.Latitude, " +
                        "Locations.RoadSegmentId, Locations.MeterValue, " +
                        "RoadSegments.Kategori, RoadSegments.Nummer, RoadSegments.Fase, " +
                        "RoadSegments.StrekningNummer, RoadSegments.StrekningDelnummer, RoadSegments.StrekningMeter, " +
                        "RoadSegments.SideanleggDelnummer, RoadSegments.KryssDelnummer " +
                        "FROM Locations " +
                        "JOIN RoadSegments ON Locations.RoadSegmentId = RoadSegments.Id " +
                        "INNER JOIN roadtypestoshow ON RoadSegments.Kategori = roadtypestoshow.VNR_VEGKATEGORI AND RoadSegments.Fase = roadtypestoshow.VNR_VEGSTATUS " +
                        "WHERE Latitude > " + (location.getLatitude() - latitudeOffset) + " " +
                        "AND Latitude < " + (location.getLatitude() + latitudeOffset) + " " +
                        "AND Longitude > " + (location.getLongitude() - longitudeOffset) + " " +
                        "AND Longitude < " + (location.getLongitude() + longitudeOffset) + " " +
                        "AND roadtypestoshow.shouldshow = 1 " +
                        " ORDER BY RoadSegmentId, MeterValue";


        return queryPoints;
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static SqliteRoadDatabase getInstance() {
        LogUtility.d(TAG, "getInstance()");
        if(instance == null) {
            instance = new SqliteRoadDatabase();
        }
        return instance;
    }

    /**
     * Checks only that the file exists, not the download state that getDb checks.
     */
    public boolean checkDbExist(Context context){
        return new File(getDbFileName(context)).exists();
    }

    /**
     * Returns null for the three non-ready states or a missing file. Otherwise it returns the
     * field, which stays null if opening failed.
     */
    public SQLiteDatabase getDb(Context context, boolean forceRoadTypeTableUpdate) {

        try {
            // Reads the persistent preferences file, so this state is kept when Auth.logout clears
            // the runtime file.
            RunTimeConfig config = new RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_PERSIST);
            int requestedDatabase = config.getInt("roadMapDbV2Ready", 0);

            if (requestedDatabase == RoadDbUtility.DOWNLOADING_ROAD_DB) {
                LogUtility.w(TAG, "Database is downloading, returning null.");
                return null;
            }

            else if (requestedDatabase == RoadDbUtility.NOT_DOWNLOADED_ROAD_DB) {
                LogUtility.w(TAG, "Database is not downloaded, returning null");
                return null;
            }
            else if (requestedDatabase == RoadDbUtility.ERROR_DOWNLOADING_ROAD_DB) {
                LogUtility.w(TAG, "Last database download failed, returning null");
                return null;
            }

            else {
                if (!new File(getDbFileName(context)).exists()) {
                    LogUtility.e(TAG, "Road database is missing.");
                    return null;
                }
                // Flag 0 is OPEN_READWRITE, which the table rebuild below needs. Without the
                // create flag a missing file would throw, so existence is checked first.
                if (db == null) {
                    db = SQLiteDatabase.openDatabase(getDbFileName(context), null, 0);
                }

                // Dropping the table makes the next step rebuild it with every pair set to
                // shouldshow 1, resetting any pairs that had been turned off.
                if (forceRoadTypeTableUpdate) {
                    LogUtility.i(TAG, "forceRoadTypeTableUpdate is true, dropping road type table");
                    db.execSQL("DROP TABLE IF EXISTS roadtypestoshow");
                }

                if (!isRoadTypeTblExists(context)) {
                    LogUtility.i(TAG, "Road type table does not exist, recreating...");

                    // Grouping yields one row for each distinct Kategori and Fase pair.
                    String selectDistinctQuery = "select Kategori, Fase from RoadSegments group by Kategori, Fase";

                    try (Cursor cursor = db.rawQuery(selectDistinctQuery, null)) {

                        String createRoadTypeTable = "create table if not exists roadtypestoshow(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                                + "name text not null,"
                                + "VNR_VEGKATEGORI text not null,"
                                + "VNR_VEGSTATUS text not null,"
                                + "shouldshow integer not null);";

                        db.execSQL(createRoadTypeTable);

                        // Each pair becomes one enabled row. Its name joins both values, so A and
                        // B give AB. The ContentValues object is reused and cleared after each
                        // insert.
                        if (cursor.moveToFirst()) {
                            ContentValues values = new ContentValues();
                            do {
                                values.put("name", cursor.getString(0) + cursor.getString(1));
                                values.put("VNR_VEGKATEGORI", cursor.getString(0));
                                values.put("VNR_VEGSTATUS", cursor.getString(1));
                                values.put("shouldshow", 1);
                                db.insert("roadtypestoshow", null, values);
                                values.clear();
                            } while (cursor.moveToNext());
                        }
                    }
                }
            }
        } catch (SQLiteException|NullPointerException e) {
            LogUtility.e(TAG, e);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.road_database_corrupted), Toast.LENGTH_LONG).show();
            }
        }
        return db;
    }

    /**
     * The temp, main and backup files all sit in the same fzAppRoadDb folder under the app's
     * Documents directory.
     */
    public static String getDbTempFileName(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + DB_PATH_TEMP;
    }

    public static String getDbFileName(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + DB_PATH;
    }



    public static String getBackupDbFileName(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + BACKUP_DB_PATH;
    }

    /**
     * Runs a sqlite_master lookup for the table name, where any row means the table exists. The
     * early return applies only when the file is missing and no connection is open.
     */
    private boolean isRoadTypeTblExists(Context context) {
        if (!new File(getDbFileName(context)).exists() && db == null) {
            Toast.makeText(context, context.getResources().getString(R.string.road_database_corrupted), Toast.LENGTH_LONG).show();
            return false;
        }
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'roadtypestoshow'", null);
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Runs every statement in one transaction. If any statement throws, setTransactionSuccessful
     * is skipped, so endTransaction rolls all of them back and the exception reaches the caller.
     * Statements are split on ';', so a semicolon inside a string literal would split that
     * statement.
     */
    public long updateDB(Context context, String execSQL){
        LogUtility.i(TAG, "updateDB()");
        // Called only to open the connection into the field. The return value is not used, and the
        // field is checked next.
        getDb(context, false);
        if (db == null) {
            return 0;
        }
        // Row count before the batch, used to compute the change that is returned.
        long nrOfOldEntries = DatabaseUtils.queryNumEntries(db, "Locations");
        try {
            db.beginTransaction();

            if(execSQL != null && !execSQL.trim().isEmpty()) {
                // Java's split drops trailing empty pieces, so "A;B;" runs two statements.
                for (String sql : execSQL.trim().split(";")) {
                    db.execSQL(sql);
                }
            }
            db.setTransactionSuccessful();
        }
        catch (SQLiteException e) {
            LogUtility.e(TAG, e);
            throw e;
        }
        finally {
            db.endTransaction();
        }
        // Passing true drops and rebuilds roadtypestoshow after the statements run.
        getDb(context, true);
        long nrOfNewEntries = DatabaseUtils.queryNumEntries(db, "Locations");
        LogUtility.i(TAG, "updateDB >> execSQL ran ...");
        // Net change in Locations rows, e.g. 1000 before and 1200 after gives 200. It is negative
        // when rows were removed.
        return nrOfNewEntries - nrOfOldEntries;
    }
}
