package com.zalsavel.ui.compose.component.button

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable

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
