package no.qualebex.collectorpro.ui.datafields.systemfields

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.ProjectsDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.RememberProjectDao
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.ui.datafields.FieldSettings
import no.qualebex.collectorpro.ui.dialogs.ProjectSelectorDialogFragment

class Project(context: Context, fieldSettings: FieldSettings) :
    Field(context, fieldSettings) {

    private lateinit var dropdownButton: Button
    private lateinit var dropdownTextView: TextView

    companion object {
        private const val TAG = "Project"
    }

    // View created differently depending on whether field is readonly OR editable
    init {
        // This fixed id is also given to the value view below as its view id.
        fieldId = 2147483646
        // "0" means no project selected; reSet and validate depend on it.
        value = "0"
        dfTypeId = 23
        // Only one of dropdownButton and dropdownTextView is ever initialised. setValueForField
        // checks isReadOnly to pick it, because touching the other throws
        // UninitializedPropertyAccessException.
        view = if (fieldSettings.isReadOnly)
            createReadOnlyView()
        else
            createEditableView()
    }

    private fun createReadOnlyView(): LinearLayout {
        // Make new View for field
        val fieldView =
            View.inflate(context, R.layout.datafield_readonly_text, null) as LinearLayout

        // Title TextView
        fieldView.findViewById<TextView>(R.id.df_title).apply {
            text = fieldSettings.title
            setTextColor(ContextCompat.getColor(context, R.color.field_disabled))
        }

        // Value/Result TextView
        dropdownTextView = fieldView.findViewById<TextView>(R.id.df_readonly_text).also {
            it.id = fieldId
        }

        // Since the view is read-only, we differentiate it from other fields by changing the theme of the TextView
        dropdownTextView.background = ResourcesCompat.getDrawable(context.resources, R.drawable.shape_rounded_corners_grey, null)

        return fieldView
    }


    // Returns the view for the field
    private fun createEditableView(): LinearLayout {
        // Inflate layout from xml file
        val fieldView =
            View.inflate(context, R.layout.datafield_single_button, null) as LinearLayout

        // Title TextView
        fieldView.findViewById<TextView>(R.id.df_title).apply {
            text = fieldSettings.title
        }

        // Value/Result TextView
        dropdownButton = fieldView.findViewById<Button>(R.id.df_button).also {
            it.id = fieldId
        }

        dropdownButton.setOnClickListener {
            // Set before the dialog opens, so it stays true even if the dialog is closed without a
            // choice.
            setUserChangedData(true)
            val projectSelectorDialogFragment = ProjectSelectorDialogFragment()
            projectSelectorDialogFragment.arguments = Bundle().apply {
                putInt("ARGUMENT_TYPE", 23)
            }
            // The context must be an AppCompatActivity, or this cast throws ClassCastException.
            projectSelectorDialogFragment.show((context as AppCompatActivity).supportFragmentManager, "Project Selector Dialog Fragment")
        }

        return fieldView
    }

    /**
     * Gets the element/fld/field value
     */
    override fun getValueForField(): String {
        return value
    }

    // Resets value to "0" (no project) unless the field is retainable
    override fun reSet(newRegId: String) {
        if (!isRetainable) {
            setValueForField("0")
        }
    }

    // Mandatory visible field is invalid while no project is selected
    override fun validate() {
        valid = !isMandatoryAndVisible() || value != "0"
    }

    fun addToRememberProjectValue(functionType: Int) {
        RememberProjectDao.addToRememberValue(DatabaseHelper.getInstance(context).myWritableDatabase, functionType, getValueForField())
    }
    fun setLastProjectValue(functionType: Int) {
        val lastRememberProjectValue = RememberProjectDao.getLastValue(DatabaseHelper.getInstance(context).myWritableDatabase, functionType)
        // Null means nothing is remembered for this function type, so the current value is kept.
        if (lastRememberProjectValue != null) {
            setValueForField(lastRememberProjectValue)
        }
    }

    /**
     * Sets the element/fld/field value and updates the View
     */
    override fun setValueForField(value: String) {
        LogUtility.d(TAG, "setValueForField: $value")

        // The value is stored only when the id has a project title, or is "0" for no project. For
        // another unknown id the old value and label stay.
        val projectTitleCursor = ProjectsDao.getProjectItemTitle(value, DatabaseHelper.getInstance(context).myWritableDatabase, "Project")!!
        if (projectTitleCursor.moveToFirst()) {
            val projectTitle = projectTitleCursor.getString(0)

            if (fieldSettings.isReadOnly) {
                dropdownTextView.text = projectTitle
            } else {
                dropdownButton.text = projectTitle
            }

            this.value = value
        } else if (value == "0") {
            if (fieldSettings.isReadOnly) dropdownTextView.text = "" else dropdownButton.setText(R.string.select)
            this.value = value
        }
        // Closed on both paths so the cursor never stays open after a missed lookup.
        projectTitleCursor.close()

        // Notifies relevant observers about updated data
        notifyValueChange(this.value)
    }

}
