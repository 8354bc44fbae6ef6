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

/**
 * Builds the Field for a FieldSettings from its numeric type. Every field made here shares the
 * context given to the factory.
 */
class DataFieldsFactory(var context: Context) {
    /**
     * return field based on type.
     */
    fun getField(fieldSettings: FieldSettings, parentFormId: Int?, uuid: String?, isInRepeatableForm: Boolean,
                 ignoreAttributes: IntArray?, statusUploader: StatusUploader?, workOrderUploader: WorkOrderUploader?, priceService: PriceService?): Field? {
        // Type ids not listed give null, so callers must handle a missing field. Types 3 and 22
        // both build Gps and differ only in the last flag. Types 21 and 29 both build ObjectDb.
        return when (fieldSettings.type) {
            1 -> TextField(context, fieldSettings, ignoreAttributes)
            2 -> SingleCheckBox(context, fieldSettings, ignoreAttributes)
            19 -> TextArea(context, fieldSettings, ignoreAttributes)
            16 -> RadioButtonList(context, fieldSettings, ignoreAttributes)
            12 -> CheckBoxList(context, fieldSettings, ignoreAttributes)
            7 -> DropDown(context, fieldSettings, ignoreAttributes)
            11 -> DoubleDropDown(context, fieldSettings, ignoreAttributes)
            3 -> Gps(context, fieldSettings, ignoreAttributes, false)
            22 -> Gps(context, fieldSettings, ignoreAttributes, true)
            4 -> DateTime(context, fieldSettings, ignoreAttributes)
            17 -> DateTimeRange(context, fieldSettings, ignoreAttributes)
            // uuid must be non-null for types 6, 15, 21, 29, 32 and 35, or the !! throws
            // NullPointerException. Types 10, 27, 31 and 36 accept a null uuid.
            6 -> Photo(context, fieldSettings, uuid!!, ignoreAttributes)
            10 -> GpsTrail(context, fieldSettings, uuid, ignoreAttributes)
            15 -> Distance(context, fieldSettings, uuid!!, ignoreAttributes)
            // LineSeparator is the only field here built without ignoreAttributes.
            20 -> LineSeparator(context, fieldSettings)
            21, 29 -> ObjectDb(context, fieldSettings, uuid!!, parentFormId, isInRepeatableForm, ignoreAttributes)
            26 -> TimeLog(context, fieldSettings, ignoreAttributes)
            27 -> Signature(context, fieldSettings, uuid, ignoreAttributes)
            36 -> SignatureV2(context, fieldSettings, uuid, ignoreAttributes)
            // Type 28 needs priceService, and type 32 needs statusUploader and workOrderUploader.
            // Passing null for these throws NullPointerException.
            28 -> Price(context, fieldSettings, ignoreAttributes, priceService!!)
            30 -> Trip(context, fieldSettings, ignoreAttributes)
            31 -> Report(context, fieldSettings, uuid, ignoreAttributes)
            32 -> WorkDayButtons(context, fieldSettings, uuid!!, ignoreAttributes, statusUploader!!, workOrderUploader!!)
            33 -> NvdbObject(context, fieldSettings, ignoreAttributes)
            35 -> Attachment(context, fieldSettings, uuid!!, ignoreAttributes)
            else -> null
        }
    }

    /**
     * return subform field.
     */
    fun getSubFormField(fieldSettings: FieldSettings, bundle: Bundle?, parentFormId: Int, parentObjectValuesForFieldIds: HashMap<Int, String>?): Field? {
        // Only type 13 yields a SubForm, and then bundle must be non-null. The fourth argument is
        // always passed as null from here.
        return if (fieldSettings.type == 13) SubForm(context, fieldSettings, bundle!!, null, parentFormId, parentObjectValuesForFieldIds) else null
    }

    /**
     * return system field.
     */
    fun getProjectSystemField(fieldSettings: FieldSettings): Field? {
        // Only type 23 yields the Project system field. Any other type gives null.
        return if (fieldSettings.type == 23) Project(context, fieldSettings) else null
    }
}
