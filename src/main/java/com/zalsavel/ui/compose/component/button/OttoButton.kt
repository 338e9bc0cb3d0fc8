/*
 * Draws a pill-shaped Material button whose colours, underline, height and text size come from an
 * OttoButtonStyles and an OttoButtonTypes value, and previews every combination of the two.
 * OttoButton asks the style for a colour set, passing in the same interaction source and enabled
 * flag that it later hands to the Material Button. The Button and its text then read colours from
 * that one set. The text style is supplied through ProvideTextStyle, so any content reading the
 * inherited text style picks up the computed font, size and colour. The preview content keeps one
 * remembered enabled flag that all sample buttons but the last read, and the last button flips it.
 */
package com.zalsavel.ui.compose.component.button

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import com.zalsavel.ui.compose.OttoTheme
import com.zalsavel.ui.compose.token.typographies.OttoFontFamily

/**
 * Caller content, usually a Text, sits inside a provided text style, so it needs no styling of its
 * own. The default interaction source is remembered per call site, so it lives across
 * recompositions. A caller passing its own source sees the same press state that drives the colour
 * choice.
 */
@Composable
fun OttoButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    types: OttoButtonTypes = OttoButtonTypes.DEFAULT,
    styles: OttoButtonStyles = OttoButtonStyles.PRIMARY,
    enabled: Boolean = true,
    contentDescription: String? = null,
    content: @Composable () -> Unit,
) {
    // The style picks colours from the live interaction source and the enabled flag, so this set
    // already covers pressed and disabled looks. The result's border, background and content
    // colour are each used below, and the content colour is used twice.
    val colors = styles.buttonColorSelector(interactionSource, enabled)
    // Only styles for which isInline() is true get an underline; for every other style the
    // decoration stays null and adds none.
    val linkDecoration = if (styles.isInline()) TextDecoration.Underline else null
    // The Int argument is a percentage of the shorter side, so 50 gives fully round ends. For
    // example, a 48dp-tall button gets 24dp corner radii.
    val shape = RoundedCornerShape(50)
    // Disabled colours are set equal to the enabled ones, which stops Material's own disabled
    // colours from applying. Any disabled look comes only from what buttonColorSelector returns
    // for enabled = false. A null elevation removes the shadow. The padding is horizontal only, so
    // height comes from the content plus the type's minimum height.
    Button(
        onClick = onClick,
        modifier = modifier
            .defaultMinSize(minHeight = types.minHeight)
            .semantics {
                // A description is written only when one is given, so a null leaves the button's
                // semantics untouched instead of setting an empty label.
                contentDescription?.let {
                    this.contentDescription = it
                }
            },
        enabled = enabled,
        interactionSource = interactionSource,
        elevation = null,
        shape = shape,
        border = colors.borderStroke,
        colors = ButtonDefaults.buttonColors(
            backgroundColor = colors.backgroundColor,
            contentColor = colors.contentColor,
            disabledBackgroundColor = colors.backgroundColor,
            disabledContentColor = colors.contentColor,
        ),
        contentPadding = PaddingValues(
            horizontal = OttoTheme.dimensions.grid2x
        )
    ) {
        // The colour set here takes precedence over the inherited content colour. Letter spacing
        // is pinned to zero, and the line height and text size follow the button type, so all
        // three sizes keep text centred.
        ProvideTextStyle(
            value = TextStyle(
                color = colors.contentColor,
                fontSize = types.textSize,
                fontFamily = OttoFontFamily.paypal_open_medium,
                letterSpacing = 0.sp,
                textDecoration = linkDecoration,
                textAlign = TextAlign.Center,
                lineHeight = types.lineHeight
            ),
            content = content
        )
    }
}

/**
 * Wraps the preview content in OttoTheme, which supplies the colours, dimensions and typography
 * that the content reads through OttoTheme.
 */
@Composable
private fun OttoButtonPreview() {
    OttoTheme {
        OttoButtonPreviewContent()
    }
}

/**
 * Lays out three titled groups, Default, Small and Compact, each showing the six styles in the
 * same order. The column scrolls vertically because the full list can be taller than the screen.
 */
@Composable
fun OttoButtonPreviewContent() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(OttoTheme.colors.backgroundColors.default)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // This one remembered flag drives the enabled state of every sample button except the
        // last, so a single tap switches all of them together.
        var enabledButton by remember { mutableStateOf(true) }
        Text(
            text = "Button Default",
            modifier = Modifier.padding(OttoTheme.dimensions.grid2x),
            style = OttoTheme.typography.largeBold,
        )
        // No type or style is passed, so this sample uses the defaults DEFAULT and PRIMARY. It is
        // also the only sample that sets a content description.
        OttoButton(
            onClick = {},
            modifier = Modifier
                .fillMaxWidth()
                .padding(OttoTheme.dimensions.grid2x),
            enabled = enabledButton,
            content = { Text(text = "Primary Button") },
            contentDescription = "This is Default Button"
        )
        // Default-size samples use fillMaxWidth before padding, so each button spans the row minus
        // the grid2x margin on each side.
        OttoButton(
            onClick = {},
            modifier = Modifier
                .fillMaxWidth()
                .padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.DEFAULT,
            styles = OttoButtonStyles.SECONDARY,
            enabled = enabledButton,
            content = { Text(text = "Secondary Button") },
        )
        OttoButton(
            onClick = {},
            modifier = Modifier
                .fillMaxWidth()
                .padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.DEFAULT,
            styles = OttoButtonStyles.DESTRUCTIVE,
            enabled = enabledButton,
            content = { Text(text = "Destructive Button") },
        )
        OttoButton(
            onClick = {},
            modifier = Modifier
                .fillMaxWidth()
                .padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.DEFAULT,
            styles = OttoButtonStyles.DESTRUCTIVE_SOLID,
            enabled = enabledButton,
            content = { Text(text = "DestructiveSolid Button") },
        )
        OttoButton(
            onClick = {},
            modifier = Modifier
                .fillMaxWidth()
                .padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.DEFAULT,
            styles = OttoButtonStyles.INLINE,
            enabled = enabledButton,
            content = { Text(text = "Inline Button") },
        )
        OttoButton(
            onClick = {},
            modifier = Modifier
                .fillMaxWidth()
                .padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.DEFAULT,
            styles = OttoButtonStyles.INLINE_DESTRUCTIVE,
            enabled = enabledButton,
            content = { Text(text = "InlineDestructive Button") },
        )

        Text(
            text = "Button Small",
            modifier = Modifier.padding(OttoTheme.dimensions.grid2x),
            style = OttoTheme.typography.largeBold,
        )
        // Small samples skip fillMaxWidth, so each button's width follows its label plus the
        // horizontal content padding.
        OttoButton(
            onClick = {},
            modifier = Modifier.padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.SMALL,
            enabled = enabledButton,
            content = { Text(text = "Primary Button") },
        )
        OttoButton(
            onClick = {},
            modifier = Modifier.padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.SMALL,
            styles = OttoButtonStyles.SECONDARY,
            enabled = enabledButton,
            content = { Text(text = "Secondary Button") },
        )
        OttoButton(
            onClick = {},
            modifier = Modifier.padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.SMALL,
            styles = OttoButtonStyles.DESTRUCTIVE,
            enabled = enabledButton,
            content = { Text(text = "Destructive Button") },
        )
        OttoButton(
            onClick = {},
            modifier = Modifier.padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.SMALL,
            styles = OttoButtonStyles.DESTRUCTIVE_SOLID,
            enabled = enabledButton,
            content = { Text(text = "DestructiveSolid Button") },
        )
        OttoButton(
            onClick = {},
            modifier = Modifier.padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.SMALL,
            styles = OttoButtonStyles.INLINE,
            enabled = enabledButton,
            content = { Text(text = "Inline Button") },
        )
        OttoButton(
            onClick = {},
            modifier = Modifier.padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.SMALL,
            styles = OttoButtonStyles.INLINE_DESTRUCTIVE,
            enabled = enabledButton,
            content = { Text(text = "InlineDestructive Button") },
        )

        Text(
            text = "Button Compact",
            modifier = Modifier.padding(OttoTheme.dimensions.grid2x),
            style = OttoTheme.typography.largeBold,
        )
        // Compact samples repeat the Small layout with the COMPACT type, so the groups differ only
        // in type-driven height and text metrics.
        OttoButton(
            onClick = {},
            modifier = Modifier.padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.COMPACT,
            enabled = enabledButton,
            content = { Text(text = "Primary Button") },
        )
        OttoButton(
            onClick = {},
            modifier = Modifier.padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.COMPACT,
            styles = OttoButtonStyles.SECONDARY,
            enabled = enabledButton,
            content = { Text(text = "Secondary Button") },
        )
        OttoButton(
            onClick = {},
            modifier = Modifier.padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.COMPACT,
            styles = OttoButtonStyles.DESTRUCTIVE,
            enabled = enabledButton,
            content = { Text(text = "Destructive Button") },
        )
        OttoButton(
            onClick = {},
            modifier = Modifier.padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.COMPACT,
            styles = OttoButtonStyles.DESTRUCTIVE_SOLID,
            enabled = enabledButton,
            content = { Text(text = "DestructiveSolid Button") },
        )
        OttoButton(
            onClick = {},
            modifier = Modifier.padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.COMPACT,
            styles = OttoButtonStyles.INLINE,
            enabled = enabledButton,
            content = { Text(text = "Inline Button") },
        )
        OttoButton(
            onClick = {},
            modifier = Modifier.padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.COMPACT,
            styles = OttoButtonStyles.INLINE_DESTRUCTIVE,
            enabled = enabledButton,
            content = { Text(text = "InlineDestructive Button") },
        )
        // This toggle is hard-wired to enabled = true. Because of that it stays clickable after
        // disabling the others and can always switch them back on.
        OttoButton(
            onClick = { enabledButton = !enabledButton },
            modifier = Modifier.padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.COMPACT,
            styles = OttoButtonStyles.PRIMARY,
            enabled = true,
            content = { Text(text = "Toggle Enabled Button") },
        )
    }
}
