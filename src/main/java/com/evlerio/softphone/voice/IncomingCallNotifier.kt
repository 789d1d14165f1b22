package com.evlerio.softphone.voice

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.evlerio.softphone.PbxApp
import com.evlerio.softphone.R
import com.twilio.voice.CallInvite

object IncomingCallNotifier {
    const val ACTION_CANCEL = "com.evlerio.softphone.CANCEL_INCOMING"
    const val EXTRA_INVITE = "call_invite"
    /**
     * One fixed ID, so a new invite replaces the shown one and dismiss always clears it.
     */
    private const val NOTIFICATION_ID = 1001

    fun show(context: Context, invite: CallInvite) {
        val full = Intent(context, IncomingCallActivity::class.java).apply {
            putExtra(EXTRA_INVITE, invite)
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
        }
        // Same request code each time, so FLAG_UPDATE_CURRENT puts the latest invite into the
        // existing PendingIntent.
        val pi = PendingIntent.getActivity(
            context,
            0,
            full,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Ongoing with no auto-cancel, so it stays until dismissNotification; the "incoming_calls"
        // channel must exist on Android 8+.
        val notification = NotificationCompat.Builder(context, PbxApp.CHANNEL_INCOMING)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Incoming call")
            .setContentText(invite.from ?: "Unknown caller")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setAutoCancel(false)
            .setFullScreenIntent(pi, true)
            .setContentIntent(pi)
            .build()
        context.getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, notification)
    }

    /**
     * Clears only the notification, leaving an open call screen in place.
     */
    fun dismissNotification(context: Context) {
        context.getSystemService(NotificationManager::class.java)
            .cancel(NOTIFICATION_ID)
    }

    fun cancel(context: Context) {
        dismissNotification(context)
        // Limited to this package so the not-exported receiver in the call screen gets it.
        context.sendBroadcast(Intent(ACTION_CANCEL).setPackage(context.packageName))
    }
}
