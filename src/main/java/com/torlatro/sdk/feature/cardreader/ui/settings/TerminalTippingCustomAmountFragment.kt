package com.torlatro.sdk.feature.cardreader.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.torlatro.sdk.feature.cardreader.ui.R

/**
 * Shows the image of the terminal with custom amount tip enabled.
 */
class TerminalTippingCustomAmountFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ) = inflater.inflate(R.layout.fragment_terminal_tipping_custom_amount, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (parentFragment as? TerminalTippingSettingsFragment)?.apply {
            setTitle(R.string.in_app_tipping_custom_tip_amount)
            resetAccessibilityFocus()
        }

        // The fallback drawable applies only when there are no arguments at all; a bundle without
        // the key reads as 0. Instances made by newInstance always carry the key.
        view.findViewById<ImageView>(R.id.tipping_custom_image).setImageResource(
            arguments?.getInt(IMAGE_KEY)
                ?: R.drawable.activation_touch_in_app_tipping_total
        )
    }

    companion object {
        val TAG = "TerminalTippingCustomAmountFragment"

        private const val IMAGE_KEY =
            "TerminalTippingCustomAmountFragment.Image.Key"

        /**
         * Creates an instance of the [TerminalTippingCustomAmountFragment] fragment.
         *
         * @param isTippingEnabled Whether or not tipping is enabled in the input screen.
         * @param imgResId The drawable resource shown as the terminal image.
         * @return An instance of [TerminalTippingCustomAmountFragment].
         */
        fun newInstance(isTippingEnabled: Boolean, imgResId: Int) =
            TerminalTippingCustomAmountFragment().apply {
                // The tipping-enabled key is a literal shared with
                // TerminalTippingPredefinedOptionsFragment.newInstance, so both must use the same
                // string.
                arguments = bundleOf(
                    "TippingSettings.TippingEnabled.Key" to isTippingEnabled,
                    IMAGE_KEY to imgResId,
                )
            }
    }
}
