package com.zalsavel.ui.compose.component.emptystate

import android.annotation.SuppressLint
import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import com.zalsavel.ui.compose.OttoTheme

/**
 * Displays a OttoEmptyState component with the provided properties.
 *
 * It shows an image or animated image, followed by a title, sub title, and optionally a call-to-action button.
 *
 * Composition:
 *      Case 1: static image
 *      Case 2: animated image
 *      Case 3: only titles
 *      Case 4: minimum
 *
 * @param modifier the modifier to be applied to the layout
 * @param contentDescription the content description of the empty state
 * @param animatedVectorDrawableRes resource ID for an animated vector drawable to be displayed
 * @param imagePainter the painter to be used for the static image
 * @param imageColorTint the color tint to apply to the image
 * @param imageSize the size configuration for the image
 * @param imageContentDescription the content description for the image
 * @param titleText the main title text
 * @param subTitleText additional descriptive text below the title
 * @param ctaText label for the call-to-action button
 * @param ctaOnClick lambda to be invoked when the call-to-action button is clicked
 * @param ctaContentDescription the content description for the call-to-action button
 */
@SuppressLint("ModifierParameter")
@Composable
fun OttoEmptyState(
    modifier: Modifier = Modifier,
    // root
    contentDescription: String? = null,
    // image
    @DrawableRes animatedVectorDrawableRes: Int? = null,
    imagePainter: Painter? = null,
    imageColorTint: Color? = null,
    imageSize: OttoEmptyStateImageSizes? = null,
    imageContentDescription: String? = null,
    // title
    titleText: String? = null,
    // sub title
    subTitleText: String? = null,
    // CTA button
    ctaText: String? = null,
    ctaOnClick: (() -> Unit)? = null,
    ctaContentDescription: String? = null
) {
    // Semantics are added only for a non-null description. An empty string is still applied as the
    // content description.
    val contentModifier = if (contentDescription == null) {
        modifier
    } else {
        modifier.semantics {
            this.contentDescription = contentDescription
        }
    }
    Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally, modifier = contentModifier) {
        // layer 1: static image
        if (imagePainter != null) {
            // If both imagePainter and animatedVectorDrawableRes are given, both images are shown,
            // the static one first. A null imageSize falls back to
            // OttoEmptyStateImageSizes.DEFAULT for either image.
            OttoEmptyStateScope.StaticImage(
                painter = imagePainter,
                imageSize?: OttoEmptyStateImageSizes.DEFAULT,
                imageContentDescription = imageContentDescription,
                imageColorTint = imageColorTint
            )
        }
        // layer 1: animated image
        if (animatedVectorDrawableRes != null) {
            @Suppress("unused")
            OttoEmptyStateScope.AnimatedImage(
                animatedVectorDrawableRes,
                imageSize?: OttoEmptyStateImageSizes.DEFAULT,
                imageContentDescription
            )
        }
        // layer 2: title
        if (!titleText.isNullOrEmpty()) {
            // Any image, static or animated, gets a grid4x gap above the title. Without an image,
            // the title is the first item and takes only grid1x.
            val addTopPadding = imagePainter != null || animatedVectorDrawableRes != null
            @Suppress("unused")
            OttoEmptyStateScope.Title(
                titleText,
                if (addTopPadding) {
                    Modifier.padding(
                        top = OttoTheme.dimensions.grid4x
                    )
                } else {
                    // Smaller top padding when no image is shown
                    Modifier.padding(
                        top = OttoTheme.dimensions.grid1x
                    )
                }
            )
        }
        // layer 3: sub title
        if (!subTitleText.isNullOrEmpty()) {
            @Suppress("unused")
            OttoEmptyStateScope.SubTitle(
                subTitleText
            )
        }
        //layer 4: CTA button
        if (!ctaText.isNullOrEmpty()) {
            // The button appears only when ctaText is non-empty. A ctaOnClick given without text
            // is ignored. A null ctaOnClick becomes a no-op, so the button still shows but does
            // nothing.
            @Suppress("unused")
            OttoEmptyStateScope.CTAButton(
                ctaText, ctaOnClick ?: {}, ctaContentDescription
            )
        }
    }
}

@Composable
fun ComposeComponentsEmptyStatePageContent() {
    OttoTheme(useLegacyColorPalette = false) {
        // The page shows only the first sample from the provider. The previews below render every
        // sample.
        val viewState = OttoEmptyStateSampleDataProvider().values.first()
        Box(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            contentAlignment = Alignment.Center
        ) {
            OttoEmptyState(
                modifier = Modifier,
                animatedVectorDrawableRes = viewState.animatedVectorDrawableRes,
                imagePainter = viewState.imagePainterRes?.let {
                    // painterResource is composable, so the resource id is turned into a painter
                    // here, during composition, rather than inside the view state.
                    painterResource(it)
                },
                imageColorTint = viewState.imageColorTint,
                imageSize = viewState.imageSize,
                imageContentDescription = viewState.imageContentDescription,
                titleText = viewState.titleText,
                subTitleText = viewState.subTitleText,
                ctaText = viewState.ctaText,
                ctaOnClick = viewState.ctaOnClick,
                ctaContentDescription = viewState.ctaContentDescription
            )
        }
    }
}

/**
 * One preview is rendered per value of OttoEmptyStateSampleDataProvider. The 1000dp height and
 * vertical scroll leave room for the tallest combination.
 */
@Preview(group = "OttoEmptyState", widthDp = 360, heightDp = 1000, showBackground = true)
@Composable
fun OttoEmptyStatePreview(
    @PreviewParameter(provider = OttoEmptyStateSampleDataProvider::class) viewState: OttoEmptyStateViewState
) {
    OttoTheme(useLegacyColorPalette = false) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            contentAlignment = Alignment.Center
        ) {
            val imagePainter = viewState.imagePainterRes?.let {
                painterResource(it)
            }
            OttoEmptyState(
                // root
                modifier = Modifier,
                // image
                animatedVectorDrawableRes = viewState.animatedVectorDrawableRes,
                imagePainter = imagePainter,
                imageColorTint = viewState.imageColorTint,
                imageSize = viewState.imageSize,
                imageContentDescription = viewState.imageContentDescription,
                // title
                titleText = viewState.titleText,
                // sub title
                subTitleText = viewState.subTitleText,
                // CTA button
                ctaText = viewState.ctaText,
                ctaOnClick = viewState.ctaOnClick,
                ctaContentDescription = viewState.ctaContentDescription
            )
        }
    }
}
