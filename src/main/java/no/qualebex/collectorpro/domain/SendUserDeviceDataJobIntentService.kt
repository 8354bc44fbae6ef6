/*
 * Collects device and app details (brand, model, OS release, SDK level, network operator name, app
 * version code and name) plus the stored session key and a per-install random ID, and sends them
 * through the injected UserService. enqueueWork schedules the job, and onHandleWork then runs on
 * the JobIntentService background thread. It builds the request body, runs the blocking call
 * through RetrofitNetworkManager.performRequestSync, and only logs the outcome. getSetDeviceId
 * keeps the ID in the persistent RunTimeConfig, so every later run sends the same value.
 * Exceptions inside the try block are logged and not rethrown.
 */
package no.qualebex.collectorpro.domain

import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.TelephonyManager
import androidx.core.app.JobIntentService
import dagger.hilt.android.AndroidEntryPoint
import java.net.URLEncoder
import java.util.UUID
import javax.inject.Inject
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.user.UserDeviceDataDto
import no.qualebex.collectorpro.domain.network.retrofit.user.UserDeviceDataRequestBodyDto
import no.qualebex.collectorpro.domain.network.retrofit.user.UserService

@AndroidEntryPoint(JobIntentService::class)
class SendUserDeviceDataJobIntentService : Hilt_SendUserDeviceDataJobIntentService() {

    @Inject
    lateinit var userService: UserService

    companion object {
        /** The log tag for this class.  */
        private const val TAG = "SendUserDeviceDataJobIntentService"
		private const val UNIQUE_DEVICE_ID_KEY = "unique_device_id"

        fun enqueueWork(context: Context, work: Intent) {
            // JobIntentService expects every enqueue for this class to use the same job ID, so the
            // ID stays fixed here.
            JobIntentService.enqueueWork(
				context,
				SendUserDeviceDataJobIntentService::class.java,
				1000,
				work
			)
        }
    }

	override fun onHandleWork(intent: Intent) {
		val auth = Auth(this)
		val config = RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_PERSIST)
		try {

			val packageInfo = packageManager.getPackageInfo(packageName, 0)
			val telephonyManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
			val sesKey = auth.sesKey
			// URL-encoding turns characters such as spaces into escapes before they reach the
			// body, so a brand "Ab Cd" is sent as "Ab+Cd".
			val manufacturer = URLEncoder.encode(Build.BRAND, "UTF-8")
			val model = URLEncoder.encode(Build.MODEL, "UTF-8")
			val osVersion = URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8")
			val sdk = Build.VERSION.SDK_INT.toString()
			val operator = URLEncoder.encode(telephonyManager.networkOperatorName, "UTF-8")
			val softwareVersionCode = packageInfo.versionCode
			val softwareVersionName = packageInfo.versionName ?: ""
			// Reads the stored ID or creates it on the first run, so the same install always
			// reports the same device ID.
			val deviceId = getSetDeviceId(config)
			val requestBody = UserDeviceDataRequestBodyDto(
				sesKey,
				manufacturer,
				model,
				osVersion,
				sdk,
				operator,
				softwareVersionCode,
				softwareVersionName,
				deviceId
			)
			// Call the API client
			val returnedData: Boolean? = RetrofitNetworkManager.performRequestSync(
				TAG,
				Connectivity(this),
				false
			) {
				// Runs synchronously, which is allowed because onHandleWork is already off the
				// main thread.
				val response = userService.sendUserDeviceData(requestBody).execute()
				val returnedData: UserDeviceDataDto? = response.body()
				if (returnedData != null) {
					val statusCode = response.code()
					val responseStatus = returnedData.responseStatus
					val returnedResponse = response.raw()
					if (!RetrofitNetworkManager.validateResponse(
							auth,
							TAG,
							statusCode,
							responseStatus,
							returnedResponse
						)
					) {
						// A response that fails validation yields null rather than its data, so it
						// is treated like a missing body.
						return@performRequestSync null
					}
					returnedData.data
				} else {
					null
				}
			}
			// Only an explicit false is logged; a null result from a missing body or failed
			// validation passes silently.
			if (returnedData != null && !returnedData)
				LogUtility.w(TAG, "User device data returned false")
		} catch (e: Exception) {
			LogUtility.e(TAG, e)
		}
	}

    private fun getSetDeviceId(rtc: RunTimeConfig): String {
        var uniqueDeviceId = rtc.getString(UNIQUE_DEVICE_ID_KEY, "")
        if (uniqueDeviceId == "") {
            // A random UUID loses its four dashes, going from 36 to 32 hex characters, and is
            // saved at once so the next call reuses it.
            uniqueDeviceId = UUID.randomUUID().toString().replace("-", "")
            rtc.setString(UNIQUE_DEVICE_ID_KEY, uniqueDeviceId)
        }
        return uniqueDeviceId!!
    }
}
