package com.torlatro.sdk.core.network

/**
 * Whether the device can reach the internet now.
 */
sealed class Connection {
    object Disconnected : Connection()

    /**
     * [metered] networks (mobile data) may cost the merchant money.
     */
    data class Connected(val metered: Boolean) : Connection()
}
