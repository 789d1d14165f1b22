/*
 * Relays a signaling payload from one peer to another through the server for the meeting with the
 * given join code, succeeding with Unit on any 2xx reply and returning other outcomes as a failed
 * Result.
 */
package com.evlerio.softphone.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** Relays one signaling message to a peer in the meeting room. */
suspend fun ApiClient.sendMeetingSignal(
    peerId: String, toPeerId: String, payload: JSONObject, joinCode: String,
): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        // The caller's JSONObject is nested whole under "payload" beside the sender and target
        // ids.
        val body = JSONObject().put("peer_id", peerId).put("to", toPeerId).put("payload", payload).toString()
        val req = authorizedBuilder("/api/v1/mobile/meetings/$joinCode/signal")
            .post(body.toRequestBody(jsonType)).build()
        http.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            // The body is read only to build the error text, so a successful reply's content is
            // ignored.
            if (!resp.isSuccessful) error(errorFrom(raw, "Meeting signal failed (${resp.code})"))
        }
    }
}
