package com.zalsavel.android.auth.repository

import android.net.Uri
import com.zalsavel.android.auth.BackendEnvironment
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.auth.storage.TokenStorage
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.HttpUrl
import com.zalsavel.android.net.request
import kotlinx.serialization.json.Json

/**
 * The addresses of the backend's services: looked up at the environment's service lookup once a
 * user is signed in (the answer is kept until [clear]), else the environment's fallback ones.
 */
class BaseUriRepository(
    private val environment: BackendEnvironment,
    private val httpClient: HttpClient,
    private val tokenStorage: TokenStorage
) {

    @Volatile
    private var lookedUp: Map<String, ServiceUrls>? = null

    fun getServiceUrls(service: String): Result<ServiceUrls, Throwable> =
        ((lookedUp ?: lookUp())?.get(service) ?: environment.fallbackUrls[service])
            ?.let { Success(it) }
            ?: Failure(NoSuchElementException("No address for service $service"))

    fun getBaseUri(service: String): Result<Uri, Throwable> = when (val urls = getServiceUrls(service)) {
        is Success -> Success(Uri.parse(urls.value.current.url))
        is Failure -> urls
    }

    fun clear() {
        lookedUp = null
    }

    private fun lookUp(): Map<String, ServiceUrls>? {
        val token = tokenStorage.load()?.accessToken ?: return null
        return runCatching {
            val response = httpClient.executeRequest(request {
                setUrl(HttpUrl.parse(environment.serviceLookupUrl.trimEnd('/') + "/serviceurls"))
                header("Authorization", "Bearer $token")
            })
            Json.decodeFromString<Map<String, List<String>>>(response.body!!)
                .mapValues { (_, urls) -> ServiceUrls.create(urls.map(HttpUrl::parse)) }
        }.getOrNull()?.also { lookedUp = it }
    }
}
