package com.torlatro.sdk.features

import android.os.Parcelable

/**
 * Something a feature does for the host app, on its screen or headless. It travels in the intent
 * of the SDK's host screen, so it is [Parcelable].
 */
interface Action : Parcelable {

    /**
     * Checks the action's own fields before it is started.
     */
    fun validate(): Result<Unit> = Result.success(Unit)
}

/**
 * An action that takes a payment.
 */
interface Payment : Action

/**
 * An action that refunds a payment.
 */
interface Refund : Action
