package app.model

import android.app.Notification
import android.app.NotificationManager

/** A notification channel's settings. */
open class NotificationDataModel(
    val channelId: String,
    val channelName: String,
    val channelDescription: String,
    val importance: Int = NotificationManager.IMPORTANCE_DEFAULT,
    val lockscreenVisibility: Int = Notification.VISIBILITY_PUBLIC,
    val enableVibration: Boolean = false
)
