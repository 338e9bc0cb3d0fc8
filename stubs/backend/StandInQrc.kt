/*
 * Stand-in for the backend's QR-code service (QRC_SERVICE), added to a [StandInBackend]'s route
 * table. It keeps each activation in memory and does the real work on what it is sent (a signed-in
 * account is needed, else 401); {wallet} is paypal or venmo:
 * - POST /qrc/{wallet}/activation {latitude, longitude}: {"status":"ACTIVATING","ack"} for an
 *   account whose organization may take the wallet ([features]) and a place on the globe; else
 *   FEATURE_NOT_ENABLED or INVALID_INPUT_FORMAT.
 * - POST /qrc/{wallet}/activation/status {ack}: RETRY for the first [pollsBeforeActivated] polls,
 *   then ACTIVATED, adding "account/wallet" to [activated]; NOT_FOUND for an ack the account
 *   was not given.
 */
package stubs.backend

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import stubs.backend.StandInBackend.Companion.json

class StandInQrc(private val backend: StandInBackend, var pollsBeforeActivated: Int = 2) {

    private class Activation(val accountId: String, val wallet: String) {
        var polls = 0
    }

    /** Account ids to the wallets their organization may activate. */
    val features = ConcurrentHashMap<String, Set<String>>()
    val activated: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val activations = ConcurrentHashMap<String, Activation>()

    init {
        listOf("paypal", "venmo").forEach { wallet ->
            backend.routes["POST /qrc/$wallet/activation"] = { call -> signedIn(call) { account -> activate(account, wallet, JSONObject(call.body)) } }
            backend.routes["POST /qrc/$wallet/activation/status"] = { call -> signedIn(call) { account -> check(account, JSONObject(call.body).optString("ack")) } }
        }
    }

    private fun activate(account: String, wallet: String, request: JSONObject): String {
        val lat = request.optDouble("latitude")
        val lon = request.optDouble("longitude")
        return when {
            wallet !in features[account].orEmpty() -> json(mapOf("status" to "FEATURE_NOT_ENABLED"))
            lat !in -90.0..90.0 || lon !in -180.0..180.0 -> json(mapOf("status" to "INVALID_INPUT_FORMAT"))
            else -> {
                val ack = UUID.randomUUID().toString().also { activations[it] = Activation(account, wallet) }
                json(mapOf("status" to "ACTIVATING", "ack" to ack))
            }
        }
    }

    private fun check(account: String, ack: String): String {
        val activation = activations[ack]?.takeIf { it.accountId == account } ?: return json(mapOf("status" to "NOT_FOUND"))
        val done = synchronized(activation) { ++activation.polls > pollsBeforeActivated }
        if (done) activated += "$account/${activation.wallet}"
        return json(mapOf("status" to if (done) "ACTIVATED" else "RETRY"))
    }

    private fun signedIn(call: StandInBackend.Call, block: (String) -> String): StandInBackend.Reply =
        call.bearer?.let { backend.accessTokens[it] }?.let { StandInBackend.Reply(200, block(it)) } ?: StandInBackend.Reply(401, """{"error":"invalid_token"}""")
}
