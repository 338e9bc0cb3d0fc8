/*
 * Exposes the current merchant; currentLoggedInMerchant returns null unless it is
 * Merchant.LoggedIn.
 */
package com.torlatro.sdk.core.user

import com.torlatro.sdk.core.auth.Merchant

interface MerchantProvider {
    val currentMerchant: Merchant
    val currentLoggedInMerchant get() = currentMerchant as? Merchant.LoggedIn
}
