/*
 * Posts a message to a team chat channel and returns the saved message parsed from the reply,
 * doing the blocking call on the IO dispatcher and wrapping failures in a Result.
 */
package com.evlerio.softphone.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

suspend fun ApiClient.sendTeamMessage(body: String, channelId: String): Result<TeamMessage> = withContext(Dispatchers.IO) {
    runCatching {
        val payload = JSONObject().put("body", body).toString()
        val req = authorizedBuilder("/api/v1/mobile/chat/channels/$channelId/messages")
            .post(payload.toRequestBody(jsonType)).build()
        http.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error(errorFrom(raw, "Team message send failed (${resp.code})"))
            // A 2xx reply without a "message" object throws JSONException, which runCatching also
            // returns as a failure.
            parseTeamMessage(JSONObject(raw).getJSONObject("message"))
        }
    }
}
