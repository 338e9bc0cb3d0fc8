/*
 * Stand-in for the backend's card payment endpoints, added to a [StandInBackend]. It authorizes
 * what the reader read, by one rule: an amount whose last two digits (minor units) are 13 is
 * declined (e.g. 10.13 USD), every other amount is approved. It keeps each order it saw (amount,
 * tip, POS reference, card, state) in [orders], and adds each approved one to [cardPayments], where
 * the card-payment lookup and refunds find it. A signed-in account is needed, else 401.
 * Orders of a connection-token merchant (JSON in and out, ids and amounts in minor units):
 * - POST /v1/orders: the card's events (payment_source.card_present.datecs: device descriptor, main
 *   event, PIN event) for purchase_unit.amount, keyed by authorization_request_id (the POS
 *   reference). APPROVED or DECLINED with the issuer's answer for the reader (reader_command) and
 *   the card as read (masked PAN, entry mode, CVM); a card that asks for an online PIN first gets
 *   NEEDS_ACTION / CAPTURE_PIN with a pending_order_id, and the order is decided when it comes back
 *   with that id and the PIN event.
 * - POST /v1/orders/deferred: an order taken offline, forwarded later (merchant_approved false:
 *   kept as declined); 200 with its status.
 * - POST /v1/orders/complete: complete contact (the URL a COMPLETE_CONTACT answer names), decided
 *   as above.
 * Card payments of a browser-signed-in merchant (the {"STATUS", "PAYLOAD"} envelope):
 * - POST /datecs/chip, /datecs/swipe, /datecs/contactless: the reader's events (RESPONSE_PAYLOADS)
 *   for AMOUNT, POS reference REFERENCES.apiReference, NR_INSTALLMENTS when picked. Approved: the
 *   issuer's answer for the reader, as ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED with
 *   TRANSACTION_APPROVED and the payment when the app lists that state in EMV_PROTOCOL_FEATURES,
 *   else as ISSUE_READER_COMMAND, and the reader's word on it (RESPONSE_FROM_READER in that
 *   conversation) then gets COMMUNICATION_FINISHED with TRANSACTION_APPROVED and the payment.
 *   Declined: COMMUNICATION_FINISHED with the decline.
 * - POST /cardpayment/approved {sessionId}: whether the order of that client session (the
 *   Client-Session-Id its conversation was held under) was approved.
 * - POST /datecs/signature: keeps the signature (or that it was skipped) on the order.
 * - POST /datecs/finalize, /datecs/abort: the app's word that the payment ended on the reader
 *   (finalized) or was given up (aborted: an approved order is reversed, so the lookup no longer
 *   finds it).
 * - POST /datecs/deferred: an offline payment forwarded; approved ({"approved": true, ...}) by the
 *   same rule unless the merchant declined it on the device.
 * - POST /cardpayment/getconfig, GET /settings: the account's payment configuration
 *   ([StandInBackend.CardSettings.paymentConfiguration]).
 * While [down], the payment service is unreachable: every call above but the configuration gets 503.
 * An offline payment's amount is the card's amount authorised (EMV 9F02) in its forwarded event.
 */
package stubs.backend

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import stubs.backend.StandInBackend.Companion.json
import stubs.backend.StandInBackend.Reply

class StandInPayments(private val backend: StandInBackend, val cardPayments: StandInCardPayments = StandInCardPayments(backend)) {

    /** The card as the reader read it: its masked PAN, entry mode (EMV, CONTACTLESS_EMV, MAGSTRIPE), verification method and the amount authorised. */
    class Card(val maskedPan: String, val entryMode: String, val cvm: String, val amount: Long? = null)

    /** An order: POS [reference], [amount] with [tip] in minor units, the [card], the [instalments] picked, and what became of it. */
    class Order(val id: String, val reference: String, val amount: Long, val tip: Long, val currency: String, val card: Card?, val offline: Boolean = false,
        val instalments: Int = 1) {
        /** APPROVED, DECLINED, PENDING (waiting for the PIN), REVERSED (aborted after approval). */
        @Volatile var status = "PENDING"
        @Volatile var finalized = false
        @Volatile var signature: String? = null
    }

    /** Orders by id: the authorization request id, or the local id of a browser-signed-in merchant's payment (its card payment UUID). */
    val orders = ConcurrentHashMap<String, Order>()
    private val conversations = ConcurrentHashMap<String, String>()

    /** The payment service is unreachable while true (a switch for tests). */
    @Volatile var down = false

    init {
        backend.routes["POST /v1/orders"] = { call -> signedIn(call) { order(JSONObject(call.body)) } }
        backend.routes["POST /v1/orders/complete"] = backend.routes.getValue("POST /v1/orders")
        backend.routes["POST /v1/orders/deferred"] = { call -> signedIn(call) { deferredOrder(JSONObject(call.body)) } }
        listOf("chip", "swipe", "contactless").forEach { method ->
            backend.routes["POST /datecs/$method"] = { call -> signedIn(call) { Reply(200, json(envelope(cardPayment(JSONObject(call.body), call.headers["client-session-id"])))) } }
        }
        backend.routes["POST /cardpayment/approved"] = { call ->
            signedIn(call) {
                val order = conversations[JSONObject(call.body).optString("sessionId")]?.let { orders[it] }
                Reply(200, json(envelope(mapOf("approved" to (order?.status == "APPROVED")) + (order?.let(::approvedPayload) ?: emptyMap()))))
            }
        }
        backend.routes["POST /datecs/signature"] = { call ->
            signedIn(call) {
                val request = JSONObject(call.body)
                val order = orderOf(request)
                order?.signature = request.optString("SIGNATURE_POINTS").ifEmpty { "skipped" }
                Reply(200, json(envelope(mapOf("CARD_PAYMENT_UUID" to order?.id))))
            }
        }
        backend.routes["POST /datecs/finalize"] = { call -> signedIn(call) { ended(JSONObject(call.body), aborted = false) } }
        backend.routes["POST /datecs/abort"] = { call -> signedIn(call) { ended(JSONObject(call.body), aborted = true) } }
        backend.routes["POST /datecs/deferred"] = { call -> signedIn(call) { deferredPayment(JSONObject(call.body)) } }
        backend.routes.keys.filter { it.startsWith("POST /v1/orders") || it.startsWith("POST /datecs/") || it == "POST /cardpayment/approved" }
            .filter { it != "POST /datecs/config" && it != "POST /datecs/readersoftware/update" }.forEach { key ->
                val route = backend.routes.getValue(key)
                backend.routes[key] = { call -> if (down) Reply(503, "{}") else route(call) }
            }
        backend.routes["POST /cardpayment/getconfig"] = { call -> signedIn(call) { a -> Reply(200, json(envelope(a.card.paymentConfiguration()))) } }
        backend.routes["GET /settings"] = backend.routes.getValue("POST /cardpayment/getconfig")
    }

    /** The order a request of the Datecs conversation is about: by the payment's local id, or its conversation. */
    private fun orderOf(request: JSONObject): Order? =
        request.optJSONObject("REFERENCES")?.optString("localUUID")?.let { orders[it] } ?: conversations[request.optString("CONVERSATION_CONTEXT")]?.let { orders[it] }

    /** The decline rule. */
    fun isApproved(amount: Long) = amount % 100 != 13L

    private fun order(request: JSONObject): Reply {
        val id = request.getString("authorization_request_id")
        val amount = request.getJSONObject("purchase_unit").getJSONObject("amount")
        val datecs = request.getJSONObject("payment_source").getJSONObject("card_present").getJSONObject("datecs")
        val card = card(datecs.getString("main_event"))
        val order = orders.getOrPut(id) {
            Order(id, id, amount.getLong("value"), amount.optJSONObject("breakdown")?.optJSONObject("gratuity")?.optLong("value") ?: 0, amount.getString("currency_code"), card)
        }
        if (card?.cvm == "ONLINE_PIN" && request.optString("pending_order_id").isEmpty()) {
            return Reply(200, json(mapOf("status" to "PENDING", "pending_order_id" to id,
                "payment_result" to mapOf("outcome" to "NEEDS_ACTION", "action" to "CAPTURE_PIN", "reader_command" to READER_CAPTURE_PIN))))
        }
        decide(order)
        val result = mapOf(
            "outcome" to order.status, "reader_command" to issuerAnswer(order), "decline_reason" to "INSUFFICIENT_FUNDS".takeIf { order.status == "DECLINED" },
            "masked_pan" to card?.maskedPan, "entry_mode" to card?.entryMode, "cvm" to card?.cvm, "card_type" to "VISA", "aid" to "A0000000031010",
            "application_name" to "VISA CREDIT", "authorization_code" to order.id.take(6).uppercase(), "tsi" to "E800", "tvr" to "0000000000",
        ).filterValues { it != null }
        return Reply(200, json(mapOf("status" to if (order.status == "APPROVED") "COMPLETED" else "DECLINED", "payment_result" to result,
            "purchase_unit" to mapOf("amount" to amount(order)))))
    }

    private fun deferredOrder(request: JSONObject): Reply {
        val id = request.getString("authorization_request_id")
        val amount = request.getJSONObject("purchase_unit").getJSONObject("amount")
        val present = request.getJSONObject("payment_source").getJSONObject("card_present")
        val order = orders.getOrPut(id) {
            Order(id, id, amount.getLong("value"), amount.optJSONObject("breakdown")?.optJSONObject("gratuity")?.optLong("value") ?: 0,
                amount.getString("currency_code"), card(present.getJSONObject("datecs").getString("main_event")), offline = true)
        }
        if (present.optBoolean("merchant_approved", true)) decide(order) else order.status = "DECLINED"
        return Reply(200, json(mapOf("status" to order.status, "pending_order_id" to order.id)))
    }

    private fun cardPayment(request: JSONObject, clientSession: String?): Map<String, Any?> {
        val context = request.optString("CONVERSATION_CONTEXT")
        val events = request.optJSONArray("RESPONSE_PAYLOADS") ?: JSONArray()
        val reference = request.optJSONObject("REFERENCES")?.optString("apiReference").orEmpty()
        val id = conversations[context] ?: request.optJSONObject("REFERENCES")?.optString("localUUID")?.ifEmpty { null } ?: UUID.randomUUID().toString()
        val order = orders.getOrPut(id) {
            Order(id, reference, request.getLong("AMOUNT"), request.optJSONObject("REFERENCES")?.optLong("gratuityAmount") ?: 0,
                request.optString("currency"), (0 until events.length()).firstNotNullOfOrNull { card(events.getString(it)) },
                instalments = request.optInt("NR_INSTALLMENTS", 1))
        }
        val answered = conversations.containsKey(context)
        val session = UUID.randomUUID().toString().also { conversations[it] = id }
        clientSession?.let { conversations[it] = id }
        decide(order)
        val features = request.optJSONArray("EMV_PROTOCOL_FEATURES")?.let { f -> List(f.length()) { f.getString(it) } }.orEmpty()
        return when {
            order.status != "APPROVED" ->
                mapOf("EMV_PROTOCOL_STATE" to "COMMUNICATION_FINISHED", "EMV_CONVERSATION_RESULT" to "TRANSACTION_DECLINED", "CARD_PAYMENT_UUID" to order.id,
                    "TITLE" to "Payment declined", "DESCRIPTION" to "The card issuer declined the payment.")
            answered -> mapOf("EMV_PROTOCOL_STATE" to "COMMUNICATION_FINISHED", "EMV_CONVERSATION_RESULT" to "TRANSACTION_APPROVED") + approvedPayload(order)
            "ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED" in features ->
                mapOf("EMV_PROTOCOL_STATE" to "ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED", "CONVERSATION_CONTEXT" to session,
                    "EMV_COMMANDS" to listOf(issuerAnswer(order)), "EMV_CONVERSATION_RESULT" to "TRANSACTION_APPROVED") + approvedPayload(order)
            else -> mapOf("EMV_PROTOCOL_STATE" to "ISSUE_READER_COMMAND", "CONVERSATION_CONTEXT" to session, "EMV_COMMANDS" to listOf(issuerAnswer(order)))
        }
    }

    private fun approvedPayload(order: Order): Map<String, Any?> = mapOf(
        "AMOUNT" to order.amount, "CARD_PAYMENT_UUID" to order.id, "MASKED_PAN" to order.card?.maskedPan, "CARD_LAST_DIGITS" to order.card?.maskedPan?.takeLast(4),
        "CARD_TYPE" to "VISA", "CARD_PAYMENT_ENTRY_MODE" to order.card?.entryMode, "CARDHOLDER_VERIFICATION_METHOD" to order.card?.cvm,
        "APPLICATION_IDENTIFIER" to "A0000000031010", "APPLICATION_NAME" to "VISA CREDIT", "AUTHORIZATION_CODE" to order.id.take(6).uppercase(),
        "TSI" to "E800", "TVR" to "0000000000", "SIGNATURE_REQUIRED" to (order.card?.cvm == "SIGNATURE"), "REFERENCES" to mapOf("apiReference" to order.reference),
    )

    private fun ended(request: JSONObject, aborted: Boolean): Reply {
        val order = orderOf(request)
        if (order != null) {
            order.finalized = !aborted
            if (aborted && order.status == "APPROVED") { order.status = "REVERSED"; cardPayments.payments.remove(order.id) }
        }
        return Reply(200, json(envelope(emptyMap())))
    }

    private fun deferredPayment(request: JSONObject): Reply {
        val id = request.getString("localTransactionId")
        val references = request.optJSONObject("references") ?: JSONObject()
        val read = card(request.optString("event"))
        val order = orders.getOrPut(id) {
            Order(id, references.optString("apiReference"), request.optLong("amount", request.optLong("debugAmount", read?.amount ?: 0)),
                references.optLong("gratuityAmount"), backend.accounts.values.firstOrNull()?.currency ?: "USD", read, offline = true)
        }
        if (request.optBoolean("merchantApproved", true)) decide(order) else order.status = "DECLINED"
        val card = order.card
        return Reply(200, json(mapOf("approved" to (order.status == "APPROVED"), "transactionId" to order.id, "localTransactionId" to id,
            "referenceNumber" to request.optString("referenceNumber"), "amount" to order.amount, "entryMode" to card?.entryMode, "maskedPan" to card?.maskedPan,
            "AID" to "A0000000031010", "TSI" to "E800", "TVR" to "0000000000", "applicationName" to "VISA CREDIT", "authorizationCode" to order.id.take(6).uppercase(),
            "cardType" to "VISA", "cvm" to card?.cvm)))
    }

    /** Decides a pending order by the rule; an approved one becomes a card payment under its POS reference. */
    private fun decide(order: Order) {
        if (order.status != "PENDING") return
        order.status = if (isApproved(order.amount)) "APPROVED" else "DECLINED"
        if (order.status == "APPROVED") {
            cardPayments.add(StandInCardPayments.CardPayment(order.reference, order.id, order.amount, maskedPan = order.card?.maskedPan ?: "************0000"))
        }
    }

    private fun amount(order: Order) = mapOf("value" to order.amount, "currency_code" to order.currency,
        "breakdown" to mapOf("item_total" to mapOf("value" to order.amount - order.tip, "currency_code" to order.currency),
            "gratuity" to order.tip.takeIf { it > 0 }?.let { mapOf("value" to it, "currency_code" to order.currency) }))

    /** The issuer's answer the reader runs (0x0402): authorization response code 8A, "00" approved, "05" declined. */
    private fun issuerAnswer(order: Order): String = if (order.status == "APPROVED") "040200000004" + "8A023030" else "040200000004" + "8A023035"

    private fun envelope(payload: Map<String, Any?>) = mapOf("STATUS" to 200, "PAYLOAD" to payload)

    private fun signedIn(call: StandInBackend.Call, block: (StandInBackend.Account) -> Reply): Reply =
        call.bearer?.let { backend.accessTokens[it] }?.let { backend.accounts[it] }?.let(block) ?: Reply(401, """{"error":"invalid_token"}""")

    companion object {
        /** What the reader is asked to do for an online PIN (0x0420): take the PIN on its keypad. */
        const val READER_CAPTURE_PIN = "042000000000"

        /**
         * The card in a reader event (hex of the whole frame): EMV TLV after the 6-byte header, with
         * the PAN in tag 5A, entry mode in CF, verification method in C8 and the amount in 9F02; null
         * without a PAN.
         */
        fun card(event: String): Card? {
            val bytes = event.chunked(2).mapNotNull { it.toIntOrNull(16) }
            val tags = mutableMapOf<Int, List<Int>>()
            var at = 6
            val end = if (bytes.size >= 6) minOf(bytes.size, 6 + (bytes[4] shl 8 or bytes[5])) else 0
            while (at + 2 <= end) {
                var tag = bytes[at++]
                if (tag and 0x1F == 0x1F) tag = tag shl 8 or bytes[at++]
                val size = bytes.getOrNull(at++) ?: break
                tags[tag] = bytes.subList(at, minOf(end, at + size))
                at += size
            }
            val pan = tags[0x5A]?.joinToString("") { "%02x".format(it) }?.trimEnd('f') ?: return null
            val entryMode = when (tags[0xCF]?.firstOrNull()) { 1 -> "CONTACTLESS_EMV"; 2 -> "MAGSTRIPE"; else -> "EMV" }
            val cvm = when (tags[0xC8]?.firstOrNull()) { 1 -> "OFFLINE_PIN"; 2 -> "ONLINE_PIN"; 3 -> "SIGNATURE"; else -> "NO_CVM" }
            val amount = tags[0x9F02]?.joinToString("") { "%02x".format(it) }?.toLongOrNull()
            return Card("*".repeat(pan.length - 4) + pan.takeLast(4), entryMode, cvm, amount)
        }
    }
}
