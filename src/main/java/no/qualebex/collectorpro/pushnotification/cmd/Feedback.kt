/*
 * Runs admin-requested feedback uploads. Each method builds its own coroutine scope on the IO
 * dispatcher and passes the context and a fixed reason string to FeedbackUploadUtility. It returns
 * at once and does not wait for the upload to finish.
 */
package no.qualebex.collectorpro.pushnotification.cmd

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import no.qualebex.collectorpro.domain.utilities.FeedbackUploadUtility
import org.json.JSONObject

class Feedback(
    private val ctx: Context
) {
    companion object {
        private const val TAG = "CMD-Feedback"
    }

    fun getFeedback(arg: JSONObject?){
        val feedbackJob = Job()
        val scope = CoroutineScope(feedbackJob + Dispatchers.IO)
        
        scope.launch {
            FeedbackUploadUtility.uploadFeedback(
                ctx,
                "Requested by admin."
            )
        }
    }

    /**
     * Follows the same pattern as getFeedback, but calls uploadOldFeedback with a reason string
     * that marks the upload as an old file.
     */
    fun getOldFeedback(arg: JSONObject?){
        val feedbackJob = Job()
        val scope = CoroutineScope(feedbackJob + Dispatchers.IO)
        
        scope.launch {
            FeedbackUploadUtility.uploadOldFeedback(
                ctx,
                "Old File, Requested by admin."
            )
        }
    }
}
