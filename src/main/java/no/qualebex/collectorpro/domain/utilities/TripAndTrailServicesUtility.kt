/*
 * Checks once per app process whether a tracking service that the saved runtime flags say should
 * be running has stopped, and if so posts a high-priority notification that opens the login
 * screen. The check reads the DayStarted and isInspectionRunning flags from RunTimeConfig and
 * looks up running services by class name through ActivityManager. It posts at most one
 * notification per check, and the trip service takes precedence. Both notifications use one ID and
 * one channel, so a later one replaces an earlier one that is still shown.
 */
package no.qualebex.collectorpro.domain.utilities

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.workday.GpsTrailService
import no.qualebex.collectorpro.domain.workday.TripLocationService
import no.qualebex.collectorpro.ui.login.LoginActivity

object TripAndTrailServicesUtility {
    const val SERVICE_STOPPED_NOTIFICATION_ID = 1001
    /**
     * The same ID must be used for the channel created on Android 8.0 and later and for the
     * builder, because on those versions a notification posted to a channel that does not exist is
     * not shown.
     */
    private const val SERVICE_STOPPED_CHANNEL_ID = "services_stopped_notifications_channel"
    /**
     * Cleared after the first check whatever its outcome. As object state, it becomes true again
     * only when the process restarts.
     */
    var CHECK_FOR_RUNNING_SERVICES = true // only do this once per session

    fun checkTripAndTrailServicesStopped(context: Context, tag: String)
    {
        val runTimeConfig = RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        if(CHECK_FOR_RUNNING_SERVICES)
        {
            // The inspection check is an else-if after the trip check, so when both flags are set
            // and both services are down, only the trip notification is sent.
            if (runTimeConfig.getBoolean("DayStarted", false) && !(isServiceRunning(context, TripLocationService::class.java.name)))
            {
                LogUtility.i(tag, "Sending trip service(and possibly gps trail service) was stopped notification")
                val notificationTitle = context.getString(R.string.trip_service_stopped_notification_title)
                sendNotification(context, notificationTitle)
            }
            else if(runTimeConfig.getBoolean("isInspectionRunning", false) && !(isServiceRunning(context, GpsTrailService::class.java.name)))
            {
                LogUtility.i(tag, "Sending gps trail service was stopped notification")
                val notificationTitle = context.getString(R.string.gps_trail_service_stopped_notification_title)
                sendNotification(context, notificationTitle)
            }

            CHECK_FOR_RUNNING_SERVICES = false
        }
    }

    /**
     * Compares fully qualified class names against the list from getRunningServices. That call is
     * deprecated and, from Android 8.0 on, returns only the caller's own services.
     */
    private fun isServiceRunning(context: Context, serviceName: String): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (serviceInfo in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceName == serviceInfo.service.className) {
                return true
            }
        }
        return false
    }

    private fun sendNotification(context: Context, notificationTitle: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates its name and description, so
            // calling this before every notification does not add channels.
            createNotificationChannel(context)
        }
        var pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT
        // FLAG_IMMUTABLE exists from API 23. Android 12 and later reject a PendingIntent that
        // declares neither mutable nor immutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlags = pendingIntentFlags or PendingIntent.FLAG_IMMUTABLE
        }
        val notificationBuilder = NotificationCompat.Builder(context.applicationContext, SERVICE_STOPPED_CHANNEL_ID)
            .setContentTitle(notificationTitle)
            .setContentText(context.getString(R.string.open_app_to_resume_services))

        val mainIntent = Intent(context.applicationContext, LoginActivity::class.java)
        // Tapping the notification clears the app's existing task and starts a new one at
        // LoginActivity.
        mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent across calls
        // instead of creating a new one each time.
        val pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, pendingIntentFlags)

        // PRIORITY_MAX takes effect before Android 8.0. From that version on, the channel's
        // IMPORTANCE_HIGH decides how the notification is presented.
        val notification = notificationBuilder
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_launcher)
            .setColor(ContextCompat.getColor(context.applicationContext, R.color.highlighted_text_color))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true) // remove notification once user taps it
            .build()

        val notificationManager = NotificationManagerCompat.from(context.applicationContext)
        notificationManager.notify(SERVICE_STOPPED_NOTIFICATION_ID, notification)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(context: Context) {
        // Once the channel exists, the app cannot change this importance; only the user can change
        // it afterwards.
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(
            SERVICE_STOPPED_CHANNEL_ID,
            context.getString(R.string.notification_channel_service_stopped),
            importance
        )
        channel.description = context.getString(R.string.service_stopped_notification_channel_description)
        channel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }
}
