package com.torlatro.sdk.feature.qrc.devmode.payment

import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragment

/**
 * The failed screen of a dev-mode QR-code payment; the wallet gives its texts.
 */
internal abstract class DevModeQrcFailedFragment : FailedFragment()
