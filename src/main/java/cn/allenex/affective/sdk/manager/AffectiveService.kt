/*
 * Keeps the process in the foreground and lets same-process clients reach the service object
 * directly. onStartCommand reads title, content and icon extras from the start intent, builds a
 * notification on the channel made from AffectiveChannel, then calls startForeground. onBind
 * returns an AffectiveBinder whose getAffectiveService gives back this very instance.
 */
package cn.allenex.affective.sdk.manager

import android.content.Intent
import android.os.Binder
import android.os.IBinder

import cn.allenex.base.BaseService
import cn.allenex.base.notification.NotificationUtils

class AffectiveService:BaseService() {
    companion object {
        private const val TAG = "AffectiveService"
        private const val SERVICE_NOTIFICATION_TITLE = "title"
        private const val SERVICE_NOTIFICATION_CONTENT = "content"
        private const val SERVICE_NOTIFICATION_ICON ="icon"
    }
    inner class AffectiveBinder : Binder() {
        fun getAffectiveService(): AffectiveService {
            return this@AffectiveService
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        return AffectiveBinder()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val serviceNotificationTitle = intent?.getStringExtra(SERVICE_NOTIFICATION_TITLE)?:""
        val serviceNotificationContent = intent?.getStringExtra(SERVICE_NOTIFICATION_CONTENT)?:""
        val serviceNotificationIcon = intent?.getIntExtra(SERVICE_NOTIFICATION_ICON, -1)?:-1

        val notificationChannelId = NotificationUtils.createNotificationChannel(this, AffectiveChannel)
        val notification = NotificationUtils.createNotification(
            this,
            notificationChannelId,
            serviceNotificationTitle,
            serviceNotificationContent,
            null,
            serviceNotificationIcon,
            0)

        startForeground(1, notification)

        // With START_STICKY the system recreates a killed service with a null intent, so the
        // extras above fall back to empty text and icon -1.
        return START_STICKY
    }
}
