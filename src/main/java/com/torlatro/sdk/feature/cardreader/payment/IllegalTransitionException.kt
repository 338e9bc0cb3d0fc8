/*
 * Thrown when a transaction gets an action its current state does not allow; as an AssertionError
 * it passes through catch blocks for Exception.
 */
package com.torlatro.sdk.feature.cardreader.payment

internal class IllegalTransitionException(state: Transaction.State, action: Transaction.Action) :
    AssertionError("Invalid action $action in state $state")
