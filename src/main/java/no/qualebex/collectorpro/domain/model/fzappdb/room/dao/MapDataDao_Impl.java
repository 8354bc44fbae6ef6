/*
 * Stores MapData rows in the mapdata table of a RoomDatabase and reads them back, implementing
 * MapDataDao. The constructor builds one insert adapter and one shared delete statement, and both
 * are reused on every call. Each public method wraps its database work in a Callable and passes it
 * to CoroutinesRoom.execute, which delivers the result through the given Continuation. Writes run
 * inside a transaction. Reads turn each cursor row into a MapData by looking up columns by name,
 * and a NULL text column or a NULL _id becomes null on the object.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.room.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import no.qualebex.collectorpro.domain.model.fzappdb.room.enteties.MapData;

@SuppressWarnings("unchecked")
public final class MapDataDao_Impl implements MapDataDao {
  /**
   * The database that every statement, query and transaction in this class runs against.
   */
  private final RoomDatabase db;

  /**
   * Turns a MapData into one row of the INSERT below. It is built once so that its compiled
   * statement can be reused across inserts.
   */
  private final EntityInsertionAdapter<MapData> __insertionAdapterOfMapData;

  /**
   * A single compiled DELETE that is shared between calls. Each use must be bracketed by acquire
   * and release, as deleteAll does.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public MapDataDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfMapData = new EntityInsertionAdapter<MapData>(__db) {
      @Override
      protected String createQuery() {
        // The column order here fixes the bind positions 1 to 15 used in bind(). Reordering
        // columns means renumbering every bind call. OR REPLACE makes a row that breaks a key or
        // unique constraint overwrite the existing row instead of making the insert throw.
        return "INSERT OR REPLACE INTO `mapdata` (`dataid`,`guid`,`lookupid`,`companyid`,`username`,`savedate`,`funcid`,`functype`,`lat`,`lon`,`mapinfo`,`status`,`fromsearch`,`ownreg`,`_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, MapData value) {
        // Primitive int fields are always bound as longs, and the doubles lat and lon as doubles.
        // Only the String fields and the Integer id can be null, so only they need a NULL branch.
        stmt.bindLong(1, value.getDataId());
        // If guid is null, position 2 gets an SQL NULL, because a null cannot be passed to
        // bindString. The same pattern covers username at 5, savedate at 6 and mapinfo at 11.
        if (value.getGuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getGuid());
        }
        stmt.bindLong(3, value.getLookupId());
        stmt.bindLong(4, value.getCompanyId());
        if (value.getUsername() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUsername());
        }
        if (value.getSaveDate() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSaveDate());
        }
        stmt.bindLong(7, value.getFuncId());
        stmt.bindLong(8, value.getFuncType());
        stmt.bindDouble(9, value.getLat());
        stmt.bindDouble(10, value.getLon());
        if (value.getMapInfo() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getMapInfo());
        }
        stmt.bindLong(12, value.getStatus());
        stmt.bindLong(13, value.getFromSearch());
        stmt.bindLong(14, value.getOwnReg());
        // The id is a nullable Integer and is bound last, at position 15, to match `_id` at the
        // end of the column list.
        if (value.getId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Having no WHERE clause, this removes every row in mapdata.
        final String _query = "DELETE FROM mapdata";
        return _query;
      }
    };
  }

  @Override
  public Object insertMultiple(final List<MapData> mapData,
      Continuation<? super Unit> $completion) {
    // Passing true tells Room this work runs in a transaction. The whole list is written in one
    // transaction, so either all rows are stored or none are.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // If any single insert throws, control jumps to endTransaction before
          // setTransactionSuccessful has run, and the rows already inserted in this call are
          // rolled back. An empty list inserts nothing and commits an empty transaction.
          __insertionAdapterOfMapData.insert(mapData);
          // Marks the transaction for commit. It must come after the inserts and before
          // endTransaction, or endTransaction rolls everything back.
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAll(Continuation<? super Unit> $completion) {
    // Runs the delete as a write transaction through the same coroutine path as insertMultiple.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Takes the shared DELETE statement. The outer finally returns it even if the delete or
        // the transaction throws, so later calls can use it again.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          db.beginTransaction();
          try {
            // Runs the DELETE. The count of removed rows it returns is not used.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getMapDataForLookups(Continuation<? super List<MapData>> $completion) {
    // The WHERE condition works as the join condition. Only mapdata rows whose lookupid equals
    // some datalookup _id are returned, and a mapdata row whose lookupid matches no datalookup row
    // is left out.
    final String _sql = "SELECT * FROM mapdata mapdata INNER JOIN datalookup datalookup WHERE mapdata.lookupid = datalookup._id";
    // The query has no parameters, so zero arguments are reserved.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Lets cancelling the calling coroutine abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<MapData>>() {
      @Override
      public List<MapData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before the loop. If a column is missing
          // from the result, getColumnIndexOrThrow throws.
          final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "dataid");
          final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
          final int _cursorIndexOfLookupId = CursorUtil.getColumnIndexOrThrow(_cursor, "lookupid");
          final int _cursorIndexOfCompanyId = CursorUtil.getColumnIndexOrThrow(_cursor, "companyid");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfSaveDate = CursorUtil.getColumnIndexOrThrow(_cursor, "savedate");
          final int _cursorIndexOfFuncId = CursorUtil.getColumnIndexOrThrow(_cursor, "funcid");
          final int _cursorIndexOfFuncType = CursorUtil.getColumnIndexOrThrow(_cursor, "functype");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "lon");
          final int _cursorIndexOfMapInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "mapinfo");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfFromSearch = CursorUtil.getColumnIndexOrThrow(_cursor, "fromsearch");
          final int _cursorIndexOfOwnReg = CursorUtil.getColumnIndexOrThrow(_cursor, "ownreg");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          // The list is sized to the row count. No matching rows gives an empty list, never null.
          final List<MapData> _result = new ArrayList<MapData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final int _tmpDataId;
            _tmpDataId = _cursor.getInt(_cursorIndexOfDataId);
            final String _tmpGuid;
            if (_cursor.isNull(_cursorIndexOfGuid)) {
              _tmpGuid = null;
            } else {
              _tmpGuid = _cursor.getString(_cursorIndexOfGuid);
            }
            final int _tmpLookupId;
            _tmpLookupId = _cursor.getInt(_cursorIndexOfLookupId);
            final int _tmpCompanyId;
            _tmpCompanyId = _cursor.getInt(_cursorIndexOfCompanyId);
            final String _tmpUsername;
            if (_cursor.isNull(_cursorIndexOfUsername)) {
              _tmpUsername = null;
            } else {
              _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            }
            final String _tmpSaveDate;
            if (_cursor.isNull(_cursorIndexOfSaveDate)) {
              _tmpSaveDate = null;
            } else {
              _tmpSaveDate = _cursor.getString(_cursorIndexOfSaveDate);
            }
            final int _tmpFuncId;
            _tmpFuncId = _cursor.getInt(_cursorIndexOfFuncId);
            final int _tmpFuncType;
            _tmpFuncType = _cursor.getInt(_cursorIndexOfFuncType);
            final double _tmpLat;
            _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            final double _tmpLon;
            _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
            final String _tmpMapInfo;
            if (_cursor.isNull(_cursorIndexOfMapInfo)) {
              _tmpMapInfo = null;
            } else {
              _tmpMapInfo = _cursor.getString(_cursorIndexOfMapInfo);
            }
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final int _tmpFromSearch;
            _tmpFromSearch = _cursor.getInt(_cursorIndexOfFromSearch);
            final int _tmpOwnReg;
            _tmpOwnReg = _cursor.getInt(_cursorIndexOfOwnReg);
            // The constructor takes the fourteen data columns but not the id. The id is filled in
            // afterwards through setId.
            final MapData _item = new MapData(_tmpDataId,_tmpGuid,_tmpLookupId,_tmpCompanyId,_tmpUsername,_tmpSaveDate,_tmpFuncId,_tmpFuncType,_tmpLat,_tmpLon,_tmpMapInfo,_tmpStatus,_tmpFromSearch,_tmpOwnReg);
            final Integer _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            // A NULL _id leaves the item's id as null rather than 0, because the column is read
            // into an Integer.
            _item.setId(_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed and the query object released in finally, on success and on
          // exception alike.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getMapDataForGuid(final String guid, Continuation<? super MapData> $completion) {
    // LIMIT 1 means that if several rows share a guid, only the first one the database yields is
    // mapped.
    final String _sql = "SELECT * FROM mapdata WHERE guid = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null guid is bound as SQL NULL. Because `guid = NULL` is never true in SQL, a null
    // argument finds no row and the method returns null, even for rows whose guid is NULL.
    if (guid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, guid);
    }
    // Same cancellation hookup as in getMapDataForLookups.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<MapData>() {
      @Override
      public MapData call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "dataid");
          final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
          final int _cursorIndexOfLookupId = CursorUtil.getColumnIndexOrThrow(_cursor, "lookupid");
          final int _cursorIndexOfCompanyId = CursorUtil.getColumnIndexOrThrow(_cursor, "companyid");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfSaveDate = CursorUtil.getColumnIndexOrThrow(_cursor, "savedate");
          final int _cursorIndexOfFuncId = CursorUtil.getColumnIndexOrThrow(_cursor, "funcid");
          final int _cursorIndexOfFuncType = CursorUtil.getColumnIndexOrThrow(_cursor, "functype");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "lon");
          final int _cursorIndexOfMapInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "mapinfo");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfFromSearch = CursorUtil.getColumnIndexOrThrow(_cursor, "fromsearch");
          final int _cursorIndexOfOwnReg = CursorUtil.getColumnIndexOrThrow(_cursor, "ownreg");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final MapData _result;
          // moveToFirst returns false on an empty result. The else branch then makes the
          // coroutine's result null, so callers must handle a missing row.
          if(_cursor.moveToFirst()) {
            final int _tmpDataId;
            _tmpDataId = _cursor.getInt(_cursorIndexOfDataId);
            final String _tmpGuid;
            if (_cursor.isNull(_cursorIndexOfGuid)) {
              _tmpGuid = null;
            } else {
              _tmpGuid = _cursor.getString(_cursorIndexOfGuid);
            }
            final int _tmpLookupId;
            _tmpLookupId = _cursor.getInt(_cursorIndexOfLookupId);
            final int _tmpCompanyId;
            _tmpCompanyId = _cursor.getInt(_cursorIndexOfCompanyId);
            final String _tmpUsername;
            if (_cursor.isNull(_cursorIndexOfUsername)) {
              _tmpUsername = null;
            } else {
              _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            }
            final String _tmpSaveDate;
            if (_cursor.isNull(_cursorIndexOfSaveDate)) {
              _tmpSaveDate = null;
            } else {
              _tmpSaveDate = _cursor.getString(_cursorIndexOfSaveDate);
            }
            final int _tmpFuncId;
            _tmpFuncId = _cursor.getInt(_cursorIndexOfFuncId);
            final int _tmpFuncType;
            _tmpFuncType = _cursor.getInt(_cursorIndexOfFuncType);
            final double _tmpLat;
            _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            final double _tmpLon;
            _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
            final String _tmpMapInfo;
            if (_cursor.isNull(_cursorIndexOfMapInfo)) {
              _tmpMapInfo = null;
            } else {
              _tmpMapInfo = _cursor.getString(_cursorIndexOfMapInfo);
            }
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final int _tmpFromSearch;
            _tmpFromSearch = _cursor.getInt(_cursorIndexOfFromSearch);
            final int _tmpOwnReg;
            _tmpOwnReg = _cursor.getInt(_cursorIndexOfOwnReg);
            _result = new MapData(_tmpDataId,_tmpGuid,_tmpLookupId,_tmpCompanyId,_tmpUsername,_tmpSaveDate,_tmpFuncId,_tmpFuncType,_tmpLat,_tmpLon,_tmpMapInfo,_tmpStatus,_tmpFromSearch,_tmpOwnReg);
            final Integer _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            // As in the list query, the id is set after construction, from an Integer that may be
            // null.
            _result.setId(_tmpId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns an empty list because every column maps to a plain int, double or String, so no type
   * converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
