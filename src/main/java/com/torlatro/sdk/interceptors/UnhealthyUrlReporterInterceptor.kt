package com.torlatro.sdk.interceptors

import com.torlatro.sdk.core.auth.merchant.account.ServiceUrlRepository
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Reports a service address that cannot be reached or answers with a server error, so that the
 * next lookup of its service picks another address.
 */
class UnhealthyUrlReporterInterceptor(private val serviceUrlRepository: ServiceUrlRepository) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val url = chain.request().url.toString()
        val response = try {
            chain.proceed(chain.request())
        } catch (e: IOException) {
            runBlocking { serviceUrlRepository.reportUnhealthyUrl(url) }
            throw e
        }
        if (response.code in 500..599) runBlocking { serviceUrlRepository.reportUnhealthyUrl(url) }
        return response
    }
}
