/*
 * Stand-in for the backend and the sign-in service (OAuth with PKCE), served on 127.0.0.1 for tests
 * and the start command. It keeps its state in memory and does the real work on what it is sent:
 * - GET  /authorize: the browser step; signs in the account named by login_hint (else the first)
 *   and redirects to redirect_uri with a one-time code bound to the PKCE challenge it was given.
 * - POST /token: authorization_code (checks client, redirect and that the verifier hashes to the
 *   challenge) and refresh_token grants, echoing the scope asked for at authorize; POST
 *   /token/revoke drops a refresh token and its account's access; POST /token/onetime (Bearer).
 * - GET  /serviceurls[/uat]: every service name in [services] at this server (Bearer).
 * - GET  /v1/account and any document an account holds under [Account.documents] (Bearer; 401 for
 *   an unknown token), e.g. its user config at /userconfig.
 * - POST /attemptreport: analytics reports, kept in [reports].
 * - POST /datecs/config: a reader's configuration conversation (Bearer), from what [readerSetups]
 *   holds for its serial: READY_TO_ISSUE_COMMAND gets the reader's commands under a new context;
 *   RESPONSE_FROM_READER with that context and one response per command gets COMMUNICATION_FINISHED
 *   and the named command blocks, each under a context that takes its commands' responses the same
 *   way, with the software update the reader still needs. Answers in the {"STATUS", "PAYLOAD"} envelope (404: unknown reader).
 * - POST /datecs/readersoftware/update: a reader's firmware update (Bearer), from what [readerUpdates]
 *   holds for its serial: the reader's first responses open a context and get its update commands
 *   (ISSUE_READER_COMMAND); the report on that context with one result per command closes it, adds
 *   the serial to [updated] and gets COMMUNICATION_FINISHED (404: no update for the reader).
 * - POST /cardpayment/getconfig: the account's card payment configuration (StandInPaymentConfiguration.kt).
 * More endpoints: put a handler in [routes] under "METHOD /path".
 */
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class StandInBackend : AutoCloseable {

    class Call(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: String) {
        /** The form fields of an application/x-www-form-urlencoded body. */
        val form: Map<String, String> get() = decode(body)
        val bearer: String? get() = headers["authorization"]?.removePrefix("Bearer ")
    }

    class Reply(val code: Int, val body: String = "", val headers: Map<String, String> = mapOf("Content-Type" to "application/json"))

    class Account(val id: String, val locale: String = "en_US", val country: String = "US", val currency: String = "USD") {
        /** Documents served to this account's tokens by path, e.g. "v1/experiments" to its JSON; "userconfig" starts as its user config. */
        val documents = ConcurrentHashMap<String, String>().apply {
            val info = mapOf("userUUID" to id, "organizationUUID" to id, "publicName" to id, "currency" to currency, "countryId" to country, "terminalLocaleString" to locale)
            put("userconfig", json(mapOf("userInfo" to info)))
        }
    }

    /**
     * What the backend holds for a reader: the commands run while configuring it, then its named
     * command blocks, and the software update it needs ("AVAILABLE" or "NECESSARY") until one is
     * reported done for it.
     */
    class ReaderSetup(val commands: List<String>, val namedCommands: Map<String, List<String>>, val softwareUpdate: String? = null)

    private class Grant(val challenge: String, val clientId: String, val redirectUri: String, val session: Session)

    /** A signed-in account and the scope it was granted. */
    class Session(val accountId: String, val scope: String = "")

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}/"
    val accounts = ConcurrentHashMap<String, Account>()
    /** Access tokens to their account id; refresh tokens to their session. */
    val accessTokens = ConcurrentHashMap<String, String>()
    val refreshTokens = ConcurrentHashMap<String, Session>()
    private val codes = ConcurrentHashMap<String, Grant>()
    val services: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val reports = CopyOnWriteArrayList<String>()
    val received = CopyOnWriteArrayList<Call>()
    val routes = ConcurrentHashMap<String, (Call) -> Reply>()
    /**
     * Reader serial to its setup; conversation context to the serial it was opened for (updates),
     * or to the serial and the number of responses it waits for (configuration).
     */
    val readerSetups = ConcurrentHashMap<String, ReaderSetup>()
    private val conversations = ConcurrentHashMap<String, String>()
    private val configurations = ConcurrentHashMap<String, Pair<String, Int>>()
    /** Reader serial to the commands of its firmware update; serials whose update was reported done. */
    val readerUpdates = ConcurrentHashMap<String, List<String>>()
    val updated = CopyOnWriteArrayList<String>()

    init {
        routes["GET /authorize"] = ::authorize
        routes["POST /token"] = ::token
        routes["POST /token/revoke"] = { call ->
            call.form["token"]?.let { refreshTokens.remove(it) }?.let { s -> accessTokens.values.removeAll { it == s.accountId } }
            Reply(200, "{}")
        }
        routes["POST /token/onetime"] = { signedIn(it) { a -> Reply(200, json(mapOf("token" to issueToken(a.id)))) } }
        routes["GET /serviceurls"] = { signedIn(it) { _ -> Reply(200, json(services.associateWith { listOf(url) })) } }
        routes["GET /serviceurls/uat"] = routes.getValue("GET /serviceurls")
        routes["GET /v1/account"] = { signedIn(it) { a -> Reply(200, json(mapOf("account_id" to a.id, "locale" to a.locale, "country_id" to a.country))) } }
        routes["POST /attemptreport"] = { reports += it.body; Reply(200, "{}") }
        routes["POST /datecs/config"] = { signedIn(it) { _ -> readerConfig(JSONObject(it.body)) } }
        routes["POST /datecs/readersoftware/update"] = { signedIn(it) { _ -> readerUpdate(JSONObject(it.body)) } }
        routes["POST /cardpayment/getconfig"] = { signedIn(it) { a -> paymentConfiguration(a, JSONObject(it.body)) } }
        server.createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        server.start()
    }

    fun addAccount(account: Account) = account.also { accounts[it.id] = it }

    /** A token for [accountId] as if it came from the sign-in service (e.g. a connection token). */
    fun issueToken(accountId: String): String = UUID.randomUUID().toString().also { accessTokens[it] = accountId }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val call = Call(
            exchange.requestMethod, exchange.requestURI.rawPath, decode(exchange.requestURI.rawQuery),
            exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() },
            exchange.requestBody.readBytes().decodeToString()
        )
        received += call
        val reply = routes["${call.method} ${call.path}"]?.invoke(call)
            ?: if (call.method == "GET") signedIn(call) { a -> a.documents[call.path.trim('/')]?.let { Reply(200, it) } ?: Reply(404) } else Reply(404)
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        val bytes = reply.body.toByteArray()
        exchange.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun signedIn(call: Call, block: (Account) -> Reply): Reply =
        call.bearer?.let { accessTokens[it] }?.let { accounts[it] }?.let(block) ?: Reply(401, """{"error":"invalid_token"}""")

    private fun authorize(call: Call): Reply {
        val q = call.query
        val account = q["login_hint"]?.let { accounts[it] } ?: accounts.values.firstOrNull()
        val redirect = q["redirect_uri"]
        if (q["response_type"] != "code" || q["code_challenge_method"] != "S256" || redirect == null || account == null) {
            return Reply(400, """{"error":"invalid_request"}""")
        }
        val code = UUID.randomUUID().toString()
        codes[code] = Grant(q["code_challenge"].orEmpty(), q["client_id"].orEmpty(), redirect, Session(account.id, q["scope"].orEmpty()))
        val state = q["state"]?.let { "&state=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
        return Reply(302, headers = mapOf("Location" to "$redirect?code=$code$state"))
    }

    private fun readerConfig(request: JSONObject): Reply {
        val serial = request.optString("READER_SERIAL_NUMBER")
        val setup = readerSetups[serial] ?: return Reply(200, json(mapOf("STATUS" to 404)))
        val payload = when (request.optString("EMV_PROTOCOL_STATE")) {
            "READY_TO_ISSUE_COMMAND" -> {
                val context = UUID.randomUUID().toString().also { configurations[it] = serial to setup.commands.size }
                mapOf("EMV_PROTOCOL_STATE" to "ISSUE_READER_COMMAND", "CONVERSATION_CONTEXT" to context, "EMV_COMMANDS" to setup.commands)
            }
            "RESPONSE_FROM_READER" -> {
                val context = request.optString("CONVERSATION_CONTEXT")
                val open = configurations[context]
                val answered = open?.first == serial && request.optJSONArray("RESPONSE_PAYLOADS")?.length() == open.second
                if (!answered || !configurations.remove(context, open)) return Reply(200, json(mapOf("STATUS" to 400)))
                // A block's context opens a conversation on its commands' responses (the reader replays its CONFIGURATION block).
                val blocks = setup.namedCommands.mapValues { (name, commands) ->
                    val block = "$name-${UUID.randomUUID()}".also { configurations[it] = serial to commands.size }
                    mapOf("COMMANDS" to commands.map { mapOf("HEX" to it) }, "CONVERSATION_CONTEXT" to block)
                }
                mapOf("EMV_PROTOCOL_STATE" to "COMMUNICATION_FINISHED", "NAMED_COMMAND_BLOCKS" to blocks) +
                    listOfNotNull(setup.softwareUpdate?.takeIf { serial !in updated }?.let { "READER_SOFTWARE_UPDATE" to it })
            }
            else -> return Reply(200, json(mapOf("STATUS" to 400)))
        }
        return Reply(200, json(mapOf("STATUS" to 200, "PAYLOAD" to payload)))
    }

    private fun readerUpdate(request: JSONObject): Reply {
        val serial = request.optString("READER_SERIAL_NUMBER")
        val commands = readerUpdates[serial] ?: return Reply(200, json(mapOf("STATUS" to 404)))
        val responses = request.optJSONArray("RESPONSE_PAYLOADS")?.length() ?: 0
        if (request.optString("EMV_PROTOCOL_STATE") != "RESPONSE_FROM_READER" || responses == 0) return Reply(200, json(mapOf("STATUS" to 400)))
        val context = request.optString("CONVERSATION_CONTEXT")
        val payload = if (conversations[context] != serial) {
            val opened = UUID.randomUUID().toString().also { conversations[it] = serial }
            mapOf("EMV_PROTOCOL_STATE" to "ISSUE_READER_COMMAND", "CONVERSATION_CONTEXT" to opened, "EMV_COMMANDS" to commands)
        } else {
            if (responses != commands.size || !conversations.remove(context, serial)) return Reply(200, json(mapOf("STATUS" to 400)))
            updated += serial
            mapOf("EMV_PROTOCOL_STATE" to "COMMUNICATION_FINISHED", "CONVERSATION_CONTEXT" to context)
        }
        return Reply(200, json(mapOf("STATUS" to 200, "PAYLOAD" to payload)))
    }

    private fun token(call: Call): Reply {
        val f = call.form
        val session = when (f["grant_type"]) {
            "authorization_code" -> codes.remove(f["code"].orEmpty())?.takeIf {
                it.clientId == f["client_id"] && it.redirectUri == f["redirect_uri"] && it.challenge == challenge(f["code_verifier"].orEmpty())
            }?.session
            "refresh_token" -> refreshTokens.remove(f["refresh_token"].orEmpty())
            else -> null
        } ?: return Reply(400, """{"error":"invalid_grant"}""")
        val access = issueToken(session.accountId)
        val refresh = UUID.randomUUID().toString().also { refreshTokens[it] = session }
        return Reply(200, json(mapOf("access_token" to access, "refresh_token" to refresh, "token_type" to "Bearer", "expires_in" to 3600, "scope" to session.scope)))
    }

    companion object {
        fun challenge(verifier: String): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

        fun decode(text: String?): Map<String, String> = text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").map { s -> URLDecoder.decode(s, "UTF-8") }
            k to v
        }

        /** JSON text of strings, numbers, lists and maps. */
        fun json(value: Any?): String = when (value) {
            null -> "null"
            is String -> "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
            is Number, is Boolean -> value.toString()
            is Map<*, *> -> value.entries.joinToString(",", "{", "}") { json(it.key.toString()) + ":" + json(it.value) }
            is Iterable<*> -> value.joinToString(",", "[", "]") { json(it) }
            else -> json(value.toString())
        }
    }
}
