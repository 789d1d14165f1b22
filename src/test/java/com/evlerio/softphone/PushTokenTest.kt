/*
 * Checks that PbxMessagingService registers again for incoming calls on a new push token only
 * while the Session holds a sign-in token. PbxRule signs Ada in before the test. The test clears
 * the session, delivers one token and expects CallManager's UI state to stay at its default. It
 * then restores the saved token, delivers another and expects the registration message.
 */
package com.evlerio.softphone

import android.os.Looper
import com.evlerio.softphone.data.Session
import com.evlerio.softphone.voice.CallManager
import com.evlerio.softphone.voice.PbxMessagingService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTokenTest {
    @get:Rule val pbx = PbxRule(ADA, ADA_PASSWORD)

    @Test
    fun newPushTokenRegistersAgainOnlyWhenSignedIn() {
        val service = Robolectric.setupService(PbxMessagingService::class.java)
        val session = Session(service)
        // Saved so the sign-in made by PbxRule can be put back after clear() removes it.
        val token = session.token
        // PbxRule nulls CallManager's instance field before each test, so the state compared below
        // was not left by an earlier test.
        val calls = CallManager.get(service)

        session.clear()
        service.onNewToken("push-token-1")
        // Runs whatever onNewToken posted to the main looper, so any registration it started has
        // finished before the assertion.
        shadowOf(Looper.getMainLooper()).idle()
        // Equal to a fresh Ui(): with no session token, nothing was registered or reported.
        assertEquals(CallManager.Ui(), calls.ui.value)

        session.token = token
        service.onNewToken("push-token-2")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true to "Incoming calls ready", calls.ui.value.let { it.voiceRegistered to it.voiceRegistrationMessage })
    }
}
