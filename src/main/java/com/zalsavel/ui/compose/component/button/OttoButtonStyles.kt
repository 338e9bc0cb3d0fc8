package com.zalsavel.ui.compose.component.button

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import com.zalsavel.ui.compose.OttoTheme

/**
 * Otto button styles.
 *
 */
enum class OttoButtonStyles {
    PRIMARY {
        @Composable
        override fun buttonColorSelector(interactionSource: MutableInteractionSource, enabled: Boolean) = primaryColorSelector(interactionSource, enabled)
    },
    SECONDARY {
        @Composable
        override fun buttonColorSelector(interactionSource: MutableInteractionSource, enabled: Boolean) = secondaryColorSelector(interactionSource, enabled)
    },
    DESTRUCTIVE {
        @Composable
        override fun buttonColorSelector(interactionSource: MutableInteractionSource, enabled: Boolean) = destructiveColorSelector(interactionSource, enabled)
    },
    DESTRUCTIVE_SOLID {
        @Composable
        override fun buttonColorSelector(interactionSource: MutableInteractionSource, enabled: Boolean) = destructiveSolidColorSelector(interactionSource, enabled)
    },
    MINOR {
        @Composable
        override fun buttonColorSelector(interactionSource: MutableInteractionSource, enabled: Boolean) = minorColorSelector(interactionSource, enabled)
    },
    INLINE {
        @Composable
        override fun buttonColorSelector(interactionSource: MutableInteractionSource, enabled: Boolean) = inlineColorSelector(interactionSource, enabled)

        @Composable
        override fun isInline() = true
    },
    INLINE_DESTRUCTIVE {
        @Composable
        override fun buttonColorSelector(interactionSource: MutableInteractionSource, enabled: Boolean) = inlineDestructiveColorSelector(interactionSource, enabled)

        @Composable
        override fun isInline() = true
    };

    /**
     * Every constant must supply its colours from the interaction source and the enabled flag. The
     * call is composable, so it can only run during composition.
     */
    @Composable
    abstract fun buttonColorSelector(interactionSource: MutableInteractionSource, enabled: Boolean): OttoButtonColors

    /**
     * Only INLINE and INLINE_DESTRUCTIVE override this to return true. Any new inline style must
     * override it as well.
     */
    @Composable
    open fun isInline() = false
}

/*
 * Maps a button's interaction state to one of four OttoButtonColors sets taken from
 * OttoTheme.colors.actionColors, with one public composable per button style. Each style function
 * builds disabled, pressed, hover and default sets. It passes them, along with the caller's
 * interactionSource and enabled flag, to the private colorSelector, which watches press and focus
 * and returns one of the sets. All of these functions must be called from composition, because
 * colorSelector collects interaction state as Compose State. A change in press or focus therefore
 * recomposes the caller and yields a different set. Every set fills the same three colour
 * parameters: background, border and content.
 */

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
            backgroundColor = OttoTheme.colors.actionColors.primaryBackgroundDisabled,
            borderColor = OttoTheme.colors.actionColors.primaryBorderDisabled,
            contentColor = OttoTheme.colors.actionColors.primaryTextDisabled,
        ),
        pressedColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.primaryBackgroundHover,
            borderColor = OttoTheme.colors.actionColors.primaryBorderHover,
            contentColor = OttoTheme.colors.actionColors.primaryTextHover,
        ),
        hoverColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.primaryBackgroundHover,
            borderColor = OttoTheme.colors.actionColors.primaryBorderHover,
            contentColor = OttoTheme.colors.actionColors.primaryTextHover,
        ),
        defaultColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.primaryBackgroundDefault,
            borderColor = OttoTheme.colors.actionColors.primaryBorderDefault,
            contentColor = OttoTheme.colors.actionColors.primaryTextDefault,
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
            backgroundColor = OttoTheme.colors.actionColors.secondaryBackgroundDisabledV2,
            borderColor = OttoTheme.colors.actionColors.secondaryBorderDisabledV2,
            contentColor = OttoTheme.colors.actionColors.secondaryTextDisabledV2,
        ),
        pressedColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.secondaryBackgroundHoverV2,
            borderColor = OttoTheme.colors.actionColors.secondaryBorderHoverV2,
            contentColor = OttoTheme.colors.actionColors.secondaryTextHoverV2,
        ),
        hoverColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.secondaryBackgroundHoverV2,
            borderColor = OttoTheme.colors.actionColors.secondaryBorderHoverV2,
            contentColor = OttoTheme.colors.actionColors.secondaryTextHoverV2,
        ),
        defaultColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.secondaryBackgroundDefaultV2,
            borderColor = OttoTheme.colors.actionColors.secondaryBorderDefaultV2,
            contentColor = OttoTheme.colors.actionColors.secondaryTextDefaultV2,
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
            backgroundColor = OttoTheme.colors.actionColors.destructiveBackgroundDisabled,
            borderColor = OttoTheme.colors.actionColors.destructiveBorderDisabled,
            contentColor = OttoTheme.colors.actionColors.destructiveTextDisabled,
        ),
        pressedColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.destructiveBackgroundHover,
            borderColor = OttoTheme.colors.actionColors.destructiveBorderHover,
            contentColor = OttoTheme.colors.actionColors.destructiveTextHover,
        ),
        hoverColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.destructiveBackgroundHover,
            borderColor = OttoTheme.colors.actionColors.destructiveBorderHover,
            contentColor = OttoTheme.colors.actionColors.destructiveTextHover,
        ),
        defaultColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.destructiveBackgroundDefault,
            borderColor = OttoTheme.colors.actionColors.destructiveBorderDefault,
            contentColor = OttoTheme.colors.actionColors.destructiveTextDefault,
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
            backgroundColor = OttoTheme.colors.actionColors.destructiveSolidBackgroundDisabled,
            borderColor = OttoTheme.colors.actionColors.destructiveSolidBorderDisabled,
            contentColor = OttoTheme.colors.actionColors.destructiveSolidTextDisabled,
        ),
        pressedColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.destructiveSolidBackgroundHover,
            borderColor = OttoTheme.colors.actionColors.destructiveSolidBorderHover,
            contentColor = OttoTheme.colors.actionColors.destructiveSolidTextHover,
        ),
        hoverColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.destructiveSolidBackgroundHover,
            borderColor = OttoTheme.colors.actionColors.destructiveSolidBorderHover,
            contentColor = OttoTheme.colors.actionColors.destructiveSolidTextHover,
        ),
        defaultColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.destructiveSolidBackgroundDefault,
            borderColor = OttoTheme.colors.actionColors.destructiveSolidBorderDefault,
            contentColor = OttoTheme.colors.actionColors.destructiveSolidTextDefault,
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
            backgroundColor = OttoTheme.colors.actionColors.minorBackgroundDisabled,
            borderColor = OttoTheme.colors.actionColors.minorBorderDisabled,
            contentColor = OttoTheme.colors.actionColors.secondaryTextDisabledV2,
        ),
        pressedColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.minorBackgroundHover,
            borderColor = OttoTheme.colors.actionColors.minorBorderHover,
            contentColor = OttoTheme.colors.actionColors.secondaryTextHoverV2,
        ),
        hoverColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.minorBackgroundHover,
            borderColor = OttoTheme.colors.actionColors.minorBorderHover,
            contentColor = OttoTheme.colors.actionColors.secondaryTextHoverV2,
        ),
            defaultColors = OttoButtonColors(
        backgroundColor = OttoTheme.colors.actionColors.minorBackgroundDefault,
        borderColor = OttoTheme.colors.actionColors.minorBorderDefault,
        contentColor = OttoTheme.colors.actionColors.secondaryTextDefaultV2,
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
            backgroundColor = OttoTheme.colors.actionColors.inlineBackgroundDisabled,
            borderColor = OttoTheme.colors.actionColors.inlineBorderDisabled,
            contentColor = OttoTheme.colors.actionColors.inlineTextDisabled,
        ),
        pressedColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.inlineBackgroundHover,
            borderColor = OttoTheme.colors.actionColors.inlineBorderHover,
            contentColor = OttoTheme.colors.actionColors.inlineTextHover,
        ),
        hoverColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.inlineBackgroundHover,
            borderColor = OttoTheme.colors.actionColors.inlineBorderHover,
            contentColor = OttoTheme.colors.actionColors.inlineTextHover,
        ),
        defaultColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.inlineBackgroundDefault,
            borderColor = OttoTheme.colors.actionColors.inlineBorderDefault,
            contentColor = OttoTheme.colors.actionColors.inlineTextDefault,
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
            backgroundColor = OttoTheme.colors.actionColors.inlineDestructiveBackgroundDisabled,
            borderColor = OttoTheme.colors.actionColors.inlineDestructiveBorderDisabled,
            contentColor = OttoTheme.colors.actionColors.inlineDestructiveTextDisabled,
        ),
        pressedColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.inlineDestructiveBackgroundHover,
            borderColor = OttoTheme.colors.actionColors.inlineDestructiveBorderHover,
            contentColor = OttoTheme.colors.actionColors.inlineDestructiveTextHover
        ),
        hoverColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.inlineDestructiveBackgroundHover,
            borderColor = OttoTheme.colors.actionColors.inlineDestructiveBorderHover,
            contentColor = OttoTheme.colors.actionColors.inlineDestructiveTextHover
        ),
        defaultColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.inlineDestructiveBackgroundDefault,
            borderColor = OttoTheme.colors.actionColors.inlineDestructiveBorderDefault,
            contentColor = OttoTheme.colors.actionColors.inlineDestructiveTextDefault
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
