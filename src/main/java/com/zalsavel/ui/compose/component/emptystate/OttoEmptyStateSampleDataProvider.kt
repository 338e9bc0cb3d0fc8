/*
 * Supplies preview parameters for the empty state, so a preview that uses this provider renders
 * once per value. The four states step down from full content (static image, title, sub title,
 * button) through an animated image to titles only and a title alone, so each optional layer is
 * seen both present and absent.
 */
package com.zalsavel.ui.compose.component.emptystate

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import com.torlatro.internallibgenerator.R

/**
 * The four compositions of OttoEmptyState: static image, animated image, only titles, minimum.
 */
class OttoEmptyStateSampleDataProvider : PreviewParameterProvider<OttoEmptyStateViewState> {
    /**
     * Only the first entry sets button text and a painter resource; only the second uses an
     * animated drawable instead.
     */
    override val values = sequenceOf(
        OttoEmptyStateViewState(
            imagePainterRes = R.drawable.otto_illustration_placeholder,
            imageSize = OttoEmptyStateImageSizes.MEDIUM,
            imageContentDescription = "Illustration",
            titleText = "Nothing here yet",
            subTitleText = "Items you add will show up here.",
            ctaText = "Add item",
            ctaContentDescription = "Add item",
        ),
        OttoEmptyStateViewState(
            animatedVectorDrawableRes = R.drawable.anim_spinner,
            imageSize = OttoEmptyStateImageSizes.SMALL,
            titleText = "Loading your items",
            subTitleText = "This takes a moment.",
        ),
        OttoEmptyStateViewState(titleText = "Nothing here yet", subTitleText = "Items you add will show up here."),
        OttoEmptyStateViewState(titleText = "Nothing here yet"),
    )
}
