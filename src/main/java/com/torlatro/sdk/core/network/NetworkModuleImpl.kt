/*
 * Keeps the device's connectivity in a state flow and builds network clients that send through a
 * copy of the shared OkHttp client. The flow is seeded from a capabilities snapshot when the
 * module is built. start registers a default-network callback whose every event takes a new
 * snapshot, and stop unregisters it. createNetworkClient applies any given timeouts to a derived
 * OkHttp client and makes it the last interceptor of the client's HTTP chain. Base URLs are
 * resolved by ServiceAddress, which asks the service provider on every call and reports an address
 * as unhealthy when it is invalidated.
 */
package com.torlatro.sdk.core.network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.NetworkClientImpl
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.network.ServiceUrl
import com.torlatro.sdk.core.auth.ServiceProvider
import com.zalsavel.android.net.Headers
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.Interceptor
import com.zalsavel.android.net.Response
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Network clients send their requests through [client], so they carry the merchant's token and
 * the SDK's headers; each service's address comes from [serviceProvider].
 */
internal class NetworkModuleImpl(
    override val client: OkHttpClient,
    private val connectivityManager: ConnectivityManager?,
    private val serviceProvider: ServiceProvider,
) : NetworkModule {

    /**
     * Seeded synchronously, so connection has a value before start; with no ConnectivityManager it
     * stays Disconnected.
     */
    private val _connected = MutableStateFlow(current())
    override val connected: StateFlow<Connection> = _connected

    override val connection: Connection get() = _connected.value

    /**
     * Each event ignores its arguments and re-reads the active network; StateFlow skips a value
     * equal to the current one, so repeated events with unchanged capabilities emit nothing.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = refresh()
        override fun onLost(network: Network) = refresh()
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = refresh()
    }

    override fun start() {
        // The refresh after registering picks up a change made between construction and start.
        connectivityManager?.registerDefaultNetworkCallback(callback)
        refresh()
    }

    override fun stop() {
        // runCatching absorbs the exception Android throws when the callback is not registered, as
        // after stop without start.
        runCatching { connectivityManager?.unregisterNetworkCallback(callback) }
    }

    private fun refresh() {
        _connected.value = current()
    }

    private fun current(): Connection {
        // No active network or no capabilities for it yields null, which counts as Disconnected.
        val capabilities = connectivityManager?.run { getNetworkCapabilities(activeNetwork) }
        if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return Connection.Disconnected
        }
        // A network with NOT_METERED gives Connected(false); one without it gives Connected(true).
        return Connection.Connected(!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
    }

    override fun createNetworkClient(
        service: Service,
        scope: Scope,
        headers: List<Pair<String, String>>,
        requestId: String?,
        connectTimeout: Long?,
        readTimeout: Long?,
        writeTimeout: Long?,
        callTimeout: Long?,
    ): NetworkClient {
        // Only non-null values override the base client; for example readTimeout = 30 sets 30
        // seconds and null keeps the base client's read timeout.
        val okHttpClient = client.newBuilder().apply {
            connectTimeout?.let { connectTimeout(it, TimeUnit.SECONDS) }
            readTimeout?.let { readTimeout(it, TimeUnit.SECONDS) }
            writeTimeout?.let { writeTimeout(it, TimeUnit.SECONDS) }
            callTimeout?.let { callTimeout(it, TimeUnit.SECONDS) }
        }.build()
        val httpClient = HttpClient.builder().apply { interceptors.add(OkHttpCall(okHttpClient, headers)) }.build()
        // Without a requestId, each client gets a random UUID.
        return NetworkClientImpl(ServiceAddress(service), httpClient, okHttpClient.cookieJar, requestId ?: UUID.randomUUID().toString())
    }

    /**
     * The current address of [service]; invalidating it makes the next lookup pick another one.
     */
    private inner class ServiceAddress(private val service: Service) : ServiceUrl {
        /**
         * runBlocking holds the calling thread until the provider answers, and each call asks
         * again, so the address can differ between calls.
         */
        override fun baseUrl(): String = runBlocking { serviceProvider.url(service) }

        /**
         * Trimming both sides joins with exactly one slash, whether or not the base ends with '/'
         * or the path starts with one.
         */
        override fun url(path: String): String = baseUrl().trimEnd('/') + "/" + path.trimStart('/')

        /**
         * Reports whatever baseUrl returns at this moment as unhealthy.
         */
        override fun invalidate() = runBlocking { serviceProvider.reportUnhealthyUrl(baseUrl()) }
    }

    /**
     * Ends the network client's chain by sending its request through OkHttp.
     */
    private class OkHttpCall(private val client: OkHttpClient, private val headers: List<Pair<String, String>>) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response<String> {
            val request = chain.request
            // The body stream is read fully into memory and rebuilt for OkHttp with the same
            // content type.
            val body = request.body?.let { it.inputStream.use { s -> s.readBytes() }.toRequestBody(it.contentType.toString().toMediaType()) }
            val builder = Request.Builder().url(request.url.url).method(request.method.value, body)
            headers.forEach { (name, value) -> builder.header(name, value) }
            // removeHeader clears a name before its values are added, so the request's own headers
            // replace a same-named default from headers.
            request.headers.forEach { (name, values) -> builder.removeHeader(name); values.forEach { builder.addHeader(name, it) } }
            client.newCall(builder.build()).execute().use { response ->
                val text = response.body?.string()
                val responseHeaders = Headers().apply { putAll(response.headers.toMultimap()) }
                // A 2xx status passes the body text as the second argument, any other status as
                // the third, so the chain sees a failed status without an exception.
                return if (response.isSuccessful) {
                    Response(response.code, text, null, responseHeaders, request, null)
                } else {
                    Response(response.code, null, text, responseHeaders, request, null)
                }
            }
        }
    }
}
