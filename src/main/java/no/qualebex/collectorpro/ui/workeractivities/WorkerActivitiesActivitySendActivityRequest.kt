/*
 * Posts an activity request off the main thread, then acts on the Status inside the reply's Data
 * object according to which request was sent. A successful start stores the work id and the chosen
 * activity, vehicle and roder in runtime config and closes the screen. A successful stop clears
 * that state, or starts another activity when activityChange is set. Any other status is shown in
 * a dialog with the status number appended.
 */
package no.qualebex.collectorpro.ui.workeractivities

import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig

import org.json.JSONException

internal suspend fun WorkerActivitiesActivity.sendActivityRequest(status: Int, requestParams: HashMap<String, String>?) {
    // Network I/O runs on Dispatchers.IO, and the UI work below resumes on the caller's context.
    val responseJson = withContext(Dispatchers.IO) {
        postActivityRequest(requestParams)
    }
    if (responseJson != null) {
        try {
            // A missing Data or Status field throws JSONException, which is only logged, so no
            // dialog appears.
            val data = responseJson.getJSONObject("Data")
            val responseStatus = data.getInt("Status")
            // 0: activity start, 1: voice message upload, 2: activity stop
            when (status) {
                0 -> {
                    // Status 1 is the only value treated as success in every branch.
                    if (responseStatus == 1) {
                        val runTimeConfig = RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_RUNTIME)
                        runTimeConfig.setString("ActivityWorkId", "" + data.getInt("ActivityWorkId"))
                        runTimeConfig.setString("isActivityStarted", true.toString())
                        // A null requestParams would have produced a null responseJson, so these
                        // reads only run with the map that was sent.
                        runTimeConfig.setString("ActivityId", requestParams!!["ActivityId"])
                        runTimeConfig.setString("ActivityVehicleId", requestParams!!["ActivityVehicleId"])
                        runTimeConfig.setString("ActivityShowAmount", selectedActivity!!.isShowAmount.toString())
                        runTimeConfig.setString("ActivityRoderId", requestParams!!["ActivityRoderId"])
                        finish()
                    } else {
                        getDialog(getString(R.string.activity_start_unsuccessful) + responseStatus).show()
                    }
                }

                1 -> {
                    if (responseStatus == 1) {
                        getDialog(getString(R.string.voice_message_upload_successful)).show()
                        audioFileName = ""
                    } else {
                        getDialog(getString(R.string.voice_message_upload_unsuccessful) + responseStatus).show()
                    }
                }

                2 -> {
                    if (responseStatus == 1) {
                        val runTimeConfig = RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_RUNTIME)
                        runTimeConfig.setString("isActivityStarted", false.toString())
                        runTimeConfig.setString("ActivityShowAmount", false.toString())
                        runTimeConfig.setString("ActivityId", "")
                        // On an activity change the vehicle and roder ids stay stored, and the
                        // change goes ahead only if a vehicle id is stored.
                        if (activityChange) {
                            val vehicleId = runTimeConfig.getString("ActivityVehicleId", "")
                            if (vehicleId != "") {
                                startWorkerActivity()
                            } else {
                                getDialog(getString(R.string.cannot_change_the_activity)).show()
                            }
                        } else {
                            runTimeConfig.setString("ActivityVehicleId", "")
                            runTimeConfig.setString("ActivityRoderId", "")
                            finish()
                        }
                    } else {
                        getDialog(getString(R.string.activity_stop_unsuccessful) + responseStatus).show()
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    } else {
        // Null parameters and an unparsable reply both end here with the generic server error.
        getDialog(getString(R.string.server_error_msg)).show()
    }
}
