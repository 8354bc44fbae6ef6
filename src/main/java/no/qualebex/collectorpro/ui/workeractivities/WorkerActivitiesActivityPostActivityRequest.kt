/*
 * Adds the session key to the caller's map, sends it through sendVoiceMessage and parses the reply
 * as JSON.
 */
package no.qualebex.collectorpro.ui.workeractivities

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

internal fun WorkerActivitiesActivity.postActivityRequest(
    requestParams: HashMap<String, String>?
): JSONObject? {
    var responseJson: JSONObject? = null
    requestParams?.apply {
        put("Key", auth.sesKey)
        val response = sendVoiceMessage(this)
        try {
            // Null parameters or an unparsable reply leave the result null.
            responseJson = JSONObject(response)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
    return responseJson
}
