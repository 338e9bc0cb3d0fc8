/*
 * Turns a thrown error into a failure Result for a UserConfig result callback, so errors reach the
 * same consumer as successes.
 */
package com.zalsavel.android.auth

import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.asFailure
import com.torlatro.android.entities.UserConfig

internal class SyncUserConfigOnFailure(
        private val onResult: (Result<UserConfig, Throwable>) -> Unit
) : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        onResult(throwable.asFailure())
    }
}
