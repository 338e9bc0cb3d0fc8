/*
 * Looks up service URLs from the environment's lookup endpoint and picks the first one not marked
 * unhealthy. It falls back to the environment's configured URL when the lookup fails or lacks the
 * service. One mutex guards both lookups and unhealthy reports, so a report never lands in the
 * middle of a scan of the set. Unhealthy URLs are stored as parsed parts, so lookups and reports
 * compare URLs through the same parser.
 */
package com.torlatro.sdk.core.auth.merchant.account

import com.zalsavel.android.auth.BackendEnvironment
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.debug
import com.torlatro.sdk.core.log.warn
import com.torlatro.sdk.io.network.http.RequestResult
import com.torlatro.sdk.io.network.http.account.AccountHttpWrapper
import com.torlatro.sdk.io.network.http.account.UrlParts
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ServiceUrlRepositoryImpl(
    private val environment: BackendEnvironment,
    private val httpWrapper: AccountHttpWrapper,
    private val uat: Boolean
) : ServiceUrlRepository, Loggable {

    override val logTag = "ServiceUrlRepository"

    private val mutex = Mutex()
    /**
     * Grows with each report and only shrinks when every URL of one service is marked, inside
     * firstHealthyService.
     */
    private val unhealthyUrls = mutableSetOf<UrlParts>()

    override suspend fun fetchUrl(token: String?, service: String): String {
        mutex.withLock {
            // Both the lookup result and the fallback map are read with the upper-cased name, e.g.
            // "pay" reads "PAY".
            val serviceName = service.uppercase()
            debug("Fetching service url for $service with token: ${token != null}")

            return when (val result = httpWrapper.fetchServiceUrls(token, environment.serviceLookupUrl, uat)) {
                is RequestResult.Success -> {
                    val serviceUrls = result.value[serviceName]
                    if (serviceUrls.isNullOrEmpty()) {
                        warn("Remote does not have service $service. Returning fallback")
                        fallbackUrl(serviceName)
                    } else {
                        firstHealthyService(serviceUrls)
                    }
                }

                else -> {
                    warn("Cannot fetch service urls $result. Returning fallback url")
                    fallbackUrl(serviceName)
                }
            }
        }
    }

    override suspend fun reportUnhealthyUrl(url: String) {
        mutex.withLock {
            unhealthyUrls.add(httpWrapper.parseUrl(url))
        }
    }

    /**
     * getValue throws NoSuchElementException when the environment has no fallback for the name.
     */
    private fun fallbackUrl(serviceName: String): String =
        environment.fallbackUrls.getValue(serviceName).current.url

    // When every url is marked unhealthy, the marks are cleared and the list is tried again from the start.
    private fun firstHealthyService(serviceUrls: List<String>): String {
        while (true) {
            val parsedUnhealthy = mutableSetOf<UrlParts>()
            for (serviceUrl in serviceUrls) {
                val url = httpWrapper.parseUrl(serviceUrl)
                debug("Service url $serviceUrl parsed as $url")
                if (!unhealthyUrls.contains(url)) {
                    debug("Found healthy service $serviceUrl")
                    return serviceUrl
                }
                debug("Service url is $serviceUrl is unhealthy. Trying next one..")
                parsedUnhealthy.add(url)
            }
            warn(
                "All urls are invalidated: $serviceUrls. Returning to first in " +
                    "the list to try again"
            )
            // Only this service's marks are removed, so other services keep theirs; the list is
            // non-empty here, so the next pass returns its first URL.
            unhealthyUrls.removeAll(parsedUnhealthy)
        }
    }
}
