package com.torlatro.sdk.feature.qrc.ui.activation

import com.torlatro.sdk.ui.TorlatroFragment

/**
 * A wallet's activation screen, shown by [QrcActivationFragment] once the flow starts.
 */
internal abstract class ActivationFragment : TorlatroFragment()
