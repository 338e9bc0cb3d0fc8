/*
 * Contract for starting a logout without blocking and being told when it ends.
 */
package com.torlatro.sdk.core.auth

interface UserLogoutManager {
    fun logoutAsync(callback: () -> Unit)
}
