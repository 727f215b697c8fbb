/*
 * Stand-in for the maker's base library notification helper; the real library cannot be had here.
 * It registers channels with the NotificationManager and builds notifications with the platform's
 * Notification.Builder.
 */
package cn.allenex.base.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context

object NotificationUtils {
    /**
     * Registers [channel] and returns its id.
     */
    fun createNotificationChannel(context: Context, channel: NotificationChannel): String {
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        return channel.id
    }

    @Suppress("DEPRECATION")
    fun createNotification(
        context: Context,
        channelId: String,
        title: String,
        content: String,
        contentIntent: PendingIntent? = null,
        smallIcon: Int,
        lightColor: Int
    ): Notification = Notification.Builder(context, channelId)
        .setContentTitle(title)
        .setContentText(content)
        .setContentIntent(contentIntent)
        .setSmallIcon(smallIcon)
        .setLights(lightColor, 1000, 1000)
        .build()
}
