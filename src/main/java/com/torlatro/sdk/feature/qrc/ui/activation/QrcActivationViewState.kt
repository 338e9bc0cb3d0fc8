package com.torlatro.sdk.feature.qrc.ui.activation

/**
 * What the activation screen shows.
 */
internal sealed class QrcActivationViewState {
    /** The flow cannot run (no merchant, feature off): the SDK screen closes. */
    object Invalid : QrcActivationViewState()

    /** The activation pages are shown. */
    object Starting : QrcActivationViewState()
}
