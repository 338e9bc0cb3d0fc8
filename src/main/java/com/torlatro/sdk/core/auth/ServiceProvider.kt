package com.torlatro.sdk.core.auth

import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.core.auth.merchant.account.ServiceUrlRepository

/**
 * Gives features the access token of the signed-in merchant and the address of each backend
 * service for it.
 */
interface ServiceProvider {

    /**
     * Null when nobody is signed in or no token can be had.
     */
    suspend fun accessToken(): String?

    suspend fun url(service: Service): String

    /**
     * Marks [url] as failing, so that the next lookup of its service picks another address.
     */
    suspend fun reportUnhealthyUrl(url: String)

    companion object {
        fun create(
            serviceUrlRepository: ServiceUrlRepository,
            accessTokenProvider: suspend () -> String?,
        ): ServiceProvider = object : ServiceProvider {
            override suspend fun accessToken(): String? = accessTokenProvider()

            override suspend fun url(service: Service): String =
                serviceUrlRepository.fetchUrl(accessToken(), service.key)

            override suspend fun reportUnhealthyUrl(url: String) =
                serviceUrlRepository.reportUnhealthyUrl(url)
        }
    }
}
