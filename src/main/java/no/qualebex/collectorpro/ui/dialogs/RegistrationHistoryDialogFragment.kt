/*
 * Shows a dialog listing saved registrations for one form, each row previewing the start, stop,
 * pause and worked time read from the row's JSON "Data" column. onCreateView reads formId from the
 * nested extras bundle and opens the readable database. onResume then queries rows for that formId
 * and installs a fresh cursor adapter, closing the previous cursor only after the new one is
 * attached. Tapping a row copies the caller's extras, adds editHistory=true and the row's Guid,
 * and starts RegistrationActivity. onDestroyView closes whatever cursor the adapter still holds.
 */
package no.qualebex.collectorpro.ui.dialogs

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.CursorAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FunctionDao
import no.qualebex.collectorpro.domain.utilities.TimeUtility
import no.qualebex.collectorpro.ui.registration.RegistrationActivity

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import no.qualebex.collectorpro.Config

class RegistrationHistoryDialogFragment : DialogFragment() {

    /**
     * TAG is also passed to FunctionDao with each query. Callers must put a Bundle under
     * ARGUMENT_EXTRAS_BUNDLE, or onCreateView throws on the !! unwrap.
     */
    companion object {
        const val TAG = "RegistrationHistoryDialogFragment"
        const val ARGUMENT_EXTRAS_BUNDLE = "ARGUMENT_EXTRAS_BUNDLE"
    }
    /**
     * Set in onCreateView and reused by every onResume query, so it must be opened before the
     * first resume.
     */
    private lateinit var db : SQLiteDatabase
    private lateinit var listView : ListView
    private lateinit var mCursorAdapter: RepeatFormEditListCursorAdapter
    /**
     * Stays 0 until onCreateView runs; Bundle.getInt also yields 0 when the extras lack "formId".
     */
    private var formId = 0

    /**
     * Binds each cursor row to a list item whose single TextView shows a multi-line preview. The
     * cursor must expose a "Data" column, or getColumnIndexOrThrow throws IllegalArgumentException
     * during binding.
     */
    class RepeatFormEditListCursorAdapter(context: Context, cursor: Cursor?, flags: Int)
        : CursorAdapter(context, cursor, flags) {
        private val cursorInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun bindView(view: View, context: Context, cursor: Cursor) {
            val json = cursor.getString(cursor.getColumnIndexOrThrow("Data"))
            val text = view.findViewById<TextView>(R.id.txtPreview)
            text.text = makeDataPreview(json)
        }

        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View
                = cursorInflater.inflate(R.layout.cveiw_reg_history_list_item, parent, false)


        // Builds a start/stop/pause/time summary from the saved field data
        private fun makeDataPreview(json:String): String{
            // Text accumulates across all matching fields with no separator between them. A
            // JSONException anywhere stops parsing and returns what was built so far, so an empty
            // or non-array string yields "".
            var data = ""
            try {
                val jsonArray = JSONArray(json)
                val len = jsonArray.length()
                // pauseTime is in minutes and totalTime in seconds. Both are reset for each
                // object-form field, so one field's pauses do not carry into the next.
                var pauseTime = 0
                var totalTime = 0
                for (j in 0 until len) {

                    val jsonObj = jsonArray.getJSONObject(j)
                    // Only fields whose DataFieldTypeId is 26 are summarised. A field missing that
                    // key throws JSONException and ends the whole preview.
                    if (jsonObj.getInt("DataFieldTypeId") == 26) {
                        val value = jsonObj.getString("Value")
                        // A value that splits into at least three parts is read as a joined
                        // record, with part 1 as start and part 2 as stop. A shorter value is
                        // parsed as a JSON object instead.
                        val cInOutStart = value.split(Config.VALUE_SEPARATOR)
                        if (cInOutStart.size >= 3) {

                            data += "Start\t: " + TimeUtility.isoToDateConvertor(
                                cInOutStart[1],
                                Config.DATETIME_FORMAT_WITHOUT_SEC
                            )
                            if (cInOutStart.size >= 3) {
                                data += "\nStop\t: " + TimeUtility.isoToDateConvertor(
                                    cInOutStart[2],
                                    Config.DATETIME_FORMAT_WITHOUT_SEC
                                )
                                // Seconds between start and stop in ISO format; this branch shows
                                // the raw span with no pause deduction.
                                val totalSec = TimeUtility.getTimeDiff(
                                    cInOutStart[1],
                                    cInOutStart[2],
                                    Config.DATETIME_FORMAT_ISO,
                                    "s",
                                    -1
                                )
                                data += "\nTime\t: " + TimeUtility.formatSecondsToDays(totalSec)
                            }
                        } else {
                            // Object form: "P" holds the pause list, and "CIN" and "COUT" hold the
                            // bounds. getJSONArray throws if "P" is absent.
                            val jsonObj1 = JSONObject(value)
                            pauseTime = 0
                            totalTime = 0
                            val ptArray = jsonObj1.getJSONArray("P")
                            val len1 = ptArray.length()

                            for (i in 0 until len1) {

                                // get object of an item in an array
                                val obj = ptArray.getJSONObject(i)
                                // Each pause counts in minutes. An explicit "PT" wins; otherwise
                                // the PST–PET difference in minutes is used; otherwise 0. Example:
                                // pauses {PT:"15"} and a 30-minute PST/PET pair give pauseTime 45.
                                val pause = if (obj.optString("PT") != "") obj.getString("PT")
                                    .toInt() else {
                                    if (obj.optString("PST") != "" && obj.optString("PET") != "")
                                        TimeUtility.getTimeDiff(
                                            obj.getString("PST"), obj.getString("PET"), Config.DATETIME_FORMAT_ISO, "m", -1
                                        ).toInt() else 0
                                }
                                pauseTime += pause
                            }
                            // If either bound is missing, totalTime stays 0. The getString calls
                            // below still need "CIN" and throw JSONException without it; Stop and
                            // Time are shown only when "COUT" is present.
                            if (jsonObj1.optString("CIN") != "" && jsonObj1.optString("COUT") != ""){
                                    val inTime = jsonObj1.getString("CIN")
                                    val oTime = jsonObj1.getString("COUT")
                                    totalTime = TimeUtility.getTimeDiff(
                                        inTime,
                                        oTime,
                                        Config.DATETIME_FORMAT_ISO,
                                        "s",
                                        -1
                                    ).toInt()
                            }

                            LogUtility.i(
                                TAG,
                                "PT array------" + TimeUtility.isoToDateConvertor(
                                    jsonObj1.getString("CIN"),
                                    Config.DATETIME_FORMAT_WITHOUT_SEC
                                ) + "------"
                            )
                            data += "Start\t: " + TimeUtility.isoToDateConvertor(
                                jsonObj1.getString("CIN"),
                                Config.DATETIME_FORMAT_WITHOUT_SEC
                            )
                            if (jsonObj1.optString("COUT") != "") {
                                data += "\nStop\t: " + TimeUtility.isoToDateConvertor(
                                    jsonObj1.getString("COUT"),
                                    Config.DATETIME_FORMAT_WITHOUT_SEC
                                )
                            }
                            // Pause minutes become seconds for formatting, for example 45 min →
                            // 2700 s.
                            data += "\nPause\t: " + TimeUtility.formatSecondsToDays(
                                pauseTime * 60L,
                                4
                            )
                            if (jsonObj1.optString("COUT") != "") {
                                // Worked time is the CIN–COUT span minus pauses. An 8 h span
                                // (28800 s) with 45 min of pauses gives 28800 − 2700 = 26100 s.
                                data += "\nTime\t: " + TimeUtility.formatSecondsToDays(
                                    totalTime.toLong() - pauseTime * 60,
                                    4
                                )
                            }
                        }

                    }
                }
            } catch (e: JSONException) {
                // Swallowed so a malformed row still renders, showing only the text built before
                // the failure.
                e.printStackTrace()
            }
            return data
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Window.requestFeature must run before the dialog's content is set, which is why it is
        // called here before inflation.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        if (activity != null) {
            dialog?.window?.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.shape_rounded_corners_solid_grey))
        }
        val arguments = requireArguments()
        val extras = arguments.getBundle(ARGUMENT_EXTRAS_BUNDLE)
        formId = extras!!.getInt("formId")
        // A copy is taken so the caller's extras stay unchanged. The click handler writes
        // editHistory and guid into this same copy, overwriting them on each tap.
        val baseBundle = Bundle()
        baseBundle.putAll(extras)
        val root = inflater.inflate(R.layout.dialog_fragment_worepeatformeditlist, container, false)
        db = DatabaseHelper.getInstance(requireContext()).readableDatabase
        root.findViewById<Button>(R.id.btnCancel).setOnClickListener { dismiss() }
        listView = root.findViewById(R.id.listView)
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val model = mCursorAdapter.getItem(position) as Cursor
            val intent = Intent(requireContext(), RegistrationActivity::class.java)
            baseBundle.putBoolean("editHistory", true)
            baseBundle.putString(
                "guid",
                model.getString(model.getColumnIndexOrThrow("Guid"))
            )
            intent.putExtras(baseBundle)
            startActivity(intent)
        }
        val layoutSubmitButtons = root.findViewById<LinearLayout>(R.id.submit_buttons)
        // The layout's submit buttons are hidden, because this dialog only lists entries and opens
        // them.
        layoutSubmitButtons.visibility = View.GONE
        return root
    }

    override fun onResume(){
        super.onResume()
        // The old cursor is captured before the adapter is replaced so the list never points at a
        // closed cursor. Each resume re-queries, so rows saved since the last query appear.
        val oldCursor = if (::mCursorAdapter.isInitialized) mCursorAdapter.cursor else null
        val cursor = FunctionDao.getAllWorkOrderFunctionDataForFormIdBySaveTime(db, TAG, formId)
        mCursorAdapter = RepeatFormEditListCursorAdapter(requireContext(), cursor, 0)
        listView.adapter = mCursorAdapter
        oldCursor?.close()
    }

    override fun onDestroyView() {
        // The isInitialized check covers a view destroyed before any onResume created the adapter.
        if (::mCursorAdapter.isInitialized) mCursorAdapter.cursor?.close()
        super.onDestroyView()
    }
}
