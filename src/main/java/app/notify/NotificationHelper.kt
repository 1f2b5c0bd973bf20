/*
 * Registers a notification channel from a NotificationDataModel, builds an expanded big-text style
 * from a BigTextDataModel, and opens the system notification settings screen for this app. The
 * three functions share no state. createChannel returns the channel id, so a caller can pass it to
 * a notification builder on every version, including those where no channel is created.
 */
package app.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import app.model.BigTextDataModel
import app.model.NotificationDataModel

object NotificationHelper {

    fun createChannel(
        context: Context,
        notificationDataModel: NotificationDataModel
    ): String {
        val channelId = notificationDataModel.channelId

        // Channels exist only from Android O on; below that nothing is registered and the id from
        // the model is simply returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = notificationDataModel.importance

            val channelDescription = notificationDataModel.channelDescription
            val channelName = notificationDataModel.channelName

            val notificationChannel = NotificationChannel(channelId, channelName, importance)
            notificationChannel.description = channelDescription
            notificationChannel.lightColor = Color.BLUE
            notificationChannel.lockscreenVisibility = notificationDataModel.lockscreenVisibility
            // A one-element pattern of zero; whether the channel vibrates at all is set separately
            // by enableVibration on the next line.
            notificationChannel.vibrationPattern = longArrayOf(0)
            notificationChannel.enableVibration(notificationDataModel.enableVibration)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as
                    NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }

        return channelId
    }

    fun buildBigTextStyle(notificationData: BigTextDataModel): NotificationCompat.BigTextStyle =
        NotificationCompat.BigTextStyle()
            .bigText(notificationData.mBigText)
            .setBigContentTitle(notificationData.mBigContentTitle)
            .setSummaryText(notificationData.mSummaryText)

    fun openNotificationSettings(context: Context) {
        val intent = Intent()
        intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
        // These two extras use plain string keys alongside the platform EXTRA_APP_PACKAGE extra
        // set below, so the package name is supplied under both keys.
        intent.putExtra("app_package", context.packageName)
        intent.putExtra("app_uid", context.applicationInfo.uid)

        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        // Opened from a service's context, so the screen needs a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
