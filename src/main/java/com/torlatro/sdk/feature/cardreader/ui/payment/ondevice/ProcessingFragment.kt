/*
 * Shows the authorizing screen: the reader image, the formatted amount, an optional installments
 * line and a spinning progress indicator. onViewCreated finds the views and builds the spinner
 * drawable, and onAuthorizing then fills them in and starts it, so the state must arrive after the
 * view exists. The enter transition waits up to one second for the first authorizing state. The
 * spinner is stopped both in onDestroyView and in onDetaching.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.commons.accessibility.disableAccessibilityForNestedViews
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.amount
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrencyAsOttoAmount
import java.util.concurrent.TimeUnit

internal class ProcessingFragment : PaymentFragment() {
    companion object Factory : () -> ProcessingFragment {
        override operator fun invoke() = ProcessingFragment()
    }

    private lateinit var readerImage: ImageView
    private lateinit var viewAmount: OttoTotalAmountComponent
    private lateinit var installmentsOptionView: TextView

    /**
     * Built in onViewCreated and set on the progress image view. It animates from start in
     * onAuthorizing until stop in onDestroyView or onDetaching.
     */
    private lateinit var progressDrawable: CircularProgressDrawable

    override fun onAuthorizing(state: PaymentViewModel.State.Authorizing) {
        readerImage.setImageResource(state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color).image)
        // The currency formats the amount taken from the payment info into the component's own
        // amount type.
        viewAmount.ottoAmount = state.info.currency.formatCurrencyAsOttoAmount(state.info.amount())

        progressDrawable.start()

        // A null result hides the line with GONE, so it takes no layout space. Otherwise the text
        // is set and the line is made visible.
        formatInstallments(state.info)?.let {
            installmentsOptionView.text = it
            installmentsOptionView.visibility = View.VISIBLE
        } ?: run {
            installmentsOptionView.visibility = View.GONE
        }

        // The screen is only released once the amount and reader image are filled in.
        startPostponedEnterTransition()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Delays the enter transition until onAuthorizing calls startPostponedEnterTransition, or
        // until the one-second timeout passes.
        postponeEnterTransition(1L, TimeUnit.SECONDS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.payment_fragment_processing, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the spinner with the view. The field keeps the old drawable until onViewCreated
        // builds a new one.
        progressDrawable.stop()
    }

    override fun currentReaderBackground() = 5

    override fun onDetaching() {
        super.onDetaching()
        progressDrawable.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        readerImage = view.findViewById(R.id.payment_processing_reader_image)
        viewAmount = view.findViewById(R.id.payment_processing_amount)
        viewAmount.disableAccessibilityForNestedViews()
        installmentsOptionView = view.findViewById(R.id.payment_processing_installment_option)

        // Stroke width and colour come from resources, so the spinner follows the theme's
        // dimension and colour values.
        progressDrawable = CircularProgressDrawable(requireContext()).also {
            it.setStrokeWidth(resources.getDimension(R.dimen.card_reading_progress_stroke))
            it.setColorSchemeColors(ResourcesCompat.getColor(resources, R.color.progressIndicator, null))
        }
        val progressView = view.findViewById<ImageView>(R.id.payment_processing_progress)
        progressView.setImageDrawable(progressDrawable)
    }
}
