/*
 * PBX stand-in: a small working stand-in for the PBX's REST API (/api/v1/mobile/...), for the tests
 * and the start command, since the real PBX can't be had here. It serves every path ApiClient calls
 * with the JSON shapes ApiClient parses, on 127.0.0.1 at a free port, in-process (JDK
 * com.sun.net.httpserver + org.json). Its state lives in memory and each start reseeds it from
 * /seed.json (stubs/pbx/seed.json on the class path). It checks passwords and bearer tokens, stores
 * what is posted and reads it back, relays meeting signals only to their addressee, serves a WAV
 * made for each voicemail, and answers every error as {"error": "..."} with a 4xx code.
 */
package pbxstandin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Each request goes through handle, which decodes the query into pairs, wraps the method, body
 * text and Authorization header in a Req, and calls dispatch under the instance lock, so the four
 * pool threads never change the shared lists at once. dispatch picks the first route whose method
 * and segments match, copies the "*" segments into Req.ids and, for every route but login,
 * resolves the bearer token to the user in Req.me. Handlers change the seeded objects in place, so
 * later requests see earlier writes. A Fail becomes its own status code, any other exception a
 * 500, and a ByteArray result goes out as audio/wav.
 */
class PbxStandIn private constructor() {
    private class Fail(val code: Int, message: String) : Exception(message)

    private class Req(val method: String, val query: Map<String, String>, private val text: String, val auth: String?) {
        lateinit var ids: List<String>
        lateinit var me: JSONObject
        val body: JSONObject by lazy {
            if (text.isBlank()) JSONObject()
            else try { JSONObject(text) } catch (e: JSONException) { throw Fail(400, "Invalid JSON body") }
        }
        fun str(key: String): String = body.s(key) ?: throw Fail(400, "Missing field: $key")
    }

    /** One meeting room: who is in it and the signals relayed so far, numbered by seq. */
    private class Room {
        var seq = 0
        val roster = LinkedHashMap<String, JSONObject>()
        val events = ArrayList<JSONObject>()
    }

    // ---- state, reseeded from seed.json at every start ----
    private val seed = JSONObject(
        PbxStandIn::class.java.getResourceAsStream("/seed.json")?.use { String(it.readBytes(), Charsets.UTF_8) }
            ?: error("seed.json is not on the class path")
    )
    private val org = seed.getJSONObject("org")
    private val users = seed.list("users")
    private val numbers = seed.list("numbers")
    private val forSale = seed.list("numbers_for_sale")
    private val queues = seed.list("queues")
    private val flows = seed.list("flows")
    private val contacts = seed.list("contacts")
    private val calls = seed.list("calls")
    private val conversations = seed.list("conversations")
    private val voicemails = seed.list("voicemails")
    private val channels = seed.list("channels")
    private val meetings = seed.list("meetings")
    private val tokens = HashMap<String, JSONObject>()
    private val rooms = HashMap<String, Room>()
    private var lastId = 1000

    private val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "pbx-stand-in").apply { isDaemon = true } }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
        executor = pool
        createContext("/") { handle(it) }
    }
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    companion object {
        /** Starts a fresh stand-in, seeded anew, on a free loopback port. */
        fun start(): PbxStandIn = PbxStandIn().also { it.server.start() }

        private const val JSON_TYPE = "application/json; charset=utf-8"
        private val PRESENCES = setOf("available", "online", "busy", "away", "offline")

        private fun JSONObject.s(key: String): String? = if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }
        private fun JSONObject.list(key: String) = getJSONArray(key).objects().toMutableList()
        private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
        private fun JSONArray.strings() = (0 until length()).map { getString(it) }
        private fun arr(items: List<Any>) = JSONArray().apply { items.forEach { put(it) } }
        private fun JSONObject.copy(vararg without: String) = JSONObject(toString()).apply { without.forEach { remove(it) } }
        private fun List<JSONObject>.byId(id: String, what: String, key: String = "id") =
            find { it.s(key) == id } ?: throw Fail(404, "Unknown $what: $id")
        private fun now() = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS)
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")
    }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    // ---- HTTP plumbing ----
    private fun handle(x: HttpExchange) {
        var code = 200
        var type = JSON_TYPE
        val bytes = try {
            val query = x.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
            val req = Req(x.requestMethod, query, String(x.requestBody.readBytes(), Charsets.UTF_8),
                x.requestHeaders.getFirst("Authorization"))
            val segs = x.requestURI.path.split('/').filter { it.isNotEmpty() }
            when (val out = synchronized(this) { dispatch(req, segs).let { if (it is ByteArray) it else it.toString() } }) {
                is ByteArray -> out.also { type = "audio/wav" }
                else -> out.toString().toByteArray(Charsets.UTF_8)
            }
        } catch (e: Fail) {
            code = e.code
            JSONObject().put("error", e.message).toString().toByteArray(Charsets.UTF_8)
        } catch (e: Exception) {
            code = 500
            JSONObject().put("error", "Stand-in failure: $e").toString().toByteArray(Charsets.UTF_8)
        }
        x.responseHeaders.add("Content-Type", type)
        x.sendResponseHeaders(code, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    /** method + path under /api/v1/mobile ("*" is an id) → handler. Only login goes without a token. */
    private val routes: List<Pair<String, (Req) -> Any>> = listOf(
        "POST login" to ::login,
        "GET voice-token" to ::voiceToken,
        "GET workspace" to ::workspace,
        "PUT presence" to ::setPresence,
        "PUT voicemails/*/read" to { r -> JSONObject().put("data", voicemailOut(voicemails.byId(r.ids[0], "voicemail").put("read", true))) },
        "GET voicemails/*/audio" to { r -> wav(voicemails.byId(r.ids[0], "voicemail").getString("id")) },
        "GET conversations/*/messages" to { r -> JSONObject().put("messages", conversations.byId(r.ids[0], "conversation").getJSONArray("messages")) },
        "POST conversations/*/messages" to ::sendSms,
        "GET chat/channels" to { r -> JSONObject().put("channels", arr(channels.filter { visible(it, r.me) }.map { channelOut(it, r.me) })) },
        "POST chat/channels" to ::createChannel,
        "POST chat/direct" to ::directChannel,
        "GET chat/channels/*/messages" to { r -> JSONObject().put("messages", channel(r).getJSONArray("messages")) },
        "POST chat/channels/*/messages" to ::sendTeamMessage,
        "POST chat/channels/*/members" to ::addMembers,
        "GET meetings" to { _ -> JSONObject().put("meetings", arr(meetings.map(::meetingOut))) },
        "POST meetings" to ::createMeeting,
        "GET meetings/*" to { r -> JSONObject().put("meeting", meetingOut(meeting(r))) },
        "POST meetings/*/join" to ::joinRoom,
        "POST meetings/*/leave" to ::leaveRoom,
        "POST meetings/*/signal" to ::signal,
        "GET meetings/*/events" to ::events,
        "GET meetings/*/messages" to { r -> JSONObject().put("messages", meeting(r).getJSONArray("messages")) },
        "POST meetings/*/messages" to ::sendMeetingMessage,
        "GET admin" to ::admin,
        "GET numbers/available" to ::searchNumbers,
        "GET admin/numbers/search" to ::searchNumbers,
        "POST numbers" to ::purchase,
        "POST numbers/*/route" to ::route,
        "POST ivrs" to { r -> saveIvr(r, JSONObject().put("id", newId("f")).put("published", true), true) },
        "PATCH ivrs/*" to { r -> saveIvr(r, flows.byId(r.ids[0], "IVR"), false) },
    )

    private fun dispatch(r: Req, segs: List<String>): Any {
        if (segs.take(3) == listOf("api", "v1", "mobile")) {
            val path = segs.drop(3)
            for ((key, handler) in routes) {
                val (method, pattern) = key.split(' ')
                val parts = pattern.split('/')
                if (method != r.method || parts.size != path.size) continue
                if (parts.indices.any { parts[it] != "*" && parts[it] != path[it] }) continue
                r.ids = parts.indices.filter { parts[it] == "*" }.map { path[it] }
                if (pattern != "login") r.me = signedIn(r)
                return handler(r)
            }
        }
        throw Fail(404, "Not found: ${r.method} /${segs.joinToString("/")}")
    }

    private fun signedIn(r: Req): JSONObject {
        val header = r.auth?.trim().orEmpty()
        if (!header.startsWith("Bearer ", ignoreCase = true)) throw Fail(401, "Not signed in")
        return tokens[header.substring(7).trim()] ?: throw Fail(401, "Invalid token")
    }

    private fun newId(prefix: String) = "$prefix${++lastId}"
    private fun user(id: String) = users.byId(id, "user")
    private fun absolute(o: JSONObject, key: String) =
        o.apply { s(key)?.takeIf { it.startsWith("/") }?.let { put(key, baseUrl + it) } }

    // ---- sign-in, voice token, workspace, presence ----
    private fun login(r: Req): JSONObject {
        listOf("email", "password").forEach { if (!r.body.has(it)) throw Fail(400, "Missing field: $it") }
        val email = r.body.s("email").orEmpty().trim()
        val password = r.body.s("password").orEmpty()
        val u = users.find { it.getString("email").equals(email, ignoreCase = true) && it.getString("password") == password }
            ?: throw Fail(401, "Invalid email or password")
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = u
        return JSONObject().put("token", token).put("identity", u.getString("identity")).put("email", u.getString("email"))
    }

    private fun voiceToken(r: Req): JSONObject {
        val identity = r.me.getString("identity")
        return JSONObject()
            .put("token", "voice.$identity.${UUID.randomUUID().toString().replace("-", "")}")
            .put("identity", identity)
            .put("push_configured", seed.optBoolean("push_configured", false))
            .put("ttl", 3600)
    }

    private fun workspace(r: Req): JSONObject {
        val me = r.me
        return JSONObject()
            .put("user", JSONObject().put("id", me.getString("id")).put("name", me.s("name") ?: JSONObject.NULL)
                .put("email", me.getString("email")).put("identity", me.getString("identity")))
            .put("org", org)
            .put("presence", me.optString("presence", "available"))
            .put("numbers", arr(numbers))
            .put("queues", arr(queues))
            .put("calls", arr(calls))
            .put("contacts", arr(contacts.map { c ->
                c.copy().also { out -> c.s("user_id")?.let { out.put("presence", user(it).optString("presence", "offline")) } }
            }))
            .put("conversations", arr(conversations.map { it.copy("messages") }))
            .put("voicemails", arr(voicemails.map(::voicemailOut)))
    }

    private fun setPresence(r: Req): JSONObject {
        val status = r.str("status").lowercase()
        if (status !in PRESENCES) throw Fail(400, "Unknown presence: $status")
        r.me.put("presence", status)
        return JSONObject().put("presence", status)
    }

    private fun voicemailOut(v: JSONObject) = absolute(v.copy(), "recording_url")

    /** About one second of 8 kHz mono 16-bit PCM: a tone whose pitch depends on the voicemail id. */
    private fun wav(id: String): ByteArray {
        val rate = 8000
        val samples = rate
        val hz = 300 + Math.floorMod(id.hashCode(), 12) * 50
        val b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) {
            val fade = minOf(1.0, i / 400.0, (samples - i) / 400.0)
            b.putShort((sin(2 * PI * hz * i / rate) * 9000 * fade).toInt().toShort())
        }
        return b.array()
    }

    private fun ByteBuffer.putShort(v: Int): ByteBuffer = putShort(v.toShort())

    // ---- SMS ----
    private fun sendSms(r: Req): JSONObject {
        val conv = conversations.byId(r.ids[0], "conversation")
        val at = now()
        val msg = JSONObject().put("id", newId("sm")).put("direction", "outbound")
            .put("from", conv.getString("our_number")).put("to", conv.getString("contact"))
            .put("body", r.str("body")).put("status", "sent").put("inserted_at", at)
        conv.getJSONArray("messages").put(msg)
        conv.put("last_message_at", at)
        return JSONObject().put("message", msg)
    }

    // ---- team chat ----
    private fun members(c: JSONObject) = c.getJSONArray("members").strings()
    private fun visible(c: JSONObject, me: JSONObject) = c.optString("kind") != "dm" || me.getString("id") in members(c)

    private fun channel(r: Req) = channels.byId(r.ids[0], "channel").also {
        if (!visible(it, r.me)) throw Fail(404, "Unknown channel: ${r.ids[0]}")
    }

    /** A direct channel is named after, and points at, the member who isn't the caller. */
    private fun channelOut(c: JSONObject, me: JSONObject) = c.copy("messages").also { out ->
        out.put("member_ids", c.getJSONArray("members"))
        if (c.optString("kind") == "dm") {
            val other = user(members(c).firstOrNull { it != me.getString("id") } ?: me.getString("id"))
            out.put("name", other.getString("name")).put("other_user_id", other.getString("id"))
        }
    }

    private fun createChannel(r: Req): JSONObject {
        val c = JSONObject().put("id", newId("ch")).put("kind", "channel").put("name", r.str("name").trim())
            .put("members", JSONArray().put(r.me.getString("id"))).put("last_message_at", now()).put("messages", JSONArray())
        channels.add(c)
        return JSONObject().put("channel", channelOut(c, r.me))
    }

    private fun directChannel(r: Req): JSONObject {
        val meId = r.me.getString("id")
        val other = user(r.str("user_id")).getString("id")
        if (other == meId) throw Fail(400, "Cannot open a direct channel with yourself")
        val dm = channels.find { it.optString("kind") == "dm" && members(it).toSet() == setOf(meId, other) }
            ?: JSONObject().put("id", newId("dm")).put("kind", "dm").put("members", JSONArray().put(meId).put(other))
                .put("last_message_at", now()).put("messages", JSONArray()).also { channels.add(it) }
        return JSONObject().put("channel", channelOut(dm, r.me))
    }

    private fun sendTeamMessage(r: Req): JSONObject {
        val c = channel(r)
        val at = now()
        val msg = JSONObject().put("id", newId("tm")).put("user_id", r.me.getString("id"))
            .put("user_name", r.me.getString("name")).put("body", r.str("body")).put("inserted_at", at)
        c.getJSONArray("messages").put(msg)
        c.put("last_message_at", at)
        return JSONObject().put("message", msg)
    }

    private fun addMembers(r: Req): JSONObject {
        val c = channel(r)
        val ids = r.body.optJSONArray("user_ids")?.strings() ?: throw Fail(400, "Missing field: user_ids")
        ids.forEach { user(it) }
        val list = c.getJSONArray("members")
        ids.filter { it !in list.strings() }.forEach { list.put(it) }
        return JSONObject().put("channel", channelOut(c, r.me))
    }

    // ---- meetings and their rooms ----
    private fun meeting(r: Req) = meetings.byId(r.ids[0], "meeting", key = "join_code")
    private fun room(r: Req) = rooms.getOrPut(meeting(r).getString("join_code")) { Room() }
    private fun meetingOut(m: JSONObject) = absolute(m.copy("messages"), "join_url")

    private fun createMeeting(r: Req): JSONObject {
        val title = r.str("title").trim()
        val alphabet = "abcdefghjkmnpqrstuvwxyz23456789"
        val code = generateSequence { (1..6).map { alphabet.random() }.joinToString("") }
            .first { c -> meetings.none { it.s("join_code") == c } }
        val m = JSONObject().put("id", newId("mt")).put("title", title).put("join_code", code)
            .put("join_url", "/meet/$code").put("status", "scheduled").put("inserted_at", now()).put("messages", JSONArray())
        meetings.add(0, m)
        return JSONObject().put("meeting", meetingOut(m))
    }

    private fun joinRoom(r: Req): JSONObject {
        val room = room(r)
        val peer = r.str("peer_id")
        room.roster[peer] = JSONObject().put("peer_id", peer).put("name", r.body.s("name") ?: r.me.getString("name"))
            .put("user_id", r.me.getString("id")).put("device", "android")
        return JSONObject().put("peer_id", peer).put("seq", room.seq).put("roster", arr(room.roster.values.toList()))
            .put("messages", meeting(r).getJSONArray("messages"))
    }

    private fun leaveRoom(r: Req): JSONObject {
        val room = room(r)
        val peer = r.str("peer_id")
        room.roster.remove(peer)
        return JSONObject().put("peer_id", peer).put("roster", arr(room.roster.values.toList()))
    }

    private fun signal(r: Req): JSONObject {
        val room = room(r)
        val from = r.str("peer_id")
        val to = r.str("to")
        val payload = r.body.optJSONObject("payload") ?: throw Fail(400, "Missing field: payload")
        room.events.add(JSONObject().put("type", "signal").put("seq", ++room.seq).put("from", from).put("to", to).put("payload", payload))
        return JSONObject().put("seq", room.seq)
    }

    private fun events(r: Req): JSONObject {
        val room = room(r)
        val peer = r.query["peer_id"]?.takeIf { it.isNotBlank() } ?: throw Fail(400, "Missing parameter: peer_id")
        val after = r.query["after"]?.let { it.toIntOrNull() ?: throw Fail(400, "Bad parameter: after") } ?: 0
        return JSONObject().put("seq", room.seq).put("roster", arr(room.roster.values.toList()))
            .put("events", arr(room.events.filter { it.getInt("seq") > after && it.getString("to") == peer }))
    }

    private fun sendMeetingMessage(r: Req): JSONObject {
        val msg = JSONObject().put("id", newId("mm")).put("user_id", r.me.getString("id"))
            .put("user_name", r.me.getString("name")).put("body", r.str("body")).put("inserted_at", now())
        meeting(r).getJSONArray("messages").put(msg)
        return JSONObject().put("message", msg)
    }

    // ---- admin: members, numbers, routes, IVRs ----
    private fun admin(r: Req) = JSONObject()
        .put("members", arr(users.map {
            JSONObject().put("id", it.getString("id")).put("membership_id", "mem-" + it.getString("id"))
                .put("name", it.getString("name")).put("email", it.getString("email")).put("role", it.getString("role"))
        }))
        .put("numbers", arr(numbers))
        .put("queues", arr(queues))
        .put("flows", arr(flows))

    private fun searchNumbers(r: Req): JSONObject {
        val area = r.query["area_code"]?.trim().orEmpty()
        if (!area.matches(Regex("\\d{3}"))) throw Fail(400, "area_code must be 3 digits")
        return JSONObject().put("numbers", arr(forSale.filter { it.getString("e164").startsWith("+1$area") }))
    }

    private fun purchase(r: Req): JSONObject {
        val e164 = r.str("e164").trim()
        val assignee = r.body.s("assigned_user_id")?.let { user(it).getString("id") }
        val offer = forSale.find { it.getString("e164") == e164 }
            ?: if (numbers.any { it.getString("e164") == e164 }) throw Fail(409, "Number already purchased: $e164")
            else throw Fail(404, "Number not for sale: $e164")
        forSale.remove(offer)
        val n = JSONObject().put("id", newId("n")).put("e164", e164).put("status", "active").put("provider", "twilio")
            .put("route", "unrouted").put("assigned_user_id", assignee ?: JSONObject.NULL)
            .put("queue_id", JSONObject.NULL).put("flow_id", JSONObject.NULL)
        numbers.add(n)
        return JSONObject().put("number", n)
    }

    private fun route(r: Req): JSONObject {
        val n = numbers.byId(r.ids[0], "number")
        when (r.str("route_type")) {
            "queue" -> queues.byId(r.str("queue_id"), "queue").let {
                n.put("route", "queue: " + it.getString("name")).put("queue_id", it.getString("id")).put("flow_id", JSONObject.NULL)
            }
            "flow" -> flows.byId(r.str("flow_id"), "IVR").let {
                n.put("route", "ivr: " + it.getString("name")).put("flow_id", it.getString("id")).put("queue_id", JSONObject.NULL)
            }
            else -> throw Fail(400, "route_type must be queue or flow")
        }
        return JSONObject().put("number", n)
    }

    /** Creates (POST) or updates (PATCH) an IVR; the definition object is stored as sent. */
    private fun saveIvr(r: Req, flow: JSONObject, creating: Boolean): JSONObject {
        val name = if (creating || r.body.has("name")) r.str("name").trim() else flow.getString("name")
        if (r.body.has("definition") && !r.body.isNull("definition") && r.body.optJSONObject("definition") == null)
            throw Fail(400, "definition must be an object")
        if (creating) flows.add(flow)
        flow.put("name", name)
        if (r.body.has("published")) flow.put("published", r.body.optBoolean("published", true))
        if (r.body.has("definition") || creating) flow.put("definition", r.body.optJSONObject("definition") ?: JSONObject.NULL)
        numbers.filter { it.s("flow_id") == flow.getString("id") }.forEach { it.put("route", "ivr: $name") }
        return JSONObject().put("ivr", flow)
    }
}
