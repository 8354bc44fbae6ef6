/*
 * Implements a time log data field whose whole state is one JSON string kept in the inherited
 * value: user id (USR), status (S), check-in time (CIN), check-out time (COUT) and a pause array
 * (P) of start/end pairs (PST/PET). Every getter and setter parses that string again, changes one
 * key and writes it back, so value is the single source of truth and the buttons and the pause
 * list only mirror it. The start, stop and pause buttons stamp the current time. The time buttons
 * open DateTimeSelectorDialogFragment tagged with a selection type, and setValue handles a chosen
 * time by that same type. setVisibleUI maps the status to the buttons that show, and the
 * RecyclerView lists the duration of each completed pause.
 */
package no.qualebex.collectorpro.ui.datafields.fields

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.databinding.RecyclerviewTimelogPauseItemBinding
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldAttributeDao
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.utilities.TimeUtility
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.ui.datafields.FieldSettings
import no.qualebex.collectorpro.ui.dialogs.DateTimeSelectorDialogFragment
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import no.qualebex.collectorpro.Config


class TimeLog : Field {

    /**
     * Supplies the user id written into USR, so it is created before makeValueJson runs.
     */
    private val auth              : Auth
    private val timeLogLayout     : LinearLayout
    private val title             : String
    private val startTime         : Button
    private val endTime           : Button
    private val startBtn          : Button
    private val stopBtn           : Button
    private val pauseBtn          : Button
    private val pauseFromBtn      : Button
    private val pauseToBtn        : Button
    private val pauseTimeRecyclerView : RecyclerView
    /**
     * The adapter reads this same list instance, so every change here must be followed by
     * notifyDataSetChanged; it holds one row per pause that has both ends set, in array order.
     */
    private val pauseTimeArrayList   : ArrayList<PauseTimeItem>
    private val pauseTimeAdapter  : TimeLogPauseListAdapter
    /**
     * Set only by attribute 34 with value 1; while false, this code never makes the pause button
     * or the pause layout visible.
     */
    private var hasPauseTime      : Boolean = false
    private val pauseTimeLayout   : LinearLayout

    companion object {
        private const val TAG = "TimeLog"
        /**
         * Status values stored under S: 0 not checked in, 1 checked in, 2 checked out, 3 paused.
         */
        const val STATUS_CHECKED_OUT = 2

        private const val STATUS_NOT_CHECKED_IN = 0
        private const val STATUS_CHECKED_IN = 1
        private const val STATUS_PAUSED = 3

        /**
         * Sent to the dialog as ARGUMENT_SELECTION_TYPE, and setValue switches on the same
         * constants.
         */
        private const val SELECT_START_TIME = 1
        private const val SELECT_END_TIME = 2
        private const val SELECT_PAUSE_START_TIME = 3
        private const val SELECT_PAUSE_END_TIME = 4
    }

    constructor(ctx: Context, fieldSettings: FieldSettings, ignoreAttributes: IntArray?) : super(ctx, fieldSettings) {

        auth = Auth(context)
        fieldId = fieldSettings.id
        dfTypeId = 26
        timeLogLayout  = View.inflate(getContext(), R.layout.datafield_timelog, null) as LinearLayout
        timeLogLayout.findViewById<TextView>(R.id.df_title).text = fieldSettings.title

        // The override below reads attribute 34 into hasPauseTime, which must be known before
        // setVisibleUI runs further down.
        setAvailableDataFieldAttributes()
        configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, TAG)

        startTime = timeLogLayout.findViewById(R.id.df_btn_start_time)
        endTime = timeLogLayout.findViewById(R.id.df_btn_stop_time)
        startBtn = timeLogLayout.findViewById(R.id.df_btn_start)
        stopBtn = timeLogLayout.findViewById(R.id.df_btn_stop)
        pauseBtn = timeLogLayout.findViewById(R.id.df_btn_pause_start_stop)
        pauseFromBtn = timeLogLayout.findViewById(R.id.df_btn_pause_start_time)
        pauseToBtn = timeLogLayout.findViewById(R.id.df_btn_pause_stop_time)
        pauseTimeRecyclerView = timeLogLayout.findViewById(R.id.pause_time_list)

        val mRecyclerViewLayoutManager = LinearLayoutManager(context)
        pauseTimeRecyclerView.layoutManager = mRecyclerViewLayoutManager
        pauseTimeRecyclerView.addItemDecoration(DividerItemDecoration(pauseTimeRecyclerView.context,
            mRecyclerViewLayoutManager.orientation)
        )

        pauseTimeArrayList = ArrayList()
        // The adapter is inner, so its delete buttons can call removePause on this field.
        pauseTimeAdapter = TimeLogPauseListAdapter(pauseTimeArrayList)

        pauseTimeRecyclerView.adapter = pauseTimeAdapter

        pauseTimeLayout = timeLogLayout.findViewById(R.id.pause_layout)

        view = timeLogLayout
        // The !! throws if the settings have no title; the title is used only by getPreview.
        title = fieldSettings.title!!
        setButtonListeners()
        // value must exist before setVisibleUI, because status parses it; a fresh value has S 0,
        // so a new field shows only the start button.
        makeValueJson()
        setVisibleUI()
        configureReadOnlyView()
        // pause to button is enabled when there is a value for pause start time

        disableTransparentButton(pauseToBtn)
    }


    private fun setButtonListeners() {
        // The stored ISO time is the dialog's starting value; it is empty before check-in or
        // check-out.
        startTime.setOnClickListener { showDateTimeSelectorDialog(SELECT_START_TIME, fromValue) }

        endTime.setOnClickListener { showDateTimeSelectorDialog(SELECT_END_TIME, toValue) }

        startBtn.setOnClickListener {
            setUserChangedData(true)
            checkIn()
        }

        stopBtn.setOnClickListener {
            setUserChangedData(true)
            checkOut()
        }

        // The stop button is hidden while paused, so the user must resume before checking out.
        pauseBtn.setOnClickListener {
            setUserChangedData(true)
            // If the pause button was 'Pause'
            if (status == STATUS_CHECKED_IN) {
                startPause() // start the pause timer
            }
            // Else, if the paused button was 'Resume'
            else if (status == STATUS_PAUSED) {
                endPause() // end the pause timer
            }
        }

        // Both pause time buttons open the dialog preset to the start of the last pause, with no
        // clear button.
        pauseFromBtn.setOnClickListener {
            showDateTimeSelectorDialog(SELECT_PAUSE_START_TIME, lastPST, false)
        }

        pauseToBtn.setOnClickListener {
            showDateTimeSelectorDialog(SELECT_PAUSE_END_TIME, lastPST, false)
        }


    }

    /**
     * hasClearButton defaults to true, which the check-in and check-out time buttons rely on.
     */
    private fun showDateTimeSelectorDialog(type: Int, value: String?, hasClearButton: Boolean = true) {
        clearFocusOnEditText(context)

        val dateTimeSelectorDialogFragment = DateTimeSelectorDialogFragment()
        val args = Bundle()

        args.putInt("ARGUMENT_DATA_FIELD_ID", fieldId)
        // Same number as the dfTypeId set in the constructor.
        args.putInt("ARGUMENT_TYPE", 26)
        args.putInt("ARGUMENT_FORMAT_TYPE", dateTimeFormatType)
        args.putInt("ARGUMENT_SELECTION_TYPE", type)
        args.putString("ARGUMENT_VALUE", value)
        args.putBoolean("ARGUMENT_HAS_CLEAR_BUTTON", hasClearButton)

        dateTimeSelectorDialogFragment.arguments = args
        // The cast throws ClassCastException when the field's context is not an AppCompatActivity.
        dateTimeSelectorDialogFragment.show((context as AppCompatActivity).supportFragmentManager, "DateTime Selector Dialog Fragment")
    }


    private fun setAvailableDataFieldAttributes() {
        hasDataPreview = true
        hasDatetimeFormat = true
        hasReadOnly = true
    }

    override fun configureDataFieldBasedOnAttributes(ignoreAttributes: IntArray?, fieldSettings: FieldSettings, tag: String) {
        super.configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, tag)

        // The !! asserts a cursor is returned. Rows are scanned for key 34 with value 1 and other
        // keys are skipped here; if no such row exists, hasPauseTime stays false.
        val cursor = DataFieldAttributeDao.getAttributes(ignoreAttributes, fieldId,
                                                         DatabaseHelper.getInstance(context).myWritableDatabase,
                                                         TAG)!!

            if (cursor.moveToFirst()) {
                do {
                    // attribute 34: pause time enabled
                    when {
                        cursor.getInt(cursor.getColumnIndexOrThrow("DataFieldAttributeKey")) == 34
                                && getValueColumnValueAsInt(cursor) == 1 -> hasPauseTime = true
                    }
                } while (cursor.moveToNext())
            }

            // Closed after the loop, whether or not any row matched.
            cursor.close()
    }

    private fun setVisibleUI() {
        // Paused reuses the checked-in layout, then hides the stop button and labels the pause
        // button resume; a status outside 0 to 3 leaves visibility as it was.
        when (status) {
            STATUS_NOT_CHECKED_IN -> makeNotCheckedInUI()
            STATUS_CHECKED_IN -> {
                makeCheckedInUi()
            }
            STATUS_PAUSED -> {
                makeCheckedInUi()
                setUiOnPause()
            }
            STATUS_CHECKED_OUT -> makeCheckedOutUi()
        }

    }

    private fun makeNotCheckedInUI() {
        startTime.visibility = View.GONE
        endTime.visibility = View.GONE
        startBtn.visibility = View.VISIBLE
        stopBtn.visibility = View.GONE
        pauseBtn.visibility = View.GONE
        pauseTimeLayout.visibility = View.GONE
    }


    /**
     * Never hides the pause button or resets its text; makeNotCheckedInUI, makeCheckedOutUi,
     * endPause and setUiOnPause take care of those.
     */
    private fun makeCheckedInUi() {

        startBtn.visibility = View.GONE
        startTime.visibility = View.VISIBLE
        endTime.visibility = View.GONE
        stopBtn.visibility = View.VISIBLE
        pauseTimeLayout.visibility = View.GONE

        if (hasPauseTime)
            pauseBtn.visibility = View.VISIBLE
    }

    private fun makeCheckedOutUi() {
        startTime.visibility = View.VISIBLE
        endTime.visibility = View.VISIBLE
        startBtn.visibility = View.GONE
        stopBtn.visibility = View.GONE
        pauseBtn.visibility = View.GONE

        // Only this state shows the pause layout, and only when pause time is enabled.
        if (hasPauseTime)
            pauseTimeLayout.visibility = View.VISIBLE
    }


    /**
     * Set the default Value string
     * "{"USR": userId, "S": 0 , "CIN" : "" , "COUT" : "", "P":[]}"
     * USR : User id
     * S   : Status
     * CIN : Check In Time
     * COUT: Check Out Time
     * P   : pause
     */
    private fun makeValueJson() {
        // Replaces the whole value, dropping times and pauses, but leaves button texts and the
        // pause list untouched; reSet clears the list itself.
        try {
            value = JSONObject("{ " +
                    "\"USR\":" + auth.userId + "," +
                    "\"S\": 0, " +
                    "\"CIN\": \"\", " +
                    "\"COUT\": \"\", " +
                    "\"P\": [] }").toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }


    override fun getValueForField(): String {
        LogUtility.d(TAG, "getValue() >> $value")
        return value
    }


    //Status code
    // UI status
    // 0 : init
    // 1 : stared
    // 2 : End
    //3 : pause timer.
    val status: Int
        get() {
            // Falls back to 0 when value is not valid JSON or has no S, so a broken value shows
            // only the start button.
            var _status = 0
            try {
                val valueJson = JSONObject(getValueForField())
                _status = valueJson.getInt("S")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return _status
        }

    private fun setStatus(status: Int) {
        // On a parse failure value is left unchanged.
        try {
            val valueJson = JSONObject(getValueForField())
            valueJson.put("S", status)
            value = valueJson.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }


    private fun checkIn() {
        // A non-empty time does not touch the status, so the status write that follows decides the
        // layout.
        setFromValue(timeNow)
        setStatus(STATUS_CHECKED_IN)
        setVisibleUI()
    }

    private fun checkOut() {
        setToValue(timeNow)
        setStatus(STATUS_CHECKED_OUT)
        setVisibleUI()
    }

    private fun startPause() {
        // The open pause gets PST now and an empty PET; no duration row appears until endPause
        // closes it.
        setUiOnPause()
        setStatus(STATUS_PAUSED)
        addPause(timeNow, "")
    }

    private fun setUiOnPause() {
        pauseBtn.text = context.getString(R.string.resume)
        stopBtn.visibility = View.GONE
    }

    private fun endPause() {
        pauseBtn.text = context.getString(R.string.pause)
        setStatus(STATUS_CHECKED_IN)
        stopBtn.visibility = View.VISIBLE
        // Closes the last open pause with the current time, which computes its duration and adds a
        // row.
        addPause("", timeNow)
    }


    private val timeNow: String
        get() {
            // A new formatter is built on each call with the default locale and time zone, so
            // stamps are device local time in Config.DATETIME_FORMAT_ISO.
            @SuppressLint("SimpleDateFormat")
            val dateFormat = SimpleDateFormat(Config.DATETIME_FORMAT_ISO)
            return dateFormat.format(Date())
        }

    /**
     * Preview text for the field
     * @return the title followed by a colon, or empty when not previewable
     */
    override fun getPreview(): String {
        return if (isPreviewable) "$title: " else ""
    }


    override fun reSet(newRegId: String) {
        // Order matters: makeValueJson sets S to 0, setToValue with an empty time sets it to 1,
        // and setFromValue with an empty time sets it back to 0 and shows the not-checked-in
        // layout; swapping the two calls would leave the field checked in.
        if (!isRetainable) {
            makeValueJson()
            setToValue("")
            setFromValue("")
            pauseTimeArrayList.clear()
            pauseTimeAdapter.notifyDataSetChanged()
        }

    }

    override fun validate() {
        // Invalid only when the field is mandatory, visible and not yet checked in.
        isValid = !isMandatoryAndVisible || status != STATUS_NOT_CHECKED_IN
    }

    override fun setValueForField(value: String) {
        LogUtility.d(TAG, "setValue(): $value")

        // Two stored forms are accepted: a separator-delimited string and the JSON object. Split
        // on a value with a leading separator yields an empty first part, so two or more
        // separators give at least three parts and select the older form.
        val isolatedPauseTime = value.split(Config.VALUE_SEPARATOR).toTypedArray()

        if (isolatedPauseTime.size >= 3) { // example: "#%#2016-07-13T16:55:00#%#2016-07-13T17:55:00#%#100#%#161908#%#"
            // With the example, part 1 is check-in, part 2 check-out and part 3 the pause amount;
            // the status is set first, and because both times are non-empty the setters keep it
            // checked out.
            setStatus(STATUS_CHECKED_OUT)
            try {
                setFromValue(isolatedPauseTime[1])
                setToValue(isolatedPauseTime[2])

                // Convert Old Pause Time Format to New Pause Time Format
                if (isolatedPauseTime.size >= 4) {

                    val jsonArray = JSONArray()
                    // The older single pause amount becomes one pause that ends at check-out and
                    // starts that amount earlier; setPauseValue then lists its duration.
                    val startTime = TimeUtility.subtractTime(isolatedPauseTime[2], Config.DATETIME_FORMAT_ISO, isolatedPauseTime[3].toInt())
                    jsonArray.put(JSONObject("{ \"PST\": \"$startTime\", \"PET\": \"${isolatedPauseTime[2]}\" }"))

                    val pauseTime = jsonArray.toString()

                    setPauseValue(pauseTime)
                }

            } catch (e: ArrayIndexOutOfBoundsException) {
                LogUtility.e(TAG, e)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        } else {
            try {
                // COUT must be stored before setPauseValue, which reads toValue for legacy PT
                // entries, and the empty-time setters may rewrite S, so the stored S is applied
                // last.
                val valueJson = JSONObject(value)
                setFromValue(valueJson.getString("CIN"))
                setToValue(valueJson.getString("COUT"))
                setPauseValue(valueJson.getString("P"))
                setStatus(valueJson.getInt("S"))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
 }

        setVisibleUI()
    }

    /**
     * Handles a chosen time by the SELECT_ constant it was opened with; any other type only marks
     * the data as changed.
     */
    fun setValue(value: String, selectionType: Int) {
        setUserChangedData(true)

        when (selectionType) {
            SELECT_START_TIME -> {
                setFromValue(value)
            }
            SELECT_END_TIME -> {
                setToValue(value)
            }
            SELECT_PAUSE_START_TIME -> {

                // Replaces the start of an open last pause, or opens a new pause when the last one
                // is complete or none exists; no row is added yet.
                addPause(value, "")
                // mark the pause start as set and allow choosing the pause end
                pauseFromBtn.setTextColor(Color.YELLOW)
                enableTransparentButton(pauseToBtn)
            }
            SELECT_PAUSE_END_TIME -> {
                // Closes the last pause and adds its duration row, then returns the start button's
                // text to white and disables the end button until another start is chosen.
                addPause("", value)
                pauseFromBtn.setTextColor(Color.WHITE)
                disableTransparentButton(pauseToBtn)
            }
        }

    }

    // Start of setting getting and setting value

    private val fromValue: String
        get() =
            try {
                // Gives an empty string when value cannot be parsed or has no CIN.
                val valueJson = JSONObject(getValueForField())
                LogUtility.d(TAG, "getFromValue >> valueJson: $valueJson")
                valueJson.getString("CIN")
            } catch (e: JSONException) {
                LogUtility.e(TAG, e)
                ""
            }

    private fun setFromValue(fromValue: String) {
        try {
            val valueJson = JSONObject(getValueForField())
            valueJson.put("CIN", fromValue)
            value = valueJson.toString()
        } catch (e: JSONException) {
            LogUtility.e(TAG, e)
        }

        startTime.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

        // An empty time means clearing check-in: the status drops to not checked in and the layout
        // is refreshed.
        if (fromValue.isEmpty()) {
            setStatus(STATUS_NOT_CHECKED_IN)
            setVisibleUI()
        } else {
            setDateTimeTextForButton(startTime, fromValue)
        }
    }

    private val toValue: String
        get() =
            try {
                // Gives an empty string when value cannot be parsed or has no COUT.
                val valueJson = JSONObject(getValueForField())
                valueJson.getString("COUT")
            } catch (e: JSONException) {
                LogUtility.e(TAG, e)
                ""
            }

    private fun setToValue(toValue: String) {
        try {
            val valueJson = JSONObject(getValueForField())
            valueJson.put("COUT", toValue)
            value = valueJson.toString()
        } catch (e: JSONException) {
            LogUtility.e(TAG, e)
        }

        endTime.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

        // An empty check-out puts the status back to checked in, even if nothing was checked in,
        // so callers clearing both times must clear this one first.
        if (toValue.isEmpty()) {
            setStatus(STATUS_CHECKED_IN)
            setVisibleUI()
        } else {
            setDateTimeTextForButton(endTime, toValue)
        }
    }

    /**
     * Start time of the last pause
     * @return last PST, or empty when there is no pause
     */
    private val lastPST: String
        get() {
            try {
                // Returns the PST of the last entry whether or not that pause is closed; an empty
                // array or a parse error gives an empty string.
                val valueJson = JSONObject(getValueForField())
                val pauses = valueJson.getJSONArray("P")
                if (pauses.length() >= 1) {
                    val lastPause = pauses.getJSONObject(pauses.length() - 1)
                    return lastPause.getString("PST")
                }
            } catch (e: JSONException) {
                LogUtility.e(TAG, e)
            }

            return ""
        }

    /**
     * Adds a pause or completes the last one, and lists its duration when both ends are known
     * @param startPauseValue pause start time, empty when only the end is set
     * @param endPauseValue pause end time, empty when only the start is set
     */
    private fun addPause(startPauseValue: String, endPauseValue: String) {
        try {
            val valueJson = JSONObject(getValueForField())
            val pauses = valueJson.getJSONArray("P")
            //set the value for the array
            var timeDifference: Long? = null
            // The empty ends choose the case: end only closes the last pause, start only opens or
            // rewrites an open pause, both append a complete pause, and neither changes nothing.
            when {
                startPauseValue.isEmpty() && endPauseValue.isNotEmpty() -> // set end time
                {
                    // Needs at least one pause; on an empty array getJSONObject throws
                    // JSONException, which is caught and leaves value unchanged.
                    val lastPause = pauses.getJSONObject(pauses.length() - 1) // get last pause time
                    lastPause.put("PET", endPauseValue)  // set end of last pause
                    val startPauseTime = lastPause.getString("PST")
                    // Difference in seconds, e.g. PST 12:00:00 and PET 12:15:30 give 930, which
                    // formatSecondsToDays turns into the row text.
                    timeDifference = TimeUtility.getTimeDiff(
                        startPauseTime,
                        endPauseValue,
                        Config.DATETIME_FORMAT_ISO,
                        "s",
                        0
                    )
                }
                endPauseValue.isEmpty() && startPauseValue.isNotEmpty() ->
                {
                    // Reusing an open last pause instead of appending keeps at most one open
                    // pause, and always as the last entry.
                    if (pauses.length() >= 1) {
                        val lastPause = pauses.getJSONObject(pauses.length() - 1)
                        //check the last entry for its value
                        val lastPauseStart = lastPause.getString("PET")
                        if (lastPauseStart.isEmpty()) {
                            lastPause.put("PST", startPauseValue)
                        } else {
                            pauses.put(JSONObject("{ \"PST\": \"$startPauseValue\", \"PET\": \"\" }"))
                        }

                    } else {
                        pauses.put(JSONObject("{ \"PST\": \"$startPauseValue\", \"PET\": \"\" }"))
                    }

                }
                startPauseValue.isNotEmpty() ->
                {
                    //set value
                    pauses.put(JSONObject("{ \"PST\": \"$startPauseValue\", \"PET\": \"$endPauseValue\" }"))
                    // set durations

                    timeDifference = TimeUtility.getTimeDiff(
                        startPauseValue,
                        endPauseValue,
                        Config.DATETIME_FORMAT_ISO,
                        "s",
                        0
                    )
                }
            }
            // The array was edited in place; writing it back and serialising is what stores the
            // change.
            valueJson.put("P", pauses)
            value = valueJson.toString()
            // add only if there is a diff value
            if (timeDifference != null) {
                // Rows are added only when a pause gains both ends, so rows follow completed
                // pauses in array order.
                pauseTimeArrayList.add(PauseTimeItem(TimeUtility.formatSecondsToDays(timeDifference, 4), isReadOnly))
                pauseTimeAdapter.notifyDataSetChanged()
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    private fun removePause(index: Int) {
        // The same index is used for the row list and the JSON array; they line up only while
        // every pause before that index is complete.
        pauseTimeArrayList.remove(pauseTimeArrayList[index])
        pauseTimeAdapter.notifyDataSetChanged()

        try {
            val valueJson = JSONObject(getValueForField())
            val pauseArray = valueJson.getJSONArray("P")
            pauseArray.remove(index)
            valueJson.put("P", pauseArray)
            value = valueJson.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Sets the pauses and lists their durations;
     * old entries with "PT" (seconds) are converted to a pause ending at the check out time
     * @param pauseValue JSON Array
     * e.g. "[{\"PT\" : 5603},{\"PT\":1332},{\"PT\": 66}]"
     */
    private fun setPauseValue(pauseValue: String) {

        try {

            LogUtility.d(TAG, "setPauseValue(): $pauseValue")
            // Rebuilds the duration rows from scratch, then writes the array back into P.
            pauseTimeArrayList.clear()
            /* Original array from database */
            val jsonArray = JSONArray(pauseValue)

            /* Iterate through array */
             for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                 // A positive PT marks an older entry: it becomes a pause ending at the current
                 // check-out time and starting PT seconds earlier, e.g. PT 66 with COUT 17:55:00
                 // gives PST 17:53:54.
                 val status = jsonObject.optInt("PT", 0)
                 if (status > 0) {
                     jsonArray.getJSONObject(i).put("PET", toValue)
                     jsonArray.getJSONObject(i).put("PST", TimeUtility.subtractTime(toValue,Config.DATETIME_FORMAT_ISO, status)) // subtract time with diff

                 }

                // jsonObject is the same object edited above, so converted entries pass; entries
                // missing either end, such as an open pause, get no row.
                if ( jsonObject.optString("PST") != "" && jsonObject.optString("PET") != "") {
                    val timeDifference = TimeUtility.getTimeDiff(
                        jsonObject.getString("PST"),
                        jsonObject.getString("PET"),
                        Config.DATETIME_FORMAT_ISO,
                        "s",
                        0
                    )

                    pauseTimeArrayList.add(
                        PauseTimeItem(
                            TimeUtility.formatSecondsToDays(timeDifference, 4),
                            isReadOnly
                        )
                    )
                }
            }
            pauseTimeAdapter.notifyDataSetChanged()

            /* Update value */
            val newValueJson = JSONObject(getValueForField())
            newValueJson.put("P", jsonArray)
            value = newValueJson.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    // End of setting value

    /**
     * Set the date time text on button
     * @param datetime button
     * @param value iso format value
     */
    private fun setDateTimeTextForButton(datetime: Button, value: String) {
        val dateTimeFormatType = dateTimeFormatType

        // Format type 1 shows the date only, 2 the time only, and any other value date and time
        // without seconds.
        when (dateTimeFormatType) {
            1 -> datetime.text = TimeUtility.isoToDateConvertor(value, Config.DATE_FORMAT)
            2 -> datetime.text = TimeUtility.isoToDateConvertor(value, Config.TIME_FORMAT)
            else -> datetime.text = TimeUtility.isoToDateConvertor(value, Config.DATETIME_FORMAT_WITHOUT_SEC)
        }
    }


    /**
     * Row model for one pause duration; isReadOnly is mutable so configureReadOnlyView can change
     * every existing row.
     */
    class PauseTimeItem(val value: String, var isReadOnly: Boolean)




    override fun configureReadOnlyView() {
        if (isReadOnly) {
            disableTransparentButton(startTime)
            disableTransparentButton(endTime)
            disableTransparentButton(startBtn)
            disableTransparentButton(stopBtn)
            disableTransparentButton(pauseFromBtn)
            disableTransparentButton(pauseToBtn)
            disableTransparentButton(pauseBtn)

            //change text color
            timeLogLayout.findViewById<TextView>(R.id.df_title).setTextColor(ContextCompat.getColor(context, R.color.field_disabled))
            timeLogLayout.findViewById<TextView>(R.id.textView13).setTextColor(ContextCompat.getColor(context, R.color.field_disabled))
            timeLogLayout.findViewById<TextView>(R.id.textView14).setTextColor(ContextCompat.getColor(context, R.color.field_disabled))

        }
        else {
            // pauseToBtn is not enabled here, because its state follows whether a pause start is
            // pending, which setValue controls.
            enableTransparentButton(startTime)
            enableTransparentButton(endTime)
            enableTransparentButton(startBtn)
            enableTransparentButton(stopBtn)
            enableTransparentButton(pauseFromBtn)
            enableTransparentButton(pauseBtn)
            //change text color
            timeLogLayout.findViewById<TextView>(R.id.df_title).setTextColor(ContextCompat.getColor(context, android.R.color.white))
            timeLogLayout.findViewById<TextView>(R.id.textView13).setTextColor(ContextCompat.getColor(context, android.R.color.white))
            timeLogLayout.findViewById<TextView>(R.id.textView14).setTextColor(ContextCompat.getColor(context, android.R.color.white))
        }

        /**
         * Copies the field's read-only flag to every row so the adapter hides or shows each delete
         * button on rebind.
         */
        if (!pauseTimeArrayList.isEmpty()) {
            for (pause in pauseTimeArrayList) {
                pause.isReadOnly = isReadOnly
            }
            pauseTimeAdapter.notifyDataSetChanged()
        }

    }



    inner class TimeLogPauseListAdapter(private val pauseTimeItemList: ArrayList<PauseTimeItem>) : RecyclerView.Adapter<TimeLogPauseListAdapter.PauseTimeViewHolder>() {

            override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PauseTimeViewHolder {
                val binding = RecyclerviewTimelogPauseItemBinding.inflate(
                    LayoutInflater.from(viewGroup.context),
                    viewGroup,
                    false
                )
                return PauseTimeViewHolder(binding)
            }

            override fun onBindViewHolder(pauseTimeViewHolder: PauseTimeViewHolder, position: Int) {
                val pauseTimeItem = pauseTimeItemList[position]
                pauseTimeViewHolder.bind(pauseTimeItem)
                // set button visibility
                if (pauseTimeItem.isReadOnly)
                    // Set in both branches because rows are recycled and may still carry the other
                    // state.
                    pauseTimeViewHolder.binding.delBtn.visibility = View.GONE
                else
                    pauseTimeViewHolder.binding.delBtn.visibility = View.VISIBLE
            }

            override fun getItemCount(): Int {
                return pauseTimeItemList.size
            }

            inner class PauseTimeViewHolder(val binding: RecyclerviewTimelogPauseItemBinding) : RecyclerView.ViewHolder(binding.root) {

                init {
                    binding.delBtn.setOnClickListener {
                         // adapterPosition is read at click time, so the row removed is the one
                         // this holder currently shows.
                         removePause(adapterPosition)
                    }
                }

                fun bind(pauseTimeItem: PauseTimeItem) {
                    binding.pauseTimeItem = pauseTimeItem
                    // Applies the binding at once, so a recycled row does not show the previous
                    // item's duration.
                    binding.executePendingBindings()
                }
            }
        }
}
