/*
 * Tracks the current user configuration by observing the user config state in MerchantConfig, and
 * exposes it as properties and a merchant flow. start() registers an observer, and stop() removes
 * it. Each update stores the config and emits LoggedIn or LoggedOut into a state flow that starts
 * as Initializing. The getters read the stored config, so they return null before the first update
 * and after a null update.
 */
package com.torlatro.sdk.core.user

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.util.ExternalConfig
import com.torlatro.sdk.core.auth.Merchant
import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.log.debug
import com.torlatro.sdk.core.log.log
import com.torlatro.sdk.core.log.loggable
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.toLog
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.core.user.userconfig.principalId
import com.torlatro.sdk.core.user.userconfig.countryId

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged

internal class UserModuleImpl(
    private val merchantConfig: MerchantConfig,
    private val externalConfig: ExternalConfig?,
) : UserModule,
    Loggable by loggable(TAG) {

    /**
     * Volatile so that getters on other threads see the config written by onNext.
     */
    @Volatile
    private var currentConfig: UserConfig? = null
    private val merchantFlow = MutableStateFlow<Merchant>(Merchant.Initializing)
    /**
     * New collectors get the current merchant first, then only changed values.
     */
    private val distinctMerchant = merchantFlow.asSharedFlow().distinctUntilChanged()

    private val observer = object : StateObserver<UserConfig?> {
        override fun onNext(state: UserConfig?) {
            log("Storing new user config -> ${state.toLog()}")
            val merchant = if (state != null) {
                Merchant.LoggedIn(state.userUUID, state.principalId())
            } else {
                Merchant.LoggedOut
            }
            // The config is stored before the emit, so a collector that reacts to LoggedIn already
            // reads the matching userConfig.
            currentConfig = state
            // tryEmit on a MutableStateFlow never suspends, so this is safe to call from a plain
            // callback.
            merchantFlow.tryEmit(merchant)
        }
    }

    override val userConfig: UserConfig?
        get() {
            return currentConfig
        }

    override val merchant: Flow<Merchant>
        get() {
            return distinctMerchant
        }

    override val currentMerchant: Merchant
        get() {
            return merchantFlow.value
        }

    override val organizationUUID: String?
        get() {
            return currentConfig?.principalId()
        }

    override val userID: String?
        get() {
            return currentConfig?.userUUID
        }

    override val countryId: CountryCode?
        get() {
            // With the external flag set, any stored config reports US whatever its own country.
            // With no config it still reports null. A missing flag counts as false.
            if (externalConfig?.getBoolean(SIMULATE_UI_FOR_US_USER, false) == true) {
                return if (currentConfig != null) CountryCode.US else null
            } else {
                return currentConfig?.countryId()
            }
        }

    override val currency: CurrencyCode?
        get() {
            return currentConfig?.currency
        }

    override fun start() {
        debug("Start observing")
        // Until the first onNext arrives, currentMerchant stays Initializing and all user
        // properties stay null.
        merchantConfig.userConfigState.addObserver(observer)
    }

    override fun stop() {
        debug("Stop observing")
        merchantConfig.userConfigState.removeObserver(observer)
    }

    companion object {
        private const val TAG = "UserModule"
        private const val SIMULATE_UI_FOR_US_USER = "SIMULATE_UI_FOR_US_USER"
    }
}
