package com.torlatro.sdk.core.user.userconfig

import com.torlatro.sdk.core.user.Offline
import com.torlatro.sdk.core.user.ReaderConfig
import com.torlatro.sdk.core.user.ReaderProvisioning

/**
 * Card reader settings that come with the user config instead of a separate request.
 */
interface ReadersConfigurations {
    val readerProvisioning: ReaderProvisioning?
    val networkTimeoutSeconds: Long?
    val enabled: Boolean
    val offline: Offline?
    val accountTypeSelectionEnabled: Boolean
    val readerSettings: Map<String, ReaderConfig?>
}
