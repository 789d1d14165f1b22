/*
 * Creates the high-importance incoming-call notification channel at app start, with the default
 * ringtone as its sound, vibration, and full visibility on the lock screen. The channel id is kept
 * as a constant so notifications can target this channel.
 */
package com.evlerio.softphone

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.RingtoneManager

class PbxApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val ch = NotificationChannel(
            CHANNEL_INCOMING,
            "Incoming calls",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Alerts for incoming calls"
            // Ringing vibration pattern plus the default ringtone as the channel sound
            enableVibration(true)
            // Starts after a 0 ms delay, then alternates 700 ms on, 700 ms off, 700 ms on.
            vibrationPattern = longArrayOf(0, 700, 700, 700)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
        }
        // Repeating this on every launch is harmless, but once the channel exists Android keeps
        // its sound and vibration settings.
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(ch)
    }

    companion object {
        const val CHANNEL_INCOMING = "incoming_calls"
    }
}
