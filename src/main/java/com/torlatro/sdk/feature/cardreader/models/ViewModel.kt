/*
 * Pairs an observable state of one type with intents of another.
 */
package com.torlatro.sdk.feature.cardreader.models

import com.torlatro.sdk.commons.state.State

interface ViewModel<STATE, INTENT> {
    val state: State<STATE>
    fun intent(intent: INTENT)
}
