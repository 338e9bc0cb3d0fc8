/*
 * Turns the configuration response JSON into a PaymentConfigurationResponse. Missing optional
 * parts fall back to defaults. A missing required field makes org.json throw JSONException, which
 * parse rewraps as IOException, so callers handle a single failure type.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.commons.network.KEY_PAYLOAD
import com.torlatro.sdk.commons.network.KEY_STATUS
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the {"STATUS", "PAYLOAD"} envelope; the payload holds the configuration per reader model
 * name (unknown names are skipped), installments and the offline cache times in seconds.
 */
internal class PaymentConfigurationResponseParserImpl : PaymentConfigurationResponseParser {

    @Throws(IOException::class)
    override fun parse(json: String): PaymentConfigurationResponse = try {
        val envelope = JSONObject(json)
        // A missing payload or readers object becomes an empty one. The result then has no
        // readers, empty installments with minAmount 0 and no offline configuration, and STATUS is
        // the only required field at this level.
        val payload = envelope.optJSONObject(KEY_PAYLOAD) ?: JSONObject()
        val readers = payload.optJSONObject("readersPaymentConfiguration") ?: JSONObject()
        val installments = payload.optJSONObject("installments")
        PaymentConfigurationResponse(
            code = envelope.getInt(KEY_STATUS),
            accountTypeSelectionEnabled = payload.optBoolean("accountTypeSelectionEnabled"),
            readersPaymentConfiguration = readers.keys().asSequence().mapNotNull { name ->
                name.toReaderModel()?.let { it to readers.getJSONObject(name).toReaderPaymentConfiguration() }
            }.toMap(),
            installments = PaymentConfigurationResponse.InstallmentsConfiguration(
                options = installments?.optJSONArray("options").ints().toIntArray(),
                minAmount = installments?.optInt("minAmount") ?: 0
            ),
            offlineConfiguration = payload.optJSONObject("offlineConfiguration")?.let {
                // Once offlineConfiguration is present, all three times are required.
                PaymentConfigurationResponse.OfflineConfiguration(it.getLong("cacheTTL"), it.getLong("maxTime"), it.getLong("retentionTime"))
            }
        )
    } catch (e: JSONException) {
        throw IOException("Syntax error", e)
    }

    /**
     * A null array gives an empty list. The !! runs only when the length is above zero, which
     * rules out null.
     */
    private fun JSONArray?.ints() = List(this?.length() ?: 0) { this!!.getInt(it) }

    private fun JSONArray?.strings() = List(this?.length() ?: 0) { this!!.getString(it) }

    private fun JSONObject.toReaderPaymentConfiguration() = PaymentConfigurationResponse.ReaderPaymentConfiguration(
        gratuityConfiguration = optJSONObject("gratuity")?.let { gratuity ->
            val styles = gratuity.optJSONArray("availableStyles")
            PaymentConfigurationResponse.GratuityConfiguration(
                isGratuityAvailable = gratuity.optBoolean("isGratuityAvailable"),
                style = gratuity.optString("style"),
                availableStyles = List(styles?.length() ?: 0) {
                    val style = styles!!.getJSONObject(it)
                    PaymentConfigurationResponse.GratuityStyle(
                        style = style.getString("style"),
                        allowCents = style.optBoolean("allowCents"),
                        defaultPercentages = style.optJSONArray("defaultPercentages").ints(),
                        minimumVersion = style.optString("minimumVersion").ifEmpty { null }
                    )
                },
                currencyExponent = gratuity.optString("currencyExponent", "02")
            )
        },
        readerOfflineConfiguration = optJSONObject("offline")?.let { offline ->
            PaymentConfigurationResponse.ReaderOfflineConfiguration(
                isAvailable = offline.optBoolean("isAvailable"),
                storagePolicy = offline.optJSONObject("storagePolicy")?.let {
                    // When storagePolicy is present, both limits are required.
                    PaymentConfigurationResponse.OfflineStoragePolicy(it.getInt("countLimit"), it.getLong("amountLimit"))
                },
                approvePolicy = offline.optJSONObject("approvePolicy")?.let {
                    // Only amountMax is required. The other fields default to 0, empty strings,
                    // empty lists and false.
                    PaymentConfigurationResponse.OfflineApprovePolicy(
                        amountMin = it.optLong("amountMin"),
                        amountMax = it.getLong("amountMax"),
                        tvrMask = it.optString("tvrMask"),
                        tsiMask = it.optString("tsiMask"),
                        entryModes = it.optJSONArray("entryModes").strings(),
                        disallowedAids = it.optJSONArray("disallowedAids").strings(),
                        unexpiredApplication = it.optBoolean("unexpiredApplication")
                    )
                }
            )
        }
    )
}
