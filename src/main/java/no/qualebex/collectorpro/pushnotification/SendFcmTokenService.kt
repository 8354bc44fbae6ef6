/*
 * An IntentService that fetches the current FCM token and registers it with the app server for the
 * logged-in session. onHandleIntent runs on the worker thread. It resets the two volatile fields,
 * asks Firebase for the token asynchronously, then loops until the completion listener either
 * stores a token or clears sendToServer. After a token arrives, send posts it synchronously and
 * clears the flag, which ends the loop.
 */
package no.qualebex.collectorpro.pushnotification

import android.app.IntentService
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessaging
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.user.UserService

@AndroidEntryPoint(IntentService::class)
class SendFcmTokenService : Hilt_SendFcmTokenService("SendFcmTokenService") {

    @Inject
    lateinit var userService: UserService

    companion object {
        private const val TAG = "SendFcmTokenService"

        @JvmStatic
        fun startSyncToServer(context: Context) {
            // IntentService queues intents and handles them one at a time on its worker thread, so
            // repeated calls run in order.
            context.startService(Intent(context, SendFcmTokenService::class.java))
        }
    }

    @Volatile
    private var token: String = ""
    /**
     * The loop in onHandleIntent ends only when this becomes false.
     */
    @Volatile
    private var sendToServer = true // default must be true

    override fun onHandleIntent(intent: Intent?) {
        // The instance can handle several intents, so the previous run's token and flag are reset.
        // Otherwise an old token could be sent again or the loop skipped.
        token = ""
        sendToServer = true
        sendFcmTokenToServer()

        // Polls both fields with no pause. It exits once the listener reports failure or send
        // finishes.
        while (sendToServer) {
            if (token != "")
                send(token)
        }
    }

    // Get latest FCM token
    private fun sendFcmTokenToServer() {
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    LogUtility.w(TAG, "getInstanceId failed", task.exception)
                    // No token will arrive, so stop waiting for it.
                    sendToServer = false
                    return@addOnCompleteListener
                }

                // A successful task is assumed to carry a non-null token.
                token = task.result!!
            }
    }

    // Note: this fn() is called from onHandleIntent service.
    private fun send(refreshedToken: String) {
        val auth = Auth(this)

        LogUtility.i(TAG, "send >> Firebase Token: $refreshedToken")

        // When the user is logged out, no request is made, but the flag is still cleared below so
        // the loop ends.
        if (auth.isLoggedIn()) {
            val isIdRegistered = RetrofitNetworkManager.performRequestSync(TAG, Connectivity(this), false) {
                val response = userService.updateFirebaseKey(auth.getSesKey(), refreshedToken).execute()
                response.body()?.let { dto ->
                    RetrofitNetworkManager.validateResponse(auth, TAG, response.code(), dto.responseStatus, response.raw())
                    return@performRequestSync dto.data
                }
                null
            }

            // Only an exact Boolean true counts as success; false and any other value take the
            // else branch.
            when (isIdRegistered) {
                null ->
                    LogUtility.e(TAG, "Firebase id registration failed with app server. Null Data returned.")
                true ->
                    LogUtility.i(TAG, "Firebase id registered with app server.")
                else ->
                    LogUtility.e(TAG, "Firebase id registration failed with app server.")
            }
        } else {
            LogUtility.i(TAG, "User is not logged in, not sending fcm token.")
        }

        // The flag is cleared on every path, including failure, so send runs at most once per
        // intent and is not retried here.
        sendToServer = false
    }
}
