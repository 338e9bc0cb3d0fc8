/*
 * Models each step of a reader pairing as a sealed hierarchy, so a when over PairingState can
 * cover every case without an else branch.
 */
package com.torlatro.sdk.headless.readers

sealed class PairingState {
    object Initial : PairingState()

    object Connecting : PairingState()

    data class ConfirmCode(val code: Int) : PairingState()

    object Finalizing : PairingState()

    object Success : PairingState()

    object Cancelled : PairingState()

    data class Failed(val error: String, val cause: Throwable? = null) : PairingState()
}
