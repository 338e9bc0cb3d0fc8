/*
 * Turns an update progress value into a NotificationBuilder. The channel, pending intent and
 * Notification are all made inside the builder's lambda, so the notification system is touched
 * only when build() runs. Tapping goes through UpdateNotificationActivity, which is given both the
 * reader settings screen and the app's launch intent. The title switches between a percentage and
 * a restarting message depending on whether progress is null.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.torlatro.sdk.feature.cardreader.readers.R

/**
 * Builds the notification shown while a reader's firmware is updated; tapping it opens the
 * reader settings on top of the app.
 */
internal interface NotificationFactory {
    /**
     * [progress] in percent, null while the reader restarts.
     */
    fun create(progress: Int?): NotificationBuilder

    companion object {
        fun create(context: Context): NotificationFactory = NotificationFactoryImpl(context.applicationContext)
    }
}

private const val CHANNEL_ID = "reader_update"
private const val READER_SETTINGS_ACTIVITY = "com.torlatro.sdk.feature.cardreader.ui.readers.CardReadersActivity"

private class NotificationFactoryImpl(private val context: Context) : NotificationFactory {

    override fun create(progress: Int?) = NotificationBuilder {
        // Channels exist only from Android O; creating one again with the same id does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val name = context.getString(R.string.pairing_reader_info_update_update_in_progress_description)
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW))
        }
        val settings = Intent().setClassName(context, READER_SETTINGS_ACTIVITY)
        // Falls back to an empty Intent when the package has no launch activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()
        // With request code 0 and FLAG_UPDATE_CURRENT, every build reuses one PendingIntent and
        // refreshes its extras.
        val intent = PendingIntent.getActivity(
            context, 0, UpdateNotificationActivity.newIntent(context, settings, launch),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        // The string's %@ placeholder is replaced by the progress, so 42 becomes 42%. A null
        // progress gives an indeterminate bar at 0; otherwise the bar shows progress out of 100.
        builder
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(
                if (progress == null) context.getString(R.string.pairing_reader_info_update_update_restarting)
                else context.getString(R.string.pairing_reader_info_update_update_in_progress).replace("%@", "$progress%")
            )
            .setContentText(context.getString(R.string.pairing_reader_info_update_update_in_progress_description))
            .setProgress(100, progress ?: 0, progress == null)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(intent)
            .build()
    }
}
