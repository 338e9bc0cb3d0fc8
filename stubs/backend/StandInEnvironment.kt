/*
 * The setting that points the SDK at the stand-in backend instead of its production default: a
 * BackendEnvironment (for config.backendEnvironment, or TorlatroAuth's configuration) whose service
 * lookup and every fallback service address are the stand-in, which also answers the lookup with
 * every one of those services.
 */
package stubs.backend

import com.torlatro.sdk.core.auth.prodFallbackUrls
import com.torlatro.sdk.core.auth.prodUatFallbackUrls
import com.torlatro.sdk.core.auth.sandboxFallbackUrls
import com.torlatro.sdk.core.auth.sandboxUatFallbackUrls
import com.torlatro.sdk.core.auth.testFallbackUrls
import com.torlatro.sdk.core.auth.testUatFallbackUrls
import com.zalsavel.android.auth.BackendEnvironment
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.net.HttpUrl
import com.zalsavel.android.auth.model.testFallbackUrls as authTestFallbackUrls

fun StandInBackend.environment(clientId: String): BackendEnvironment {
    services += listOf(
        prodFallbackUrls(), prodUatFallbackUrls(), sandboxFallbackUrls(), sandboxUatFallbackUrls(),
        testFallbackUrls(), testUatFallbackUrls(), authTestFallbackUrls()
    ).flatMap { it.keys }
    return object : BackendEnvironment {
        override val clientId = clientId
        override val serviceLookupUrl = url
        override val fallbackUrls = services.associateWith { ServiceUrls.create(listOf(HttpUrl.parse(url))) }
    }
}
