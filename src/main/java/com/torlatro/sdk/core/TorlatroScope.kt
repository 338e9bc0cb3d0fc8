package com.torlatro.sdk.core

import com.torlatro.sdk.commons.util.Log
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Coroutine scopes of the SDK. A failing coroutine is logged and does not cancel its siblings.
 */
object TorlatroScope {

    val sdk: CoroutineScope = scope("sdk")

    fun scope(name: String, dispatcher: CoroutineDispatcher = Dispatchers.Default): CoroutineScope =
        CoroutineScope(
            SupervisorJob() + dispatcher + CoroutineName(name) +
                CoroutineExceptionHandler { _, t -> Log[name].e("Uncaught coroutine failure", t) }
        )
}
