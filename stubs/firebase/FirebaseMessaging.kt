// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), whose Google push servers
// can't be reached here. It holds only what the app calls: FirebaseMessaging.getInstance().token,
// a push token generated once and kept for this install (the process), handed out as a Task; the
// FirebaseMessagingService base class; RemoteMessage with its data map.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    /** The install's push token; its listeners are called on the main looper. */
    val token: Task<String>
        get() = Task.forResult(installToken)

    companion object {
        private val instance = FirebaseMessaging()

        /** Made on first use and kept for the life of the process, like an install's token. */
        private val installToken: String by lazy { UUID.randomUUID().toString() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}

/** Base of the app's push receiver: a Service whose callbacks the app overrides. */
open class FirebaseMessagingService : Service() {
    /** Called when the install's push token changes. */
    open fun onNewToken(token: String) = Unit

    /** Called for each push message. */
    open fun onMessageReceived(message: RemoteMessage) = Unit

    override fun onBind(intent: Intent?): IBinder? = null
}

/** A push message; tests build one from its data map. */
class RemoteMessage(val data: Map<String, String>)
