/*
 * Production BackendEnvironment with a caller-supplied clientId, a fixed service lookup URL and
 * fallback URLs built once per instance.
 */
package com.zalsavel.android.auth

import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.auth.model.prodFallbackUrls

class Production(override val clientId: String) : BackendEnvironment {

    override val serviceLookupUrl: String = "https://service-lookup.payments.example/"

    override val fallbackUrls: Map<String, ServiceUrls> = prodFallbackUrls()

}
