/*
 * Calls the app's API client directly against the PbxRule server, with no UI. It checks error
 * messages, how workspace data maps into voicemails and recents, and how presence round-trips.
 * Each test blocks with runBlocking, and every call returns a Result that is read with getOrThrow
 * or exceptionOrNull.
 */
package com.evlerio.softphone

import androidx.test.core.app.ApplicationProvider
import com.evlerio.softphone.data.CallType
import com.evlerio.softphone.data.Presence
import com.evlerio.softphone.data.Session
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @get:Rule val pbx = PbxRule(ADA, ADA_PASSWORD)

    @Test
    fun failuresCarryTheServersErrorOrNotSignedIn() = runBlocking<Unit> {
        val api = pbx.api()
        // A wrong password surfaces the server's message as the exception message.
        assertEquals("Invalid email or password", api.login(ADA, "wrong").exceptionOrNull()?.message)
        val session = Session(ApplicationProvider.getApplicationContext())
        // A Session on the application context changes the token the client sends, as the changed
        // error below shows.
        session.token = "forged-token"
        assertEquals("Invalid token", api.workspace().exceptionOrNull()?.message)
        session.clear()
        // Once the session is cleared, the client reports "Not signed in" for both calls.
        assertEquals("Not signed in", api.workspace().exceptionOrNull()?.message)
        assertEquals("Not signed in", api.voiceTokenResult().exceptionOrNull()?.message)
    }

    @Test
    fun workspaceReadsUnreadVoicemailTranscriptionFallbackAndCallTypes() = runBlocking<Unit> {
        val workspace = pbx.api().workspace().getOrThrow()
        // Three seeded voicemails, of which the first two are unheard.
        assertEquals(listOf(true, true, false), workspace.voicemails.map { it.unheard })
        // The second voicemail's transcript falls back to "Pending".
        assertEquals("Pending", workspace.voicemails[1].transcript)
        // The recording URL is built from the server's base URL and the voicemail id vm1.
        assertEquals("${pbx.server.baseUrl}/api/v1/mobile/voicemails/vm1/audio", workspace.voicemails[0].recordingUrl)
        assertEquals(listOf(CallType.INCOMING, CallType.OUTGOING, CallType.MISSED, CallType.OUTGOING), workspace.recents.map { it.type })
        // Durations are shown as minutes:seconds, and two of the four calls show "-".
        assertEquals(listOf("3:05", "1:02", "-", "-"), workspace.recents.map { it.duration })
    }

    @Test
    fun awayIsSentAsBusyAndReadsBackBusy() = runBlocking<Unit> {
        val api = pbx.api()
        // AWAY is sent as BUSY, the call returns BUSY, and the workspace then reads BUSY; ONLINE
        // round-trips unchanged.
        assertEquals(Presence.BUSY, api.setPresence(Presence.AWAY).getOrThrow())
        assertEquals(Presence.BUSY, api.workspace().getOrThrow().presence)
        assertEquals(Presence.ONLINE, api.setPresence(Presence.ONLINE).getOrThrow())
        assertEquals(Presence.ONLINE, api.workspace().getOrThrow().presence)
    }
}
