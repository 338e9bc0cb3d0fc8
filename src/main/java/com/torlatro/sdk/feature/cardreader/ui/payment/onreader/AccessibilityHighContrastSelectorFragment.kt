/*
 * Lets the user choose one high-contrast configuration for an accessibility mode. When the
 * ConfigureAccessibilityMode state arrives, the fragment keeps its mode and fills the fixed frame
 * slots with option cards. Each card is themed with the configuration it represents. Tapping a
 * card sends the stored mode with that configuration, and the cancel button sends
 * CancelAccessibilityMode. onViewCreated must bind root before the state callback builds any
 * cards.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.annotation.IdRes
import androidx.annotation.StyleRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment

internal class AccessibilityHighContrastSelectorFragment : OnReaderPaymentFragment() {

    private lateinit var root: ConstraintLayout
    /**
     * Stays null until onConfigureAccessibilityMode runs; card taps before then send no intent.
     */
    private var mode: AccessibilityModeType? = null

    private fun createHighContrastCard(
        @IdRes frameId: Int,
        config: AccessibilityModeConfig
    ) {
        val cardParent = root.findViewById<FrameLayout>(frameId)
        // Inflating through a ContextThemeWrapper makes the card's theme attributes resolve
        // against the configuration's own theme, so each card previews its colours.
        val inflater =
            LayoutInflater.from(ContextThemeWrapper(requireActivity(), config.toTheme()))
        // With attachToRoot false, root only supplies layout params; the card is then added to the
        // frame instead.
        val card = inflater
            .inflate(R.layout.payment_item_high_contrast_option, root, false)
        card.setOnClickListener {
            onCardSelected(config)
        }
        cardParent.addView(card)
    }

    private fun onCardSelected(config: AccessibilityModeConfig) {
        mode?.let { mode ->
            viewIntent(
                PaymentViewModel.ViewIntent.ConfigureAccessibilityMode(
                    mode = mode,
                    config = config
                )
            )
        }
    }

    /**
     * Any configuration other than the four HighContrastModeType values throws
     * IllegalStateException through error.
     */
    @StyleRes
    private fun AccessibilityModeConfig.toTheme() = when (this) {
        HighContrastModeType.HighContrastWhiteOnBlack -> R.style.Theme_Contrast_1
        HighContrastModeType.HighContrastBlackOnYellow -> R.style.Theme_Contrast_2
        HighContrastModeType.HighContrastBlackOnWhite -> R.style.Theme_Contrast_3
        HighContrastModeType.HighContrastWhiteOnBlue -> R.style.Theme_Contrast_4
        else -> error("unknown high contrast mode type")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.payment_fragment_onreader_accessibility_high_contrast_selector,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        root =
            view.findViewById(R.id.payment_accessibility_mode_animation_root)
        root.findViewById<Button>(R.id.payment_accessibility_cancel_btn).setOnClickListener {
            viewIntent(
                PaymentViewModel.ViewIntent.CancelAccessibilityMode
            )
        }
    }

    override fun onConfigureAccessibilityMode(state: PaymentViewModel.State.ConfigureAccessibilityMode) {
        mode = state.mode
        // Filtering HIGH_CONTRAST_MODES keeps its fixed order and drops configurations not in it,
        // so at most four cards are built. For example, {WhiteOnBlue, BlackOnYellow} puts
        // BlackOnYellow in frame_a11y_1 and WhiteOnBlue in frame_a11y_2.
        HIGH_CONTRAST_MODES
            .filter { state.configurations.contains(it) }
            .forEachIndexed { index, item -> createHighContrastCard(CARD_FRAMES[index], item) }
    }

    /**
     * The factory is typed to return the PaymentFragment base, so callers see only that type.
     */
    companion object Factory : () -> PaymentFragment {
        @Suppress("FunctionName")
        override fun invoke(): PaymentFragment = AccessibilityHighContrastSelectorFragment()
    }
}
