package com.torlatro.sdk.feature.qrc.network

import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.qrc.model.QrcCoordinates
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.zalsavel.android.core.data.result.Result
import java.util.UUID
import okhttp3.OkHttpClient

/**
 * The backend's QR-code service for one wallet: activating the merchant's organization and
 * polling that activation. Callbacks run on the network thread.
 */
interface QrcService {

    fun activateOrganization(coordinates: QrcCoordinates, callback: (Result<QrcActivateOrganizationResult, Throwable>) -> Unit)

    fun checkActivation(ack: String, callback: (Result<QrcCheckActivationResult, Throwable>) -> Unit)

    companion object
}

/**
 * Reaches QRC_SERVICE through the SDK's network module (its address and the merchant's sign-in),
 * with the read timeout of [client]; [sessionId] names the session on every call.
 */
fun QrcService.Companion.create(type: QrcPaymentType, sessionId: UUID, client: OkHttpClient, log: Log): QrcService =
    QrcServiceImpl(
        type,
        TorlatroGlobalContext[KeyTag(NetworkModule::class.java)].createNetworkClient(
            Service.Qrc, Scope.Payment, requestId = sessionId.toString(), readTimeout = client.readTimeoutMillis / 1000L
        ),
        log
    )
