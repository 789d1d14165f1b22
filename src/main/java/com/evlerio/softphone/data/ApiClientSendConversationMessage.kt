/*
 * Posts a text message to one conversation and returns the stored message parsed from the reply's
 * "message" object, with every thrown error, HTTP or JSON, folded into a failed Result.
 */
package com.evlerio.softphone.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

suspend fun ApiClient.sendConversationMessage(body: String, conversationId: String): Result<ConversationMessage> = withContext(Dispatchers.IO) {
    runCatching {
        val payload = JSONObject().put("body", body).toString()
        val req = authorizedBuilder("/api/v1/mobile/conversations/$conversationId/messages")
            .post(payload.toRequestBody(jsonType)).build()
        http.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            // error throws IllegalStateException, and runCatching turns it into the failed Result.
            if (!resp.isSuccessful) error(errorFrom(raw, "Message send failed (${resp.code})"))
            parseConversationMessage(JSONObject(raw).getJSONObject("message"))
        }
    }
}
