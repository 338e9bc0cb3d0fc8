/*
 * Stand-in for the backend's card payment configuration, served by [StandInBackend]:
 * - POST /cardpayment/getconfig (Bearer; the body names the SDK and DEVICE_PLATFORM): for ANDROID,
 *   the signed-in account's configuration in the {"STATUS", "PAYLOAD"} envelope: one entry per
 *   reader model its user config supports (transactionConfig.SUPPORTED_READERS, else its
 *   v1/card_reader document's reader_provisioning.available), each
 *   offering tipping in percentages (15, 20, 25), an extra amount or a total, with the currency
 *   exponent of the account's currency. STATUS 400 for another platform.
 * The merchant's tipping choices stay on the device (TippingSettingsStorage); nothing is sent back.
 */
package stubs.backend

import java.util.Currency
import org.json.JSONObject
import stubs.backend.StandInBackend.Companion.json

internal fun StandInBackend.paymentConfiguration(account: StandInBackend.Account, request: JSONObject): StandInBackend.Reply {
    if (request.optString("DEVICE_PLATFORM") != "ANDROID") return StandInBackend.Reply(200, json(mapOf("STATUS" to 400)))
    val provisioned = account.documents["userconfig"]?.let { JSONObject(it).optJSONObject("transactionConfig")?.optJSONArray("SUPPORTED_READERS") }
        ?: account.documents["v1/card_reader"]?.let { JSONObject(it).optJSONObject("reader_provisioning")?.optJSONArray("available") }
    val models = List(provisioned?.length() ?: 0) { provisioned!!.getString(it) }
    val exponent = "%02d".format(Currency.getInstance(account.currency).defaultFractionDigits)
    val styles = listOf(
        mapOf("style" to "PERCENTAGE", "allowCents" to false, "defaultPercentages" to listOf(15, 20, 25)),
        mapOf("style" to "EXTRA_AMOUNT", "allowCents" to true),
        mapOf("style" to "TOTAL_AMOUNT", "allowCents" to true),
    )
    val readers = models.associateWith {
        mapOf("gratuity" to mapOf("isGratuityAvailable" to true, "style" to "PERCENTAGE", "availableStyles" to styles, "currencyExponent" to exponent))
    }
    return StandInBackend.Reply(200, json(mapOf("STATUS" to 200, "PAYLOAD" to mapOf("accountTypeSelectionEnabled" to false, "readersPaymentConfiguration" to readers))))
}
