package com.torlatro.sdk.feature.qrc.ui.payment

import androidx.annotation.StringRes

/**
 * The texts a wallet shows on its failed payment screen.
 */
internal class FailedFragmentResources(@StringRes val title: Int, @StringRes val message: Int)
