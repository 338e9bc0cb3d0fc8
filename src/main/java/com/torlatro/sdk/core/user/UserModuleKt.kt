/*
 * Waits for a logged-in merchant and returns its user id, or null on timeout.
 */
@file:JvmName("UserModuleKt")

package com.torlatro.sdk.core.user

import com.torlatro.sdk.core.auth.Merchant
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first

suspend fun UserModule.awaitUserId(timeMillis: Long = 10000): String? =
    withTimeoutOrNull(timeMillis) {
        // Other Merchant kinds are skipped, and first() stops collecting.
        merchant.filterIsInstance<Merchant.LoggedIn>().first().userId
    }
