/*
 * Exposes the signed-in user's data lookups from a Room DAO as LiveData and runs updates and
 * deletes on viewModelScope. It also builds an id-to-name map of functions from a separate SQLite
 * helper. The LiveData is created lazily on first access, so Auth is asked for the user id at that
 * moment rather than when the ViewModel is built.
 */
package no.qualebex.collectorpro.ui.map.lookups

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import no.qualebex.collectorpro.domain.model.fzappdb.room.FzAppDatabase
import no.qualebex.collectorpro.domain.model.fzappdb.room.dao.DataLookupDao
import no.qualebex.collectorpro.domain.model.fzappdb.room.enteties.DataLookup
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FunctionDao
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth

class LookupListViewModel(application: Application) : AndroidViewModel(application) {

    private val lookupDao: DataLookupDao =
        FzAppDatabase.getInstance(application.applicationContext).dataLookupDao()

    val lookupListLiveData: LiveData<List<DataLookup>> by lazy {
        lookupDao.getAllDataLookupsForUser(Auth(application.applicationContext).userId)
    }


    /**
     * Returns at once; the write runs in viewModelScope and is cancelled if the ViewModel is
     * cleared first.
     */
    fun updateLookup(dataLookup: DataLookup) {
        viewModelScope.launch {
            lookupDao.update(dataLookup)
        }
    }

    fun deleteLookup(dataLookup: DataLookup) {
        viewModelScope.launch {
            lookupDao.delete(dataLookup)
        }
    }

    /**
     * Runs synchronously on the caller's thread. Each row's _id becomes a key and its Name the
     * value, so a repeated id keeps the last name read. A null cursor gives an empty map.
     */
    fun getAllFunctionNamesForIdMap(context: Context): Map<Int, String> {
        val map = mutableMapOf<Int, String>()
        val db = DatabaseHelper.getInstance(context)
        val c = FunctionDao.getAllFunctionNamesForId(
            db.myWritableDatabase,
            TAG
        )
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    map[c.getInt(c.getColumnIndexOrThrow("_id"))] =
                        c.getString(c.getColumnIndexOrThrow("Name"))
                } while (c.moveToNext())
            }
            c.close()
        }
        return map
    }

    companion object {
        private const val TAG = "LookupListViewModel"
    }

}
