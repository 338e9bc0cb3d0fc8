/*
 * Gives each activation state a name that tells when it is used, so callers build states by
 * meaning. initial and notAuthenticated both yield Unknown, so the two cannot be told apart once
 * built.
 */
package com.torlatro.sdk.feature.qrc.activation

import com.torlatro.sdk.feature.qrc.activation.QrcActivationModule.ActivationState

internal fun initial(): ActivationState = ActivationState.Unknown

/**
 * No signed-in merchant (or no settings for the payment type): the state stays unknown.
 */
internal fun notAuthenticated(): ActivationState = ActivationState.Unknown

internal fun notEnabled(): ActivationState = ActivationState.FeatureNotEnabled

internal fun activating(): ActivationState = ActivationState.Activating

internal fun activationFailed(reason: QrcActivationFailureReason): ActivationState = ActivationState.ActivationFailed(reason)

internal fun notActivated(): ActivationState = ActivationState.NotActivated

internal fun activated(enabled: Boolean): ActivationState = ActivationState.Activated(enabled)
