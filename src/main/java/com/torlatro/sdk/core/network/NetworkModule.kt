package com.torlatro.sdk.core.network

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.core.Module
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient

/**
 * The versions of the backend APIs this SDK speaks, sent with every payment request.
 */
val API_VERSION_HEADERS: List<Pair<String, String>> = listOf(
    "X-Api-Version" to "2",
    "X-Sdk-Platform" to "android",
)

/**
 * The SDK's HTTP stack, signed in as the merchant, and the device's connectivity.
 */
interface NetworkModule : Module {

    val client: OkHttpClient

    val connection: Connection

    /**
     * Emits the connectivity each time it changes; it is followed while the module runs.
     */
    val connected: StateFlow<Connection>

    /**
     * A client for the paths of [service], sending [headers] with every request. The timeouts are
     * in seconds; null keeps the SDK's own. [requestId] names the client's session.
     */
    fun createNetworkClient(
        service: Service,
        scope: Scope,
        headers: List<Pair<String, String>> = emptyList(),
        requestId: String? = null,
        connectTimeout: Long? = null,
        readTimeout: Long? = null,
        writeTimeout: Long? = null,
        callTimeout: Long? = null,
    ): NetworkClient

    companion object {
        val TYPE: Class<NetworkModule> = NetworkModule::class.java
    }
}
