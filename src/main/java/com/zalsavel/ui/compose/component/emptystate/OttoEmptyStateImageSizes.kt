package com.zalsavel.ui.compose.component.emptystate

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Image sizes of the empty state; DEFAULT keeps the image's own size.
 */
enum class OttoEmptyStateImageSizes(val size: Dp) {
    SMALL(64.dp),
    MEDIUM(96.dp),
    LARGE(128.dp),
    DEFAULT(Dp.Unspecified),
}
