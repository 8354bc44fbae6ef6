/*
 * Reacts to broadcasts after a reboot. For a logged-in user on ACTION_BOOT_COMPLETED, it schedules
 * the queue workers again and checks whether the trip and trail services have stopped. Every
 * broadcast action is logged, and any exception is logged instead of escaping onReceive.
 */
package no.qualebex.collectorpro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.utilities.QueueWorkerSetupUtility
import no.qualebex.collectorpro.domain.utilities.TripAndTrailServicesUtility

class CheckQueueAndServicesOnBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            LogUtility.i(TAG, " Broadcast: ${intent.action}")
            // Other actions, and users who are not logged in, get only the log line above.
            if (Auth(context).isLoggedIn && intent.action == Intent.ACTION_BOOT_COMPLETED) {
                QueueWorkerSetupUtility.setUpWorkers(context)
                TripAndTrailServicesUtility.checkTripAndTrailServicesStopped(
                    context,
                    TAG
                )
            }
        } catch (e: Exception) {
            LogUtility.e(TAG, e)
        }

    }

    companion object {
        private const val TAG = "CheckQueueAndServicesOnBootReceiver"
    }

}
