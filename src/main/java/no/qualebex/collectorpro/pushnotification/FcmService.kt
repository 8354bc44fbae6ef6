/*
 * Receives Firebase Cloud Messaging pushes and turns each data payload into a method call, chosen
 * by reflection, on a command object, then sends the server an acknowledgement. onMessageReceived
 * first reads the session key, then runs executeCmd on the calling thread. Only after that does it
 * launch sendAckToServer on a new IO coroutine, passing the message id and the saved key. In
 * executeCmd, cmd picks the class to build and action names a public method on it that takes one
 * JSONObject. onNewToken does not upload the token itself but hands that work to
 * SendFcmTokenService.
 */
package no.qualebex.collectorpro.pushnotification

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.qualebex.collectorpro.domain.datasync.permissionsync.PermissionSync
import no.qualebex.collectorpro.domain.datasync.systemsync.SystemSync
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.firebase.AckFirebaseRequestBody
import no.qualebex.collectorpro.domain.network.retrofit.firebase.FirebaseRetrofitService
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.FunctionDataService
import no.qualebex.collectorpro.pushnotification.cmd.SystemUpdate
import no.qualebex.collectorpro.pushnotification.cmd.User
import no.qualebex.collectorpro.pushnotification.cmd.Workorder
import org.json.JSONObject

/**
 * Hilt generates Hilt_FcmService as a FirebaseMessagingService subclass and fills the lateinit
 * fields in onCreate, so they are set before any message callback runs.
 */
@AndroidEntryPoint(FirebaseMessagingService::class)
class FcmService : Hilt_FcmService() {

    @Inject
    lateinit var firebaseRetrofitService: FirebaseRetrofitService

    @Inject
    lateinit var functionDataService: FunctionDataService

    @Inject
    lateinit var permissionSync: PermissionSync

    @Inject
    lateinit var statusUploader: StatusUploader

    @Inject
    lateinit var systemSync: SystemSync

    companion object {
        private const val TAG = "FcmService"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            LogUtility.i(TAG, "Message data payload: " + remoteMessage.data)
            // The key is read before the command runs, because a kick-out removes it.
            val key = Auth(this).sesKey
            // executeCmd catches every Exception, so the acknowledgement is still sent when the
            // command is unknown or throws.
            executeCmd(remoteMessage.data)
            // Each message gets its own Job, so one acknowledgement failing does not cancel the
            // others.
            CoroutineScope(Job() + Dispatchers.IO).launch {
                sendAckToServer(remoteMessage.messageId, key)
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            LogUtility.i(TAG, "Message Notification Body: " + remoteMessage.notification!!.body)
        }
    }

    // instantiate the class dynamically and call the function
    private fun executeCmd(data: MutableMap<String, String>) {
        // Each payload value becomes a JSON string; arg is parsed a second time below. For
        // example, {cmd="User", action="someAction", arg=""} gives args = null and calls
        // User.someAction(null).
        val obj = JSONObject(data as Map<*, *>)
        try {
            // optString returns "" for a missing key. A missing cmd reaches the else branch, where
            // Class.forName fails on the bare package name, and the catch below handles it.
            val cmd = obj.optString("cmd")
            val action = obj.optString("action")
            val arg = obj.optString("arg")

            // If arg is present but is not a JSON object, a JSONException is thrown here and no
            // command runs.
            val args: JSONObject? =
                if (arg.length > 0) JSONObject(arg) // args
                else null

            when (cmd) {
                "Workorder" -> {
                    val newInstance: Any = Workorder(this, statusUploader, functionDataService)
                    // getMethod finds only public methods whose single parameter is a JSONObject.
                    // invoke passes args even when it is null.
                    newInstance::class.java.getMethod(action, JSONObject::class.java)
                        .invoke(newInstance, args)
                }
                "User" -> {
                    val newInstance: Any = User(this, permissionSync)
                    newInstance.javaClass.getMethod(action, JSONObject::class.java).invoke(newInstance, args)
                }
                "SystemUpdate" -> {
                    val newInstance: Any = SystemUpdate(systemSync)
                    newInstance.javaClass.getMethod(action, JSONObject::class.java).invoke(newInstance, args)
                }
                else -> {
                    val packagePath = "no.qualebex.collectorpro.pushnotification.cmd."
                    // Any other cmd must name a class in this package with a public Context
                    // constructor; the service itself is passed as that Context.
                    val newInstance = Class.forName("$packagePath$cmd").getConstructor(Context::class.java)
                        .newInstance(this)
                    newInstance.javaClass.getMethod(action, JSONObject::class.java).invoke(newInstance, args)
                }
            }
        } catch (e: Exception) {
            // The failure is only printed; onMessageReceived goes on to send the acknowledgement.
            e.printStackTrace()
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        LogUtility.i(TAG, "Refreshed token: " + token)
        // The token argument is only logged; SendFcmTokenService fetches the current token from
        // Firebase itself.
        SendFcmTokenService.startSyncToServer(this)
    }

    private suspend fun sendAckToServer(messageId: String?, key: String) = withContext(Dispatchers.IO) {
        LogUtility.i(TAG, "Firebase Token: $messageId")

        val auth = Auth(this@FcmService)
        val connectivity = Connectivity(this@FcmService)
        // The block yields dto.data only when a body exists and validateResponse accepts it. In
        // every other case it yields null, which is logged below as a failure.
        val isAckReceived = RetrofitNetworkManager.performRequest(TAG, connectivity, false) {
            AckFirebaseRequestBody(messageId, key).let {
                val response = firebaseRetrofitService.sendAckToServer(it)
                response.body()?.let { dto ->
                    if (RetrofitNetworkManager.validateResponse(auth, TAG, response.code(), dto.responseStatus, response.raw())) {
                        return@performRequest dto.data
                    }
                }
            }
            null
        }

        // Any non-null data counts as acknowledged, whatever its value.
        when (isAckReceived) {
            null -> LogUtility.e(TAG, "Firebase Message not updated with Id: $messageId")
            else -> LogUtility.i(TAG, "Firebase Message updated with Id: $messageId")
        }
    }
}
