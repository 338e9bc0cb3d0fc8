/*
 * Builds the order request for card-present PayPal payments, used for the live online attempt and
 * for offline-approved or offline-declined records that are serialized to JSON. The two JSON
 * helpers set isOffline to true and pass no cached order data. They differ only in the merchant
 * approval flag and decline reason, and both delegate to buildPayPalOrderApiRequest. That function
 * maps purchase info, reader byte payloads, device location and the calendar's time offset into
 * the nested OrderApiRequest model. When an earlier response put the order into the online PIN
 * flow, the cached auth event is placed between the descriptors and the fresh reader response.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal

import com.torlatro.sdk.PaymentIntent
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.payment.PayPalOrderTxPurchaseInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.gratuity
import com.torlatro.sdk.feature.cardreader.payment.network.CachedOrderApiData
import com.torlatro.sdk.feature.cardreader.payment.network.CardPresent
import com.torlatro.sdk.feature.cardreader.payment.network.Datecs
import com.torlatro.sdk.feature.cardreader.payment.network.GpsCoordinates
import com.torlatro.sdk.feature.cardreader.payment.network.MetadataField
import com.torlatro.sdk.feature.cardreader.payment.network.OrderApiRequest
import com.torlatro.sdk.feature.cardreader.payment.network.OrderIntent
import com.torlatro.sdk.feature.cardreader.payment.network.OrderMerchantDeclineReason
import com.torlatro.sdk.feature.cardreader.payment.network.PaymentInstruction
import com.torlatro.sdk.feature.cardreader.payment.network.PaymentSource
import com.torlatro.sdk.feature.cardreader.payment.network.PurchaseUnit
import com.torlatro.sdk.feature.cardreader.payment.network.StoreLocation
import com.torlatro.sdk.feature.cardreader.payment.network.toJson
import com.torlatro.sdk.feature.cardreader.payment.network.toRequestAmount
import com.torlatro.sdk.feature.cardreader.payment.offsetInSeconds
import java.util.Calendar

/**
 * Offline-approved record: descriptors come from the transaction config, becoming an empty list
 * when it has none, and the reader's online auth event is sent as the reader response with no
 * decline reason.
 */
internal fun buildPayPalOfflineApprovedRequestJson(transactionInfo: PayPalOrderTxPurchaseInfo, txConfig: TransactionConfig, onlineAuthEvent: List<ByteArray>, location: LocationData?, calendarFactory: () -> Calendar, merchantId: String? = null): String = buildPayPalOrderApiRequest(
    purchaseInfo = transactionInfo,
    descriptors = txConfig.descriptors.orEmpty(),
    readerResponse = onlineAuthEvent,
    location = location,
    cachedOrderApiData = null,
    isOffline = true,
    merchantApproved = true,
    calendarFactory = calendarFactory,
    merchantId = merchantId,
).toJson()

/**
 * Offline-declined record: descriptors are taken as given, and the decline reason text is passed
 * on for OrderMerchantDeclineReason.fromString to convert inside the builder.
 */
internal fun buildPayPalOfflineDeclinedRequestJson(transactionInfo: PayPalOrderTxPurchaseInfo, descriptors: List<ByteArray>, readerEvent: List<ByteArray>, location: LocationData?, declineReason: String?, calendarFactory: () -> Calendar, merchantId: String? = null): String = buildPayPalOrderApiRequest(
    purchaseInfo = transactionInfo,
    descriptors = descriptors,
    readerResponse = readerEvent,
    location = location,
    cachedOrderApiData = null,
    isOffline = true,
    merchantApproved = false,
    merchantDeclineReason = declineReason,
    calendarFactory = calendarFactory,
    merchantId = merchantId,
).toJson()

// A cached online auth event from the online PIN flow is sent together with the reader response
internal fun buildPayPalOrderApiRequest(
    purchaseInfo: PayPalOrderTxPurchaseInfo,
    descriptors: List<ByteArray>,
    readerResponse: List<ByteArray>,
    location: LocationData?,
    cachedOrderApiData: CachedOrderApiData? = null,
    isOffline: Boolean,
    merchantApproved: Boolean? = null,
    merchantDeclineReason: String? = null,
    calendarFactory: () -> Calendar,
    merchantId: String? = null,
): OrderApiRequest {
    // Only the OnlinePinFlow variant carries a cached auth event; a ContactFlow cache or a null
    // cache yields null here, which selects the two-argument Datecs form below.
    val onlineAuthEvents = (cachedOrderApiData as? CachedOrderApiData.OnlinePinFlow)
        ?.cachedOnlineAuthEvent

    // pendingOrderId is read from whichever cache variant is present, so a ContactFlow follow-up
    // still names the pending order even though it adds no cached event; paymentInstruction is
    // always built with a null value and metadata falls back to an empty list when the purchase
    // has none.
    return OrderApiRequest(
        paymentSource = PaymentSource(
            cardPresent = CardPresent(
                offline = isOffline,
                merchantApproved = merchantApproved,
                merchantDeclineReason = OrderMerchantDeclineReason.fromString(merchantDeclineReason),
                datecs = if (onlineAuthEvents == null) {
                    Datecs(descriptors, readerResponse)
                } else {
                    // Order of the lists matters here: descriptors first, then the auth event
                    // cached from the earlier attempt, then the reader response from the current
                    // one.
                    Datecs(descriptors, onlineAuthEvents, readerResponse)
                }
            )
        ),
        purchaseUnit = PurchaseUnit(
            softDescriptor = purchaseInfo.softDescriptor?.descriptor,
            deviceLocalTimeOffsetSeconds = calendarFactory().offsetInSeconds.toInt(),
            amount = purchaseInfo.amounts.toRequestAmount(purchaseInfo.gratuity),
            paymentInstruction = PaymentInstruction(null),
            storeLocation = purchaseInfo.locationAddress?.run {
                // storeLocation stays null when the purchase has no location address; otherwise
                // every address field is copied across unchanged.
                StoreLocation(
                    addressLine1 = addressLine1,
                    addressLine2 = addressLine2,
                    postalCode = postalCode,
                    city = city,
                    state = state,
                    countryCode = countryCode,
                )
            },
            gpsCoordinates = location?.run {
                // GPS data comes from the caller's location, which may be null; accuracy is
                // widened to Double and no timestamp is sent.
                GpsCoordinates(
                    longitude = longitude,
                    latitude = latitude,
                    accuracyMeters = accuracy.toDouble(),
                    timestamp = null
                )
            }
        ),
        metadata = purchaseInfo.transactionMetadata?.metadata?.entries?.map { MetadataField(it.key, it.value) }
            ?: emptyList(),
        intent = when (purchaseInfo.paymentIntent) {
            // This when is used as an expression with no else branch, so it must cover every
            // PaymentIntent value; adding a new intent needs a matching OrderIntent mapping here
            // before the code compiles.
            PaymentIntent.Capture -> OrderIntent.CAPTURE
            PaymentIntent.Authorize -> OrderIntent.AUTHORIZE
        },
        pendingOrderId = cachedOrderApiData?.pendingOrderId,
        authorizationRequestId = purchaseInfo.authorizationRequestId.toString(),
        paypalClientMetadataId = purchaseInfo.paypalClientMetadataId,
        receiverMerchantId = merchantId,
    )
}
