package com.torlatro.sdk.core.log

import com.torlatro.sdk.core.user.userconfig.ConfigurationHashes
import com.torlatro.sdk.core.user.userconfig.UserConfig

/**
 * Names a user config in logs by its content hashes only, so no personal data reaches the log.
 */
fun UserConfig?.toLog(): String = when (this) {
    null -> "null"
    is ConfigurationHashes -> "UserConfig(userInfoHash=$userInfoHash, transactionConfigHash=$transactionConfigHash)"
    else -> "UserConfig"
}
