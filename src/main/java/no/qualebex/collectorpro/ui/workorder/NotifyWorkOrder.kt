/*
 * Posts work-order notifications in two variants that share one channel and one notification id.
 * The high variant opens NewWorkOrderAlertActivityDialog and also sets it as a full-screen intent,
 * while the low variant opens CategoryListActivity for work orders and sets its own sound. Both
 * register the channel first on Android O and later, wrap their target in an immutable
 * PendingIntent and apply the same big-picture style. Both then hand the builder to
 * sendNotification, which posts it under a fixed id, so a newer notification replaces the older
 * one.
 */
package no.qualebex.collectorpro.ui.workorder

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.ui.dialogs.activitydialogs.NewWorkOrderAlertActivityDialog
import no.qualebex.collectorpro.ui.functionlist.CategoryListActivity
import no.qualebex.collectorpro.Config

/**
 * Posts notifications about new work orders.
 */
object NotifyWorkOrder {
    /**
     * Both variants and the channel setup use this id, so on O and later they share one importance
     * and one sound.
     */
    private const val CHANNEL_ID = "work_order_update_notifications_channel"

    fun notifyUserHighPriorityWorkOrder(context: Context) {
        // Create notification channel if necessary
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the channel's importance and sound decide how the notification
            // alerts, so the builder's priority, defaults and sound below only matter on older
            // versions.
            createNotificationChannel(context)
        }

        // Intent for pending intent. This handles us clicking notification and starting activity to display list.
        val intent = Intent(context, NewWorkOrderAlertActivityDialog::class.java)
        // The action string makes this intent differ from others aimed at the same dialog.
        intent.action = "notification_high"
        val pendingIntentFlags: Int
        pendingIntentFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23; FLAG_UPDATE_CURRENT refreshes the extras of an
            // existing matching PendingIntent instead of creating a new one.
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val pendingIntent =
            PendingIntent.getActivity(context, 0, intent, pendingIntentFlags)
        val notificationCompatBuilder = NotificationCompat.Builder(
            context.applicationContext,
            CHANNEL_ID
        )
        // With the full-screen intent and its high-priority flag set, the system may launch the
        // dialog directly, for example on a locked screen, instead of only showing a heads-up.
        notificationCompatBuilder
            .setStyle(getBigPictureStyle(context))
            .setContentTitle(context.getString(R.string.notify_work_order_title))
            .setContentText(context.getString(R.string.work_order_notification_content_text))
            .setSmallIcon(R.drawable.ic_launcher) // 'ic_launcher' is the app icon
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.wo_icon_downloaded
                )
            )
            .setContentIntent(pendingIntent)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setColor(
                ContextCompat.getColor(
                    context.applicationContext,
                    R.color.highlighted_text_color
                )
            )
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setFullScreenIntent(pendingIntent, true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        // Send notification
        sendNotification(notificationCompatBuilder, context)
    }

    fun notifyUserLowPriorityWorkOrder(context: Context) {
        // Create notification channel if necessary
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context)
        }

        // Intent for pending intent. This handles us clicking notification and starting activity to display list.
        val intent = Intent(context, CategoryListActivity::class.java)
        val extras = Bundle()
        // The funcType extra tells the list screen which function type to show; with
        // FLAG_UPDATE_CURRENT, a later call replaces these extras on the pending intent.
        extras.putInt("funcType", Config.FUNC_TYPE_WORKORDER)
        intent.putExtras(extras)
        val pendingIntentFlags: Int
        pendingIntentFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val pendingIntent =
            PendingIntent.getActivity(context, 0, intent, pendingIntentFlags)
        val notificationCompatBuilder = NotificationCompat.Builder(
            context.applicationContext,
            CHANNEL_ID
        )
        // Raw notification sound resource
        val soundUri = Uri.parse(
            "android.resource://"
                    + context.applicationContext.packageName + "/" + R.raw.workorder_update
        )
        // Unlike the high variant, this one sets its own sound and limits defaults to vibration
        // and lights, so DEFAULT_SOUND does not override that sound on pre-O devices.
        notificationCompatBuilder
            .setStyle(getBigPictureStyle(context))
            .setContentTitle(context.getString(R.string.notify_work_order_title))
            .setContentText("New work order was created by the administration.")
            .setSmallIcon(R.drawable.ic_launcher) // 'ic_launcher' is the app icon
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.wo_icon_downloaded
                )
            )
            .setContentIntent(pendingIntent)
            .setSound(soundUri)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
            .setColor(
                ContextCompat.getColor(
                    context.applicationContext,
                    R.color.highlighted_text_color
                )
            )
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        // Send notification
        sendNotification(notificationCompatBuilder, context)
    }

    private fun getBigPictureStyle(context: Context): NotificationCompat.BigPictureStyle {
        // Decoded again on each call, from the same drawable used as the large icon.
        val bigPicture = BitmapFactory.decodeResource(
            context.resources,
            R.drawable.wo_icon_downloaded
        )
        // This expanded-view summary is fixed text, not a string resource, unlike the title.
        val summaryText = "New work order was created by the administration."
        val title: String = context.getString(R.string.notify_work_order_title)
        return NotificationCompat.BigPictureStyle()
            .bigPicture(bigPicture)
            .setBigContentTitle(title)
            .setSummaryText(summaryText)
    }

    private fun sendNotification(
        notificationCompatBuilder: NotificationCompat.Builder,
        context: Context
    ) {
        // Use a unique id to differentiate notifications if multiple notifications
        val id = 888
        // With a constant id and no tag, notify replaces any still-visible work-order notification
        // instead of adding another, so only the latest is shown.
        val notification = notificationCompatBuilder.build()
        val notificationManagerCompat = NotificationManagerCompat.from(
            context.applicationContext
        )
        notificationManagerCompat.notify(id, notification)
    }

    private fun createNotificationChannel(context: Context) {
        // Create a "notification channel". O + only
        val name: CharSequence = "Work Order Update"
        val description = "Notifications for when work orders are assigned"
        // High importance is what permits heads-up display on O and later.
        val importance = NotificationManager.IMPORTANCE_HIGH // watch heads up behaviour
        val channel = NotificationChannel(CHANNEL_ID, name, importance)
        channel.description = description
        channel.enableVibration(true)
        channel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        // Raw notification sound resource
        val soundUri = Uri.parse(
            "android.resource://"
                    + context.applicationContext.packageName + "/" + R.raw.workorder_update
        )
        // USAGE_ALARM routes the channel sound through alarm volume rather than notification
        // volume.
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_ALARM)
            .build()
        channel.setSound(soundUri, audioAttributes)

        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Calling this again with the same id leaves the existing channel's importance and sound
        // in place, so edits here reach only a channel that does not yet exist.
        notificationManager.createNotificationChannel(channel)
    }
}
