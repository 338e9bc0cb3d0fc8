/*
 * Turns store-and-forward payment events into analytics dispatches. Callers build one of the
 * sealed Event subclasses and pass it to report, which picks the matching handler by type. Each
 * handler builds a JSONObject payload and sends it through Analytics.dispatch inside a Gdp.Event.
 * That Gdp.Event is built from the payments domain, the store-and-forward subdomain and page, and
 * one action name per event. The reporter keeps no state between calls, so events can be reported
 * in any order.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.analytics

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.feature.cardreader.payment.PurchaseInfo
import com.torlatro.sdk.feature.cardreader.payment.amount
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter.Event
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter.Event.*
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Single entry point for store-and-forward analytics; implementations receive fully built Event
 * objects and decide how to record them.
 */
interface StoreAndForwardAnalyticsReporter {
    fun report(event: Event)

    /**
     * Sealed so that the when in the implementation's report must cover every subclass; adding a
     * subclass means adding a branch there.
     */
    sealed class Event {
        class StoreAndForwardCancelledBySDK(
            val transactionInfo: PurchaseInfo,
            val readerInfo: CardReaderInfo,
            val reason: String,
        ) : Event()


        // Nullable fields with null defaults are left out of the payload, because org.json's put
        // removes the key when given a null value.
        class StoreAndForwardStoredTransaction(
            val transactionInfo: PurchaseInfo,
            val readerInfo: CardReaderInfo,
            val localTransactionId: String?,
            val sdkApproved: Boolean,
            val sdkDeclineReason: String? = null,
            val totalOfflineCount: Long? = null,
            val totalOfflineAmount: Long? = null,
        ) : Event()

        class StoreAndForwardFailedStore(
            val transactionInfo: PurchaseInfo,
            val readerInfo: CardReaderInfo,
            val localTransactionId: String?,
            val sdkApproved: Boolean,
            val storeFailedReason: String? = null,
        ) : Event()


        // Every field is optional, so an instance built with no arguments still dispatches, with
        // only the SDK version and uiMode keys.
        class StoreAndForwardFailedForward(
            val paymentSessionId: String? = null,
            val localTransactionId: String? = null,
            val sdkApproved: Boolean? = null,
            val forwardAttempts: Int? = null,
        ) : Event()

        class StoreAndForwardUploadedTransaction(
            val paymentSessionId: String? = null,
            val localTransactionId: String? = null,
            val sdkApproved: Boolean? = null,
            val forwardAttempts: Int? = null,
        ) : Event()

        // localTransactionId is the one required field here, so this payload always carries a
        // localTransactionId key.
        class StoreAndForwardProcessedByBackend(
            val paymentSessionId: String? = null,
            val localTransactionId: String,
            val sdkApproved: Boolean? = null,
            val beApproved: Boolean? = null,
            val forwardAttempts: Int? = null,
        ) : Event()

        // retentionPeriod is in milliseconds; the handler converts it to whole seconds before
        // sending it.
        class StoreAndForwardDeletedTransaction(
            val paymentSessionId: String? = null,
            val localTransactionId: String,
            val sdkApproved: Boolean? = null,
            val retentionPeriod: Long? = null,
        ) : Event()

        class StoreAndForwardExceededLimit(
            val transactionInfo: PurchaseInfo,
            val reason: String? = null,
        ) : Event()

        class StoreAndForwardDeletedExpiredTransaction(
            val paymentSessionId: String? = null,
            val localTransactionId: String,
            val sdkApproved: Boolean? = null,
            val retentionPeriod: Long? = null,
        ) : Event()

        // Both limits can be null, in which case the matching key is absent from the SetLimits
        // payload.
        class StoreAndForwardSetLimits(
            val maxTotalAmount: Long?,
            val maxTxAmount: Long?,
        ) : Event()

        // A singleton with no data, because its payload carries only the SDK version.
        object StoreAndForwardObservedForwardResult : Event()
    }

    /**
     * Lets callers write StoreAndForwardAnalyticsReporter(analytics) as if calling a constructor,
     * while the internal implementation class stays hidden from other modules.
     */
    companion object : (Analytics) -> StoreAndForwardAnalyticsReporter {
        override fun invoke(analytics: Analytics): StoreAndForwardAnalyticsReporter =
            StoreAndForwardAnalyticsReporterImpl(analytics)
    }
}

/**
 * Holds no state beyond the Analytics instance, so one instance can serve every event; each
 * handler builds a fresh JSONObject per call.
 */
internal class StoreAndForwardAnalyticsReporterImpl(private val analytics: Analytics) :
    StoreAndForwardAnalyticsReporter {
    fun onStoredTransaction(event: StoreAndForwardStoredTransaction) {
        // JSONObject.put returns the same object, so the chain builds one payload. The
        // Unit-returning helpers are wrapped in also so the chain keeps going. No key written by
        // the helpers is written again later in the chain, so nothing is overwritten.
        analytics.dispatch(
            Gdp.Event(
                DOMAIN_PAYMENTS, SUBDOMAIN_SAF, PAGE_SAF, ACTION_SAF_STORED_TRANSACTION,
                JSONObject()
                    .also { it.putPurchaseInfo(event.transactionInfo) }
                    .also { it.putCardReaderInfo(event.readerInfo) }
                    .put(KEY_SDK_VERSION, "2.52.0")
                    .put(KEY_SAF_LOCAL_TRANSACTION_ID, event.localTransactionId)
                    .put(KEY_SAF_SDK_APPROVED, event.sdkApproved)
                    .put(KEY_FAILURE_REASON, event.sdkDeclineReason)
                    .put(KEY_SAF_TOTAL_OFFLINE_COUNT, event.totalOfflineCount)
                    .put(KEY_SAF_TOTAL_OFFLINE_AMOUNT, event.totalOfflineAmount)
                    .put("uiMode", "Headful")
            )
        )
    }

    /**
     * The limit values go under totalAmount and transactionAmount. totalAmount is also the key for
     * the offline total in StoredTransaction, but the two events never share a payload.
     */
    fun onSetLimits(event: StoreAndForwardSetLimits) {
        analytics.dispatch(
            Gdp.Event(
                DOMAIN_PAYMENTS, SUBDOMAIN_SAF, PAGE_SAF, ACTION_SAF_SET_LIMITS,
                JSONObject()
                    .put(KEY_SDK_VERSION, "2.52.0")
                    .put(KEY_SAF_MAX_TOTAL_AMOUNT_LIMIT, event.maxTotalAmount)
                    .put(KEY_SAF_MAX_TX_AMOUNT_LIMIT, event.maxTxAmount)
                    .put("uiMode", "Headful")
            )
        )
    }

    fun onObservedForwardResult() {
        analytics.dispatch(
            Gdp.Event(
                DOMAIN_PAYMENTS, SUBDOMAIN_SAF, PAGE_SAF, ACTION_SAF_OBSERVED_FORWARD_RESULT,
                JSONObject()
                    .put(KEY_SDK_VERSION, "2.52.0")
            )
        )
    }

    /**
     * paymentSessionId is written under the same key that putPurchaseInfo uses for
     * PurchaseInfo.id, so events with and without a PurchaseInfo can be matched on that key.
     */
    fun onFailedForward(event: StoreAndForwardFailedForward) {
        analytics.dispatch(
            Gdp.Event(
                DOMAIN_PAYMENTS, SUBDOMAIN_SAF, PAGE_SAF, ACTION_SAF_FAILED_FORWARD,
                JSONObject()
                    .put(KEY_SDK_VERSION, "2.52.0")
                    .put(KEY_PAYMENT_LOCAL_ID, event.paymentSessionId)
                    .put(KEY_SAF_LOCAL_TRANSACTION_ID, event.localTransactionId)
                    .put(KEY_SAF_SDK_APPROVED, event.sdkApproved)
                    .put(KEY_SAF_FORWARD_ATTEMPTS, event.forwardAttempts)
                    .put("uiMode", "Headful")
            )
        )
    }

    /**
     * Private, unlike the other handlers, so it can only be reached through report.
     */
    private fun onUploadedTransaction(event: StoreAndForwardUploadedTransaction) {
        analytics.dispatch(
            Gdp.Event(
                DOMAIN_PAYMENTS, SUBDOMAIN_SAF, PAGE_SAF, ACTION_SAF_UPLOADED_TRANSACTION,
                JSONObject()
                    .put(KEY_SDK_VERSION, "2.52.0")
                    .put(KEY_PAYMENT_LOCAL_ID, event.paymentSessionId)
                    .put(KEY_SAF_LOCAL_TRANSACTION_ID, event.localTransactionId)
                    .put(KEY_SAF_SDK_APPROVED, event.sdkApproved)
                    .put(KEY_SAF_FORWARD_ATTEMPTS, event.forwardAttempts)
                    .put("uiMode", "Headful")
            )
        )
    }

    /**
     * sdkApproved is the SDK's own decision and beApproved is written under isApproved. Either can
     * be null and then drops out of the payload.
     */
    fun onProcessedByBackend(event: StoreAndForwardProcessedByBackend) {
        analytics.dispatch(
            Gdp.Event(
                DOMAIN_PAYMENTS, SUBDOMAIN_SAF, PAGE_SAF, ACTION_SAF_PROCESSED_BY_BACKEND,
                JSONObject()
                    .put(KEY_SDK_VERSION, "2.52.0")
                    .put(KEY_PAYMENT_LOCAL_ID, event.paymentSessionId)
                    .put(KEY_SAF_LOCAL_TRANSACTION_ID, event.localTransactionId)
                    .put(KEY_SAF_SDK_APPROVED, event.sdkApproved)
                    .put(KEY_SAF_BE_APPROVED, event.beApproved)
                    .put(KEY_SAF_FORWARD_ATTEMPTS, event.forwardAttempts)
            )
        )
    }

    /**
     * The safe call leaves the key out when retentionPeriod is null instead of converting a
     * missing value.
     */
    fun onDeletedTransaction(event: StoreAndForwardDeletedTransaction) {
        analytics.dispatch(
            Gdp.Event(
                DOMAIN_PAYMENTS, SUBDOMAIN_SAF, PAGE_SAF, ACTION_SAF_DELETED_TRANSACTION,
                JSONObject()
                    .put(KEY_SDK_VERSION, "2.52.0")
                    .put(KEY_PAYMENT_LOCAL_ID, event.paymentSessionId)
                    .put(KEY_SAF_LOCAL_TRANSACTION_ID, event.localTransactionId)
                    .put(KEY_SAF_SDK_APPROVED, event.sdkApproved)
                    .put(KEY_SAF_RETENTION_PERIOD, event.retentionPeriod?.formatRetentionPeriod())
                    .put("uiMode", "Headful")
            )
        )
    }

    /**
     * Carries the purchase and reader details like a stored transaction. The failure text goes
     * under the shared reason key.
     */
    fun onFailedStore(event: StoreAndForwardFailedStore) {
        analytics.dispatch(
            Gdp.Event(
                DOMAIN_PAYMENTS, SUBDOMAIN_SAF, PAGE_SAF, ACTION_SAF_FAILED_STORE,
                JSONObject()
                    .also { it.putPurchaseInfo(event.transactionInfo) }
                    .also { it.putCardReaderInfo(event.readerInfo) }
                    .put(KEY_SDK_VERSION, "2.52.0")
                    .put(KEY_SAF_LOCAL_TRANSACTION_ID, event.localTransactionId)
                    .put(KEY_SAF_SDK_APPROVED, event.sdkApproved)
                    .put(KEY_FAILURE_REASON, event.storeFailedReason)
            )
        )
    }

    /**
     * Only purchase details are attached here, because this event has no reader info.
     */
    fun onExceededLimit(event: StoreAndForwardExceededLimit) {
        analytics.dispatch(
            Gdp.Event(
                DOMAIN_PAYMENTS, SUBDOMAIN_SAF, PAGE_SAF, ACTION_SAF_EXCEEDED_LIMIT,
                JSONObject()
                    .also { it.putPurchaseInfo(event.transactionInfo) }
                    .put(KEY_SDK_VERSION, "2.52.0")
                    .put(KEY_FAILURE_REASON, event.reason)
                    .put("uiMode", "Headful")
            )
        )
    }

    /**
     * Built the same way as onDeletedTransaction; only the action name tells the two deletions
     * apart.
     */
    fun onDeletedExpiredTransaction(event: StoreAndForwardDeletedExpiredTransaction) {
        analytics.dispatch(
            Gdp.Event(
                DOMAIN_PAYMENTS, SUBDOMAIN_SAF, PAGE_SAF, ACTION_SAF_DELETED_EXPIRED_TRANSACTION,
                JSONObject()
                    .put(KEY_SDK_VERSION, "2.52.0")
                    .put(KEY_PAYMENT_LOCAL_ID, event.paymentSessionId)
                    .put(KEY_SAF_LOCAL_TRANSACTION_ID, event.localTransactionId)
                    .put(KEY_SAF_SDK_APPROVED, event.sdkApproved)
                    .put(KEY_SAF_RETENTION_PERIOD, event.retentionPeriod?.formatRetentionPeriod())
                    .put("uiMode", "Headful")
            )
        )
    }

    /**
     * Takes plain parameters instead of the event. report unpacks StoreAndForwardCancelledBySDK
     * into them, passing its non-null reason as failureReason.
     */
    fun onCancelledBySDK(
        transactionInfo: PurchaseInfo,
        readerInfo: CardReaderInfo,
        failureReason: String? = null
    ) {
        analytics.dispatch(
            Gdp.Event(
                DOMAIN_PAYMENTS, SUBDOMAIN_SAF, PAGE_SAF, ACTION_SAF_CANCELLED_BY_SDK,
                JSONObject()
                    .also { it.putPurchaseInfo(transactionInfo) }
                    .also { it.putCardReaderInfo(readerInfo) }
                    .put(KEY_SDK_VERSION, "2.52.0")
                    .put(KEY_FAILURE_REASON, failureReason)
                    .put("uiMode", "Headful")
            )
        )
    }

    /**
     * Writes four keys taken from the purchase: its id, reference id, amount and processing mode.
     */
    private fun JSONObject.putPurchaseInfo(info: PurchaseInfo) {
        put(KEY_PAYMENT_LOCAL_ID, info.id)
        // putOpt skips the write when the reference id is null, so payloads without a reference
        // simply lack the key.
        putOpt(KEY_PAYMENT_REFERENCE, info.reference.id)
        // amount() comes from an imported extension on PurchaseInfo; its unit is whatever that
        // function returns.
        put(KEY_PAYMENT_AMOUNT, info.amount())
        // processingMode is sent as its trackName, not its enum name.
        put(KEY_SAF_PROCESSING_MODE, info.processingMode.trackName)
    }

    private fun JSONObject.putCardReaderInfo(info: CardReaderInfo) {
        // The reader type string depends on both the model and its capabilities, so one model can
        // report different identifiers.
        put(KEY_READER_IDENTIFIER, info.model.identifier(info.capabilities))
        put(KEY_READER_SOFTWARE_VERSION, info.software.softwareVersionName)
        put(KEY_READER_SERIAL_NUMBER, info.serial)
    }

    /**
     * Converts milliseconds to seconds with truncation, e.g. 90_500 ms becomes 90 and 999 ms
     * becomes 0.
     */
    private fun Long.formatRetentionPeriod() = TimeUnit.MILLISECONDS.toSeconds(this)

    /**
     * Dispatches on the runtime type. All Event subclasses are final and distinct, so branch order
     * does not change which handler runs.
     */
    override fun report(event: Event) {
        // Used as a statement on a sealed type, so the compiler requires every Event subclass to
        // be covered.
        when (event) {
            is StoreAndForwardStoredTransaction -> onStoredTransaction(event)
            is StoreAndForwardUploadedTransaction -> onUploadedTransaction(event)
            is StoreAndForwardProcessedByBackend -> onProcessedByBackend(event)
            is StoreAndForwardFailedForward -> onFailedForward(event)
            is StoreAndForwardFailedStore -> onFailedStore(event)
            is StoreAndForwardExceededLimit -> onExceededLimit(event)
            is StoreAndForwardDeletedExpiredTransaction -> onDeletedExpiredTransaction(event)
            is StoreAndForwardDeletedTransaction -> onDeletedTransaction(event)
            is StoreAndForwardObservedForwardResult -> onObservedForwardResult()
            is StoreAndForwardSetLimits -> onSetLimits(event)
            is StoreAndForwardCancelledBySDK -> onCancelledBySDK(
                event.transactionInfo,
                event.readerInfo,
                event.reason
            )
        }
    }
}

private const val DOMAIN_PAYMENTS = "Payments"
/**
 * Every payload is tagged with a fixed SDK version string under this key.
 */
private const val KEY_SDK_VERSION = "sdkVersionV2"
/**
 * Shared by putPurchaseInfo and the forward and delete handlers, so the payment identifier always
 * sits under one key.
 */
private const val KEY_PAYMENT_LOCAL_ID = "paymentSessionId"
/**
 * Shared by the decline reason, the store failure reason, the cancel reason and the limit-exceeded
 * reason.
 */
private const val KEY_FAILURE_REASON = "reason"

private const val PAGE_SAF = "StoreAndForward"
private const val KEY_SAF_LOCAL_TRANSACTION_ID = "localTransactionId"
private const val KEY_SAF_TOTAL_OFFLINE_COUNT = "totalCount"
private const val KEY_SAF_TOTAL_OFFLINE_AMOUNT = "totalAmount"
private const val KEY_SAF_FORWARD_ATTEMPTS = "attempts"
private const val KEY_SAF_SDK_APPROVED = "sdkApproved"
private const val KEY_SAF_RETENTION_PERIOD = "retentionPeriod"
/**
 * Same string as KEY_SAF_TOTAL_OFFLINE_AMOUNT; used only in SetLimits payloads, where the offline
 * total is never written.
 */
private const val KEY_SAF_MAX_TOTAL_AMOUNT_LIMIT = "totalAmount"
private const val KEY_SAF_MAX_TX_AMOUNT_LIMIT = "transactionAmount"
private const val KEY_SAF_BE_APPROVED = "isApproved"

private const val SUBDOMAIN_SAF = "StoreAndForward"
private const val ACTION_SAF_STORED_TRANSACTION = "StoredTransaction"
private const val ACTION_SAF_UPLOADED_TRANSACTION = "UploadedTransaction"
private const val ACTION_SAF_PROCESSED_BY_BACKEND = "ProcessedByBackend"
private const val ACTION_SAF_FAILED_FORWARD = "FailedForward"
private const val ACTION_SAF_FAILED_STORE = "FailedStore"
private const val ACTION_SAF_EXCEEDED_LIMIT = "ExceededLimit"
private const val ACTION_SAF_DELETED_EXPIRED_TRANSACTION = "DeletedExpiredTransaction"
private const val ACTION_SAF_CANCELLED_BY_SDK = "CancelledBySDK"
private const val ACTION_SAF_DELETED_TRANSACTION = "DeletedTransaction"

private const val ACTION_SAF_SET_LIMITS = "SetLimits"
private const val ACTION_SAF_OBSERVED_FORWARD_RESULT = "ObservedForwardResult"

/**
 * Public, unlike most constants here, so code outside this file can refer to these exceed-reason
 * values.
 */
const val VALUE_SAF_EXCEED_REASON_TOTAL_COUNT = "TotalCount"
const val VALUE_SAF_EXCEED_REASON_TOTAL_AMOUNT = "TotalAmount"
const val VALUE_SAF_EXCEED_REASON_MAX_AMOUNT = "MaxAmount"
const val KEY_SAF_PROCESSING_MODE = "processingMode"

private const val KEY_READER_SERIAL_NUMBER = "serialNumber"
private const val KEY_READER_SOFTWARE_VERSION = "readerVersion"
private const val KEY_READER_IDENTIFIER = "readerType"
private const val KEY_SAF_SESSION_ID = "sessionId"
private const val KEY_SAF_DURATION = "duration"
private const val KEY_PAYMENT_AMOUNT = "amount"
private const val KEY_PAYMENT_REFERENCE = "reference"
