/*
 * One pager page: a string resource id for its text and an illustration.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import androidx.annotation.StringRes
import com.zalsavel.ui.components.illustration.OttoIllustrationImages

internal class ActivationPagerItem(
    @StringRes val text: Int,
    val image: OttoIllustrationImages
)
