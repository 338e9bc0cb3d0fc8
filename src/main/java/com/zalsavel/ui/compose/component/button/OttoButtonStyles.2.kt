/*
 * Maps a button's interaction state to one of four OttoButtonColors sets taken from
 * OttoTheme.colors.actionColors, with one public composable per button style. Each style function
 * builds disabled, pressed, hover and default sets. It passes them, along with the caller's
 * interactionSource and enabled flag, to the private colorSelector, which watches press and focus
 * and returns one of the sets. All of these functions must be called from composition, because
 * colorSelector collects interaction state as Compose State. A change in press or focus therefore
 * recomposes the caller and yields a different set. Every set fills the same three brush
 * parameters: background, border and content.
 */
package com.zalsavel.ui.compose.component.button

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import com.zalsavel.ui.compose.OttoTheme

/**
 * @param interactionSource used to get current button state
 * @param enabled state for the button if false disabledColors will be applied
 * @returns buttonColors with the appropriate color for current state
 */

@Composable
fun primaryColorSelector(interactionSource: MutableInteractionSource, enabled: Boolean): OttoButtonColors {
    // Primary style: the pressed and hover sets read the same Hover tokens, so a pressed primary
    // button and a focused one look identical. Only the disabled and default states have tokens of
    // their own.
    return colorSelector(
        interactionSource,
        enabled,
        disabledColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.primaryBackgroundDisabled,
            disabledBorderBrush = OttoTheme.colors.actionColors.primaryBorderDisabled,
            disabledContentBrush = OttoTheme.colors.actionColors.primaryTextDisabled,
        ),
        pressedColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.primaryBackgroundHover,
            disabledBorderBrush = OttoTheme.colors.actionColors.primaryBorderHover,
            disabledContentBrush = OttoTheme.colors.actionColors.primaryTextHover,
        ),
        hoverColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.primaryBackgroundHover,
            disabledBorderBrush = OttoTheme.colors.actionColors.primaryBorderHover,
            disabledContentBrush = OttoTheme.colors.actionColors.primaryTextHover,
        ),
        defaultColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.primaryBackgroundDefault,
            disabledBorderBrush = OttoTheme.colors.actionColors.primaryBorderDefault,
            disabledContentBrush = OttoTheme.colors.actionColors.primaryTextDefault,
        )
    )
}

/**
 * @param interactionSource used to get current button state
 * @param enabled state for the button if false disabledColors will be applied
 * @returns buttonColors with the appropriate color for current state
 */
@Composable
fun secondaryColorSelector(interactionSource: MutableInteractionSource, enabled: Boolean): OttoButtonColors {
    // Secondary style reads the V2 token family for all four states, and pressed repeats the hover
    // tokens. Moving this style to another token family means changing all twelve token reads
    // together.
    return colorSelector(
        interactionSource,
        enabled,
        disabledColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.secondaryBackgroundDisabledV2,
            disabledBorderBrush = OttoTheme.colors.actionColors.secondaryBorderDisabledV2,
            disabledContentBrush = OttoTheme.colors.actionColors.secondaryTextDisabledV2,
        ),
        pressedColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.secondaryBackgroundHoverV2,
            disabledBorderBrush = OttoTheme.colors.actionColors.secondaryBorderHoverV2,
            disabledContentBrush = OttoTheme.colors.actionColors.secondaryTextHoverV2,
        ),
        hoverColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.secondaryBackgroundHoverV2,
            disabledBorderBrush = OttoTheme.colors.actionColors.secondaryBorderHoverV2,
            disabledContentBrush = OttoTheme.colors.actionColors.secondaryTextHoverV2,
        ),
        defaultColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.secondaryBackgroundDefaultV2,
            disabledBorderBrush = OttoTheme.colors.actionColors.secondaryBorderDefaultV2,
            disabledContentBrush = OttoTheme.colors.actionColors.secondaryTextDefaultV2,
        )
    )
}

/**
 * @param interactionSource used to get current button state
 * @param enabled state for the button if false disabledColors will be applied
 * @returns buttonColors with the appropriate color for current state
 */
@Composable
fun destructiveColorSelector(interactionSource: MutableInteractionSource, enabled: Boolean): OttoButtonColors {
    // Destructive style uses the destructive token group. It differs from
    // destructiveSolidColorSelector below only in the token names; the state selection is the
    // same.
    return colorSelector(
        interactionSource,
        enabled,
        disabledColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.destructiveBackgroundDisabled,
            disabledBorderBrush = OttoTheme.colors.actionColors.destructiveBorderDisabled,
            disabledContentBrush = OttoTheme.colors.actionColors.destructiveTextDisabled,
        ),
        pressedColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.destructiveBackgroundHover,
            disabledBorderBrush = OttoTheme.colors.actionColors.destructiveBorderHover,
            disabledContentBrush = OttoTheme.colors.actionColors.destructiveTextHover,
        ),
        hoverColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.destructiveBackgroundHover,
            disabledBorderBrush = OttoTheme.colors.actionColors.destructiveBorderHover,
            disabledContentBrush = OttoTheme.colors.actionColors.destructiveTextHover,
        ),
        defaultColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.destructiveBackgroundDefault,
            disabledBorderBrush = OttoTheme.colors.actionColors.destructiveBorderDefault,
            disabledContentBrush = OttoTheme.colors.actionColors.destructiveTextDefault,
        )
    )
}

/**
 * @param interactionSource used to get current button state
 * @param enabled state for the button if false disabledColors will be applied
 * @returns buttonColors with the appropriate color for current state
 */
@Composable
fun destructiveSolidColorSelector(interactionSource: MutableInteractionSource, enabled: Boolean): OttoButtonColors {
    // Solid destructive style follows the same pattern, with pressed and hover sharing the
    // destructiveSolid Hover tokens.
    return colorSelector(
        interactionSource,
        enabled,
        disabledColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.destructiveSolidBackgroundDisabled,
            disabledBorderBrush = OttoTheme.colors.actionColors.destructiveSolidBorderDisabled,
            disabledContentBrush = OttoTheme.colors.actionColors.destructiveSolidTextDisabled,
        ),
        pressedColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.destructiveSolidBackgroundHover,
            disabledBorderBrush = OttoTheme.colors.actionColors.destructiveSolidBorderHover,
            disabledContentBrush = OttoTheme.colors.actionColors.destructiveSolidTextHover,
        ),
        hoverColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.destructiveSolidBackgroundHover,
            disabledBorderBrush = OttoTheme.colors.actionColors.destructiveSolidBorderHover,
            disabledContentBrush = OttoTheme.colors.actionColors.destructiveSolidTextHover,
        ),
        defaultColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.destructiveSolidBackgroundDefault,
            disabledBorderBrush = OttoTheme.colors.actionColors.destructiveSolidBorderDefault,
            disabledContentBrush = OttoTheme.colors.actionColors.destructiveSolidTextDefault,
        )
    )
}

/**
 * @param interactionSource used to get current button state
 * @param enabled state for the button if false disabledColors will be applied
 * @returns buttonColors with the appropriate color for current state
 */
@Composable
fun minorColorSelector(interactionSource: MutableInteractionSource, enabled: Boolean): OttoButtonColors {
    // Minor style mixes token groups: background and border come from the minor tokens, while
    // content comes from the secondary V2 text tokens. A change to the secondary text colors
    // therefore also changes the text of minor buttons in every state.
    return colorSelector(
        interactionSource,
        enabled,
        disabledColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.minorBackgroundDisabled,
            disabledBorderBrush = OttoTheme.colors.actionColors.minorBorderDisabled,
            disabledContentBrush = OttoTheme.colors.actionColors.secondaryTextDisabledV2,
        ),
        pressedColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.minorBackgroundHover,
            disabledBorderBrush = OttoTheme.colors.actionColors.minorBorderHover,
            disabledContentBrush = OttoTheme.colors.actionColors.secondaryTextHoverV2,
        ),
        hoverColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.minorBackgroundHover,
            disabledBorderBrush = OttoTheme.colors.actionColors.minorBorderHover,
            disabledContentBrush = OttoTheme.colors.actionColors.secondaryTextHoverV2,
        ),
            defaultColors = OttoButtonColors(
        disabledBackgroundBrush = OttoTheme.colors.actionColors.minorBackgroundDefault,
        disabledBorderBrush = OttoTheme.colors.actionColors.minorBorderDefault,
        disabledContentBrush = OttoTheme.colors.actionColors.secondaryTextDefaultV2,
        )
    )
}

/**
 * @param interactionSource used to get current button state
 * @param enabled state for the button if false disabledColors will be applied
 * @returns buttonColors with the appropriate color for current state
 */
@Composable
fun inlineColorSelector(interactionSource: MutableInteractionSource, enabled: Boolean): OttoButtonColors {
    // Inline style takes all four sets from the inline token group, and the pressed set again
    // equals the hover set.
    return colorSelector(
        interactionSource,
        enabled,
        disabledColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.inlineBackgroundDisabled,
            disabledBorderBrush = OttoTheme.colors.actionColors.inlineBorderDisabled,
            disabledContentBrush = OttoTheme.colors.actionColors.inlineTextDisabled,
        ),
        pressedColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.inlineBackgroundHover,
            disabledBorderBrush = OttoTheme.colors.actionColors.inlineBorderHover,
            disabledContentBrush = OttoTheme.colors.actionColors.inlineTextHover,
        ),
        hoverColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.inlineBackgroundHover,
            disabledBorderBrush = OttoTheme.colors.actionColors.inlineBorderHover,
            disabledContentBrush = OttoTheme.colors.actionColors.inlineTextHover,
        ),
        defaultColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.inlineBackgroundDefault,
            disabledBorderBrush = OttoTheme.colors.actionColors.inlineBorderDefault,
            disabledContentBrush = OttoTheme.colors.actionColors.inlineTextDefault,
        )
    )
}

/**
 * @param interactionSource used to get current button state
 * @param enabled state for the button if false disabledColors will be applied
 * @returns buttonColors with the appropriate color for current state
 */
@Composable
fun inlineDestructiveColorSelector(interactionSource: MutableInteractionSource, enabled: Boolean): OttoButtonColors {
    // Inline destructive style uses the inlineDestructive token group with the same three visible
    // looks: disabled, hover-or-pressed, and default.
    return colorSelector(
        interactionSource,
        enabled,
        disabledColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.inlineDestructiveBackgroundDisabled,
            disabledBorderBrush = OttoTheme.colors.actionColors.inlineDestructiveBorderDisabled,
            disabledContentBrush = OttoTheme.colors.actionColors.inlineDestructiveTextDisabled,
        ),
        pressedColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.inlineDestructiveBackgroundHover,
            disabledBorderBrush = OttoTheme.colors.actionColors.inlineDestructiveBorderHover,
            disabledContentBrush = OttoTheme.colors.actionColors.inlineDestructiveTextHover
        ),
        hoverColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.inlineDestructiveBackgroundHover,
            disabledBorderBrush = OttoTheme.colors.actionColors.inlineDestructiveBorderHover,
            disabledContentBrush = OttoTheme.colors.actionColors.inlineDestructiveTextHover
        ),
        defaultColors = OttoButtonColors(
            disabledBackgroundBrush = OttoTheme.colors.actionColors.inlineDestructiveBackgroundDefault,
            disabledBorderBrush = OttoTheme.colors.actionColors.inlineDestructiveBorderDefault,
            disabledContentBrush = OttoTheme.colors.actionColors.inlineDestructiveTextDefault
        )
    )
}

/**
 * Returns exactly one of the four sets it receives, with no blending between them. The order of
 * precedence is disabled, then focused, then pressed, then default. For example, with enabled=true
 * and both pressed and focused true, the result is hoverColors. Every public selector here passes
 * identical pressed and hover sets, so this ordering has no visible effect for them. It would
 * matter if a caller passed different pressed and hover sets.
 */
@Composable
private fun colorSelector(
    interactionSource: MutableInteractionSource,
    enabled: Boolean,
    disabledColors: OttoButtonColors,
    pressedColors: OttoButtonColors,
    hoverColors: OttoButtonColors,
    defaultColors: OttoButtonColors
): OttoButtonColors {
    // Both states are collected unconditionally, before the when, so these composable calls run in
    // the same order on every composition. Compose matches remembered state by call position, so
    // such calls cannot sit inside a branch that only sometimes runs. Each call returns State that
    // follows the interactionSource's press or focus interactions, so a press, release, focus or
    // blur recomposes this function.
    val isPressed by interactionSource.collectIsPressedAsState()
    // Focus is treated as hover
    val isHovered by interactionSource.collectIsFocusedAsState()
    // Because !enabled is checked first, a disabled button ignores any press or focus its
    // interactionSource still reports. For example, enabled=false with isPressed=true returns
    // disabledColors.
    return when {
        (!enabled) -> disabledColors
        (isHovered) -> hoverColors
        (isPressed) -> pressedColors
        else -> defaultColors
    }
}
