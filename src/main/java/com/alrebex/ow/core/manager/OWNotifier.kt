/*
 * Each showEventFinished call posts a separate notification. It registers the channel on API 26
 * and up, picks an icon and fills the text from string resources. When the app has a launch
 * intent, tapping the notification opens it.
 */
package com.alrebex.ow.core.manager

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.alrebex.open.R
import java.util.concurrent.atomic.AtomicInteger

/** System notifications of the offer wall. */
object OWNotifier {

    private const val CHANNEL_ID = "roulax_ow_task"

    /**
     * Incremented before each use, so every notification gets a new id and none replaces an
     * earlier one.
     */
    private val notificationId = AtomicInteger(0x0A11)

    /** Tells the user that [count] [vcName] were earned with the event tasks of [appName]. */
    fun showEventFinished(context: Context, count: String, vcName: String?, appName: String?) {
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager? ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not make a second one, so repeating
            // this for every notification is allowed.
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.roulax_owcore_notify_channel),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
        // An icon value of 0 means the app has no icon resource; a small icon is required, so the
        // system default is used.
        val icon = context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.sym_def_app_icon
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(icon)
            .setContentTitle(context.getString(R.string.roulax_owcore_notify_event_finished_title))
            .setContentText(
                context.getString(
                    R.string.roulax_owcore_notify_event_finished, count, vcName ?: "", appName ?: ""
                )
            )
            .setAutoCancel(true)
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            builder.setContentIntent(
                PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE)
            )
        }
        manager.notify(notificationId.incrementAndGet(), builder.build())
    }
}
