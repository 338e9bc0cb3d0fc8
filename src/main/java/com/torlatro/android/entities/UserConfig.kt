package com.torlatro.android.entities

/**
 * The user config the sign-in service returns for a merchant: profile and settings, and the
 * transaction limits, each with the hash the service computed for it.
 */
interface UserConfig {
    val userInfo: UserInfo
    val userInfoHash: String?
    val transactionConfig: TransactionConfig
    val transactionConfigHash: String?

    companion object : (UserInfo, String?, TransactionConfig, String?) -> UserConfig {
        override fun invoke(
            userInfo: UserInfo,
            userInfoHash: String?,
            transactionConfig: TransactionConfig,
            transactionConfigHash: String?
        ): UserConfig = UserConfigImpl(userInfo, userInfoHash, transactionConfig, transactionConfigHash)
    }
}

internal data class UserConfigImpl(
    override val userInfo: UserInfo,
    override val userInfoHash: String?,
    override val transactionConfig: TransactionConfig,
    override val transactionConfigHash: String?
) : UserConfig
