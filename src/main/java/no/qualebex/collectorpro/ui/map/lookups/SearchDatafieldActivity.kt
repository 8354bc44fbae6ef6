/*
 * Builds a scrollable search form from the lookup data fields of one function name, lets the user
 * fill those fields through selector dialogs, and passes the entered values on to
 * SearchCriteriaActivity as a JSON array. onCreate reads funcNameId and funcType from the intent
 * extras and calls drawInterface. drawInterface fills fieldList through generateDataFields,
 * applies Condition rules, and restores earlier values from the bundle's "dataFields" string. The
 * dialog callbacks and onActivityResult find their target in fieldList through getField, cast it
 * to the expected field class and write the chosen value into it. A RESULT_OK from the criteria
 * screen finishes this screen.
 */
package no.qualebex.collectorpro.ui.map.lookups

import androidx.appcompat.app.AppCompatActivity
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.WorkOrderUploader
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldDao
import no.qualebex.collectorpro.domain.network.retrofit.price.PriceService
import no.qualebex.collectorpro.ui.datafields.Condition
import no.qualebex.collectorpro.ui.datafields.DataFieldsFactory
import no.qualebex.collectorpro.ui.datafields.Field
import no.qualebex.collectorpro.ui.datafields.FieldSettings
import no.qualebex.collectorpro.ui.datafields.fields.CheckBoxList
import no.qualebex.collectorpro.ui.datafields.fields.DateTimeRange
import no.qualebex.collectorpro.ui.datafields.fields.DoubleDropDown
import no.qualebex.collectorpro.ui.datafields.fields.DropDown
import no.qualebex.collectorpro.ui.datafields.fields.Photo
import no.qualebex.collectorpro.ui.datafields.fields.RadioButtonList
import no.qualebex.collectorpro.ui.dialogs.ChecklistItemSelectorDialogFragment
import no.qualebex.collectorpro.ui.dialogs.DateTimeSelectorDialogFragment
import no.qualebex.collectorpro.ui.dialogs.DropdownListItemSelectorDialogFragment
import no.qualebex.collectorpro.ui.dialogs.RadioButtonListItemSelectorDialogFragment

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import no.qualebex.collectorpro.Config

/**
 * Implements the four selector-dialog listener interfaces so that choices made in those dialogs
 * are reported back to this activity.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class SearchDatafieldActivity : Hilt_SearchDatafieldActivity(), DropdownListItemSelectorDialogFragment.OnDropdownListItemSelectorListener,
    DateTimeSelectorDialogFragment.OnDateTimeSelectorListener, ChecklistItemSelectorDialogFragment.OnChecklistItemSelectorListener,
    RadioButtonListItemSelectorDialogFragment.OnRadioButtonListItemSelectorListener {

    private lateinit var db: SQLiteDatabase
    private var funcNameId = 0
    private var funcType = 0
    private lateinit var bundle: Bundle
    /**
     * Is true only when there is no saved instance state, so the automatic jump to the criteria
     * screen is not repeated when the activity is recreated.
     */
    private var isFirstCreate = true

    /**
     * Holds every field built from the lookup cursor, in cursor order. getField,
     * parseDataFieldsFromJson and createSearchDataArray all read this list.
     */
    private val fieldList = ArrayList<Field>()

    @Inject
    lateinit var statusUploader: StatusUploader
    @Inject
    lateinit var workOrderUploader: WorkOrderUploader
    @Inject
    lateinit var priceService: PriceService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        db = DatabaseHelper.getInstance(this).myWritableDatabase
        // Throws if the activity is started without extras. This same bundle is later given
        // "dataFields" and forwarded unchanged to SearchCriteriaActivity.
        bundle = intent.extras!!
        funcNameId = bundle.getInt("funcNameId", 0)
        funcType = bundle.getInt("funcType", 0)
        isFirstCreate = savedInstanceState == null
        drawInterface()
    }

    private fun drawInterface() {
        val ctx = this
        val scrollView = ScrollView(ctx)
        scrollView.background = ResourcesCompat.getDrawable(resources, R.drawable.xx_main_bg, null)
        val outerLayout = LinearLayout(ctx)
        outerLayout.orientation = LinearLayout.VERTICAL

        val datafieldLayoutOuter = LinearLayout(ctx)
        datafieldLayoutOuter.orientation = LinearLayout.VERTICAL

        scrollView.addView(outerLayout)
        setContentView(scrollView)

        // Only funcType 0 or 3 builds fields. For any other type fieldList stays empty, so
        // submitting sends an empty JSON array.
        if (funcType == 0 || funcType == 3) {
            val cursor = DataFieldDao.getFormFieldsForLookup(funcNameId, db, TAG)
            outerLayout.addView(generateDataFields(cursor))
            val condition = Condition()
            // Runs after all fields are in fieldList, because the condition rules are given the
            // whole list.
            condition.renderWithConditions(fieldList, db)
        }
        // Adds a 20 px weighted spacer between the fields and the submit button.
        val v= View(ctx)
        v.layoutParams= LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            20,
            1.0f)
        outerLayout.addView(v)
        val smallSpacing = resources.getDimension(R.dimen.small_spacing).toInt()
        val mediumSpacing = resources.getDimension(R.dimen.medium_spacing).toInt()
        var buttonLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT, 1.0f)
        buttonLayoutParams.setMargins(mediumSpacing, smallSpacing, mediumSpacing, smallSpacing)

        val submitBtn = Button(ctx)
        submitBtn.text = getString(R.string.next)
        submitBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, submitBtn.resources.getDimension(R.dimen.form_button_text_size))
        submitBtn.isAllCaps = true
        submitBtn.setTextColor(ContextCompat.getColor(ctx, R.color.button_text_color))
        submitBtn.setBackgroundResource(R.drawable.button_submit_yellow)
        submitBtn.layoutParams = buttonLayoutParams
        submitBtn.setOnClickListener {

            // Serialises the current field values into the bundle so that the criteria screen
            // receives them together with funcNameId and funcType.
            bundle.putString("dataFields", createSearchDataArray().toString())

            val intent = Intent(this, SearchCriteriaActivity::class.java)
            intent.putExtras(bundle)
            startActivityForResult(intent, LOOKUP_SAVED_REQ_CODE)
        }
        outerLayout.addView(submitBtn)

        // Has to run after generateDataFields, since values can only be restored into fields that
        // already exist in fieldList.
        parseDataFieldsFromJson()

        // The flag is read from the same extras, so a caller can send the user straight past this
        // form.
        val continueToSearchCriteria = bundle.getBoolean(CONTINUE_TO_SEARCH_CRITERIA_ARG, false)
        // Goes straight on to the criteria screen with the same bundle, only on the first create.
        // This screen stays underneath it and finishes once that screen returns RESULT_OK.
        if(continueToSearchCriteria && isFirstCreate){
            val intent = Intent(ctx, SearchCriteriaActivity::class.java)
            intent.putExtras(bundle)
            startActivityForResult(intent, LOOKUP_SAVED_REQ_CODE)
        }
    }

    private fun parseDataFieldsFromJson() {
        val dataFieldsStr = bundle.getString("dataFields")
        if(dataFieldsStr != null){
            val data = JSONArray(dataFieldsStr)
            for(i in 0 until data.length()){
                val dataField = data.getJSONObject(i)
                // Matches the raw JSON DataFieldId against fieldId by equality and takes the first
                // hit. Entries with no matching field are skipped silently.
                val field = fieldList.firstOrNull { it.fieldId == dataField.get("DataFieldId") }
                field?.setValueForField(dataField.getString("Value"))
            }
        }
    }

    //Get data from each data field view and discard datafield if unset
    private fun createSearchDataArray(): JSONArray {
        val data = JSONArray()
        for(field in fieldList) {
            val v = field.valueForField
            // Drops empty values, and drops "0" unless the field is a textbox. For example, a
            // dropdown holding "0" is left out, but a textbox holding "0" is kept.
            if (v != ""  && (v != "0" || field.dfTypeId == Config.DATA_FIELD_TEXTBOX)) {
                try {
                    val jobj = JSONObject()
                    jobj.put("DataFieldId", field.fieldId)
                    jobj.put("Value", field.valueForField)
                    data.put(jobj)
                } catch (e: JSONException) {
                    LogUtility.e(TAG, e)
                }

            } else {
                LogUtility.i(TAG, "Empty data")
            }
        }
        LogUtility.i(TAG, "Data: $data")
        return data
    }

    private fun generateDataFields(formFields: Cursor?): LinearLayout {
        val ctx = this

        val layout = LinearLayout(ctx)
        layout.orientation = LinearLayout.VERTICAL

        // Throws if the DAO returns null. When the cursor has no rows, the loop is skipped and an
        // empty layout is returned.
        if (formFields!!.moveToFirst()) {

            // Generate views
            val factory = DataFieldsFactory(ctx)
            do {
                // Builds one field per cursor row from that row's FieldSettings, and hands the
                // injected uploaders and price service on to the factory.
                val data: Field? = factory.getField(FieldSettings(formFields), null, "0101011000011234567890", isInRepeatableForm = false, ignoreAttributes = intArrayOf(10,1,6), statusUploader = statusUploader, workOrderUploader = workOrderUploader, priceService = priceService)

                if (data != null) {
                    fieldList.add(data)
                } else {
                    LogUtility.e(TAG, "generateDataFields >> field is null")
                }
                try {
                    // When the factory returned null, the resulting exception is caught and logged
                    // here, so one bad row does not stop the remaining rows from being built.
                    layout.addView(data!!.view)
                } catch (e: Exception) {
                    LogUtility.e(TAG, "generateDataFields >> Data field view is not set.", e)
                }
            } while (formFields.moveToNext())
        }
        // Closes the cursor once all rows are read, including when there were none.
        formFields.close()
        return layout
    }

    /**
     * Scans fieldList linearly and returns the first field whose id matches, or null when none
     * does.
     */
    private fun getField(id:Int): Field? {
        for(field in fieldList) {
            // Ids above 2000000000 are also compared with the fakeDropDownId of double-dropdown
            // fields, so a selection carrying that id still reaches its DoubleDropDown.
            if(id > 2000000000 && field.dfTypeId == Config.DATA_FIELD_DOUBLE_DROPDOWN && (field as DoubleDropDown).fakeDropDownId == id){
                LogUtility.d(TAG, "getField >> Fake field found")
                return field
            }
            if (field.fieldId == id){
                LogUtility.d(TAG, "getField >> field found")
                return field
            }
        }
        return null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK) {
            // A successful return from the criteria screen closes this form as well, whether the
            // user reached it by submitting or through the automatic jump.
            if(requestCode == LOOKUP_SAVED_REQ_CODE){
                finish()
            } else{
                // Any other successful request must carry extras. Only type 6 is acted on: it
                // appends the returned photo file name to the matching Photo field.
                val extras = data!!.extras!!
                val dataFieldId = extras.getInt("dfId")
                val type = extras.getInt("type")

                LogUtility.d(TAG, "type: $type")
                if (type == 6) {
                    val field: Photo = getField(dataFieldId) as Photo
                    val fileName = extras.getString("photoFileName")!!
                    field.addPhotoFileName(fileName)
                }
            }
        }
    }

    override fun onDropdownListItemSelected(selected: String, text: String, dataFieldId: Int, type: Int) {
        // Type 7 writes the selection to a DropDown field, and type 11 writes it to a
        // DoubleDropDown. Any other type is ignored.
        when (type) {
            7 -> {
                val field: DropDown = getField(dataFieldId) as DropDown
                field.setValueForField(selected)
            }
            11 -> {
                LogUtility.i(TAG, "DATA_FIELD_DOUBLE_DROPDOWN data field id: $dataFieldId Item :$selected")
                val field: DoubleDropDown = getField(dataFieldId) as DoubleDropDown
                // Passes on the id this callback received, which getField may have matched against
                // fakeDropDownId rather than fieldId.
                field.setValue(dataFieldId, selected)
            }
        }
    }

    companion object {
        private const val TAG = "SearchDatafieldActivity"
        /**
         * Is used both for the submit button and for the automatic jump, so both paths end in the
         * same finish handling.
         */
        const val LOOKUP_SAVED_REQ_CODE = 101;
        const val CONTINUE_TO_SEARCH_CRITERIA_ARG = "CONTINUE_TO_SEARCH_CRITERIA_ARG"
    }

    override fun onDateTimeSelected(value: String?, dataFieldId: Int, type: Int, selectionType: Int) {
        // A null value only shows a toast, and no field is changed.
        if (value == null) {
            Toast.makeText(this, "Could not encode date", Toast.LENGTH_LONG).show()
        } else {
            when (type) {
                4 -> {
                    val field: no.qualebex.collectorpro.ui.datafields.fields.DateTime = getField(dataFieldId) as no.qualebex.collectorpro.ui.datafields.fields.DateTime
                    field.setValueForField(value)

                }
                17 -> {
                    val field: DateTimeRange? = getField(dataFieldId) as DateTimeRange?
                    when (selectionType) {
                        1 -> {
                            field!!.setFromValue(value)
                        }
                        2 -> {
                            field!!.setToValue(value)
                        }
                    }
                }
            }
        }
    }

    /**
     * Casts the looked-up field straight to CheckBoxList and stores the selected string as its
     * value.
     */
    override fun onCheckboxSelected(selected: String, dataFieldId: Int){
        val field: CheckBoxList = getField(dataFieldId) as CheckBoxList
        field.setValueForField(selected)
    }

    override fun onRadioButtonSelected(selected: String, dataFieldId: Int) {
        val field: RadioButtonList = getField(dataFieldId) as RadioButtonList
        field.setValueForField(selected)
    }
}
