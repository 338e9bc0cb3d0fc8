/*
 * The custom amount tip screen of the V3 reader settings, shown inside V3TippingSettingsFragment.
 * The image repository is created when the fragment attaches. Once the view exists, the fragment
 * sets the parent's toolbar title and accessibility focus. It then loads the cached picture for
 * the style passed through newInstance, and falls back to a bundled drawable.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.torlatro.sdk.feature.cardreader.ui.R
import kotlinx.coroutines.launch

/**
 * Shows the V3 reader's custom amount tip screen: the cached picture for the selected style
 * (hexCode 1 is Extra, any other Total), or the bundled one while none is cached.
 */
internal class V3TippingCustomAmountFragment : Fragment() {

    private var settingsImageRepository: V3TippingSettingsImageRepository? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Created on attach, before any view exists, so onViewCreated can use it.
        settingsImageRepository = V3TippingSettingsImageRepository.create(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_terminal_tipping_custom_amount, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (parentFragment as? V3TippingSettingsFragment)?.apply {
            setToolbarTitle(R.string.in_app_tipping_custom_tip_amount)
            resetAccessibilityFocus()
        }

        // A missing argument gives null, which is not 1, so the screen falls back to Total.
        val isExtra = arguments?.getInt(HEX_CODE_KEY) == 1
        val imageView = view.findViewById<ImageView>(R.id.tipping_custom_image)
        // Launched as a coroutine because the repository read is suspending; the image is set when
        // it returns.
        lifecycleScope.launch {
            // The bundled drawable is used both when no image is cached and when the repository is
            // null.
            settingsImageRepository
                ?.getCachedImage(if (isExtra) V3TippingSettingsImageType.Extra else V3TippingSettingsImageType.Total)
                ?.let { imageView.setImageBitmap(it) }
                ?: imageView.setImageResource(
                    if (isExtra) R.drawable.activation_touch_in_app_tipping_extra else R.drawable.activation_touch_in_app_tipping_total
                )
        }
    }

    companion object {
        val TAG = "V3TippingCustomAmountFragment"

        /**
         * Argument key for the style code that onViewCreated reads.
         */
        private const val HEX_CODE_KEY = "V3TippingCustomAmountFragment.HexCode.Key"

        fun newInstance(isTippingEnabled: Boolean, hexCode: Int) =
            V3TippingCustomAmountFragment().apply {
                arguments = bundleOf(
                    "TippingSettings.TippingEnabled.Key" to isTippingEnabled,
                    HEX_CODE_KEY to hexCode,
                )
            }
    }
}
