package cn.allenex.affective.sdk.manager

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import cn.allenex.base.notification.NotificationUtils

class AffectiveService : Service() {
    companion object {
        private const val TAG = "AffectiveService"
        private const val SERVICE_NOTIFICATION_TITLE = "title"
        private const val SERVICE_NOTIFICATION_CONTENT = "content"
        private const val SERVICE_NOTIFICATION_ICON = "icon"
    }

    override fun onBind(intent: Intent): IBinder? {
        return AffectiveBinder(this)
    }

    /**
     * Hands bound clients the service instance itself; onBind makes a new binder on every call.
     */
    class AffectiveBinder(val affectiveService: AffectiveService) : Binder()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        /**
         * With START_STICKY the system may restart this service with a null intent, so these
         * fallbacks then give an empty title, empty content and icon -1.
         */
        val title = intent?.getStringExtra(SERVICE_NOTIFICATION_TITLE) ?: ""
        val content = intent?.getStringExtra(SERVICE_NOTIFICATION_CONTENT) ?: ""
        val icon = intent?.getIntExtra(SERVICE_NOTIFICATION_ICON, -1) ?: -1
        val channelId = NotificationUtils.createNotificationChannel(this, AffectiveChannel)
        val notification = NotificationUtils.createNotification(
            this,
            channelId,
            title,
            content,
            smallIcon = icon,
            lightColor = 0
        )
        startForeground(1, notification)
        return START_STICKY
    }
}
