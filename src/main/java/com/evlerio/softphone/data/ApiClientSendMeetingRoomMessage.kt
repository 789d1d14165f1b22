/*
 * Posts a chat message into the meeting room named by its join code and parses the reply's
 * "message" object, running on the IO dispatcher and returning failures as a Result.
 */
package com.evlerio.softphone.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

suspend fun ApiClient.sendMeetingRoomMessage(body: String, joinCode: String): Result<MeetingRoomMessage> = withContext(Dispatchers.IO) {
    runCatching {
        val payload = JSONObject().put("body", body).toString()
        val req = authorizedBuilder("/api/v1/mobile/meetings/$joinCode/messages")
            .post(payload.toRequestBody(jsonType)).build()
        // use closes the response even when error or JSON parsing throws inside the block.
        http.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error(errorFrom(raw, "Meeting message failed (${resp.code})"))
            parseMeetingRoomMessage(JSONObject(raw).getJSONObject("message"))
        }
    }
}
