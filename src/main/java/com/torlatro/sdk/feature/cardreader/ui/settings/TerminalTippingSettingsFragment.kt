/*
 * Hosts the tipping settings screen. It reads a market data URI and a reader model from its
 * arguments, styles the toolbar, turns an underlined read-more label into a link that opens the
 * URI, and places a TerminalTippingSelectionFragment in a container the first time the view is
 * created. Child screens then use the public methods to swap themselves in that container, retitle
 * the toolbar and move accessibility focus. Because the toolbar field is only assigned in
 * onViewCreated, those methods work only after the view exists.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings

import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.zalsavel.ui.components.message.OttoMessageComponent
import com.torlatro.sdk.commons.accessibility.requestAccessibilityFocus
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.util.spToPx
import com.torlatro.sdk.ui.TorlatroFragment

class TerminalTippingSettingsFragment : TorlatroFragment() {

    /**
     * Assigned inside the toolbar setup in onViewCreated; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var toolbar: Toolbar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The contrast theme is applied to the host activity before the layout is inflated.
        requireActivity().setTheme(R.style.Theme_Contrast_Default)
        return inflater.inflate(R.layout.fragment_terminal_tipping_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // newInstance always puts this URI into the arguments, so a fragment built any other way
        // without it fails here.
        val marketDataUri = arguments?.getString(TIPPING_SETTINGS_MARKET_DATA_URI)
            ?: throw IllegalArgumentException("Unknown market data URI")
        // Falls back to DatecsTouchV1 when the argument is missing or is not a ReaderModel.
        val model = arguments?.getSerializable(READER_MODEL_KEY) as? ReaderModel ?: ReaderModel.DatecsTouchV1

        view.findViewById<Toolbar>(R.id.tipping_settings_toolbar).apply {
            toolbar = this
            setNavigationIcon(R.drawable.otto_icon_simpleandarrows_arrow_left_m)
            // mutate() gives this drawable its own state, so the tint is not shared with other
            // users of the same icon resource.
            navigationIcon?.let { drawable ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    drawable.mutate().colorFilter = BlendModeColorFilter(requireContext().getColor(R.color.iconDefault), BlendMode.SRC_IN)
                } else {
                    @Suppress("DEPRECATION")
                    drawable.mutate().setColorFilter(
                        ContextCompat.getColor(requireContext(), R.color.iconDefault),
                        PorterDuff.Mode.SRC_IN
                    )
                }
            }
            setNavigationOnClickListener {
                requireActivity().onBackPressed()
            }
        }

        view.findViewById<TextView>(R.id.tipping_read_more).let { textView ->
            val text = SpannableStringBuilder().apply {
                val span = UnderlineSpan()
                // The builder is empty here, so start is 0 and the span covers exactly the
                // appended string. INCLUSIVE_EXCLUSIVE would extend the underline to text inserted
                // at the start but not at the end.
                val start = length
                append(getString(R.string.in_app_tipping_read_more))
                setSpan(span, start, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            textView.text = SpannedString(text)
            textView.setOnClickListener {
                reportReadMoreClicked()
                Intent(Intent.ACTION_VIEW, Uri.parse(marketDataUri)).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(this)
                }
            }
        }

        view.findViewById<OttoMessageComponent>(R.id.tipping_info_message).let {
            it.setLeadingMessageIconDrawable(0)
            // Resources.getFont needs API 26, so older devices keep the component's default
            // typeface.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                it.messageTitleView.typeface = it.resources.getFont(R.font.paypal_open_regular)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // setLineHeight needs API 28. The 20sp value is converted to pixels and truncated
                // by toInt().
                it.messageTitleView.setLineHeight(spToPx(20, it.context).toInt())
            }
        }

        // After recreation the fragment manager restores the child by itself, so a child is added
        // only when the container is empty, which avoids stacking a duplicate.
        if (childFragmentManager.findFragmentById(R.id.tipping_settings_container) == null) {
            childFragmentManager.beginTransaction().apply {
                add(R.id.tipping_settings_container, TerminalTippingSelectionFragment.newInstance(model))
            }.commit()
        }
    }

    /**
     * The back stack entry lets back navigation undo the swap and bring the previous child back.
     */
    fun replaceFragment(fragment: Fragment, stackTag: String) {
        childFragmentManager.beginTransaction().apply {
            replace(R.id.tipping_settings_container, fragment)
            addToBackStack(stackTag)
        }.commit()
    }

    fun resetAccessibilityFocus() {
        // Focuses the toolbar's first child view; first() throws NoSuchElementException if the
        // toolbar has no children.
        toolbar.children.first().requestAccessibilityFocus(sendEvent = true)
    }

    fun setTitle(@StringRes titleResId: Int) {
        toolbar.apply {
            setTitle(titleResId)
            // The back button's description embeds the title text, so it stays in step with each
            // setTitle call.
            navigationContentDescription = getString(
                R.string.touch_settings_tipping_activity_back_content_desc, getString(titleResId)
            )
        }
    }

    private fun reportReadMoreClicked() {
        val readerModel = arguments?.getSerializable(READER_MODEL_KEY) as? ReaderModel ?: ReaderModel.DatecsTouchV1
        // Reads the flag from whichever child currently fills the container and yields false when
        // there is no child, no arguments or no stored value.
        val isTippingEnabled = childFragmentManager
            .findFragmentById(R.id.tipping_settings_container)
            ?.arguments?.getBoolean(TIPPING_ENABLED_KEY) ?: false
        InternalDependencyHolder.instance.analyticsReporter.report(
            InternalAnalyticsReporter.Event.ClickedTippingSettingsReadMore(
                isTippingEnabled,
                readerModel
            )
        )
    }

    companion object {

        /**
         * The reader model defaults to DatecsTouchV1, which is the same value onViewCreated falls
         * back to.
         */
        fun newInstance(
            marketData: String,
            readerModel: ReaderModel = ReaderModel.DatecsTouchV1
        ): TerminalTippingSettingsFragment {
            return TerminalTippingSettingsFragment().apply {
                arguments = bundleOf(
                    TIPPING_SETTINGS_MARKET_DATA_URI to marketData,
                    READER_MODEL_KEY to readerModel
                )
            }
        }

        const val TIPPING_SETTINGS_MARKET_DATA_URI = "TippingSettings.MarketData.Uri"
        const val READER_MODEL_KEY = "TippingSettings.ReaderModel.Key"
        const val TIPPING_ENABLED_KEY = "TippingSettings.TippingEnabled.Key"
    }
}
