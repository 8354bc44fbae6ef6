/*
 * Keeps one SQLite table in step with JSON change lists, using reflection over a subclass's Holder
 * class and its nested RowDataEntity class. The constructor opens the shared writable database and
 * reads the @Table name and the @Column fields into columnList. bindGson must run next: it stores
 * the Gson target type, rebuilds the table if its columns do not match, and compiles the reused
 * insert statement. dataBaseSync then applies each Holder's Qtype as insert, replace, delete or
 * truncate inside one transaction.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.qualebex.collectorpro.domain.logging.LogUtility;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.ModelUtility;

@SuppressWarnings("unchecked")
public class BaseModel {

    private static final String TAG = "BaseModel";
    private Class holderClass;
    private Type gsonHolderType;
    private String tableName;
    private Gson gson = new Gson();

    /**
     * Maps each column name to its SQLite type (TEXT, INTEGER, REAL, LIST or empty). It is filled
     * once by fetchAnnotations and shared by table creation, the structure check and insert
     * binding.
     */
    private HashMap<String, String> columnList = new HashMap<>();
    private SQLiteDatabase sqLiteDatabase;
    /**
     * Compiled once by bindGson and reused for every inserted row.
     */
    private SQLiteStatement insertStatement;

    public <T> BaseModel(Context context, Class<T> holderClass) {
        this.holderClass = holderClass;
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        sqLiteDatabase = mDbHelper.getMyWritableDatabase();
        fetchAnnotations();
    }

    /**
     * A table that is missing or lacks an annotated column is dropped and recreated, so its rows
     * are lost.
     */
    public void bindGson(Type gsonHolderType) {
        this.gsonHolderType = gsonHolderType;
        boolean tableExist = checkTableStructure();

        if (!tableExist) {
            createTable(createTableQuery(tableName, columnList));

        }


        compileInsert();
    }


    protected String createInsert(String tableName, HashMap<String, String> holderList) {
        return ModelUtility.createInsert(tableName, holderList);
    }

    protected String createTableQuery(String tableName, HashMap<String, String> holderList) {
        return ModelUtility.createTableQuery(tableName, holderList);
    }

    protected void fetchAnnotations() {
        try {
            // The Holder class ...CategoryModel$Holder resolves to
            // ...CategoryModel$Holder$RowDataEntity. If that class is not found, the error is only
            // logged, which leaves tableName null and columnList empty.
            Class<?> tableClass = Class.forName(holderClass.getName() + "$RowDataEntity");
            Table table = tableClass.getAnnotation(Table.class);
            tableName = table.value();
            for (Field field : tableClass.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    String columnType = "";
                    // Only String, int, boolean, double, float and List fields get a type. Any
                    // other type, including boxed Integer, keeps an empty type and is never bound
                    // on insert.
                    if (field.getType().isAssignableFrom(String.class))
                        columnType = "TEXT";
                    else if (field.getType().isAssignableFrom(int.class) || field.getType().isAssignableFrom(boolean.class))
                        columnType = "INTEGER";
                    else if (field.getType().isAssignableFrom(double.class) ||
                            field.getType().isAssignableFrom(float.class))
                        columnType = "REAL";
                    else if (field.getType().isAssignableFrom(List.class))
                        columnType = "LIST";

                    columnList.put(field.getName(), columnType);
                }
            }
        } catch (ClassNotFoundException e) {
            LogUtility.e(TAG, e);
        }
    }

    protected void compileInsert() {
        insertStatement = sqLiteDatabase.compileStatement(createInsert(tableName, columnList));
    }

    public void dataBaseSync(String tableSjson) {

        // Gson gives null for a null or empty string; that case is logged and the sync is skipped.
        Collection holders = gson.fromJson(tableSjson, gsonHolderType);

        if (holders == null) {
            LogUtility.i(TAG, "dataBaseSync >> Table data is null.");
            return;
        }
        //open transaction
        sqLiteDatabase.beginTransaction();
        try {

        // A reflection failure is rethrown, so setTransactionSuccessful is skipped and
        // endTransaction rolls back every change made in this call.
        for (Object holderItem : holders) {
            try {
                Method getRowDataMethod = holderClass.getMethod("getRowData");
                Object rowDataEntity = getRowDataMethod.invoke(holderItem);

                Method getQTypeMethod = holderClass.getMethod("getQtype");
                int dType = (int) getQTypeMethod.invoke(holderItem);
                // Items run in list order: 1 inserts, 2 replaces, 3 deletes by _id and 4 empties
                // the table, while any other code is ignored. A 4 followed by 1s therefore reloads
                // the table.
                switch (dType) {
                    case 1://This is new row record

                        insertRow(rowDataEntity);
                        break;
                    case 2://this is update

                        updateRow(rowDataEntity);
                        break;
                    case 3://this is delete

                        deleteRow(rowDataEntity);
                        break;
                    case 4: //for truncate table

                        truncate();
                        break;
                }

            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                e.printStackTrace();
                throw new IllegalStateException(e);
            }
        }
        sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }


    /**
     * Binds columns from position 1 in columnList's iteration order, so the compiled insert's
     * placeholders must follow that same order. Each value comes from the getter named "get" plus
     * the column name, e.g. column Name uses getName. A null value binds nothing and goes in as
     * NULL because bindings were cleared, but bind still advances so later columns keep their
     * positions. LIST values are stored as Gson JSON text.
     */
    private long insertRow(Object rowDataEntity) {
        Iterator it = columnList.entrySet().iterator();
        int bind = 1;
        insertStatement.clearBindings();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();

            try {
                Method getRowDataAttributeMethod = rowDataEntity.getClass().getMethod("get" + pair.getKey());
                Object rowDataAttributeValue = getRowDataAttributeMethod.invoke(rowDataEntity);

                if (pair.getValue().equals("TEXT") && rowDataAttributeValue != null)
                    insertStatement.bindString(bind, rowDataAttributeValue.toString());
                else if (pair.getValue().equals("INTEGER") && rowDataAttributeValue != null)
                    insertStatement.bindLong(bind, rowDataAttributeValue instanceof Boolean
                            ? ((Boolean) rowDataAttributeValue ? 1 : 0)
                            : ((Number) rowDataAttributeValue).longValue());
                else if (pair.getValue().equals("REAL") && rowDataAttributeValue != null)
                    insertStatement.bindDouble(bind, ((Number) rowDataAttributeValue).doubleValue());
                else if (pair.getValue().equals("LIST") && rowDataAttributeValue != null)
                    insertStatement.bindString(bind, gson.toJson(rowDataAttributeValue));

                bind++;


            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                e.printStackTrace();
                throw new IllegalStateException(e);
            }
        }

        return insertStatement.executeInsert();
    }

    /**
     * Deletes by _id and then inserts the whole entity, so every column is rewritten; a row that
     * was absent before is simply inserted.
     */
    private long updateRow(Object rowDataEntity) {
        deleteRow(rowDataEntity);
        return insertRow(rowDataEntity);
    }

    /**
     * Matches rows on the get_id value as text, e.g. 42 becomes "42", and returns how many rows
     * were removed.
     */
    private int deleteRow(Object rowDataEntity) {

        String idValue=null;


        try {
            Method method = rowDataEntity.getClass().getMethod("get_id");
            idValue = method.invoke(rowDataEntity).toString();

        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }

        return sqLiteDatabase.delete(tableName, "_id=?", new String[]{idValue});
    }

    private int truncate() {
        return sqLiteDatabase.delete(tableName, null, null);
    }

    /**
     * Dropping first lets a changed column set be recreated under the same name.
     */
    protected void createTable(String createSqlQuery) {

        //DROPPING THE TABLE
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + tableName);

        //RECREATING THE TABLE
        sqLiteDatabase.execSQL(createSqlQuery);
    }

    /**
     * method to check that the table exists and has a column for every annotated field of the class
     *
     * @return boolean
     */
    protected boolean checkTableStructure() {
        boolean flag = true;
        Cursor dbCursor = null;
        try {

            //CHECKING IF THE TABLE EXISTS
            boolean isTableExist = isTableExists(tableName);
            if (!isTableExist)
                return false;

            //FETCHING THE TABLE
            dbCursor = sqLiteDatabase.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);

            Iterator it = columnList.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();

                if (dbCursor.getColumnIndex((String) pair.getKey()) == -1) {
                    LogUtility.e(TAG, "checkTableStructure >> Failed on table=" + tableName + " column=" + pair.getKey());
                    return false;
                }
            }


        } catch (Exception exception) {
            // Any query error counts as a mismatch, so bindGson rebuilds the table.
            LogUtility.e(TAG, exception);
            flag = false;
        } finally {
            if (dbCursor != null) dbCursor.close();
        }

        return flag;
    }

    private boolean isTableExists(String tableName) {
        //CHECKING IF THE TABLE EXISTS
        try (Cursor cursor = sqLiteDatabase.rawQuery(
                "SELECT * FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{tableName})) {
            // Any matching sqlite_master row means the table exists.
            if (cursor.moveToFirst()) {
                return true;
            }
        }
        return false;
    }

}
