package no.qualebex.collectorpro.ui.datafields.triggers

import android.content.Context
import android.os.Bundle
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.ui.datafields.Field
import org.json.JSONException
import org.json.JSONObject

/**
 * Represents a bundle that is passed on to each data field trigger.
 * Bundle holds the context, the field that triggered the action,
 * the function details and the trigger settings
 * (the data values of the fields with the corresponding ids).
 *
 */
/**
 * @param context The context.
 * @param field The field that triggered the event action.
 * @param functionDetails Details of the function the field belongs to.
 */
class TriggerBundle(
    var context: Context,
    var field: Field,
    var functionDetails: Bundle
){
    /**
     * Stays null until setSettings parses valid JSON.
     */
    var settings: JSONObject? = null
        private set

    // expected as a JSON object
    fun setSettings(settings: String?) {
        // Missing settings are ignored, and invalid JSON is logged; the previous settings are kept.
        if (settings == null) return
        try {
            this.settings = JSONObject(settings)
        } catch (e: JSONException) {
            LogUtility.e(TAG, e)
        }
    }

    override fun toString(): String {
        // Shows only the settings, as "null" when they were never set.
        return settings.toString()
    }

    companion object {
        private const val TAG = "TriggerBundle"
    }
}  // end of class TriggerBundle
