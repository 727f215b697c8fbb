package cn.allenex.affective.sdk.manager

import android.app.NotificationChannel
import android.app.NotificationManager

/**
 * The notification channel that [AffectiveService] posts its foreground notification on.
 */
val AffectiveChannel = NotificationChannel("affective_service", "Affective service", NotificationManager.IMPORTANCE_LOW)
