/*
 * Turns a refund error JSON body into a RefundErrorPayload built from its RESULT string, reporting
 * a null value or a JSON failure as an IOException.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundErrorPayload
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

internal class RefundErrorPayloadParser : Response.Parser<RefundErrorPayload> {
    @Throws(IOException::class)
    override fun parse(json: JSONObject): RefundErrorPayload {
        return try {
            val amount = json.getStringOrNull("RESULT") ?: throw IOException("AMOUNT field is missed or null")
            RefundErrorPayload(amount)
        } catch (ex: JSONException) {
            // Wrapping JSONException leaves IOException as the only declared failure callers of
            // parse must handle.
            throw IOException(ex)
        }
    }
}
