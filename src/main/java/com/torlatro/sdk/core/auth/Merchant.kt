package com.torlatro.sdk.core.auth

/**
 * Represents the current merchant state.
 */
sealed class Merchant {
    /**
     * A state representing the sdk is initializing the identity data, such as reading from the persistent storage.
     */
    object Initializing : Merchant()

    /**
     * A state representing a user is not logged in.
     */
    object LoggedOut : Merchant()

    /**
     * A state representing a user is logged in.
     * @property userId - the current user id.
     * @property organizationId - the current organization id.
     */
    data class LoggedIn(val userId: String?, val organizationId: String?) : Merchant()
}
