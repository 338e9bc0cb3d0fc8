/*
 * Hosts the V3 reader's tipping settings screen. It reads a market-data URI and a refund-tip flag
 * from its arguments, tints the toolbar's back arrow, and shows a read-more link and info message
 * only when market data was supplied. It also embeds V3TippingSelectionFragment in a container.
 * Child screens then navigate through replaceFragment, setToolbarTitle and
 * resetAccessibilityFocus, which all use the toolbar and so must run after onViewCreated.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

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
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment

import com.zalsavel.ui.components.message.OttoMessageComponent
import com.torlatro.sdk.commons.accessibility.requestAccessibilityFocus
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.ui.TorlatroFragment

class V3TippingSettingsFragment : TorlatroFragment() {

    /**
     * Argument keys. TIPPING_ENABLED_KEY is read from the child fragment's arguments, not from
     * this fragment's.
     */
    companion object {
        const val V3_TIPPING_SETTINGS_MARKET_DATA_URI = "V3TippingSettings.MarketData.Uri"
        const val V3_TIPPING_SETTINGS_SHOW_REFUND_TIP = "V3TippingSettings.RefundTip.toggle"
        const val TIPPING_ENABLED_KEY = "TippingSettings.TippingEnabled.Key"

        /**
         * A null showRefundTipToggle is stored as null, and onViewCreated then reads it as false,
         * because getBoolean returns its default for a missing or null value.
         */
        fun newInstance(
            marketData: String?,
            showRefundTipToggle: Boolean? = false
        ) = V3TippingSettingsFragment().apply {
            arguments = bundleOf(
                V3_TIPPING_SETTINGS_MARKET_DATA_URI to marketData,
                V3_TIPPING_SETTINGS_SHOW_REFUND_TIP to showRefundTipToggle
            )
        }
    }

    /**
     * Assigned in onViewCreated; the public helpers below throw
     * UninitializedPropertyAccessException if called earlier.
     */
    private lateinit var toolbar: Toolbar

    /**
     * Reports the tipping state of whichever child fragment is in the container at the time of the
     * tap. It falls back to false when there is no child or the child has no arguments.
     */
    private fun reportReadMoreClicked() {
        val fragment = childFragmentManager.findFragmentById(R.id.tipping_settings_container)
        val isTippingEnabled = fragment?.arguments?.getBoolean(TIPPING_ENABLED_KEY) ?: false
        val analytics = InternalDependencyHolder.getInstance().analyticsReporter
        analytics.report(
            InternalAnalyticsReporter.Event.ClickedTippingSettingsReadMore(
                isTippingEnabled,
                ReaderModel.DatecsV3
            )
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Set before inflation so the layout's theme attributes resolve against the contrast
        // theme.
        requireActivity().setTheme(R.style.Theme_Contrast_Default)
        return inflater.inflate(R.layout.fragment_v3_tipping_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val marketData = arguments?.getString(V3_TIPPING_SETTINGS_MARKET_DATA_URI)
        val showRefundTipToggle = arguments?.getBoolean(V3_TIPPING_SETTINGS_SHOW_REFUND_TIP) ?: false
        toolbar = view.findViewById(R.id.tipping_settings_toolbar)
        toolbar.setNavigationIcon(R.drawable.otto_icon_simpleandarrows_arrow_left_m)
        // On API 29 and above the arrow is tinted with BlendModeColorFilter; older versions use
        // the PorterDuff overload. mutate() keeps the tint from changing other users of the same
        // drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            toolbar.navigationIcon?.mutate()?.let {
                it.colorFilter = BlendModeColorFilter(
                    requireContext().getColor(R.color.iconDefault),
                    BlendMode.SRC_IN
                )
            }
        } else {
            toolbar.navigationIcon?.mutate()?.let {
                it.setColorFilter(
                    ContextCompat.getColor(requireContext(), R.color.iconDefault),
                    PorterDuff.Mode.SRC_IN
                )
            }
        }
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }

        val readMore = view.findViewById<TextView>(R.id.tipping_read_more)
        // Visibility only checks for null, so a blank market-data string still shows the link;
        // tapping it then reports analytics but opens nothing.
        readMore.isVisible = marketData != null
        // The builder starts empty, so startIndex is 0 and the underline covers exactly the
        // appended read-more text.
        val readMoreLinkSpan = SpannableStringBuilder().apply {
            val underlineSpan = UnderlineSpan()
            val startIndex = length
            append(getString(R.string.in_app_tipping_read_more))
            setSpan(underlineSpan, startIndex, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        readMore.text = SpannedString(readMoreLinkSpan)
        readMore.setOnClickListener {
            // The tap is reported before the blank check, so every tap is counted, even when no
            // page opens.
            reportReadMoreClicked()

            if (marketData.isNullOrBlank()) return@setOnClickListener

            // The market data is parsed as a URI and opened with ACTION_VIEW in a new task.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(marketData)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            })
        }
        val infoMessage = view.findViewById<OttoMessageComponent>(R.id.tipping_info_message)
        infoMessage.isVisible = marketData != null
        infoMessage.setLeadingMessageIconDrawable(0)

        // The first child screen receives the refund-tip flag; later screens are swapped in
        // through replaceFragment.
        if (childFragmentManager.findFragmentById(R.id.tipping_settings_container) == null) {
            childFragmentManager.beginTransaction().apply {
                add(R.id.tipping_settings_container, V3TippingSelectionFragment.newInstance(showRefundTipToggle))
            }.commit()
        }

    }

    /**
     * Each replacement is pushed on the child back stack under stackTag, which may be null, so
     * back navigation returns to the previous child screen.
     */
    fun replaceFragment(fragment: Fragment, stackTag: String?) {
        childFragmentManager.beginTransaction().apply {
            replace(R.id.tipping_settings_container, fragment)
            addToBackStack(stackTag)
        }.commit()
    }

    /**
     * first() throws NoSuchElementException if the toolbar has no child views.
     */
    fun resetAccessibilityFocus() {
        // Moves accessibility focus to the first child of the toolbar
        toolbar.children.first().requestAccessibilityFocus(sendEvent = true)
    }

    /**
     * The back button's content description is built from the title text. A null subtitle clears
     * any subtitle left by the previous child screen.
     */
    fun setToolbarTitle(@StringRes titleResId: Int, @StringRes subtitleResId: Int? = null) {
        toolbar.setTitle(titleResId)
        toolbar.navigationContentDescription = getString(
            R.string.touch_settings_tipping_activity_back_content_desc,
            getString(titleResId)
        )
        subtitleResId?.let {
            toolbar.setSubtitle(it)
        } ?: run {
            toolbar.subtitle = null
        }
    }
}
