/*
 * Carries a notification's title, summary message and timer text plus its channel settings; the
 * m-prefixed getters read those fields live, so assigning timerText changes mBigText on the next
 * read.
 */
package app.model

import androidx.core.app.NotificationCompat

/** A big-text notification whose big text follows the call timer. */
class BigTextDataModel(
    val title: String?,
    val message: String,
    channelId: String,
    channelName: String,
    channelDescription: String,
    var timerText: String,
    val priority: Int = NotificationCompat.PRIORITY_DEFAULT,
    val shouldAutoCancel: Boolean = false
) : NotificationDataModel(channelId, channelName, channelDescription) {
    val mBigContentTitle get() = title
    val mBigText get() = timerText
    val mSummaryText get() = message
}
