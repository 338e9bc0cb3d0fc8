/*
 * Builds a help screen for card readers with a button to buy a reader and an underlined
 * contact-support text. Both links are read from translations for the account locale and opened
 * with an ACTION_VIEW intent. Each click reports an analytics event first and then opens its link.
 * The contact-support click handler is attached only when the shared view model emits an Info
 * state. The reader model in that state picks which support URL is opened.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.transition.TransitionInflater
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R

class InfoFragment : Fragment() {

    private val viewModel: CardReadersViewModel by activityViewModels()

    private lateinit var transitionInflater: TransitionInflater

    private lateinit var toolbar: Toolbar
    private lateinit var contactSupport: TextView
    private lateinit var buyCardReader: Button

    companion object {
        fun newInstance(): Fragment {
            return InfoFragment()
        }
    }

    /**
     * If no installed app can handle the link, startActivity throws. The error is logged and the
     * click has no other effect.
     */
    private fun onBuyReaderClick() {
        val dependencyHolder = InternalDependencyHolder.getInstance()
        val translations = dependencyHolder.translations
        val link = translations.translate(
            Translations.LocaleSource.Account,
            R.string.url_buy_card_reader
        )

        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (e: ActivityNotFoundException) {
            Log.infoFragment.e("Error, no activity found to handle $link", e)
        }
    }

    /**
     * Only Info states matter here. Other states keep whichever support handler was attached last.
     */
    private val observer = Observer<ReadersSettingsViewModel.State> { state ->
        when (state) {
            is ReadersSettingsViewModel.State.Info -> {
                onInfo(state)
            }

            else -> {
            }
        }
    }

    /**
     * Until the first Info state arrives, contact support has no click listener. Each later Info
     * state replaces the listener, so the newest model decides the URL. For example, DatecsV2
     * gives the v2 support URL, and any other model gives the v1 URL.
     */
    private fun onInfo(state: ReadersSettingsViewModel.State.Info) {
        val model = state.model
        val isV2Reader = model == ReaderModel.DatecsV2

        contactSupport.setOnClickListener {
            reportClickedContactSupport()
            onReaderSupportClick(isV2Reader)
        }
    }

    /**
     * The URL is chosen only by the flag: true gives url_reader_v2_support and false gives
     * url_reader_v1_support. Both are translated with the account locale.
     */
    private fun onReaderSupportClick(isV2Reader: Boolean) {
        val dependencyHolder = InternalDependencyHolder.getInstance()
        val translations = dependencyHolder.translations
        val url = if (isV2Reader) {
            translations.translate(
                Translations.LocaleSource.Account,
                R.string.url_reader_v2_support
            )
        } else {
            translations.translate(
                Translations.LocaleSource.Account,
                R.string.url_reader_v1_support
            )
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.infoFragment.e("Error, no activity found to handle $url", e)
        }
    }

    /**
     * This runs before onBuyReaderClick, so the event is counted even when no app can open the
     * link.
     */
    private fun reportClickedBuyReader() {
        InternalDependencyHolder
            .getInstance()
            .analyticsReporter
            .report(InternalAnalyticsReporter.Event.ClickedBuyReaderInHelpView)
    }

    /**
     * This is reported before the support link is opened, so it is counted whether or not an app
     * handles it.
     */
    private fun reportClickedContactSupport() {
        InternalDependencyHolder
            .getInstance()
            .analyticsReporter
            .report(InternalAnalyticsReporter.Event.ClickedContactSupport)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View =
        inflater.inflate(R.layout.pairing_fragment_info, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        toolbar.setTitle(R.string.pairing_scanning_reader_help_title)

        buyCardReader = view.findViewById(R.id.pairing_available_reader_buy_reader_button)
        buyCardReader.setOnClickListener {
            reportClickedBuyReader()
            onBuyReaderClick()
        }
        contactSupport = view.findViewById(R.id.pairing_info_text_contact_support)

        val text = SpannableStringBuilder().apply {
            val underlineSpan = UnderlineSpan()
            // The builder starts empty, so from is 0. After the append, the span covers the whole
            // help string.
            val from = length
            append(getString(R.string.pairing_scanning_reader_help_contact))
            // With INCLUSIVE_EXCLUSIVE, text inserted at the start would take the underline but
            // text appended at the end would not.
            setSpan(underlineSpan, from, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        // Wrapping in SpannedString gives the view an immutable copy of the text with its
        // underline.
        contactSupport.text = SpannedString(text)

        // Observation starts only after contactSupport is assigned, because onInfo sets its click
        // listener.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
    }
}
