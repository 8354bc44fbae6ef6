/*
 * Builds a single- or multi-line text data field whose EditText is found again through the host
 * Activity by the field id. Construction first applies the stored attributes: the character limit,
 * the numeric-symbol flag and whatever the base class handles. It then shapes the EditText from
 * them with a length filter, a line count with an animated expand/collapse header, and an input
 * type. Two text watchers run on every edit: one trims numeric input to digits, one decimal symbol
 * and a leading minus, and the other reports the value through notifyValueChange.
 * getValueForField, validate, reSet and setValueForField all reach the text through that id
 * lookup, so the view must be part of the Activity's layout.
 */
package no.qualebex.collectorpro.ui.datafields.fields

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldAttributeDao
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.ui.datafields.FieldSettings

class TextField(
    ctx: Context,
    fieldSettings: FieldSettings,
    ignoreAttributes: IntArray?
) : Field(ctx, fieldSettings) {
    private val textBoxLabel: TextView
    private val editText: EditText
    private val title: String
    /**
     * Holds at most one filter, the character limit from attribute 3. It is applied only when
     * maxValueSet is true, and the null slot is dropped before the array reaches the EditText.
     */
    private val filterArray = arrayOfNulls<InputFilter>(1)
    /**
     * Set from attribute 45. When true, the numeric clean-up in the first text watcher is skipped
     * and numeric fields keep whatever characters the input type lets through.
     */
    private var allowNumericSymbols = false
    private var isMultiLine = false
    private var maxValueSet = false
    /**
     * Becomes true on the first touch of the EditText and stays true, so only edits after that
     * touch mark userChangedData.
     */
    private var userClicked = false
    /**
     * Only assigned when lineHeight is above 1. showOrHideExpandTextImageView checks isMultiLine
     * before using it, which keeps single-line fields from reading it uninitialized.
     */
    private lateinit var expandTextImageView: ImageView

    init {
        // The field id must be set before configureDataFieldBasedOnAttributes, which queries
        // attributes by fieldId.
        setFieldId(fieldSettings.id)
        setDfTypeId(1)
        val v = View.inflate(
            context,
            R.layout.datafield_text,
            null
        ) as LinearLayout
        setView(v)
        textBoxLabel = v.findViewById(R.id.df_title)
        // Throws NullPointerException when the settings carry no title.
        title = fieldSettings.title!!
        setAvailableDataFieldAttributes()
        // Runs before editText is looked up, because the override only fills filterArray and the
        // flags, which the steps below then read.
        configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, TAG)
        setMandatoryForField(isMandatory)
        editText = v.findViewById(R.id.df_editText)
        // Giving the EditText the field id is what lets the getters and setters below find it
        // through the Activity.
        editText.id = fieldSettings.id
        if (maxValueSet) {
            editText.filters = filterArray.filterNotNull().toTypedArray()
        }
        // Example: lineHeight 4 gives a four-line box. Its maxLines is also 4, which the header
        // click below treats as the collapsed state.
        if (lineHeight > 1) {
            isMultiLine = true
            editText.setSingleLine(false)
            editText.setLines(lineHeight)
            editText.minLines = lineHeight
            expandTextImageView = v.findViewById(R.id.data_field_expand_text_image_view)
            // Posted so the check runs after the first layout pass, when editText.layout exists
            // for counting lines.
            editText.post(Runnable { showOrHideExpandTextImageView() })
            val headerLayout = v.findViewById<ConstraintLayout>(R.id.data_field_text_header)
            headerLayout.setOnClickListener{
                if(expandTextImageView.visibility == View.VISIBLE){
                    // setLines above made maxLines equal to lineHeight, so equality means
                    // collapsed. The animator then steps the maxLines property up to the expanded
                    // count from resources, and the other branch steps it back down to lineHeight.
                    if(editText.maxLines == lineHeight) { // Expand
                        val animation: ObjectAnimator = ObjectAnimator.ofInt(
                            editText,
                            "maxLines",
                            context.resources.getInteger(R.integer.number_of_work_order_description_max_lines_expanded)
                        )
                        animation.duration = context.resources.getInteger(
                            R.integer.expand_collapse_animation_duration
                        ).toLong()
                        animation.start()
                        expandTextImageView.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24)
                    }else{ // Collapse
                        val animation: ObjectAnimator = ObjectAnimator.ofInt(editText, "maxLines", lineHeight)
                        animation.duration = context.resources.getInteger(
                            R.integer.expand_collapse_animation_duration
                        ).toLong()
                        animation.start()
                        expandTextImageView.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24)
                    }
                }
            }
        } else {
            editText.setSingleLine(true)
        }
        if (numsOnly) {
            // Numeric fields get the phone input class, which still allows symbols; the watcher
            // below removes the unwanted ones.
            editText.inputType = InputType.TYPE_CLASS_PHONE
        } else if (isMultiLine) {
            editText.inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE // allow "\n" and autocap
        } else {
            editText.inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        editText.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Edits to s here fire the watchers again recursively, so each deletion is followed by
            // another pass over the shortened text.
            override fun afterTextChanged(s: Editable?) {
                if (numsOnly && !allowNumericSymbols) {
                    // Keep only digits, one decimal symbol and a leading '-' sign
                    if ((s != null) && (s.isNotEmpty())) {
                        var foundDec = 0
                        var iCh: Int
                        var i: Int = 0
                        while (i < s.length) {
                            // Example: typing 12-3 deletes the '-' at index 2 and leaves 123,
                            // while -12 keeps its leading sign.
                            iCh = "-,.0123456789".indexOf(s[i])
                            if (iCh != -1) { // OK, we have a numeric or comma or period or '-' sign
                                iCh = ",.".indexOf(s[i])
                                if (iCh != -1) {
                                    // Example: 1.2,3 counts the '.' at index 1, then deletes the
                                    // ',' at index 3 and stops, leaving 1.23.
                                    if (foundDec >= 1) { // Ignore first occurrence of dec symbol
                                        s.delete(i, i + 1)
                                        break
                                    } else foundDec++
                                }
                                if ((i > 0) && ("-".indexOf(s[i]) != -1))
                                    s.delete(i, i + 1)
                            } else s.delete(i, i + 1)
                            i++
                        }
                    }
                }
                // Re-checks the expand arrow after each edit so it appears once the text outgrows
                // lineHeight lines.
                if (editText.layout != null) { // Layout is null in some cases
                    showOrHideExpandTextImageView()
                }

            }
        })
        configureReadOnlyView()
        overrideUiWhenSet(fieldSettings, textBoxLabel)
        // Returning false lets the EditText still handle the touch normally; the listener only
        // records that the user touched the field.
        editText.setOnTouchListener(View.OnTouchListener { view, motionEvent ->
            userClicked = true
            false
        })
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }
            // A programmatic setText before any touch still notifies the new value but leaves
            // userChangedData as it was.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (userClicked) userChangedData = true
                notifyValueChange(s.toString())
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    private fun showOrHideExpandTextImageView(){
        if(isMultiLine) {
            // Example: lineHeight 3 with text wrapping to 5 lines shows the arrow, and 3 lines or
            // fewer hide it.
            val numberOfLines = editText.layout.lineCount
            val maxLines = lineHeight
            if(numberOfLines > maxLines){
                expandTextImageView.visibility = View.VISIBLE
            }else{
                expandTextImageView.visibility = View.GONE
            }
        }
    }

    /**
     * Tells the base class which attributes this field type supports. The constructor runs it
     * before configureDataFieldBasedOnAttributes.
     */
    private fun setAvailableDataFieldAttributes() {
        setHasIsReq(true)
        setHasRetain(true)
        setHasIsNum(true)
        setHasDataPreview(true)
        setHasHeight(true)
        setHasOverrideUi(true)
        setHasFontSize(true)
        setHasFontColor(true)
        setHasTitleBackColor(true)
        setHasRememberLastValue(true)
        setHasReadOnly(true)
    }

    override fun configureDataFieldBasedOnAttributes(
        ignoreAttributes: IntArray?,
        fieldSettings: FieldSettings,
        tag: String
    ) {
        // The base class handles the shared attributes with this class's TAG. The loop below reads
        // only keys 3 and 45 and ignores every other key.
        super.configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, TAG)
        // The !! throws NullPointerException if the DAO returns no cursor.
        val c: Cursor = DataFieldAttributeDao.getAttributes(
            ignoreAttributes, fieldId,
            DatabaseHelper.getInstance(context).myWritableDatabase,
            TAG
        )!!
        var iAttribute: Int
        if (c.moveToFirst()) {
            do {
                iAttribute = c.getInt(
                    c.getColumnIndexOrThrow(
                        "DataFieldAttributeKey"
                    )
                )
                when (iAttribute) {
                    3 -> { // Character limit
                        // A limit of 0 or less leaves the field without a length filter; a limit
                        // of 50 caps the text at 50 characters.
                        iAttribute = getValueColumnValueAsInt(c)
                        if (iAttribute > 0) {
                            maxValueSet = true
                            filterArray[0] = InputFilter.LengthFilter(iAttribute)
                        }
                    }
                    45 -> { // Allow numeric symbols
                        // Only the value 1 turns this on; any other value leaves it false.
                        if (1 == getValueColumnValueAsInt(c)) {
                            LogUtility.d(
                                TAG,
                                "configureDataFieldBasedOnAttributes() " +
                                        ">> DATA_FIELD_ATTRIB_ALLOW_NUMERIC_SYMBOLS is set"
                            )
                            allowNumericSymbols = true
                        }
                    }
                }
            } while (c.moveToNext())
        }
        c.close()
    }

    override fun getValueForField(): String {
        var valueStr: String
        // A context that is not an Activity throws ClassCastException here.
        val editText = (context as Activity).findViewById<EditText>(fieldId)
        // Example: 3,5 becomes 3.5, while non-numeric fields return the text unchanged.
        valueStr = if (numsOnly) {
            // Change ',' to '.' decimal symbol
            editText.text.toString().replace(',', '.')
        } else editText.text.toString()
        // The result is also cached in value, which getPreview refreshes as a side effect.
        value = valueStr
        return value
    }

    override fun getPreview(): String {
        var previewStr = ""
        // Non-previewable fields give an empty string. For example, title Weight with 3,5 in a
        // numeric field previews as Weight: 3.5.
        if (isPreviewable) previewStr = "$title: ${getValueForField()}"
        return previewStr
    }

    override fun reSet(newRegId: String) {
        // Retainable fields keep their text across a reset. Either way isValid is cleared, so
        // validate must run again.
        if (!isRetainable) {
            val editText = (context as Activity).findViewById<EditText>(fieldId)
            LogUtility.d(TAG, "reSet() >> Text field id: $fieldId")
            editText.setText("")
        }
        isValid = false
    }

    override fun validate() {
        var valid = true
        if (isMandatoryAndVisible) {
            val editText = (context as Activity).findViewById<EditText>(fieldId)
            // Only an empty string fails, so text made of spaces counts as filled. Optional or
            // hidden fields are always valid.
            valid = editText.text.toString() != ""
        }
        isValid = valid
    }

    override fun setValueForField(value: String) {
        val editText = (context as Activity).findViewById<EditText>(fieldId)
        // setText runs both text watchers, so the numeric clean-up and notifyValueChange apply to
        // set values too.
        editText.setText(value)
    }

    override fun setMandatoryForField(mandatory: Boolean) {
        // The constructor calls this before editText exists, so it only touches the label found in
        // the field's root view.
        super.setMandatoryForField(mandatory) // Update mandatory value
        val view = super.getView()
        setRequiredTitle(view.findViewById(R.id.df_title), mandatory)
    }

    override fun configureReadOnlyView() {
        // Read-only blocks touch focus and long-press and greys the box and label. The text and
        // its input type are left as they are.
        if (isReadOnly) {
            editText.isFocusableInTouchMode = false
            editText.clearFocus()
            editText.isLongClickable = false
            editText.background = ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.shape_rounded_corners_grey,
                null
            )
            textBoxLabel.setTextColor(ContextCompat.getColor(context, R.color.field_disabled))
        } else {
            editText.isFocusableInTouchMode = true
            editText.isLongClickable = true
            editText.background = ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.shape_rounded_corners_purple,
                null
            )
            textBoxLabel.setTextColor(ContextCompat.getColor(context, android.R.color.white))
        }
    }

    companion object {
        private const val TAG = "TextField"
    }
}
