/*
 * Holds the building blocks an empty state is laid out from: an image (a static painter or a
 * looping animated vector drawable), a centred title, a centred sub title and a full-width button.
 * Both image paths size through the same private rule, so an image size means the same for either.
 * Text styles and spacing are read from OttoTheme rather than passed in.
 */
package com.zalsavel.ui.compose.component.emptystate

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.zalsavel.ui.compose.OttoTheme
import com.zalsavel.ui.compose.component.button.OttoButton
import com.zalsavel.ui.compose.component.button.OttoButtonTypes
import com.zalsavel.ui.compose.util.AnimatedVectorDrawable

/**
 * The layers of OttoEmptyState: image, title, sub title and call-to-action button.
 */
object OttoEmptyStateScope {
    /**
     * DEFAULT holds Dp.Unspecified, so the modifier is returned untouched and the content keeps
     * its intrinsic size; SMALL gives a 64dp square.
     */
    private fun Modifier.sized(imageSize: OttoEmptyStateImageSizes) =
        if (imageSize == OttoEmptyStateImageSizes.DEFAULT) this else size(imageSize.size)

    /**
     * A null description leaves the image unlabelled for accessibility; a null tint keeps the
     * painter's own colours.
     */
    @Composable
    fun StaticImage(
        painter: Painter,
        imageSize: OttoEmptyStateImageSizes,
        imageContentDescription: String? = null,
        imageColorTint: Color? = null,
    ) {
        Image(
            painter = painter,
            contentDescription = imageContentDescription,
            modifier = Modifier.sized(imageSize),
            colorFilter = imageColorTint?.let { ColorFilter.tint(it) },
        )
    }

    /**
     * Always set to restart when it ends, through the ImageView bridge in AnimatedVectorDrawable.
     */
    @Composable
    fun AnimatedImage(
        @DrawableRes animatedVectorDrawableRes: Int,
        imageSize: OttoEmptyStateImageSizes,
        imageContentDescription: String? = null,
    ) {
        AnimatedVectorDrawable(
            modifier = Modifier.sized(imageSize).semantics {
                // AnimatedVectorDrawable has no description parameter, so the label goes through
                // semantics, and only when it is non-null.
                imageContentDescription?.let { contentDescription = it }
            },
            animationRepeatable = true,
            animRes = animatedVectorDrawableRes,
        )
    }

    @Composable
    fun Title(text: String, modifier: Modifier = Modifier) {
        Text(text, modifier, style = OttoTheme.typography.title2.copy(textAlign = TextAlign.Center))
    }

    @Composable
    fun SubTitle(text: String, modifier: Modifier = Modifier) {
        // The padding is chained onto the caller's modifier, so the grid1x gap above stays even
        // when a modifier is passed.
        Text(
            text,
            modifier.padding(top = OttoTheme.dimensions.grid1x),
            style = OttoTheme.typography.regularSecondary.copy(textAlign = TextAlign.Center),
        )
    }

    /**
     * Always full width and grid4x below the layer above, with the DEFAULT button type.
     */
    @Composable
    fun CTAButton(text: String, onClick: () -> Unit, contentDescription: String? = null) {
        OttoButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().padding(top = OttoTheme.dimensions.grid4x),
            types = OttoButtonTypes.DEFAULT,
            contentDescription = contentDescription,
        ) {
            Text(text)
        }
    }
}
