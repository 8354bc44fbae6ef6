/*
 * Builds a plain-text report for one registration and shows it in a padded TextView inside a
 * ScrollView. buildReport reads every function-data row for the guid and turns each item of the
 * row's Data JSON array into a "title: value" line. Rows are separated by a blank line.
 */
package no.qualebex.collectorpro.ui.datafields.subactivities.report

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FunctionDao

/**
 * Report of a Report field (type 31): lists the values saved for the registration "guid", each
 * form row as "title: value" lines. Extras: type (31), guid, dataFieldId.
 */
class ViewReportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val spacing = resources.getDimensionPixelSize(R.dimen.medium_spacing)
        val reportText = TextView(this).apply { setPadding(spacing, spacing, spacing, spacing) }
        setContentView(ScrollView(this).apply { addView(reportText) })
        reportText.text = buildReport(intent.extras?.getString("guid"))
    }

    private fun buildReport(guid: String?): String {
        val db = DatabaseHelper.getInstance(this).myWritableDatabase
        val report = StringBuilder()
        FunctionDao.getFunctionData(db, TAG, guid)?.use { rows ->
            while (rows.moveToNext()) {
                // A null Data column is read as an empty array, so the row adds only its
                // separator.
                val data = JSONArray(rows.getString(rows.getColumnIndexOrThrow(FunctionDao.DB_FUNCTIONDATA_DATA)) ?: "[]")
                for (i in 0 until data.length()) {
                    val item = data.getJSONObject(i)
                    // Looks up the title by field id; an item whose field has no row is skipped by
                    // continue, and a missing Value prints as an empty string.
                    val title = DataFieldDao.getField(item.optInt("DataFieldId"), db, TAG)?.use {
                        if (it.moveToFirst()) it.getString(it.getColumnIndexOrThrow("Title")) else null
                    } ?: continue
                    report.append(title).append(": ").append(item.optString("Value")).append('\n')
                }
                report.append('\n')
            }
        }
        // trim drops the trailing blank line; with no rows or no matched items the report is blank
        // and no_data is shown.
        return if (report.isBlank()) getString(R.string.no_data) else report.toString().trim()
    }

    companion object {
        private const val TAG = "ViewReportActivity"
    }
}
