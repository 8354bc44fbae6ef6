/*
 * Base class for one data field on a form: it holds the field's view, its value state and its
 * settings, and it spreads visibility changes to the fields that depend on it. A subclass first
 * turns on the has* flags for the attributes it supports and sets fieldId. It then calls
 * configureDataFieldBasedOnAttributes, which reads that field's attribute rows from the database
 * and applies only the flagged ones. Three flags decide visibility: role, condition and parent.
 * The view is shown only when all three are clear, and hiding cascades to dependents registered as
 * visibility conditions. Because view is lateinit, it must be assigned before any visibility
 * setter or isMandatoryAndVisible runs.
 */
package no.qualebex.collectorpro.ui.datafields

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldAttributeDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.RememberDao
import no.qualebex.collectorpro.ui.workorder.WorkOrderActivity
import no.qualebex.collectorpro.Config

/**
 * Subclasses supply value storage, validation and reset through the abstract methods. They use the
 * protected flags and helpers here to shape their own views.
 */
abstract class Field(protected var context: Context, var fieldSettings: FieldSettings) {

    // region dependent fields
    data class DependentConditionFieldHolder(
        val field: Field,
        val isVisibilityCondition: Boolean = false
    )

    /**
     * Called only from another field's cascade. Hiding always sets the view to GONE and recurses
     * into dependents. Unhiding clears the flag in every case, but it shows the view and recurses
     * only when neither role nor condition still hides this field. For example, a field hidden by
     * its own condition stays GONE when its parent reappears, and its dependents stay hidden too.
     */
    private fun setHiddenByParent(isHiddenByParent: Boolean) {
        if (isHiddenByParent) {
            this.view.visibility = View.GONE
            this.isHiddenByParent = true
            // also go through all fields with visibility conditions on this field and hide them
            setDependentsToHiddenByParent()
        } else {
            // Checks the other two flags so a parent cannot reveal a field that something else is
            // still hiding.
            if (!isHiddenByCondition && !isHiddenByRole) {
                this.view.visibility = View.VISIBLE
                // also go through all fields with visibility conditions on this field and "unhide them"
                setDependentsToVisibleByParentForVisibilityConditions()
            }
            this.isHiddenByParent = false
        }
    }

    /**
     * Only holders created with isVisibilityCondition = true are hidden. Dependents that use this
     * field for other kinds of conditions keep their state.
     */
    private fun setDependentsToHiddenByParent() {
        dependentConditionFieldHolderList.forEach { dependentConditionFieldHolder ->
            if (dependentConditionFieldHolder.isVisibilityCondition) {
                val field = dependentConditionFieldHolder.field
                field.setHiddenByParent(true)
            }
        }
    }

    private fun setDependentsToVisibleByParentForVisibilityConditions() {
        dependentConditionFieldHolderList.forEach { dependentConditionFieldHolder ->
            if (dependentConditionFieldHolder.isVisibilityCondition) {
                dependentConditionFieldHolder.field.setHiddenByParent(false)
            }
        }
    }

    /**
     * Holds the fields whose conditions refer to this field. The visibility cascade walks this
     * list depth-first through each dependent's own list.
     */
    var dependentConditionFieldHolderList = ArrayList<DependentConditionFieldHolder>()
    var dependentLinkedObjectList = ArrayList<Field>()

    /** Returns true if field is visible and is mandatory */
    val isMandatoryAndVisible: Boolean
        get() = isMandatory && view.visibility == View.VISIBLE

    // endregion

    //region properties
    lateinit var view: LinearLayout
    /**
     * Stays at 1 unless a height attribute greater than zero replaces it.
     */
    protected var lineHeight: Int = 1
    protected var defaultValue: String = ""
    /**
     * Starts from the settings. It can later be raised by the read-only attribute or changed by
     * setReadOnlyFromRolePermission.
     */
    var isReadOnly: Boolean = fieldSettings.isReadOnly
    var value: String = ""
    protected var isMandatory = false
    var isRetainable = false
    @JvmField var fieldId = 0
    @JvmField var dfTypeId = 0
    var isValid = false
    var isPreviewable = false
    var isUserChangedData = false
        set(value) {
            field = value

            // For function type 3, the context is cast to WorkOrderActivity and the activity is
            // told that data changed. The cast throws ClassCastException if the field was built
            // with any other context.
            if (fieldSettings.functionType == 3) {
                (context as WorkOrderActivity).setUserHasChangeDataFieldData(true)
            }
        }
    protected var numsOnly = false
    protected var objectDbId = 0
    var isRememberLastValue = false

    /**
     * Capability flags that subclasses set. They default to false, so every attribute is ignored
     * until a subclass enables the matching flag.
     */
    @JvmField protected var hasConvertedLocation: Boolean = false
    @JvmField protected var hasRetain: Boolean = false
    @JvmField protected var hasIsReq: Boolean = false
    protected var hasRepeatable: Boolean = false
    @JvmField protected var hasDefaultValue: Boolean = false
    @JvmField protected var hasHeight: Boolean = false
    @JvmField protected var hasIsNum: Boolean = false
    @JvmField protected var hasDataPreview: Boolean = false
    @JvmField protected var hasReadOnly: Boolean = false
    protected var hasViewType2: Boolean = false
    @JvmField protected var hasDatetimeFormat: Boolean = false
    @JvmField protected var hasIndependentGPS: Boolean = false
    @JvmField protected var hasObjectCollectionId: Boolean = false
    @JvmField protected var hasRememberLastValue: Boolean = false
    @JvmField protected var hasFontColor: Boolean = false
    @JvmField protected var hasFontSize: Boolean = false
    @JvmField protected var hasTitleBackColor: Boolean = false
    @JvmField protected var hasOverrideUi: Boolean = false

    // region Java-style accessors, the form the fields and their screens are written against
    @JvmName("getFieldView") fun getView() = view
    @JvmName("setFieldView") fun setView(view: LinearLayout) { this.view = view }
    @JvmName("getFieldContext") fun getContext() = context
    fun setFieldId(fieldId: Int) { this.fieldId = fieldId }
    fun setDfTypeId(dfTypeId: Int) { this.dfTypeId = dfTypeId }
    @JvmName("setValidFlag") fun setValid(valid: Boolean) { isValid = valid }
    /**
     * Protected alias that reads and writes isValid, so both names always hold the same value.
     */
    protected var valid: Boolean @JvmName("getValidField") get() = isValid
        @JvmName("setValidField") set(valid) { isValid = valid }
    @JvmName("setUserChangedDataFlag") fun setUserChangedData(changed: Boolean) { isUserChangedData = changed }
    protected var userChangedData: Boolean @JvmName("getUserChangedDataField") get() = isUserChangedData
        @JvmName("setUserChangedDataField") set(changed) { isUserChangedData = changed }
    @JvmName("isMandatoryAndVisibleFn") fun isMandatoryAndVisible() = isMandatoryAndVisible
    @JvmName("isRetainableFn") fun isRetainable() = isRetainable
    @JvmName("isPreviewableFn") fun isPreviewable() = isPreviewable
    /**
     * Delegates to getPreview, so subclasses change the preview by overriding that method.
     */
    val preview: String @JvmName("previewText") get() = getPreview()
    /**
     * Routes to the abstract getValueForField and setValueForField. Subclass storage therefore
     * decides what this property returns.
     */
    var valueForField: String @JvmName("valueForFieldText") get() = getValueForField()
        @JvmName("putValueForFieldText") set(value) = setValueForField(value)
    protected fun setHasConvertedLocation(has: Boolean) { hasConvertedLocation = has }
    protected fun setHasRetain(has: Boolean) { hasRetain = has }
    protected fun setHasIsReq(has: Boolean) { hasIsReq = has }
    protected fun setHasHeight(has: Boolean) { hasHeight = has }
    protected fun setHasIsNum(has: Boolean) { hasIsNum = has }
    protected fun setHasDataPreview(has: Boolean) { hasDataPreview = has }
    protected fun setHasReadOnly(has: Boolean) { hasReadOnly = has }
    protected fun setHasDatetimeFormat(has: Boolean) { hasDatetimeFormat = has }
    protected fun setHasIndependentGPS(has: Boolean) { hasIndependentGPS = has }
    protected fun setHasObjectCollectionId(has: Boolean) { hasObjectCollectionId = has }
    protected fun setHasRememberLastValue(has: Boolean) { hasRememberLastValue = has }
    protected fun setHasFontColor(has: Boolean) { hasFontColor = has }
    protected fun setHasFontSize(has: Boolean) { hasFontSize = has }
    protected fun setHasTitleBackColor(has: Boolean) { hasTitleBackColor = has }
    protected fun setHasOverrideUi(has: Boolean) { hasOverrideUi = has }
    // endregion


    var isHiddenByRole: Boolean = false
        set(isHiddenByRole) {
            // Hiding by role sets the view to GONE and cascades to visibility-condition
            // dependents. Unhiding shows the view and cascades only when condition and parent
            // hiding are both clear.
            if (isHiddenByRole) {
                this.view.visibility = View.GONE
                field = true
                // also go through all fields with visibility conditions on this field and hide them
                setDependentsToHiddenByParent()
            } else {
                if (!isHiddenByCondition && !isHiddenByParent) {
                    this.view.visibility = View.VISIBLE
                    // also go through all fields with visibility conditions on this field and "unhide them"
                    setDependentsToVisibleByParentForVisibilityConditions()
                }
                field = false
            }
        }
    /**
     * Works the same way as role hiding, but for the field's own condition result. Clearing it
     * does not show the view while a role or parent still hides the field.
     */
    var isHiddenByCondition: Boolean = false
        set(isHiddenByCondition) {
            if (isHiddenByCondition) {
                // also go through all fields with visibility conditions on this field and hide them
                view.visibility = View.GONE
                field = true
                // check at dependents also
                setDependentsToHiddenByParent()

            } else {
                if (!isHiddenByParent && !isHiddenByRole) {
                    this.view.visibility = View.VISIBLE
                    // also go through all fields with visibility conditions on this field and "unhide them"
                    setDependentsToVisibleByParentForVisibilityConditions()
                }
                field = false
            }
        }
    /**
     * Changed only through setHiddenByParent, which a parent field's cascade calls.
     */
    private var isHiddenByParent: Boolean = false
    protected var isRepeatable: Boolean = false

    /**
     * Hook for subclasses to redraw their controls after isReadOnly changes. The base class does
     * nothing.
     */
    protected open fun configureReadOnlyView() {}

    /**
     * A mandatory field that is not read-only shows the title followed by the localized required
     * text in parentheses. Every other field shows the plain title, so a read-only field never
     * asks for input.
     */
    protected fun setRequiredTitle(titleTextView: TextView, mandatory: Boolean) {
        if (mandatory && !isReadOnly) {
            titleTextView.text = fieldSettings.title + " (" + context.getString(R.string.required) + ")"
        } else {
            titleTextView.text = fieldSettings.title
        }
    }

    /**
     * Has no effect when the read-only attribute already locked the field, so a role cannot unlock
     * it. Otherwise it reconfigures only on a real change. It then re-applies the current
     * mandatory state so subclasses that override setMandatoryForField can refresh the required
     * title for the new read-only state.
     */
    fun setReadOnlyFromRolePermission(isReadOnly: Boolean) {
        if (!fieldSettings.isDataFieldSetupWithReadOnly) {
            if (this.isReadOnly != isReadOnly) {
                this.isReadOnly = isReadOnly
                configureReadOnlyView()
                if (hasIsReq) {
                    setMandatoryForField(isMandatory)
                }
            }
        }
    }

    /**
     * The base class only stores the flag. Subclasses override this to also update their title or
     * controls.
     */
    open fun setMandatoryForField(isMandatory: Boolean) {
        this.isMandatory = isMandatory
    }

    fun setFieldSettingsIndex(index: Long) {
        fieldSettings.index = index
    }

    open fun getPreview(): String {
        return ""
    }


    interface SetValueListener {
        fun onValueChange(value: String)
    }

    /**
     * Listeners are never removed, and they are called in the order they were added.
     */
    private val listeners: MutableList<SetValueListener> = ArrayList()

    fun addOnValueChangeListener(listener: SetValueListener) {
        listeners.add(listener)
    }

    /**
     * Subclasses call this after a value changes. Each listener runs synchronously on the calling
     * thread.
     */
    protected fun notifyValueChange(value: String) {
        for (listener in listeners) {
            listener.onValueChange(value)
        }
    }
    //endregion


    //region configuration from attributes
    protected open fun configureDataFieldBasedOnAttributes(ignoreAttributes: IntArray?, fieldSettings: FieldSettings, tag: String) {
        // The attributes are selected by fieldId and by the ignore list, so fieldId must be set
        // before this call. The has* flags must also be set first, or the matching rows are
        // skipped.
        val databaseHelper = DatabaseHelper.getInstance(context)
        val myWritableDatabase = databaseHelper.myWritableDatabase
        // The !! throws NullPointerException if the DAO returns no cursor.
        val attributeCursor = DataFieldAttributeDao.getAttributes(ignoreAttributes, fieldId, myWritableDatabase, tag)!!
        // An empty cursor applies nothing, and the cursor is still closed afterwards.
        if (attributeCursor.moveToFirst()) {
            do {
                val attributeKey =
                    attributeCursor.getInt(attributeCursor.getColumnIndexOrThrow("DataFieldAttributeKey"))
                // each attribute is applied only when this field type supports it
                when (attributeKey) {
                    // Only the value 1 switches the option on. Any other value leaves the earlier
                    // state in place, so this branch never sets isMandatory back to false.
                    Config.DATA_FIELD_ATTRIB_IS_REQ -> if (hasIsReq) {
                        if (getValueColumnValueAsInt(attributeCursor) == 1) {
                            isMandatory = true
                        }
                    }
                    Config.DATA_FIELD_ATTRIB_IS_NUM -> if (hasIsNum) {
                        if (getValueColumnValueAsInt(attributeCursor) == 1) {
                            numsOnly = true
                        }
                    }
                    Config.DATA_FIELD_ATTRIB_REPEATABLE -> if (hasRepeatable) {
                        // Unlike the neighbouring flags, this one is assigned directly, so a value
                        // of 0 sets isRepeatable back to false.
                        isRepeatable = getValueColumnValueAsInt(attributeCursor) == 1
                    }
                    Config.DATA_FIELD_ATTRIB_DEFAULT_VALUE -> if (hasDefaultValue) {
                        // A NULL value becomes an empty default instead of null.
                        defaultValue = getValueColumnValueAsString(attributeCursor) ?: ""
                    }
                    Config.DATA_FIELD_ATTRIB_HEIGHT -> if (hasHeight) {
                        // A height of 0 or less keeps the current lineHeight. For example, 3
                        // becomes the new height and -1 is ignored.
                        if (getValueColumnValueAsInt(attributeCursor) > 0) {
                            lineHeight = getValueColumnValueAsInt(attributeCursor)
                        }
                    }
                    Config.DATA_FIELD_ATTRIB_RETAIN -> if (hasRetain) {
                        if (getValueColumnValueAsInt(attributeCursor) == 1) {
                            isRetainable = true
                        }
                    }
                    Config.DATA_FIELD_ATTRIB_DATA_PREVIEW -> if (hasDataPreview) {
                        if (getValueColumnValueAsInt(attributeCursor) == 1) {
                            isPreviewable = true
                        }
                    }
                    Config.DATA_FIELD_ATTRIB_INDEPENDENT_GPS -> if (hasIndependentGPS) {
                        if (getValueColumnValueAsInt(attributeCursor) == 1) {
                            independentGps = true
                        }
                    }
                    Config.DATA_FIELD_ATTRIB_OBJECT_COLLECTION_ID -> if (hasObjectCollectionId) {
                        // The stored integer is copied as it is, with no range check.
                        objectDbId = getValueColumnValueAsInt(attributeCursor)
                    }
                    Config.DATA_FIELD_ATTRIB_READONLY_MOBILE -> {
                        if (hasReadOnly) {
                            if (getValueColumnValueAsInt(attributeCursor) == 1) {
                                // Marking the setup as read-only makes
                                // setReadOnlyFromRolePermission ignore later role changes for this
                                // field.
                                fieldSettings.setDataFieldSetupWithReadOnlyToTrue()
                                isReadOnly = true
                            }
                        }

                    }
                    Config.DATA_FIELD_ATTRIB_CONVERTED_LOCATION -> {
                        if (hasConvertedLocation) {
                            if (getValueColumnValueAsInt(attributeCursor) == 1) {
                                // The converted-location attribute sets hasHPMeter, which
                                // subclasses read.
                                hasHPMeter = true
                            }
                        }
                    }
                    Config.DATA_FIELD_ATTRIB_VIEW_TYPE_2 -> if (hasViewType2) {
                        if (getValueColumnValueAsInt(attributeCursor) == 1) {
                            viewTypeTwo = true
                        }
                    }
                    Config.DATA_FIELD_ATTRIB_DATETIME_FORMAT -> {
                        if (hasDatetimeFormat) {
                            // Copies any integer without checking it. Subclasses interpret the
                            // number.
                            dateTimeFormatType = getValueColumnValueAsInt(attributeCursor)
                        }
                    }
                    Config.DATA_FIELD_ATTRIB_REMEMBER_LAST_VALUE -> if (hasRememberLastValue) {
                        if (getValueColumnValueAsInt(attributeCursor) == 1) {
                            isRememberLastValue = true
                        }
                    }
                    Config.DATA_FIELD_ATTRIB_FONT_COLOR -> if (hasFontColor) {
                        val fontColor = getValueColumnValueAsString(attributeCursor)
                        // A NULL or empty value keeps the existing colour in the settings.
                        if (fontColor != null && fontColor.isNotEmpty()) {
                            fieldSettings.fontColor = fontColor
                        }
                    }
                    Config.DATA_FIELD_ATTRIB_FONT_SIZE -> if (hasFontSize) {
                        val fontSize = getValueColumnValueAsInt(attributeCursor)
                        // A stored size of 20 leaves fontSize unchanged. Every other value
                        // overwrites it.
                        if (fontSize != 20) {
                            fieldSettings.fontSize = fontSize
                        }
                    }
                    Config.DATA_FIELD_ATTRIB_BACK_COLOR -> if (hasTitleBackColor) {
                        val titleBackColor = getValueColumnValueAsString(attributeCursor)
                        if (titleBackColor != null && titleBackColor.isNotEmpty()) {
                            fieldSettings.titleBackColor = titleBackColor
                        }
                    }
                    Config.DATA_FIELD_ATTRIB_OVERRIDE_UI -> if (hasOverrideUi) {
                        if (getValueColumnValueAsInt(attributeCursor) == 1) {
                            fieldSettings.isOverrideUi = true
                        }
                    }
                }
            } while (attributeCursor.moveToNext())
        }
        // Closed after the last row has been read.
        attributeCursor.close()
    }

    protected var viewTypeTwo = false

    protected var dateTimeFormatType = 0

    protected var hasHPMeter = false

    protected var independentGps = false

    /**
     * Reads the "Value" column of the current row. The !! throws NullPointerException if the
     * cursor argument is null.
     */
    protected fun getValueColumnValueAsString(attributeCursor: Cursor?): String? {
        return attributeCursor!!.getString(attributeCursor.getColumnIndexOrThrow("Value"))
    }

    protected fun getValueColumnValueAsInt(attributeCursor: Cursor?): Int {
        return attributeCursor!!.getInt(attributeCursor.getColumnIndexOrThrow("Value"))
    }

    /**
     * Text comes from the settings object, so lists and logs show the field by its settings.
     */
    override fun toString(): String {
        return fieldSettings.toString()
    }
    //endregion

    protected fun overrideUiWhenSet(fieldSettings: FieldSettings, textView: TextView) {
        // Applied only when the override attribute set isOverrideUi. The size is given in scaled
        // pixels, and Color.parseColor throws IllegalArgumentException if either colour string
        // cannot be parsed.
        if (fieldSettings.isOverrideUi) {
            textView.textSize = fieldSettings.fontSize.toFloat()
            textView.setTextColor(Color.parseColor(fieldSettings.fontColor))
            textView.setBackgroundColor(Color.parseColor(fieldSettings.titleBackColor))
        }
    }

    //region button disabling
    protected fun disableTransparentButton(button: Button) {
        // Disabling turns both the text colour and the background tint to the disabled grey.
        button.isEnabled = false
        button.setTextColor(ContextCompat.getColor(context, R.color.field_disabled))
        button.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.field_disabled))
    }

    protected fun enableTransparentButton(button: Button) {
        button.isEnabled = true
        button.setTextColor(ContextCompat.getColor(context, android.R.color.white))
        // Setting the tint list to null drops the grey tint so the button's default background
        // shows again.
        button.backgroundTintList = null
    }
    // endregion

    //region abstract methods
    open fun isEmpty(): Boolean =// true if field is empty
            true

    /**
     * Hook that subclasses run when the form is finished. The base class does nothing.
     */
    open fun finalizeBackground() {}

    companion object {
        /**
         * Acts only when the context is an Activity and its focused view is an EditText. In every
         * other case it does nothing.
         */
        fun clearFocusOnEditText(context: Context) {
            if (context is Activity) {
                val view = context.currentFocus
                if (view != null && view is EditText) {
                    view.clearFocus()
                }
            }
        }
    }

    abstract fun setValueForField(value: String)

    abstract fun validate()

    abstract fun getValueForField(): String

    /**
     * Subclasses clear or rebuild their state for the registration id passed in.
     */
    abstract fun reSet(newRegId: String)

    /**
     * Saves whatever getValueForField returns now under this fieldId.
     */
    fun addToRememberValue() {
        val myDatabase = DatabaseHelper.getInstance(context).myWritableDatabase
        RememberDao.addToRememberValue(myDatabase, fieldId, valueForField)
    }

    /**
     * When nothing is stored, the field keeps its current value. Otherwise the stored text goes
     * through setValueForField just as a normal assignment would.
     */
    fun setLastValue() {
        val myDatabase = DatabaseHelper.getInstance(context).myWritableDatabase
        val lastValue = RememberDao.getLastValue(myDatabase, fieldId)
        if (lastValue != null) {
            setValueForField(lastValue)
        }
    }
    // endregion
}
