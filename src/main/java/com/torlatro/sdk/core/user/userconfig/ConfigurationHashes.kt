/*
 * Declares two nullable hash strings a config may optionally carry.
 */
package com.torlatro.sdk.core.user.userconfig

@Deprecated("Replaced by ETag")
interface ConfigurationHashes {
    val transactionConfigHash: String?
    val userInfoHash: String?
}
