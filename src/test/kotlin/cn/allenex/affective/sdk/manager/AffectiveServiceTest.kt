/*
 * Runs the service under Robolectric. A start command carrying title, content and icon extras must
 * return START_STICKY and post a foreground notification with them. That notification must sit on
 * the channel registered for AffectiveChannel, and the binder must hand back the same service. A
 * null intent, as in a sticky restart, must still post a notification with an empty title under id
 * 1.
 */
package cn.allenex.affective.sdk.manager

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AffectiveServiceTest {
    /**
     * create() runs the service's creation step before each test, and get() returns that instance.
     */
    private val controller = Robolectric.buildService(AffectiveService::class.java).create()
    private val service = controller.get()

    @Test
    fun runsInTheForegroundOnItsChannelAndBindsToItself() {
        val intent = Intent().putExtra("title", "Session").putExtra("content", "Recording")
            .putExtra("icon", android.R.drawable.ic_dialog_info)
        assertEquals(Service.START_STICKY, service.onStartCommand(intent, 0, 1))
        val notification = shadowOf(service).lastForegroundNotification
        // "android.title" and "android.text" are the extras keys under which Notification keeps
        // its title and text.
        assertEquals("Session", notification.extras.getString("android.title"))
        assertEquals("Recording", notification.extras.getString("android.text"))
        assertEquals(android.R.drawable.ic_dialog_info, notification.smallIcon.resId)
        val manager = service.getSystemService(NotificationManager::class.java)
        assertEquals(manager!!.getNotificationChannel(notification.channelId).id, AffectiveChannel.id)
        assertSame(service, (service.onBind(intent) as AffectiveService.AffectiveBinder).getAffectiveService())
    }

    @Test
    fun aRestartWithoutIntentStillPostsTheNotification() {
        service.onStartCommand(null, 0, 1)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("", notification.extras.getString("android.title"))
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
    }
}
