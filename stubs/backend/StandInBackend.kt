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
 *   way, with the software update the reader still needs and whether it takes offline payments.
 *   Answers in the {"STATUS", "PAYLOAD"} envelope (404: unknown reader).
 * - POST /datecs/readersoftware/update: a reader's firmware update (Bearer), from what [readerUpdates]
 *   holds for its serial: the reader's first responses open a context and get its update commands
 *   (ISSUE_READER_COMMAND); the report on that context with one result per command closes it, adds
 *   the serial to [updated] and gets COMMUNICATION_FINISHED (404: no update for the reader).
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

    class Account(
        val id: String, val locale: String = "en_US", val country: String = "US", val currency: String = "USD",
        val card: CardSettings = CardSettings(),
    ) {
        /**
         * Documents served to this account's tokens by path, e.g. "v1/experiments" to its JSON;
         * "userconfig" and "v1/card_reader" start as its user config (signed in in the browser, or
         * with a connection token), both with its [card] settings.
         */
        val documents = ConcurrentHashMap<String, String>().apply {
            val info = mapOf("userUUID" to id, "organizationUUID" to id, "publicName" to id, "currency" to currency, "countryId" to country,
                "terminalLocaleString" to locale, "gratuityAmountMaxPercentage" to card.maxTipPercentage.toString(),
                "betaFeatures" to listOfNotNull("android-sdk-store-and-forward".takeIf { card.offline }))
            val limits = mapOf(currency to mapOf("EMV" to mapOf("MIN_TRANSACTION_AMOUNT" to card.minAmount, "MAX_TRANSACTION_AMOUNT" to card.maxAmount)))
            put("userconfig", json(mapOf("userInfo" to info, "transactionConfig" to mapOf("CONFIG_BY_CURRENCY" to limits))))
            put("v1/card_reader", json(card.cardReader(currency)))
        }
    }

    /**
     * What an account may do with card readers: take card payments in its currency between
     * [minAmount] and [maxAmount] with the reader [models]; tips in [tipStyles] ("EXTRA_AMOUNT",
     * "TOTAL_AMOUNT", "PERCENTAGE"; none: no tipping) up to [maxTipPercentage], asked for on the
     * reader, or in the app where the reader has no tipping of its own (the merchant turns tipping
     * on in the app's settings); [instalments] (numbers of payments) from [instalmentsFrom];
     * [offline] payments with a model-3 reader up to [offlineLimit] each (with the store-and-forward
     * beta feature a browser-signed-in merchant needs for them).
     */
    data class CardSettings(
        val minAmount: Long = 100, val maxAmount: Long = 1_000_000,
        val models: List<String> = listOf("DATECS_DEVICE_3"),
        val tipStyles: List<String> = emptyList(), val maxTipPercentage: Int = 25,
        val instalments: List<Int> = emptyList(), val instalmentsFrom: Long = 0,
        val offline: Boolean = false, val offlineLimit: Long = 10_000,
    ) {
        /** The account's card reader document (v1/card_reader). */
        fun cardReader(currency: String): Map<String, Any?> = mapOf(
            "enabled" to true, "currency" to currency, "reader_provisioning" to mapOf("available" to models),
            "amount_limits" to mapOf(currency to mapOf("EMV" to mapOf("min" to minAmount, "max" to maxAmount))),
            "installments" to instalments.takeIf { it.isNotEmpty() }?.let { mapOf("min_amount" to instalmentsFrom, "options" to it) },
            "offline" to if (offline) mapOf("cache_ttl" to 86_400, "max_time" to 86_400, "retention_seconds" to 432_000) else emptyMap<String, Any>(),
            "gratuity" to mapOf("max_percentage" to maxTipPercentage),
            "reader_settings" to mapOf("DATECS_DEVICE_3" to mapOf(
                "gratuity" to tipStyles.takeIf { it.isNotEmpty() }?.let { styles ->
                    mapOf("available" to true, "type" to styles.first(), "types" to styles.map { mapOf("type" to it, "predefined_percentages" to listOf(10, 15, 20)) })
                },
                "offline" to mapOf("available" to offline, "storage_policy" to mapOf("count_limit" to 50, "amount_limit" to 50 * offlineLimit),
                    "approve_policy" to mapOf("amount_max" to offlineLimit, "tvr_mask" to "0000000000", "tsi_mask" to "0000",
                        "card_entry_modes" to listOf("EMV", "CONTACTLESS_EMV"), "disallowed_aid" to emptyList<String>(), "unexpired_application" to false)),
            )),
        )

        /** The same as the payment configuration (cardpayment/getconfig, settings) of a browser-signed-in account. */
        fun paymentConfiguration(): Map<String, Any?> = mapOf(
            "readersPaymentConfiguration" to models.associateWith { mapOf(
                "gratuity" to tipStyles.takeIf { it.isNotEmpty() }?.let { styles ->
                    mapOf("isGratuityAvailable" to true, "style" to styles.first(), "currencyExponent" to "02",
                        "availableStyles" to styles.map { mapOf("style" to it, "defaultPercentages" to listOf(10, 15, 20)) })
                },
                "offline" to mapOf("isAvailable" to offline, "storagePolicy" to mapOf("countLimit" to 50, "amountLimit" to 50 * offlineLimit),
                    "approvePolicy" to mapOf("amountMin" to minAmount, "amountMax" to offlineLimit, "tvrMask" to "0000000000", "tsiMask" to "0000",
                        "entryModes" to listOf("EMV", "CONTACTLESS_EMV"), "disallowedAids" to emptyList<String>(), "unexpiredApplication" to false)),
            ) },
            "installments" to mapOf("options" to instalments, "minAmount" to instalmentsFrom),
            "offlineConfiguration" to if (offline) mapOf("cacheTTL" to 86_400, "maxTime" to 86_400, "retentionTime" to 432_000) else null,
        )
    }

    /**
     * What the backend holds for a reader: the commands run while configuring it, then its named
     * command blocks, the software update it needs ("AVAILABLE" or "NECESSARY") until one is
     * reported done for it, and whether its software takes offline payments ([storeAndForward]).
     */
    class ReaderSetup(val commands: List<String>, val namedCommands: Map<String, List<String>>, val softwareUpdate: String? = null, val storeAndForward: Boolean = false)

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
                    mapOf("COMMANDS" to commands.map(::template), "CONVERSATION_CONTEXT" to block)
                }
                mapOf("EMV_PROTOCOL_STATE" to "COMMUNICATION_FINISHED", "NAMED_COMMAND_BLOCKS" to blocks, "SUPPORTS_STORE_AND_FORWARD" to setup.storeAndForward) +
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
        /** Byte sizes of the values the SDK puts into a named command's [NAME] placeholders. */
        val PARAMETER_SIZES = mapOf(
            "YYMMDD" to 3, "HHMMSS" to 3, "TIMEOUT" to 1, "AMOUNT" to 6, "GRATUITY_AMOUNT" to 6, "TYPE" to 1,
            "GRATUITY_TYPE" to 1, "CURRENCY_EXPONENT" to 1, "MAX_PERCENTAGE" to 1,
        )

        /**
         * A model-3 reader's named command blocks for payments (what the configuration must name),
         * each one command: header [code, sequence, status, size] then its placeholders. Codes:
         * 0x0A01 configuration steps, 0x0A02 the descriptors query, 0x0401 init transaction (date,
         * time, timeout, amount, tip, type), 0x0409 tip on the reader (capture: timeout, amount; from
         * version 3: type, amount, timeout, maximum percentage, exponent).
         */
        val PAYMENT_COMMANDS = mapOf(
            "CONFIGURATION" to listOf("0A0100000000"), "SOFTWARE_UPDATE" to listOf("0A0100000000"), "RESET_DEVICE" to listOf("0A0100000000"),
            "DESCRIPTORS_RESPONSE" to listOf("0A0200000000"),
            "INIT_TRANSACTION" to listOf("040100000014[YYMMDD][HHMMSS][TIMEOUT][AMOUNT][GRATUITY_AMOUNT][TYPE]"),
            "INIT_TRANSACTION_GRATUITY" to listOf("040100000014[YYMMDD][HHMMSS][TIMEOUT][AMOUNT][GRATUITY_AMOUNT][TYPE]"),
            "CAPTURE_GRATUITY" to listOf("040900000007[TIMEOUT][AMOUNT]"),
            "INIT_GRATUITY_V3" to listOf("04090000000A[GRATUITY_TYPE][AMOUNT][TIMEOUT][MAX_PERCENTAGE][CURRENCY_EXPONENT]"),
        )

        /** A command block entry: its HEX, with the FIXED_LENGTH (hex digits) of each placeholder in it. */
        fun template(hex: String): Map<String, Any> {
            val names = Regex("\\[(\\w+)]").findAll(hex).map { it.groupValues[1] }.toList()
            return if (names.isEmpty()) mapOf("HEX" to hex)
            else mapOf("HEX" to hex, "PARAMETERS" to names.associateWith { mapOf("FIXED_LENGTH" to 2 * PARAMETER_SIZES.getValue(it)) })
        }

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
