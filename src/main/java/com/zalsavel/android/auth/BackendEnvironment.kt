package com.zalsavel.android.auth

import com.zalsavel.android.auth.model.ServiceUrls

/**
 * The backend an app talks to: its client id, the service lookup address and, by service name,
 * the addresses used when the lookup cannot be made.
 */
interface BackendEnvironment {
    val clientId: String
    val serviceLookupUrl: String
    val fallbackUrls: Map<String, ServiceUrls>
}
