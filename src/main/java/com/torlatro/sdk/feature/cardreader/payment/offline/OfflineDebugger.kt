/*
 * Provides a debug hook for forcing attestation; the companion's default instance always returns
 * false.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline

interface OfflineDebugger {
    fun forceAttestation(): Boolean

    companion object {
        val offlineDebugger: OfflineDebugger = object : OfflineDebugger {
            override fun forceAttestation() = false
        }
    }
}
