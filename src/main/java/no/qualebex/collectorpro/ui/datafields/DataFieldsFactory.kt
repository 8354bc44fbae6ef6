/*
 * Turns a FieldSettings record into the matching Field view by switching on its numeric type, so
 * form screens can build any field without knowing the concrete classes. getField covers the
 * ordinary input and display types and hands each constructor only the collaborators it needs.
 * getSubFormField and getProjectSystemField each accept a single type and return null for every
 * other. Every branch shares the factory's Context, and an unrecognised type yields null rather
 * than an error, so callers must handle a missing field.
 */
package no.qualebex.collectorpro.ui.datafields

import android.content.Context
import android.os.Bundle

import java.util.HashMap

import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader
import no.qualebex.collectorpro.domain.dataupload.uploaders.WorkOrderUploader
import no.qualebex.collectorpro.domain.network.retrofit.price.PriceService
import no.qualebex.collectorpro.ui.datafields.fields.Attachment
import no.qualebex.collectorpro.ui.datafields.fields.CheckBoxList
import no.qualebex.collectorpro.ui.datafields.fields.DateTime
import no.qualebex.collectorpro.ui.datafields.fields.DateTimeRange
import no.qualebex.collectorpro.ui.datafields.fields.Distance
import no.qualebex.collectorpro.ui.datafields.fields.DoubleDropDown
import no.qualebex.collectorpro.ui.datafields.fields.DropDown
import no.qualebex.collectorpro.ui.datafields.fields.Gps
import no.qualebex.collectorpro.ui.datafields.fields.GpsTrail
import no.qualebex.collectorpro.ui.datafields.fields.LineSeparator
import no.qualebex.collectorpro.ui.datafields.fields.NvdbObject
import no.qualebex.collectorpro.ui.datafields.fields.ObjectDb
import no.qualebex.collectorpro.ui.datafields.fields.Photo
import no.qualebex.collectorpro.ui.datafields.fields.Price
import no.qualebex.collectorpro.ui.datafields.fields.RadioButtonList
import no.qualebex.collectorpro.ui.datafields.fields.Report
import no.qualebex.collectorpro.ui.datafields.fields.Signature
import no.qualebex.collectorpro.ui.datafields.fields.SignatureV2
import no.qualebex.collectorpro.ui.datafields.fields.SingleCheckBox
import no.qualebex.collectorpro.ui.datafields.fields.SubForm
import no.qualebex.collectorpro.ui.datafields.fields.TextArea
import no.qualebex.collectorpro.ui.datafields.fields.TextField
import no.qualebex.collectorpro.ui.datafields.fields.TimeLog
import no.qualebex.collectorpro.ui.datafields.fields.Trip
import no.qualebex.collectorpro.ui.datafields.fields.WorkDayButtons
import no.qualebex.collectorpro.ui.datafields.systemfields.Project
import no.qualebex.collectorpro.Config

/**
 * context is a var, so the factory can be pointed at another Context; fields built afterwards get
 * the new one, while fields already built keep the reference they were given.
 */
class DataFieldsFactory(var context: Context) {
    /**
     * return field based on type.
     */
    fun getField(fieldSettings: FieldSettings, parentFormId: Int?, uuid: String?, isInRepeatableForm: Boolean,
                 ignoreAttributes: IntArray?, statusUploader: StatusUploader?, workOrderUploader: WorkOrderUploader?, priceService: PriceService?): Field? {
        // Several parameters are read by only some branches: parentFormId and isInRepeatableForm
        // only by ObjectDb, statusUploader and workOrderUploader only by WorkDayButtons,
        // priceService only by Price. Callers that build other types may pass null for these.
        return when (fieldSettings.type) {
            Config.DATA_FIELD_TEXTBOX -> TextField(context, fieldSettings, ignoreAttributes)
            Config.DATA_FIELD_CHECKBOX -> SingleCheckBox(context, fieldSettings, ignoreAttributes)
            Config.DATA_FIELD_TEXTAREA -> TextArea(context, fieldSettings, ignoreAttributes)
            Config.DATA_FIELD_RADIOBUTTON_LIST -> RadioButtonList(context, fieldSettings, ignoreAttributes)
            Config.DATA_FIELD_CHECKBOX_LIST -> CheckBoxList(context, fieldSettings, ignoreAttributes)
            Config.DATA_FIELD_DROPDOWN -> DropDown(context, fieldSettings, ignoreAttributes)
            Config.DATA_FIELD_DOUBLE_DROPDOWN -> DoubleDropDown(context, fieldSettings, ignoreAttributes)
            // Both GPS types share one class, and the boolean argument is true only for
            // DATA_FIELD_MGPS.
            Config.DATA_FIELD_GPS -> Gps(context, fieldSettings, ignoreAttributes, false)
            Config.DATA_FIELD_MGPS -> Gps(context, fieldSettings, ignoreAttributes, true)
            Config.DATA_FIELD_DATETIME -> DateTime(context, fieldSettings, ignoreAttributes)
            Config.DATA_FIELD_DATETIME_RANGE -> DateTimeRange(context, fieldSettings, ignoreAttributes)
            // uuid!! makes a non-null uuid a precondition for this type and for Distance,
            // ObjectDb, WorkDayButtons and Attachment. A null uuid throws NullPointerException
            // here instead of returning null. GpsTrail, Signature, SignatureV2 and Report accept a
            // null uuid.
            Config.DATA_FIELD_PHOTO -> Photo(context, fieldSettings, uuid!!, ignoreAttributes)
            Config.DATA_FIELD_GPSTRAIL -> GpsTrail(context, fieldSettings, uuid, ignoreAttributes)
            Config.DATA_FIELD_DISTANCE -> Distance(context, fieldSettings, uuid!!, ignoreAttributes)
            Config.DATA_FIELD_LINE -> LineSeparator(context, fieldSettings)
            // Two type ids map to the same ObjectDb class, which is the only branch that receives
            // parentFormId and isInRepeatableForm.
            Config.DATA_FIELD_OBJECT_DB, Config.DATA_FIELD_BILLABLE_OBJECT -> ObjectDb(context, fieldSettings, uuid!!, parentFormId, isInRepeatableForm, ignoreAttributes)
            Config.DATA_FIELD_TIMELOG -> TimeLog(context, fieldSettings, ignoreAttributes)
            Config.DATA_FIELD_SIGNATURE -> Signature(context, fieldSettings, uuid, ignoreAttributes)
            Config.DATA_FIELD_SIGNATURE_V2 -> SignatureV2(context, fieldSettings, uuid, ignoreAttributes)
            // A null priceService throws here, so any screen that may show price fields must
            // supply one.
            Config.DATA_FIELD_PRICE -> Price(context, fieldSettings, ignoreAttributes, priceService!!)
            Config.DATA_FIELD_TRIP -> Trip(context, fieldSettings, ignoreAttributes)
            Config.DATA_FIELD_REPORT -> Report(context, fieldSettings, uuid, ignoreAttributes)
            // Needs uuid and both uploaders, and a null in any of the three throws
            // NullPointerException.
            Config.DATA_FIELD_WORK_DAY_SHORTCUT -> WorkDayButtons(context, fieldSettings, uuid!!, ignoreAttributes, statusUploader!!, workOrderUploader!!)
            Config.DATA_FIELD_NVDB_OBJECT -> NvdbObject(context, fieldSettings, ignoreAttributes)
            Config.DATA_FIELD_ATTACHMENT -> Attachment(context, fieldSettings, uuid!!, ignoreAttributes)
            else -> null
        }
    }

    /**
     * return subform field.
     */
    fun getSubFormField(fieldSettings: FieldSettings, bundle: Bundle?, parentFormId: Int, parentObjectValuesForFieldIds: HashMap<Int, String>?): Field? {
        // Matches the literal type 13 rather than a Config constant, and the SubForm always gets
        // null as its fourth argument. For that type, bundle must be non-null.
        return if (fieldSettings.type == 13) SubForm(context, fieldSettings, bundle!!, null, parentFormId, parentObjectValuesForFieldIds) else null
    }

    /**
     * return system field.
     */
    fun getProjectSystemField(fieldSettings: FieldSettings): Field? {
        // Only type 23 yields a Project system field, and unlike getField it needs no uuid or
        // services.
        return if (fieldSettings.type == 23) Project(context, fieldSettings) else null
    }
}
