/*
 * A two-level dropdown field in which the child list depends on the chosen parent, and each level
 * is picked through DropdownListItemSelectorDialogFragment as a list item id. The parent button is
 * given a synthetic id equal to the field id plus 2000000000, and the child button gets the real
 * field id. Those ids are sent to the dialogs and are also used to find the buttons again through
 * the Activity. setValue decides the target from the id, or splits a "parent,child" pair. Setting
 * a parent looks up its caption in the database and clears the child. The stored value is
 * "parent,child", where "0" means either part is unset.
 */
package no.qualebex.collectorpro.ui.datafields.fields

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldListItemDao
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.ui.datafields.FieldSettings
import no.qualebex.collectorpro.ui.dialogs.DropdownListItemSelectorDialogFragment

class DoubleDropDown(context: Context, fieldSettings: FieldSettings, ignoreAttributes: IntArray?) :
    Field(context, fieldSettings) {
    private var parentValue: String = "0"
    private var childValue: String = "0"
    private var caption: String? = ""
    private var caption2: String? = ""
    /**
     * The title must hold both labels separated by ";:;", because titles[1] is read below. For
     * example, "Area;:;Spot" becomes ["Area", "Spot"].
     */
    private val titles: Array<String> = fieldSettings.title!!.split(";:;").toTypedArray()

    /**
     * For field 57 this is 2000000057. setValue tells parent from child by checking whether the id
     * is above 2000000000.
     */
    var fakeDropDownId: Int = 0

    private val dropdownLabel1: TextView
    private val dropdownLabel2: TextView

    private val dropdown1: Button
    private val dropdown2: Button

    init {
        setFieldId(fieldSettings.id)
        fakeDropDownId = fieldSettings.id + 2000000000
        // Type 11 is also the ARGUMENT_TYPE sent to both selector dialogs.
        setDfTypeId(11)
        setAvailableDataFieldAttributes()
        configureDataFieldBasedOnAttributes(ignoreAttributes, fieldSettings, TAG)

        val rowView = View.inflate(context, R.layout.datafield_double_buttons, null) as LinearLayout

        dropdownLabel1 = rowView.findViewById(R.id.df_title1)
        dropdownLabel1.text = titles[0]
        dropdownLabel2 = rowView.findViewById(R.id.df_title2)
        dropdownLabel2.text = titles[1]

        dropdown1 = rowView.findViewById(R.id.df_button1)
        // Replacing the layout ids lets setParentValue, setChildValue and the reset methods find
        // these buttons through the Activity. This requires the row to be attached to that
        // Activity's view tree.
        dropdown1.id = fakeDropDownId
        dropdown2 = rowView.findViewById(R.id.df_button2)
        dropdown2.id = fieldId

        dropdown1.setOnClickListener {
            Field.clearFocusOnEditText(context)
            userChangedData = true
            val dialog = DropdownListItemSelectorDialogFragment()
            val b = Bundle()
            b.putInt("ARGUMENT_DATA_FIELD_ID", fakeDropDownId)
            b.putInt("ARGUMENT_TYPE", 11)
            // The parent list is top-level, so its parent key is always "0".
            b.putString("ARGUMENT_PARENT", "0")
            dialog.arguments = b
            dialog.show(
                (this@DoubleDropDown.context as AppCompatActivity).supportFragmentManager,
                "Dropdown List Item Selector Dialog Fragment"
            )
        }
        dropdown2.setOnClickListener {
            Field.clearFocusOnEditText(context)
            userChangedData = true
            val dialog = DropdownListItemSelectorDialogFragment()
            val b = Bundle()
            b.putInt("ARGUMENT_DATA_FIELD_ID", fieldId)
            b.putInt("ARGUMENT_TYPE", 11)
            // The child list is filtered by the current parent id, which is "0" until a parent has
            // been chosen.
            b.putString("ARGUMENT_PARENT", parentValue)
            dialog.arguments = b
            dialog.show(
                (this@DoubleDropDown.context as AppCompatActivity).supportFragmentManager,
                "Dropdown List Item Selector Dialog Fragment"
            )
        }

        configureReadOnlyView()

        view = rowView

        setMandatoryForField(isMandatory)
    }

    private fun setAvailableDataFieldAttributes() {
        hasIsReq = true
        hasRetain = true
        hasDataPreview = true
        hasRememberLastValue = true
        hasReadOnly = true
    }

    /**
     * Only "0,0" counts as empty, so a parent chosen without a child, such as "12,0", is not
     * empty.
     */
    override fun isEmpty(): Boolean = getValueForField() == "0,0"

    override fun getValueForField(): String {
        return "$parentValue,$childValue" // 0,0 if empty
    }

    /**
     * A retainable field keeps both levels. Otherwise the child and the parent are cleared and
     * both buttons show the select label again. In both cases isValid is cleared until validate
     * runs.
     */
    override fun reSet(newRegId: String) {
        if (!isRetainable) {
            reSetChild()
            parentValue = "0"
            caption = ""
            (context as Activity).findViewById<Button>(fakeDropDownId)
                .text = context.getString(R.string.select)
        }
        isValid = false
    }

    private fun reSetChild() {
        childValue = "0"
        caption2 = ""
        (context as Activity).findViewById<Button>(fieldId).text =
            context.getString(R.string.select)
    }

    override fun validate() {
        // Only the child counts: a mandatory, visible field with a parent but no child is invalid.
        isValid = !isMandatoryAndVisible || childValue != "0"
    }

    override fun setValueForField(value: String) {
        // With the real field id, a single value goes to the child, and a "p,c" pair sets both
        // levels.
        setValue(fieldId, value)
    }

    /**
     * Trace for field 57 with "12,34": the pair is split, then setValue(2000000057, "12") sets the
     * parent, which also resets the child, and finally setChildValue("34") runs. The child has to
     * come after the parent, or the parent step would wipe it.
     */
    fun setValue(id: Int, value: String) {
        val values = value.split(",").toTypedArray()

        if (values.size > 1) {
            setValue(id + 2000000000, values[0])
            setChildValue(values[1])
            return
        }
        if (id > 2000000000) setParentValue(value)
        else setChildValue(value)
    }

    private fun setParentValue(value: String) {
        // Looks the item up under the synthetic parent id. Column 0 of the result is used as the
        // caption.
        val c = DataFieldListItemDao.getDataFieldListItemWithDataFieldIdAndId(
            fakeDropDownId,
            value,
            DatabaseHelper.getInstance(context).myWritableDatabase,
            TAG
        )!!
        // An id with no matching list item leaves the previous parent and caption unchanged.
        if (c.moveToFirst()) {
            parentValue = value
            caption = c.getString(0)
            (context as Activity).findViewById<Button>(fakeDropDownId).text = caption
            // A new parent invalidates the child, because the child came from the old parent's
            // list.
            reSetChild()
        }
        c.close()
    }

    private fun setChildValue(value: String) {
        val c = DataFieldListItemDao.getDataFieldListItemWithDataFieldIdAndId(
            fieldId, value,
            DatabaseHelper.getInstance(context).myWritableDatabase, TAG
        )!!
        // An unknown child id leaves the current child unchanged.
        if (c.moveToFirst()) {
            childValue = value
            caption2 = c.getString(0)
            (context as Activity).findViewById<Button>(fieldId).text = caption2
        }
        c.close()
    }

    /**
     * Builds two "title: caption" lines joined by the system line separator. It returns an empty
     * string when the field is not previewable.
     */
    override fun getPreview(): String {
            val s = StringBuilder()
            if (isPreviewable) {
                s.append(titles[0])
                s.append(": ")
                s.append(caption)
                s.append(System.getProperty("line.separator"))
                s.append(titles[1])
                s.append(": ")
                s.append(caption2)
            }
            return s.toString()
    }

    override fun setMandatoryForField(isMandatory: Boolean) {
        super.setMandatoryForField(isMandatory)
        // This is the row inflated in init, which still holds both title views.
        val wrapper: LinearLayout = super.view
        val tv1 = wrapper.findViewById<TextView>(R.id.df_title1)
        val tv2 = wrapper.findViewById<TextView>(R.id.df_title2)
        // Read-only fields never show the required suffix, even when they are mandatory.
        if (isMandatory && !isReadOnly) {
            tv1.text = titles[0] + " (" + context.getString(R.string.required) + ")"
            tv2.text = titles[1] + " (" + context.getString(R.string.required) + ")"
        } else {
            tv1.text = titles[0]
            tv2.text = titles[1]
        }
    }

    /**
     * Runs from init only after both buttons and labels are bound, because it sets their state
     * directly.
     */
    override fun configureReadOnlyView() {
        if (isReadOnly) {
            dropdown1.isEnabled = false
            dropdown2.isEnabled = false
            disableTransparentButton(dropdown1)
            disableTransparentButton(dropdown2)
            dropdownLabel1.setTextColor(
                ContextCompat.getColor(context,
                    R.color.field_disabled
                )
            )
            dropdownLabel2.setTextColor(
                ContextCompat.getColor(context,
                    R.color.field_disabled
                )
            )
        } else {
            dropdown1.isEnabled = true
            dropdown2.isEnabled = true
            enableTransparentButton(dropdown1)
            enableTransparentButton(dropdown2)
            dropdownLabel1.setTextColor(ContextCompat.getColor(context, android.R.color.white))
            dropdownLabel2.setTextColor(ContextCompat.getColor(context, android.R.color.white))
        }
    }

    companion object {
        private const val TAG = "DoubleDropDown"
    }
}
