/*
 * Stand-in for the backend's card payment lookup and refund endpoints, added to a [StandInBackend].
 * It keeps the card payments it is given and does the real work on them (a signed-in account is
 * needed, else 401):
 * - GET  /payment/card?apiReference=REF: the payment taken under REF, as {"uuid", "amount",
 *   "paymentDate", "cardBrand", "cardLastDigits"} (404: none).
 * - GET  /payment/card/refundable/UUID: {"refundable": true while part of its amount is left}.
 * - POST /refund {REFUND_AMOUNT, CARD_PAYMENT_UUID, REFERENCES}: takes the amount off what is left
 *   and answers in the {"STATUS", "PAYLOAD"} envelope with AMOUNT as a negative number, or with a
 *   RESULT code (#AlreadyRefunded, #RefundAmountExceedOriginalAmount); STATUS 404 for an unknown
 *   payment.
 */
package stubs.backend

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import stubs.backend.StandInBackend.Companion.json

class StandInCardPayments(private val backend: StandInBackend) {

    class CardPayment(val reference: String, val uuid: String, val amount: Long, val cardBrand: String = "VISA", val maskedPan: String = "************0119") {
        var refunded = 0L
    }

    /** Card payments by UUID. */
    val payments = ConcurrentHashMap<String, CardPayment>()

    init {
        backend.routes["GET /payment/card"] = { call ->
            signedIn(call) {
                payments.values.firstOrNull { it.reference == call.query["apiReference"] }?.let {
                    val card = mapOf("uuid" to it.uuid, "amount" to it.amount, "paymentDate" to "2026-12-16T10:00:00.000+0000", "cardBrand" to it.cardBrand, "cardLastDigits" to it.maskedPan.takeLast(4))
                    StandInBackend.Reply(200, json(card))
                } ?: StandInBackend.Reply(404)
            }
        }
        backend.routes["POST /refund"] = { call -> signedIn(call) { StandInBackend.Reply(200, json(refund(JSONObject(call.body)))) } }
    }

    fun add(payment: CardPayment) = payment.also {
        payments[it.uuid] = it
        backend.routes["GET /payment/card/refundable/${it.uuid}"] = { call ->
            signedIn(call) { StandInBackend.Reply(200, json(mapOf("refundable" to synchronized(it) { it.refunded < it.amount }))) }
        }
    }

    private fun refund(request: JSONObject): Map<String, Any> {
        val payment = payments[request.optString("CARD_PAYMENT_UUID")] ?: return mapOf("STATUS" to 404)
        val amount = request.getLong("REFUND_AMOUNT")
        val result = synchronized(payment) {
            when {
                payment.refunded >= payment.amount -> "#AlreadyRefunded"
                payment.refunded + amount > payment.amount -> "#RefundAmountExceedOriginalAmount"
                else -> null.also { payment.refunded += amount }
            }
        }
        val payload = result?.let { mapOf("RESULT" to it) }
            ?: mapOf("AMOUNT" to -amount, "CARD_PAYMENT_UUID" to payment.uuid, "CARD_TYPE" to payment.cardBrand, "MASKED_PAN" to payment.maskedPan)
        return mapOf("STATUS" to 200, "PAYLOAD" to payload)
    }

    private fun signedIn(call: StandInBackend.Call, block: () -> StandInBackend.Reply): StandInBackend.Reply =
        if (call.bearer?.let { backend.accessTokens[it] } != null) block() else StandInBackend.Reply(401, """{"error":"invalid_token"}""")
}
