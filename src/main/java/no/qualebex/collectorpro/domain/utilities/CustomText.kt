/*
 * Resolves display text by looking up a key through MobileCustomTextDao in the app's writable
 * database, falling back to the key itself or to an Android string resource.
 */
package no.qualebex.collectorpro.domain.utilities

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.MobileCustomTextDao

class CustomText(ctx: Context) {
    private val db: SQLiteDatabase = DatabaseHelper.getInstance(ctx).myWritableDatabase

    /**
     * Only a null lookup falls back to the key; an empty stored text is returned as is.
     */
    fun getText(string: String) = MobileCustomTextDao.getTextFromDb(string, db, TAG) ?: string

    /**
     * Unlike the overload above, an empty stored text also triggers the fallback, here to the
     * resource translatedStringId.
     */
    fun getText(string: String?, context: Context, translatedStringId: Int): String {
        var result = MobileCustomTextDao.getTextFromDb(string!!, db, TAG)

        if (result.isNullOrEmpty()) {
            result = context.resources.getString(translatedStringId)
        }

        return result!!
    }

    companion object {
        private const val TAG = "CustomText"
    }
}
