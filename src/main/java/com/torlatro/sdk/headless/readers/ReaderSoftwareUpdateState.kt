/*
 * Models a paired reader's update as one of five states. Progress, rebooting and each failure
 * carry whether the update is required; UpToDate and Unknown do not.
 */
package com.torlatro.sdk.headless.readers

/**
 * Software update of a paired reader. [isRequired] updates must finish before it takes payments.
 */
sealed class ReaderSoftwareUpdateState {

    object UpToDate : ReaderSoftwareUpdateState()

    data class InProgress(val progress: Int, val isRequired: Boolean) : ReaderSoftwareUpdateState()

    data class Rebooting(val isRequired: Boolean) : ReaderSoftwareUpdateState()

    object Unknown : ReaderSoftwareUpdateState()

    /**
     * Lets callers read isRequired from any failure without telling the three kinds apart.
     */
    sealed class Failed : ReaderSoftwareUpdateState() {
        abstract val isRequired: Boolean

        data class NetworkError(override val isRequired: Boolean) : Failed()

        data class AuthRequired(override val isRequired: Boolean) : Failed()

        data class ServerError(
            val errorCode: String?,
            val traceId: String? = null,
            override val isRequired: Boolean,
        ) : Failed()
    }
}
