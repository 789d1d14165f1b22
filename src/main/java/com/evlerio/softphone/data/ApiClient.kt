/*
 * Wraps the mobile API endpoints as suspend functions. Each one moves to the IO dispatcher, builds
 * an OkHttp request and runs it synchronously, then turns the JSON reply into a model object.
 * Every request except login gets its bearer token from the shared Session through
 * authorizedBuilder. Each call runs inside runCatching, so a missing token, a non-2xx status, a
 * malformed body or an I/O error all come back as a failed Result, whose message is the server's
 * "error" field when errorFrom can read one. The private parse helpers map server fields onto
 * models with defaults for absent keys, and formatTime and formatDuration build display strings.
 * The Session token must be non-null before any call other than login, and login only returns its
 * token without writing it to the session.
 */
package com.evlerio.softphone.data

import java.io.File
import java.net.URLEncoder
import java.time.OffsetDateTime
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import com.evlerio.softphone.BuildConfig

/**
 * REST client for the token-gated mobile API.
 * Suspend functions switch to the IO dispatcher internally and return Result
 * so callers can surface failures without try/catch.
 */
class ApiClient(private val session: Session) {
    /**
     * A single client serves every call in this class, so OkHttp can pool connections. It is
     * internal so other code in the module can send its own requests with authorizedBuilder and
     * jsonType.
     */
    internal val http = OkHttpClient()
    // The evlerio.apiBaseUrl system property points a run or a test at another server.
    private val base = System.getProperty("evlerio.apiBaseUrl") ?: BuildConfig.API_BASE_URL
    /**
     * Used for every JSON request body here. markVoicemailRead's empty PUT body is built without a
     * media type.
     */
    internal val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * login fills all three fields with getString, so a reply missing any of them fails the whole
     * call instead of yielding blanks.
     */
    data class LoginResult(val token: String, val identity: String, val email: String)
    /**
     * Only token is required when parsing. voiceTokenResult fills identity with "", pushConfigured
     * with false and ttl with 3600 when the reply omits them.
     */
    data class VoiceTokenResult(val token: String, val identity: String, val pushConfigured: Boolean, val ttl: Int)

    /**
     * The one request sent without an Authorization header. It posts the credentials as a JSON
     * object.
     */
    suspend fun login(email: String, password: String): Result<LoginResult> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject().put("email", email).put("password", password).toString()
            val req = Request.Builder()
                .url("$base/api/v1/mobile/login")
                .post(body.toRequestBody(jsonType))
                .build()
            // use closes the response and its body even when error() throws inside the block.
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // error() throws an IllegalStateException that runCatching turns into the failed
                // Result. For example, a 401 whose body has no readable "error" fails with "Login
                // failed (401)".
                if (!resp.isSuccessful) error(errorFrom(text, "Login failed (${resp.code})"))
                val root = JSONObject(text)
                LoginResult(root.getString("token"), root.getString("identity"), root.getString("email"))
            }
        }
    }

    /**
     * Keeps only the token string. A failure from voiceTokenResult passes through map unchanged.
     */
    suspend fun voiceToken(): Result<String> =
        voiceTokenResult().map { it.token }

    suspend fun voiceTokenResult(): Result<VoiceTokenResult> = withContext(Dispatchers.IO) {
        runCatching {
            // Reads the session token directly instead of using authorizedBuilder, but fails with
            // the same "Not signed in" message when no token is set.
            val token = session.token ?: error("Not signed in")
            val req = Request.Builder()
                .url("$base/api/v1/mobile/voice-token")
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) error(errorFrom(text, "Voice token failed (${resp.code})"))
                val root = JSONObject(text)
                VoiceTokenResult(
                    token = root.getString("token"),
                    identity = root.optString("identity", ""),
                    pushConfigured = root.optBoolean("push_configured", false),
                    ttl = root.optInt("ttl", 3600)
                )
            }
        }
    }

    /**
     * One GET supplies the whole home screen model. If any array or field that parseWorkspace
     * requires is missing, the entire call fails rather than returning a partial workspace.
     */
    suspend fun workspace(): Result<MobileWorkspace> = withContext(Dispatchers.IO) {
        runCatching {
            val req = authorizedBuilder("/api/v1/mobile/workspace")
                .get()
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) error(errorFrom(text, "Workspace failed (${resp.code})"))
                parseWorkspace(JSONObject(text))
            }
        }
    }

    /**
     * The presence is translated to the API vocabulary before sending. The result is the presence
     * the server reports back, so it may differ from the argument.
     */
    suspend fun setPresence(presence: Presence): Result<Presence> = withContext(Dispatchers.IO) {
        runCatching {
            val apiStatus = toApiStatus(presence)
            val body = JSONObject().put("status", apiStatus).toString()
            val req = authorizedBuilder("/api/v1/mobile/presence")
                .put(body.toRequestBody(jsonType))
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) error(errorFrom(text, "Presence update failed (${resp.code})"))
                // When the reply lacks "presence", the status that was sent is parsed instead. For
                // example, setPresence(AWAY) sends "busy", and a reply of {} gives
                // parsePresence("busy") = BUSY.
                parsePresence(JSONObject(text).optString("presence", apiStatus))
            }
        }
    }

    /**
     * OkHttp's put needs a non-null body, so a zero-length one is supplied. The id is inserted
     * into the path as given.
     */
    suspend fun markVoicemailRead(id: String): Result<Voicemail> = withContext(Dispatchers.IO) {
        runCatching {
            val req = authorizedBuilder("/api/v1/mobile/voicemails/$id/read")
                .put(ByteArray(0).toRequestBody())
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) error(errorFrom(text, "Voicemail update failed (${resp.code})"))
                // The updated voicemail comes wrapped under "data", unlike the other endpoints,
                // which use a named key.
                parseVoicemail(JSONObject(text).getJSONObject("data"))
            }
        }
    }

    /** Fetches the voicemail's audio into the cache folder (java.io.tmpdir) and hands on the file's path. */
    suspend fun voicemailAudio(id: String): Result<String> = withContext(Dispatchers.IO) {
        // The error body is read only on failure. On success the body is read as bytes rather than
        // text.
        runCatching {
            val req = authorizedBuilder("/api/v1/mobile/voicemails/$id/audio")
                .get()
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) error(errorFrom(resp.body?.string().orEmpty(), "Voicemail audio failed (${resp.code})"))
                // createTempFile inserts a generated part between the prefix and ".wav", so each
                // call makes a new file. Nothing in this class deletes it.
                val file = File.createTempFile("voicemail-$id-", ".wav")
                // The whole body is held in memory before writing. A null body still produces an
                // empty file whose path is returned as success.
                file.writeBytes(resp.body?.bytes() ?: ByteArray(0))
                file.path
            }
        }
    }

    /**
     * Posts only the title. The created meeting comes back under "meeting".
     */
    suspend fun createMeeting(title: String): Result<Meeting> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject().put("title", title).toString()
            val req = authorizedBuilder("/api/v1/mobile/meetings")
                .post(body.toRequestBody(jsonType))
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) error(errorFrom(text, "Meeting create failed (${resp.code})"))
                parseMeeting(JSONObject(text).getJSONObject("meeting"))
            }
        }
    }

    suspend fun meetings(): Result<List<Meeting>> = withContext(Dispatchers.IO) {
        runCatching {
            val req = authorizedBuilder("/api/v1/mobile/meetings")
                .get()
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) error(errorFrom(text, "Meetings failed (${resp.code})"))
                // A reply without a "meetings" array fails the call; an empty array gives an empty
                // list.
                JSONObject(text).getJSONArray("meetings").mapObjects { parseMeeting(it) }
            }
        }
    }

    /**
     * This is the only meeting path that passes the join code through url(). That means URLEncoder
     * form encoding, where a space becomes "+".
     */
    suspend fun meeting(joinCode: String): Result<Meeting> = withContext(Dispatchers.IO) {
        runCatching {
            val req = authorizedBuilder("/api/v1/mobile/meetings/${url(joinCode)}")
                .get()
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) error(errorFrom(text, "Meeting failed (${resp.code})"))
                parseMeeting(JSONObject(text).getJSONObject("meeting"))
            }
        }
    }

    /**
     * Registers peerId in the room under the fixed display name "Android phone". The reply gives
     * the starting seq, the current roster and any existing messages.
     */
    suspend fun joinMeetingRoom(joinCode: String, peerId: String): Result<MeetingRoomJoin> =
        withContext(Dispatchers.IO) {
            runCatching {
                // The name is not configurable by the caller.
                val body = JSONObject().put("peer_id", peerId).put("name", "Android phone").toString()
                val req = authorizedBuilder("/api/v1/mobile/meetings/$joinCode/join")
                    .post(body.toRequestBody(jsonType))
                    .build()
                http.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) error(errorFrom(text, "Meeting join failed (${resp.code})"))
                    parseMeetingRoomJoin(JSONObject(text))
                }
            }
        }

    /**
     * Succeeds with Unit on any 2xx reply. The body is read only to build an error message.
     */
    suspend fun leaveMeetingRoom(joinCode: String, peerId: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val body = JSONObject().put("peer_id", peerId).toString()
                val req = authorizedBuilder("/api/v1/mobile/meetings/$joinCode/leave")
                    .post(body.toRequestBody(jsonType))
                    .build()
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) error(errorFrom(resp.body?.string().orEmpty(), "Meeting leave failed (${resp.code})"))
                }
            }
        }

    /**
     * Polls the room. afterSeq goes into the after query parameter and peerId is URL-encoded. The
     * parsed reply carries the server's seq (0 when absent), the roster and only the signal
     * events.
     */
    suspend fun meetingRoomEvents(joinCode: String, peerId: String, afterSeq: Int): Result<MeetingRoomEvents> =
        withContext(Dispatchers.IO) {
            runCatching {
                // joinCode is inserted raw here, while peerId goes through url().
                val req = authorizedBuilder("/api/v1/mobile/meetings/$joinCode/events?peer_id=${url(peerId)}&after=$afterSeq")
                    .get()
                    .build()
                http.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) error(errorFrom(text, "Meeting events failed (${resp.code})"))
                    parseMeetingRoomEvents(JSONObject(text))
                }
            }
        }

    /**
     * Relays a signalling payload from peerId to toPeerId through the server.
     */
    suspend fun sendMeetingSignal(
        joinCode: String,
        peerId: String,
        toPeerId: String,
        payloadJson: JSONObject
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // payloadJson is nested as a JSON object, not as a string, so the receiver sees
            // structured JSON.
            val body = JSONObject()
                .put("peer_id", peerId)
                .put("to", toPeerId)
                .put("payload", payloadJson)
                .toString()
            val req = authorizedBuilder("/api/v1/mobile/meetings/$joinCode/signal")
                .post(body.toRequestBody(jsonType))
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) error(errorFrom(resp.body?.string().orEmpty(), "Meeting signal failed (${resp.code})"))
            }
        }
    }

    /**
     * Fetches the meeting's chat history. Each message's timestamp is already formatted for
     * display.
     */
    suspend fun meetingRoomMessages(joinCode: String): Result<List<MeetingRoomMessage>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val req = authorizedBuilder("/api/v1/mobile/meetings/$joinCode/messages")
                    .get()
                    .build()
                http.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) error(errorFrom(text, "Meeting messages failed (${resp.code})"))
                    JSONObject(text).getJSONArray("messages").mapObjects { parseMeetingRoomMessage(it) }
                }
            }
        }

    /**
     * Posts a chat message and returns the server's stored copy with its id and time.
     */
    suspend fun sendMeetingRoomMessage(joinCode: String, body: String): Result<MeetingRoomMessage> =
        withContext(Dispatchers.IO) {
            runCatching {
                // This local body shadows the parameter. From here on body is the serialized JSON
                // wrapping the original text.
                val body = JSONObject().put("body", body).toString()
                val req = authorizedBuilder("/api/v1/mobile/meetings/$joinCode/messages")
                    .post(body.toRequestBody(jsonType))
                    .build()
                http.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) error(errorFrom(text, "Meeting message failed (${resp.code})"))
                    parseMeetingRoomMessage(JSONObject(text).getJSONObject("message"))
                }
            }
        }

    /**
     * Lists the team chat channels visible to the signed-in user.
     */
    suspend fun teamChannels(): Result<List<TeamChannel>> = withContext(Dispatchers.IO) {
        runCatching {
            val req = authorizedBuilder("/api/v1/mobile/chat/channels")
                .get()
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) error(errorFrom(text, "Team chat failed (${resp.code})"))
                JSONObject(text).getJSONArray("channels").mapObjects { parseTeamChannel(it) }
            }
        }
    }

    /**
     * Creates a named channel. The server's channel object comes back under "channel".
     */
    suspend fun createTeamChannel(name: String): Result<TeamChannel> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject().put("name", name).toString()
            val req = authorizedBuilder("/api/v1/mobile/chat/channels")
                .post(body.toRequestBody(jsonType))
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) error(errorFrom(text, "Channel create failed (${resp.code})"))
                parseTeamChannel(JSONObject(text).getJSONObject("channel"))
            }
        }
    }

    /**
     * Opens a direct conversation with userId. It returns the channel the server creates or
     * reports.
     */
    suspend fun createDirectMessage(userId: String): Result<TeamChannel> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject().put("user_id", userId).toString()
            val req = authorizedBuilder("/api/v1/mobile/chat/direct")
                .post(body.toRequestBody(jsonType))
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) error(errorFrom(text, "Direct message failed (${resp.code})"))
                parseTeamChannel(JSONObject(text).getJSONObject("channel"))
            }
        }
    }

    /**
     * Posts all ids in one request and returns the channel as the server sees it afterwards.
     */
    suspend fun addChannelMembers(channelId: String, userIds: List<String>): Result<TeamChannel> = withContext(Dispatchers.IO) {
        runCatching {
            // JSONArray(userIds) keeps the list order. An empty list sends "user_ids": [].
            val body = JSONObject().put("user_ids", JSONArray(userIds)).toString()
            val req = authorizedBuilder("/api/v1/mobile/chat/channels/$channelId/members")
                .post(body.toRequestBody(jsonType))
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) error(errorFrom(text, "Channel members failed (${resp.code})"))
                parseTeamChannel(JSONObject(text).getJSONObject("channel"))
            }
        }
    }

    /**
     * Reads a channel's messages in the order of the server's array.
     */
    suspend fun teamMessages(channelId: String): Result<List<TeamMessage>> = withContext(Dispatchers.IO) {
        runCatching {
            val req = authorizedBuilder("/api/v1/mobile/chat/channels/$channelId/messages")
                .get()
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) error(errorFrom(text, "Team messages failed (${resp.code})"))
                JSONObject(text).getJSONArray("messages").mapObjects { parseTeamMessage(it) }
            }
        }
    }

    /**
     * Same shadowing as sendMeetingRoomMessage: body is replaced by its JSON wrapper.
     */
    suspend fun sendTeamMessage(channelId: String, body: String): Result<TeamMessage> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject().put("body", body).toString()
            val req = authorizedBuilder("/api/v1/mobile/chat/channels/$channelId/messages")
                .post(body.toRequestBody(jsonType))
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) error(errorFrom(text, "Team message failed (${resp.code})"))
                parseTeamMessage(JSONObject(text).getJSONObject("message"))
            }
        }
    }

    /**
     * Messages of an external conversation, such as SMS, as listed in the workspace's
     * conversations.
     */
    suspend fun conversationMessages(conversationId: String): Result<List<ConversationMessage>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val req = authorizedBuilder("/api/v1/mobile/conversations/$conversationId/messages")
                    .get()
                    .build()
                http.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) error(errorFrom(text, "Messages failed (${resp.code})"))
                    JSONObject(text).getJSONArray("messages").mapObjects { parseConversationMessage(it) }
                }
            }
        }

    /**
     * Sends text into a conversation and returns the stored message. The local body again shadows
     * the parameter.
     */
    suspend fun sendConversationMessage(conversationId: String, body: String): Result<ConversationMessage> =
        withContext(Dispatchers.IO) {
            runCatching {
                val body = JSONObject().put("body", body).toString()
                val req = authorizedBuilder("/api/v1/mobile/conversations/$conversationId/messages")
                    .post(body.toRequestBody(jsonType))
                    .build()
                http.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) error(errorFrom(text, "Message failed (${resp.code})"))
                    parseConversationMessage(JSONObject(text).getJSONObject("message"))
                }
            }
        }

    /**
     * Admin view. All four arrays are required here, whereas parseWorkspace treats queues as
     * optional.
     */
    suspend fun mobileAdmin(): Result<MobileAdmin> = withContext(Dispatchers.IO) {
        runCatching {
            val req = authorizedBuilder("/api/v1/mobile/admin")
                .get()
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) error(errorFrom(text, "Admin failed (${resp.code})"))
                parseMobileAdmin(JSONObject(text))
            }
        }
    }

    /**
     * areaCode is URL-encoded as the query value, so it can contain any characters.
     */
    suspend fun searchAvailableNumbers(areaCode: String): Result<List<AvailableNumber>> = withContext(Dispatchers.IO) {
        runCatching {
            val req = authorizedBuilder("/api/v1/mobile/numbers/available?area_code=${url(areaCode)}")
                .get()
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) error(errorFrom(text, "Number search failed (${resp.code})"))
                JSONObject(text).getJSONArray("numbers").mapObjects { parseAvailableNumber(it) }
            }
        }
    }

    /**
     * Buys the given number and optionally assigns it to a user.
     */
    suspend fun purchaseNumber(e164: String, assignedUserId: String?): Result<PhoneNumber> =
        withContext(Dispatchers.IO) {
            runCatching {
                // A null assignee is sent as an explicit JSON null, because org.json's put with a
                // null value would remove the key instead.
                val body = JSONObject()
                    .put("e164", e164)
                    .put("assigned_user_id", assignedUserId ?: JSONObject.NULL)
                    .toString()
                val req = authorizedBuilder("/api/v1/mobile/numbers")
                    .post(body.toRequestBody(jsonType))
                    .build()
                http.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) error(errorFrom(text, "Number purchase failed (${resp.code})"))
                    parsePhoneNumber(JSONObject(text).getJSONObject("number"))
                }
            }
        }

    /**
     * Points a number at either an IVR flow or a queue.
     */
    suspend fun routeNumber(numberId: String, routeType: String, routeId: String): Result<PhoneNumber> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Only the exact string "flow" selects flow_id. For example, ("flow", "f1") sends
                // {"route_type":"flow","flow_id":"f1"}, and any other type, such as "queue", puts
                // the id under queue_id.
                val routeField = if (routeType == "flow") "flow_id" else "queue_id"
                val body = JSONObject().put("route_type", routeType).put(routeField, routeId).toString()
                val req = authorizedBuilder("/api/v1/mobile/numbers/$numberId/route")
                    .post(body.toRequestBody(jsonType))
                    .build()
                http.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) error(errorFrom(text, "Number routing failed (${resp.code})"))
                    parsePhoneNumber(JSONObject(text).getJSONObject("number"))
                }
            }
        }

    /**
     * A null flowId makes saveIvr POST a new flow.
     */
    suspend fun createIvr(
        name: String,
        prompt: String,
        option1UserId: String?,
        option2QueueId: String?
    ): Result<IvrFlow> = saveIvr(null, name, prompt, option1UserId, option2QueueId)

    /**
     * A non-null flowId makes saveIvr PATCH that flow.
     */
    suspend fun updateIvr(
        flowId: String,
        name: String,
        prompt: String,
        option1UserId: String?,
        option2QueueId: String?
    ): Result<IvrFlow> = saveIvr(flowId, name, prompt, option1UserId, option2QueueId)

    // A null flowId creates a new IVR; otherwise the existing one is updated.
    private suspend fun saveIvr(
        flowId: String?,
        name: String,
        prompt: String,
        option1UserId: String?,
        option2QueueId: String?
    ): Result<IvrFlow> = withContext(Dispatchers.IO) {
        // Both create and update send a complete definition. Nothing is merged with what the
        // server already holds.
        runCatching {
            // Builds a fixed two-option menu graph. The start node "menu" plays the prompt, with
            // timeout 5 and max_retries 2. Key 1 enqueues to option1UserId, key 2 to
            // option2QueueId, and the timeout and no_dtmf outcomes play goodbye messages. Null ids
            // are sent as JSON null so the keys stay present. parseIvrFlow reads back exactly
            // these nodes.
            val definition = JSONObject()
                .put("start", "menu")
                .put(
                    "nodes",
                    JSONObject()
                        .put(
                            "menu",
                            JSONObject()
                                .put("type", "menu")
                                .put("prompt", prompt)
                                .put("timeout", 5)
                                .put("max_retries", 2)
                                .put(
                                    "options",
                                    JSONObject()
                                        .put("1", "option_1")
                                        .put("2", "option_2")
                                        .put("timeout", "timeout")
                                        .put("no_dtmf", "no_dtmf")
                                )
                        )
                        .put(
                            "option_1",
                            JSONObject()
                                .put("type", "enqueue")
                                .put("user_id", option1UserId ?: JSONObject.NULL)
                        )
                        .put(
                            "option_2",
                            JSONObject()
                                .put("type", "enqueue")
                                .put("queue_id", option2QueueId ?: JSONObject.NULL)
                        )
                        .put("timeout", JSONObject().put("type", "play_message").put("message", "We could not hear a selection. Goodbye."))
                        .put("no_dtmf", JSONObject().put("type", "play_message").put("message", "No selection was made. Goodbye."))
                )
            // inbound_number_id is always null and published always true here. Tying a number to
            // the flow goes through routeNumber instead.
            val payload = JSONObject()
                .put("name", name)
                .put("inbound_number_id", JSONObject.NULL)
                .put("published", true)
                .put("definition", definition)
                .toString()
                .toRequestBody(jsonType)
            // Creation posts to the collection; an update targets the flow's own path.
            val path = if (flowId == null) "/api/v1/mobile/ivrs" else "/api/v1/mobile/ivrs/$flowId"
            val builder = authorizedBuilder(path)
            // PATCH for updates, POST for creation, matching the path chosen above.
            val req = if (flowId == null) builder.post(payload).build()
            else builder.patch(payload).build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) error(errorFrom(text, "IVR save failed (${resp.code})"))
                // The saved flow comes back under "ivr" and goes through the same parser as the
                // admin listing.
                parseIvrFlow(JSONObject(text).getJSONObject("ivr"))
            }
        }
    }

    /**
     * Reads the token anew on every request, so a token change in Session applies to the next
     * call. When the token is null it throws "Not signed in", which every caller in this class
     * catches through runCatching.
     */
    internal fun authorizedBuilder(path: String): Request.Builder {
        val token = session.token ?: error("Not signed in")
        return Request.Builder()
            .url("$base$path")
            .header("Authorization", "Bearer $token")
    }

    /**
     * Form encoding from URLEncoder, so a space becomes "+" and reserved characters become %XX
     * escapes.
     */
    private fun url(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Non-JSON text, such as "" or an HTML error page, makes the JSONObject constructor throw, so
     * the fallback is used. JSON without an "error" key also gives the fallback. For example,
     * {"error":"Invalid credentials"} yields "Invalid credentials".
     */
    internal fun errorFrom(text: String, fallback: String): String =
        runCatching { JSONObject(text).optString("error", fallback) }.getOrDefault(fallback)

    /**
     * user, org, numbers, calls, contacts, conversations and voicemails are required, and any
     * missing one fails the call. queues is optional and becomes an empty list.
     */
    private fun parseWorkspace(root: JSONObject): MobileWorkspace {
        val user = root.getJSONObject("user")
        val org = root.getJSONObject("org")
        return MobileWorkspace(
            user = MobileUser(
                id = user.getString("id"),
                name = user.nullableString("name"),
                email = user.getString("email"),
                identity = user.getString("identity")
            ),
            org = MobileOrg(
                id = org.getString("id"),
                name = org.getString("name"),
                slug = org.getString("slug"),
                status = org.getString("status")
            ),
            presence = parsePresence(root.optString("presence")),
            numbers = root.getJSONArray("numbers").mapObjects { parsePhoneNumber(it) },
            queues = root.optJSONArray("queues")?.mapObjects { parseQueueSummary(it) } ?: emptyList(),
            recents = root.getJSONArray("calls").mapObjects { parseCall(it) },
            contacts = root.getJSONArray("contacts").mapObjects { parseContact(it) },
            conversations = root.getJSONArray("conversations").mapObjects { parseConversation(it) },
            voicemails = root.getJSONArray("voicemails").mapObjects { parseVoicemail(it) }
        )
    }

    /**
     * All four lists are required, and each is parsed by the same helpers the workspace and IVR
     * calls use.
     */
    private fun parseMobileAdmin(root: JSONObject) =
        MobileAdmin(
            members = root.getJSONArray("members").mapObjects { parseOrgMember(it) },
            numbers = root.getJSONArray("numbers").mapObjects { parsePhoneNumber(it) },
            queues = root.getJSONArray("queues").mapObjects { parseQueueSummary(it) },
            flows = root.getJSONArray("flows").mapObjects { parseIvrFlow(it) }
        )

    /**
     * Only id and e164 are required. Other strings default to "unknown" or "unrouted", and blank
     * or null link ids become null.
     */
    private fun parsePhoneNumber(number: JSONObject) =
        PhoneNumber(
            id = number.getString("id"),
            e164 = number.getString("e164"),
            status = number.optString("status", "unknown"),
            provider = number.optString("provider", "unknown"),
            route = number.optString("route", "unrouted"),
            assignedUserId = number.nullableString("assigned_user_id"),
            queueId = number.nullableString("queue_id"),
            flowId = number.nullableString("flow_id")
        )

    /**
     * Defaults fill any absent field except id. For example, {"id":"q1"} gives name "Queue",
     * strategy "longest_idle", ring timeout 15, action "voicemail" and 0 agents.
     */
    private fun parseQueueSummary(queue: JSONObject) =
        QueueSummary(
            id = queue.getString("id"),
            name = queue.optString("name", "Queue"),
            strategy = queue.optString("strategy", "longest_idle"),
            ringTimeout = queue.optInt("ring_timeout", 15),
            noAnswerAction = queue.optString("no_answer_action", "voicemail"),
            agentCount = queue.optInt("agent_count", 0)
        )

    /**
     * membershipId falls back to the user id. getString("id") is evaluated as the fallback
     * argument even when membership_id is present, so id is always required.
     */
    private fun parseOrgMember(member: JSONObject) =
        OrgMember(
            id = member.getString("id"),
            membershipId = member.optString("membership_id", member.getString("id")),
            name = member.nullableString("name"),
            email = member.getString("email"),
            role = member.optString("role", "agent")
        )

    /**
     * Only e164 is required. Blank locality or region become null.
     */
    internal fun parseAvailableNumber(number: JSONObject) =
        AvailableNumber(
            e164 = number.getString("e164"),
            locality = number.nullableString("locality"),
            region = number.nullableString("region")
        )

    /**
     * Reads back the shape saveIvr writes. It follows "start" to the menu node for the prompt, and
     * takes option_1's user_id and option_2's queue_id. A flow without a definition yields an
     * empty prompt and null options.
     */
    private fun parseIvrFlow(flow: JSONObject): IvrFlow {
        val definition = flow.optJSONObject("definition")
        val nodes = definition?.optJSONObject("nodes")
        // Without a definition, or without a "start" key, the menu node is looked up as "menu".
        val start = definition?.optString("start", "menu") ?: "menu"
        val menu = nodes?.optJSONObject(start)
        val option1 = nodes?.optJSONObject("option_1")
        val option2 = nodes?.optJSONObject("option_2")
        return IvrFlow(
            id = flow.getString("id"),
            name = flow.optString("name", "IVR"),
            prompt = menu?.nullableString("prompt").orEmpty(),
            option1UserId = option1?.nullableString("user_id"),
            option2QueueId = option2?.nullableString("queue_id"),
            published = flow.optBoolean("published", true)
        )
    }

    /**
     * A call that has no peer, from or to gets the name "Unknown caller" while its number stays
     * "".
     */
    private fun parseCall(call: JSONObject): RecentCall {
        val peer = call.nullableString("peer")
            ?: call.nullableString("from")
            ?: call.nullableString("to")
            ?: ""
        // The explicit type wins when it is recognised. Otherwise the direction decides; see
        // parseCallType.
        val type = parseCallType(call.optString("type"), call.optString("direction"))
        return RecentCall(
            id = call.getString("id"),
            name = peer.ifBlank { "Unknown caller" },
            number = peer,
            type = type,
            time = formatTime(call.nullableString("inserted_at")),
            state = call.optString("state", "unknown").replace("_", " "),
            duration = formatDuration(call.optIntOrNull("duration_seconds"))
        )
    }

    /**
     * The display name falls back to the number, then to "Unknown contact". A missing presence
     * reads as OFFLINE.
     */
    private fun parseContact(contact: JSONObject): Contact {
        val phone = contact.nullableString("number")
        return Contact(
            id = contact.getString("id"),
            name = contact.nullableString("name") ?: phone ?: "Unknown contact",
            number = phone,
            identity = contact.nullableString("identity"),
            presence = parsePresence(contact.optString("presence")),
            title = contact.nullableString("title").orEmpty(),
            source = contact.nullableString("source").orEmpty()
        )
    }

    /**
     * join_code and join_url are required, since meeting lookups and room calls depend on them.
     */
    private fun parseMeeting(meeting: JSONObject) =
        Meeting(
            id = meeting.getString("id"),
            title = meeting.optString("title", "Video call"),
            joinCode = meeting.getString("join_code"),
            joinUrl = meeting.getString("join_url"),
            status = meeting.optString("status", "scheduled"),
            insertedAt = formatTime(meeting.nullableString("inserted_at"))
        )

    /**
     * peer_id and roster are required; messages is optional and becomes an empty list.
     */
    private fun parseMeetingRoomJoin(body: JSONObject) =
        MeetingRoomJoin(
            peerId = body.getString("peer_id"),
            seq = body.optInt("seq", 0),
            roster = body.getJSONArray("roster").mapObjects { parseMeetingParticipant(it) },
            messages = body.optJSONArray("messages")?.mapObjects { parseMeetingRoomMessage(it) } ?: emptyList()
        )

    /**
     * The events array must exist. Entries that are not signals are dropped by mapObjectsNotNull.
     */
    private fun parseMeetingRoomEvents(body: JSONObject) =
        MeetingRoomEvents(
            seq = body.optInt("seq", 0),
            roster = body.getJSONArray("roster").mapObjects { parseMeetingParticipant(it) },
            signals = body.getJSONArray("events").mapObjectsNotNull { parseMeetingSignalEvent(it) }
        )

    /**
     * Only peer_id is required. The device defaults to "web".
     */
    private fun parseMeetingParticipant(participant: JSONObject) =
        MeetingParticipant(
            peerId = participant.getString("peer_id"),
            name = participant.optString("name", "Participant"),
            userId = participant.nullableString("user_id"),
            device = participant.optString("device", "web")
        )

    /**
     * Returns null, which means the event is skipped, when the type is not "signal" or when
     * payload is absent or not an object.
     */
    private fun parseMeetingSignalEvent(event: JSONObject): MeetingSignalEvent? {
        if (event.optString("type") != "signal") return null
        val payload = event.optJSONObject("payload") ?: return null
        return MeetingSignalEvent(
            seq = event.optInt("seq", 0),
            from = event.optString("from", ""),
            to = event.optString("to", ""),
            payloadJson = payload.toString()
        )
    }

    /**
     * A missing or blank body becomes "". A missing author name becomes "Participant".
     */
    internal fun parseMeetingRoomMessage(message: JSONObject) =
        MeetingRoomMessage(
            id = message.getString("id"),
            userId = message.nullableString("user_id"),
            userName = message.optString("user_name", "Participant"),
            body = message.nullableString("body").orEmpty(),
            time = formatTime(message.nullableString("inserted_at"))
        )

    /**
     * contact is required. unreadCount defaults to 0 and the channel defaults to "sms".
     */
    private fun parseConversation(conversation: JSONObject) =
        Conversation(
            id = conversation.getString("id"),
            contact = conversation.getString("contact"),
            contactName = conversation.nullableString("contact_name"),
            channel = conversation.optString("channel", "sms"),
            ourNumber = conversation.optString("our_number", ""),
            status = conversation.optString("status", "open"),
            unreadCount = conversation.optInt("unread_count", 0),
            lastMessageAt = formatTime(conversation.nullableString("last_message_at"))
        )

    /**
     * Missing direction, from, to and status become "" rather than null.
     */
    internal fun parseConversationMessage(message: JSONObject) =
        ConversationMessage(
            id = message.getString("id"),
            direction = message.optString("direction", ""),
            from = message.optString("from", ""),
            to = message.optString("to", ""),
            body = message.nullableString("body").orEmpty(),
            status = message.optString("status", ""),
            time = formatTime(message.nullableString("inserted_at"))
        )

    /**
     * member_ids is read element by element with getString. A missing array gives an empty list.
     */
    private fun parseTeamChannel(channel: JSONObject) =
        TeamChannel(
            id = channel.getString("id"),
            kind = channel.optString("kind", "channel"),
            name = channel.optString("name", "Chat"),
            otherUserId = channel.nullableString("other_user_id"),
            memberIds = channel.optJSONArray("member_ids")?.let { ids -> (0 until ids.length()).map { ids.getString(it) } } ?: emptyList(),
            lastMessageAt = formatTime(channel.nullableString("last_message_at"))
        )

    /**
     * A missing user_id becomes "" and a missing user_name becomes "Agent".
     */
    internal fun parseTeamMessage(message: JSONObject) =
        TeamMessage(
            id = message.getString("id"),
            userId = message.optString("user_id", ""),
            userName = message.optString("user_name", "Agent"),
            body = message.nullableString("body").orEmpty(),
            time = formatTime(message.nullableString("inserted_at"))
        )

    /**
     * Name and number both come from "from", so they are always equal. The transcript prefers the
     * text, then the capitalised status (for example "pending" becomes "Pending"), then a
     * placeholder. A voicemail without "read" counts as unheard.
     */
    private fun parseVoicemail(voicemail: JSONObject) =
        Voicemail(
            id = voicemail.getString("id"),
            name = voicemail.nullableString("from") ?: "Unknown caller",
            number = voicemail.nullableString("from") ?: "Unknown caller",
            time = formatTime(voicemail.nullableString("inserted_at")),
            duration = formatDuration(voicemail.optIntOrNull("duration_seconds")),
            transcript = voicemail.nullableString("transcription")
                ?: voicemail.nullableString("transcription_status")?.replaceFirstChar { it.uppercase() }
                ?: "No transcription available",
            unheard = !voicemail.optBoolean("read", false),
            recordingUrl = voicemail.nullableString("recording_url")
        )

    /**
     * The type match ignores case, but the direction match is exact. For example, ("", "outbound")
     * gives OUTGOING, ("", "Outbound") gives INCOMING, and ("MISSED", "outbound") gives MISSED.
     */
    private fun parseCallType(type: String, direction: String) =
        when (type.lowercase(Locale.US)) {
            "missed" -> CallType.MISSED
            "outgoing" -> CallType.OUTGOING
            "incoming" -> CallType.INCOMING
            else -> if (direction == "outbound") CallType.OUTGOING else CallType.INCOMING
        }

    /**
     * Both "available" and "online" mean ONLINE. An empty, missing or unknown value reads as
     * OFFLINE.
     */
    private fun parsePresence(value: String) =
        when (value.lowercase(Locale.US)) {
            "available", "online" -> Presence.ONLINE
            "busy" -> Presence.BUSY
            "away" -> Presence.AWAY
            else -> Presence.OFFLINE
        }

    /**
     * The when is an exhaustive expression over the enum, so a new Presence value will not compile
     * until it gets a branch here.
     */
    private fun toApiStatus(presence: Presence) =
        when (presence) {
            Presence.ONLINE -> "available"
            // AWAY is sent as "busy", so a presence set to AWAY comes back from the server as
            // BUSY.
            Presence.BUSY, Presence.AWAY -> "busy"
            Presence.OFFLINE -> "offline"
        }

    /**
     * null, 0 and negative values give "-". Minutes are not split into hours: 125 gives "2:05" and
     * 3700 gives "61:40".
     */
    private fun formatDuration(seconds: Int?): String =
        seconds?.takeIf { it > 0 }?.let { "${it / 60}:${(it % 60).toString().padStart(2, '0')}" } ?: "-"

    /**
     * The device's default zone is used both for the converted instant and for what counts as
     * today. Dates beyond yesterday, including future ones, use "MMM d" without a year.
     */
    private fun formatTime(value: String?): String {
        // A null value, or a timestamp without a UTC offset, throws inside runCatching and is
        // shown as "-".
        val instant = runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull() ?: return "-"
        val zone = ZoneId.systemDefault()
        val local = instant.atZone(zone)
        val today = LocalDate.now(zone)
        return when (local.toLocalDate()) {
            // Same local day shows a clock time such as "3:07 PM". Locale.US fixes the AM/PM text
            // whatever the device locale.
            today -> local.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))
            // Only the immediately preceding calendar day is shown as "Yesterday".
            today.minusDays(1) -> "Yesterday"
            else -> local.format(DateTimeFormatter.ofPattern("MMM d", Locale.US))
        }
    }

    // JSON null and blank values both read as null.
    private fun JSONObject.nullableString(key: String): String? =
        if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

    /**
     * An absent or JSON-null key gives null. A value that is not numeric gives optInt's default of
     * 0, which formatDuration also shows as "-".
     */
    private fun JSONObject.optIntOrNull(key: String): Int? =
        if (isNull(key) || !has(key)) null else optInt(key)

    /**
     * getJSONObject throws on an element that is not an object, which fails the whole enclosing
     * call.
     */
    private fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> =
        (0 until length()).map { transform(getJSONObject(it)) }

    /**
     * Like mapObjects, but drops elements the transform maps to null and keeps the rest in order.
     */
    private fun <T : Any> JSONArray.mapObjectsNotNull(transform: (JSONObject) -> T?): List<T> =
        (0 until length()).mapNotNull { transform(getJSONObject(it)) }

}
