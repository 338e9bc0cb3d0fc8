/*
 * Runs QR-code payment activation for an organization and reports progress as a stream of
 * ActivationState values. The constructor reads the user config once: the principal id, whether
 * this payment type's feature string is enabled, and that type's organization settings. The flows
 * only read these fields afterwards. activate() makes one backend activation call and, if it gets
 * an ack, polls the check endpoint, with QrcService callbacks turned into suspending calls.
 * checkActivation() answers from the config and storage without network calls, and toggleEnabled()
 * writes the enabled flag to storage.
 */
package com.torlatro.sdk.feature.qrc.activation

import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.get
import com.zalsavel.android.core.data.result.onErrorResume
import com.torlatro.sdk.commons.UUIDFactory
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.core.user.OrganizationSettings
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.core.user.userconfig.features
import com.torlatro.sdk.core.user.userconfig.orgSettings
import com.torlatro.sdk.core.user.userconfig.principalId
import com.torlatro.sdk.feature.qrc.model.QrcCoordinates
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.network.QrcActivateOrganizationResult
import com.torlatro.sdk.feature.qrc.network.QrcCheckActivationResult
import com.torlatro.sdk.feature.qrc.network.QrcService
import com.torlatro.sdk.feature.qrc.network.create
import com.torlatro.sdk.feature.qrc.storage.ActivationStorage
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import okhttp3.OkHttpClient

class QrcActivationModule(private val qrcPaymentType: QrcPaymentType, private val userConfig: UserConfig?, internal val storage: ActivationStorage, okHttpClient: OkHttpClient, private val locationInfo: LocationInfo) : Loggable {

    /**
     * One id is created per module instance and used for both the activation call and every
     * polling check, so all requests from this instance share it.
     */
    private val sessionId = UUIDFactory.createUUID1()
    /**
     * A new service and client are built on each call. A non-null pollingTimeout only overrides
     * the read timeout, in seconds: polling passes 90, while activation passes null and keeps the
     * base client's settings.
     */
    private val provideService = { uuid: UUID, pollingTimeout: Long? -> QrcService.create(qrcPaymentType, uuid, okHttpClient.newBuilder().also { builder -> pollingTimeout?.let { builder.readTimeout(it, TimeUnit.SECONDS) } }.build(), Log.get("QrcActivationModule")) }
    /**
     * Null when there is no config; both public flows check for this before doing anything else
     * and emit notAuthenticated().
     */
    private val organizationId = userConfig?.principalId()
    private val featureQrcInStore = when (qrcPaymentType) {
        QrcPaymentType.PayPal -> "PAYPAL_QRC"
        QrcPaymentType.Venmo -> "VENMO_QRC"
        // Constructing the module with Klarna throws IllegalArgumentException here, before any of
        // the fields below are set.
        QrcPaymentType.Klarna -> throw IllegalArgumentException("QrcActivationModule doesn't handle Klarna yet")
    }
    /**
     * The feature counts as on only when the config's feature list contains this type's string; a
     * missing config or list counts as off.
     */
    private val isFeatureEnabled = userConfig?.features()?.contains(featureQrcInStore) ?: false
    private val hasFeatureSettings = hasFeatureSettings(userConfig?.orgSettings())
    private val isFeatureCheckoutEnabled = isFeatureCheckoutEnabled(userConfig?.orgSettings())

    private fun hasFeatureSettings(orgSettings: OrganizationSettings?): Boolean = when (qrcPaymentType) {
        QrcPaymentType.PayPal -> orgSettings?.payPalQrcSettings != null
        QrcPaymentType.Venmo -> orgSettings?.venmoQrcSettings != null
        QrcPaymentType.Klarna -> false
    }

    private fun isFeatureCheckoutEnabled(orgSettings: OrganizationSettings?): Boolean = when (qrcPaymentType) {
        // Comparing with == true makes missing settings and a null flag both count as false.
        QrcPaymentType.PayPal -> orgSettings?.payPalQrcSettings?.isCheckoutEnabled == true
        QrcPaymentType.Venmo -> orgSettings?.venmoQrcSettings?.isCheckoutEnabled == true
        QrcPaymentType.Klarna -> false
    }


    /**
     * toString returns the fixed name; Activated also includes its flag, for example
     * "Activated(true)".
     */
    sealed class ActivationState(private val name: String) {
        override fun toString() = name

        object Unknown : ActivationState("Unknown")
        object FeatureNotEnabled : ActivationState("FeatureNotEnabled")
        object Activating : ActivationState("Activating")
        class ActivationFailed constructor(val reason: QrcActivationFailureReason) : ActivationState("ActivationFailed")
        object NotActivated : ActivationState("NotActivated")
        class Activated constructor(val enabled: Boolean) : ActivationState("Activated($enabled)")
    }


    /**
     * The returned pair carries the backend ack only when the response is Activating. Any other
     * successful response goes through toReason and comes back with a null ack.
     */
    private suspend fun activateOrganization(coordinates: QrcCoordinates): Pair<ActivationState, String?> =
            suspendCancellableCoroutine { continuation ->
                provideService(sessionId, null).activateOrganization(coordinates) { result ->
                    val mapped: Result<Pair<ActivationState, String?>, Throwable> = when (result) {
                        is Success -> Success(
                                when (val value = result.value) {
                                    is QrcActivateOrganizationResult.Activating -> activating() to value.ack
                                    else -> activationFailed(value.toReason()) to null
                                }
                        )
                        is Failure -> result
                    }
                    // Once onErrorResume has put a pair in place of the failure, get() yields that
                    // pair, so the continuation resumes with a state rather than an exception.
                    val pair = mapped.onErrorResume {
                        // Any failure is mapped to NetworkError
                        activationFailed(QrcActivationFailureReason.NetworkError) to null
                    }.get()
                    continuation.resume(pair)
                }
            }

    /**
     * Invalid-input and seller-data errors become TechnicalError, as do unlisted results. Only the
     * feature and backend cases keep a reason of their own.
     */
    private fun QrcActivateOrganizationResult.toReason() = when (this) {
        is QrcActivateOrganizationResult.FeatureNotEnabled -> QrcActivationFailureReason.FeatureNotEnabled
        is QrcActivateOrganizationResult.InvalidInputFormat -> QrcActivationFailureReason.TechnicalError
        is QrcActivateOrganizationResult.SellerDataError -> QrcActivationFailureReason.TechnicalError
        is QrcActivateOrganizationResult.BackendError -> QrcActivationFailureReason.BackendError
        else -> QrcActivationFailureReason.TechnicalError
    }

    /**
     * The auth check comes before the first emit, so an unauthenticated caller never sees
     * activating().
     */
    fun activate(): Flow<ActivationState> = flow {
        if (userConfig == null || organizationId == null) {
            emit(notAuthenticated())
            return@flow
        }
        emit(activating())

        // If there is no last known location, the collector sees activating() followed by
        // LocationFetchFailed, and no network call is made.
        val location = locationInfo.lastKnown?.let { QrcCoordinates(it.latitude, it.longitude) } ?: run {
            emit(activationFailed(QrcActivationFailureReason.LocationFetchFailed))
            return@flow
        }

        val (initial, ack) = activateOrganization(location)
        emit(initial)
        // Polling starts only for an Activating result that came with an ack. In every other case
        // the flow ends after the initial state.
        if (initial is ActivationState.Activating && ack != null) {
            emitAll(onCheckActivation(organizationId, sessionId, ack))
        }
    }

    // Polls up to 20 times while the state stays Activating; gives up with NotActivated
    private fun onCheckActivation(organisationId: String, id: UUID, ack: String): Flow<ActivationState> = flow {
        // If every check returns Retry, the collector gets 20 activating states and then
        // notActivated(). The first non-Activating state ends the loop and is the last value
        // emitted.
        for (attempt in 0 until 20) {
            val state = checkActivation(organisationId, id, ack)
            emit(state)
            if (state !is ActivationState.Activating) {
                return@flow
            }
        }
        emit(notActivated())
    }

    /**
     * initial() is emitted even before the auth check, so every collector receives at least two
     * values.
     */
    fun checkActivation(): Flow<ActivationState> = flow {
        emit(initial())
        if (userConfig == null || organizationId == null) {
            emit(notAuthenticated())
            return@flow
        }

        // Branch order matters. With the feature enabled and checkout enabled, the storage flag is
        // read. With settings present but checkout off, the result is notActivated(). With the
        // feature listed but no settings, the result is notAuthenticated().
        val state = when {
            !isFeatureEnabled -> notEnabled()
            isFeatureCheckoutEnabled -> activated(storage.isEnabled(organizationId))
            hasFeatureSettings -> notActivated()
            else -> notAuthenticated()
        }

        emit(state)
    }

    /**
     * organisationId is used only to read the storage flag on Activated. Retry maps to
     * activating(), which keeps the polling loop going.
     */
    private suspend fun checkActivation(organisationId: String, id: UUID, ack: String): ActivationState =
            suspendCancellableCoroutine { continuation ->
                provideService(id, 90).checkActivation(ack) { result ->
                    val mapped: Result<ActivationState, Throwable> = when (result) {
                        is Success -> Success(
                                when (val value = result.value) {
                                    is QrcCheckActivationResult.Activated -> activated(storage.isEnabled(organisationId))
                                    is QrcCheckActivationResult.Retry -> activating()
                                    else -> activationFailed(value.toReason())
                                }
                        )
                        is Failure -> result
                    }
                    // Here transport failures become TechnicalError, whereas the activation call
                    // maps them to NetworkError.
                    continuation.resume(mapped.onErrorResume {
                        activationFailed(QrcActivationFailureReason.TechnicalError)
                    }.get())
                }
            }

    /**
     * NotFound and SellerDataError are treated like any unlisted result.
     */
    private fun QrcCheckActivationResult.toReason() = when (this) {
        is QrcCheckActivationResult.FeatureNotEnabled -> QrcActivationFailureReason.FeatureNotEnabled
        is QrcCheckActivationResult.NotFound -> QrcActivationFailureReason.TechnicalError
        is QrcCheckActivationResult.SellerDataError -> QrcActivationFailureReason.TechnicalError
        is QrcCheckActivationResult.BackendError -> QrcActivationFailureReason.BackendError
        else -> QrcActivationFailureReason.TechnicalError
    }

    /**
     * The value passed to activated() comes from storage.setEnabled. Without an organization id
     * nothing is written and notAuthenticated() is returned.
     */
    fun toggleEnabled(enabled: Boolean): ActivationState =
            organizationId?.let {
                activated(storage.setEnabled(it, enabled))
            } ?: notAuthenticated()
}
