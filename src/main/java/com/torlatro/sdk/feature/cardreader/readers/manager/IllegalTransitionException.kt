/*
 * AssertionError naming a ReadersManager action rejected in a given state.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

internal class IllegalTransitionException(state: ReadersManager.State, action: ReadersManager.Action) :
    AssertionError("Invalid action $action in state $state")
