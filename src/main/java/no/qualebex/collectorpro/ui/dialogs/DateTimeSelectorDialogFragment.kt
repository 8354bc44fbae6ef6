/*
 * Lets the user pick a date, a time or both, and returns the result as a string built with the
 * Config.DATETIME_FORMAT_ISO pattern. onCreateView reads the arguments, hides whichever picker
 * formatType does not need, wires the done and clear buttons, then seeds the pickers from an
 * initial value parsed with the same pattern. Done formats the picker state, and clear sends an
 * empty string. Both pass dataFieldId, type and selectionType back unchanged so the receiver can
 * route the result. onAttach prefers a target fragment over the activity as listener.
 */
package no.qualebex.collectorpro.ui.dialogs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.DatePicker
import android.widget.TimePicker
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import no.qualebex.collectorpro.Config

class DateTimeSelectorDialogFragment : DialogFragment() {
    companion object {
        const val TAG = "DateTimeSelectorDialogFragment"
        const val ARGUMENT_DATA_FIELD_ID = "ARGUMENT_DATA_FIELD_ID"
        const val ARGUMENT_TYPE = "ARGUMENT_TYPE"
        const val ARGUMENT_FORMAT_TYPE = "ARGUMENT_FORMAT_TYPE"
        /**
         * type and selectionType are not interpreted here; they are only echoed back to the
         * listener.
         */
        const val ARGUMENT_SELECTION_TYPE = "ARGUMENT_SELECTION_TYPE"
        const val ARGUMENT_VALUE = "ARGUMENT_VALUE"
        const val ARGUMENT_HAS_CLEAR_BUTTON = "ARGUMENT_HAS_CLEAR_BUTTON"
    }


    private var listener: OnDateTimeSelectorListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE) // Remove title
        activity?.let {
            dialog?.window?.setBackgroundDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.shape_rounded_corners_solid_grey)) // Change background Color
        }

        val rootView = inflater.inflate(R.layout.dialog_fragment_datetimeselector, container, false)
        val dataFieldId = requireArguments().getInt(ARGUMENT_DATA_FIELD_ID)
        val type = requireArguments().getInt(ARGUMENT_TYPE)
        val formatType = requireArguments().getInt(ARGUMENT_FORMAT_TYPE)
        val selectionType = requireArguments().getInt(ARGUMENT_SELECTION_TYPE)
        val initialValue = requireArguments().getString(ARGUMENT_VALUE)
        // The clear button is shown unless the caller passes false explicitly.
        val hasClearButton = requireArguments().getBoolean(ARGUMENT_HAS_CLEAR_BUTTON, true)

        // The same pattern parses the initial value and formats the result, so a returned value
        // can be passed back in as ARGUMENT_VALUE.
        val simpleDateFormat = Config.DATETIME_FORMAT_ISO // This format string is used for parsing and formatting value.


        val datePicker: DatePicker = rootView.findViewById(R.id.DateTimePicker_date)
        val timePicker: TimePicker = rootView.findViewById(R.id.DateTimePicker_time)
        timePicker.setIs24HourView(true)

        // Handle case which requires us hide some components of the picker.
        // Format types: 0 = date and time, 1 = date only, 2 = time only.
        when (formatType) {
            // Any formatType other than 1 or 2 leaves both pickers visible.
            1 -> timePicker.visibility = View.GONE
            2 -> datePicker.visibility = View.GONE
        }


        val doneButton = rootView.findViewById<Button>(R.id.datetime_btn_done)
        doneButton.setOnClickListener {
            // Clear focus from both pickers before reading their values.
            datePicker.clearFocus()
            timePicker.clearFocus()

            // Stays null only for an unhandled formatType.
            var value: String?
            val cal = Calendar.getInstance()
            when (formatType) {
                0 -> {
                    val year = datePicker.year
                    val month = datePicker.month
                    val day = datePicker.dayOfMonth
                    val hour = timePicker.currentHour
                    val min = timePicker.currentMinute
                    // DatePicker months are zero-based like Calendar's, so month passes through
                    // unchanged; seconds are forced to 0.
                    cal.set(year, month, day, hour, min, 0)
                    value = SimpleDateFormat(simpleDateFormat).format(cal.time)
                }
                1 -> {
                    // Only the date is set, so hour, minute and second keep the current clock time
                    // from getInstance.
                    cal.set(datePicker.year, datePicker.month, datePicker.dayOfMonth)
                    value = SimpleDateFormat(simpleDateFormat).format(cal.time)
                }
                2 -> {
                    val hour = timePicker.currentHour
                    val min = timePicker.currentMinute
                    // Date fields come from today, and seconds are not reset, so they keep the
                    // current clock's value.
                    cal.set(cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH], hour, min)
                    value = SimpleDateFormat(simpleDateFormat).format(cal.time)
                }
                else -> {
                    // Any formatType outside 0 to 2 sends null to the listener.
                    LogUtility.e(TAG, "Format type not handled, returning null")
                    value = null
                }
            }
            LogUtility.i(TAG, "value: $value")
            // Requires an attached listener; the dialog closes right after reporting.
            listener!!.onDateTimeSelected(value, dataFieldId, type, selectionType)
            dismiss()
        }

        // Initialize clear button
        val clearButton = rootView.findViewById<Button>(R.id.datetime_btn_clear)
        if (hasClearButton) {
            clearButton.setOnClickListener { // Dismiss value
                LogUtility.i(TAG, "Removing value.")
                // An empty string marks a cleared value, distinct from the null sent for an
                // unhandled format.
                listener!!.onDateTimeSelected("", dataFieldId, type, selectionType) // Send empty value
                dismiss()
            }
        } else {
            // With the button hidden, the user can only finish through done.
            clearButton.visibility = View.GONE
        }

        // Set initial value
        if (initialValue != null && initialValue.isNotEmpty()) {
            // If parsing fails, cal keeps the current time, so the pickers show now.
            val cal = Calendar.getInstance()
            val date = try {
                SimpleDateFormat(simpleDateFormat).parse(initialValue)
            } catch (e: ParseException) {
                e.printStackTrace()
                null
            }
            if (date != null) cal.time = date
            // A formatType outside 0 to 2 leaves the pickers at their defaults.
            when (formatType) {
                0 -> try {
                    datePicker.updateDate(cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH])
                    timePicker.currentHour = cal[Calendar.HOUR_OF_DAY]
                    timePicker.currentMinute = cal[Calendar.MINUTE]
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
                1 -> try {
                    datePicker.updateDate(cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH])
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
                2 -> try {
                    timePicker.currentHour = cal[Calendar.HOUR_OF_DAY]
                    timePicker.currentMinute = cal[Calendar.MINUTE]
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }
        }
        return rootView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        //Check for target fragment
        listener = if (targetFragment != null) {
            // The caller sets the target fragment; a target that does not implement the interface
            // makes this cast throw ClassCastException.
            targetFragment as OnDateTimeSelectorListener
        } else if (context is OnDateTimeSelectorListener) {
            context
        } else {
            // Reached only when there is no target fragment and the activity does not implement
            // the interface.
            throw RuntimeException("$context must implement OnDateTimeSelectorListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnDateTimeSelectorListener {
        /**
         * value is the formatted string, an empty string after clear, or null for an unhandled
         * format type.
         */
        fun onDateTimeSelected(value: String?, dataFieldId: Int, type: Int, selectionType: Int)
    }
}
