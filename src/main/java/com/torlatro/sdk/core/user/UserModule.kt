package com.torlatro.sdk.core.user

import com.torlatro.sdk.core.Module
import com.torlatro.sdk.core.auth.Merchant
import com.torlatro.sdk.core.user.userconfig.UserConfig
import kotlinx.coroutines.flow.Flow

/**
 * The signed-in merchant and its user config, for features. Every value is null while nobody is
 * signed in.
 */
interface UserModule : Module, MerchantProvider {
    val userConfig: UserConfig?

    /**
     * Emits each change of merchant once.
     */
    val merchant: Flow<Merchant>
    val organizationUUID: String?
    val userID: String?
    val countryId: CountryCode?
    val currency: CurrencyCode?

    companion object {
        val TYPE: Class<UserModule> = UserModule::class.java
    }
}
