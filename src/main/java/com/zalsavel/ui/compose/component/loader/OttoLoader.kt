/*
 * Draws a looping animated loader sized by an OttoLoaderSizes entry, with an optional caption or
 * custom content beneath it. OttoLoader turns non-empty text into a label lambda and delegates to
 * OttoLoaderWithContent. OttoLoaderWithContent adds the optional accessibility description, stacks
 * the animation above a padded content box, and runs the content with OttoLoaderScope as its
 * receiver. The previews show both entry points under OttoTheme.
 */
package com.zalsavel.ui.compose.component.loader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zalsavel.ui.compose.OttoTheme
import com.zalsavel.ui.compose.util.AnimatedVectorDrawable
import com.zalsavel.ui.compose.util.rememberIsTablet

/**
 * The Otto loader.
 * See Usage in [OttoLoaderWithContent]
 */
@Composable
fun OttoLoader(
    modifier: Modifier = Modifier,
    sizes: OttoLoaderSizes = OttoLoaderSizes.SMALL,
    text: String? = null,
    contentDescription: String? = null
) {
    // Null or empty text gives a null lambda, so no content box or padding is added. For example,
    // "" shows only the animation.
    val content: (@Composable OttoLoaderScope.() -> Unit)? = text
        ?.takeIf { it.isNotEmpty() }
        ?.let { { Label(message = it) } }
    OttoLoaderWithContent(modifier, sizes, contentDescription, content)
}

@Composable
fun OttoLoaderWithContent(
    modifier: Modifier = Modifier,
    sizes: OttoLoaderSizes = OttoLoaderSizes.SMALL,
    contentDescription: String? = null,
    content: (@Composable OttoLoaderScope.() -> Unit)? = null
) {
    // Semantics are added only when a description is given. Null leaves the caller's modifier
    // untouched.
    val modifierWithOptionalContentDescription = if (contentDescription == null) {
        modifier
    } else {
        // Keying remember on contentDescription reuses the same property lambda across
        // recompositions until the string changes.
        modifier.semantics(
            properties = remember<SemanticsPropertyReceiver.() -> Unit>(contentDescription) {
                { this.contentDescription = contentDescription }
            }
        )
    }
    Column(
        modifier = modifierWithOptionalContentDescription,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Both the drawable size and the animation resource come from the chosen sizes entry.
        AnimatedVectorDrawable(
            modifier = Modifier.size(sizes.size),
            animationRepeatable = true,
            animRes = sizes.animRes
        )
        if (content != null) {
            val margin = OttoTheme.dimensions.grid4x
            val isTablet = rememberIsTablet()
            // This shadows the parameter and applies only to the content box. It uses grid4x on
            // the sides, grid2x on top and nothing below. On tablets the width is capped at 400dp.
            val modifier = Modifier
                .padding(margin, OttoTheme.dimensions.grid2x, margin, 0.dp)
                .then(
                    if (isTablet) Modifier.widthIn(max = 400.dp) else Modifier
                )
            Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
                val scope = OttoLoaderScope
                scope.content()
            }
        }
    }
}

@Preview(
    showBackground = true,
)
@Composable
private fun OttoLoaderPreview() {
    OttoTheme { OttoLoader(text = "Loading...") }
}

@Preview(
    showBackground = true,
)
@Composable
private fun OttoLoaderWithContentPreview() {
    OttoTheme {
        OttoLoaderWithContent {
            Label("Loading...")
        }
    }
}
