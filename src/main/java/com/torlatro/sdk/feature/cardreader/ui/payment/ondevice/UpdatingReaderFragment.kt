package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.commons.accessibility.getAccessibilityManager
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.State
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.CardAction
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentViewModel
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.ui.getAction
import java.util.concurrent.TimeUnit

class UpdatingReaderFragment : PaymentFragment() {

  /**
   * Shared with the hosting activity, so the transaction state seen here is the same one the other
   * payment screens observe.
   */
  private val viewModel by activityViewModels<CardPaymentViewModel>()

  private lateinit var alternatePaymentsButton: View
  private lateinit var alternatePaymentsLabel: View
  private lateinit var readerImage: ImageView
  private lateinit var progressBar: ProgressBar
  private lateinit var progressText: TextView
  private lateinit var titleText: TextView
  private lateinit var statusText: TextView

  /**
   * Read once in onViewCreated from the activity's action; every state handler uses it to show or
   * hide the alternate-payment button and hint together.
   */
  private var hasAlternatePaymentMethods = false

  /**
   * Last 5% step that was announced, so a repeated progress value does not refresh the screen or
   * speak again.
   */
  private var lastPercentage: Int = 0

  /**
   * True until the first ReaderUpdating state arrives; that first state gets the full screen setup
   * and accessibility focus, and later ones take the lighter progress path.
   */
  private var isUpdateProgressStarted = true

  /**
   * Sends each transaction state to one handler; states other than updating, failed and rebooting
   * leave the screen unchanged.
   */
  private val stateObserver = Observer<State> {
    if (it is State.ReaderUpdating) {
      if (isUpdateProgressStarted) {
        isUpdateProgressStarted = false
        onStartUpdate(it)
      } else {
        onInProgress(it)
      }
    } else if (it is State.UpdateFailed) {
      onFailed(it)
    } else if (it is State.ReaderRebooting) {
      onRebooting(it)
    }
  }

  /**
   * Shows the failure look: an empty indeterminate bar in the muted colour, no percentage, and the
   * network-failure subtitle in the error colour.
   */
  private fun onFailed(state: State.UpdateFailed) {
    val readerResources =
      state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color)
    readerImage.setImageResource(readerResources.image)
    progressBar.isIndeterminate = true
    progressBar.progress = 0
    setTint(progressBar, R.color.backgroundGroupedSecondary)
    progressText.isInvisible = true
    statusText.setText(R.string.reader_update_fail_subtitle_network)
    statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.textError))
    alternatePaymentsButton.isVisible = hasAlternatePaymentMethods
    alternatePaymentsLabel.isVisible = hasAlternatePaymentMethods
  }

  /**
   * Bar and percentage text follow every value. Everything else is rebuilt only on a new non-zero
   * multiple of 5. Example: with lastPercentage 5, progress 10 refreshes and announces; 12 then
   * only moves the bar; a repeated 10 is skipped.
   */
  private fun onInProgress(state: State.ReaderUpdating) {
    progressBar.progress = state.progress
    progressText.text = getString(R.string.percentage, state.progress)

    // Refresh the rest of the screen and announce progress only on each new 5% step
    if (state.progress % 5 == 0 && state.progress != lastPercentage && state.progress != 0) {

      lastPercentage = state.progress

      val readerResources =
        state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color)
      readerImage.setImageResource(readerResources.image)
      progressBar.isIndeterminate = false
      setTint(progressBar, R.color.progressIndicator)
      progressText.isVisible = true
      statusText.setText(R.string.reader_update_payment_description)
      statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.textSecondary))
      alternatePaymentsButton.isVisible = hasAlternatePaymentMethods
      alternatePaymentsLabel.isVisible = hasAlternatePaymentMethods

      // Speaks the same percentage string that is shown, so screen-reader users hear progress at
      // most once per 5% step.
      requireContext().getAccessibilityManager().announceText(getString(R.string.percentage, state.progress))
    }
  }

  /**
   * Like the failure look, the bar is emptied and indeterminate while the reader restarts, but it
   * keeps the progress colour and a neutral status line.
   */
  private fun onRebooting(state: State.ReaderRebooting) {
    val readerResources =
        state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color)
    readerImage.setImageResource(readerResources.image)
    progressBar.isIndeterminate = true
    progressBar.progress = 0
    setTint(progressBar, R.color.progressIndicator)
    progressText.isInvisible = true
    statusText.setText(R.string.reader_update_reader_restarting)
    statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.textSecondary))
    alternatePaymentsButton.isVisible = hasAlternatePaymentMethods
    alternatePaymentsLabel.isVisible = hasAlternatePaymentMethods
  }

  /**
   * Sets up the whole updating screen from the first progress value, so later calls to
   * onInProgress can skip most of this work between 5% steps.
   */
  private fun onStartUpdate(state: State.ReaderUpdating) {
    progressBar.progress = state.progress
    progressText.text = getString(R.string.percentage, state.progress)

    val readerResources =
      state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color)
    readerImage.setImageResource(readerResources.image)
    progressBar.isIndeterminate = false
    setTint(progressBar, R.color.progressIndicator)
    progressText.isVisible = true
    statusText.setText(R.string.reader_update_payment_description)
    statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.textSecondary))
    alternatePaymentsButton.isVisible = hasAlternatePaymentMethods
    alternatePaymentsLabel.isVisible = hasAlternatePaymentMethods

    // Moves accessibility focus to the title so the screen reader starts at the top of the newly
    // shown update screen.
    titleText.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
    titleText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
  }

  /**
   * Tints both the determinate and the indeterminate drawables, so the colour holds whichever mode
   * the bar is in.
   */
  private fun setTint(progressBar: ProgressBar, @ColorRes colorRes: Int) {
    // The applied colour resource is kept in a view tag. Example: onInProgress asks for the
    // progress colour at each 5% step, but only the first call does the work.
    if (progressBar.getTag(R.id.progress_bar_tint_color) == colorRes) return
    val color = ContextCompat.getColor(progressBar.context, colorRes)
    var drawable = progressBar.progressDrawable
    drawable = DrawableCompat.wrap(drawable)
    var indeterminateDrawable = progressBar.indeterminateDrawable
    indeterminateDrawable = DrawableCompat.wrap(indeterminateDrawable)
    DrawableCompat.setTint(drawable!!, color)
    DrawableCompat.setTint(indeterminateDrawable, color)
    progressBar.setTag(R.id.progress_bar_tint_color, colorRes)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Holds the entry transition for at most one second; onViewCreated releases it once the views
    // are bound and the observer is attached.
    postponeEnterTransition(1, TimeUnit.SECONDS)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ) = inflater.inflate(R.layout.payment_fragment_updating_reader, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    readerImage = view.findViewById(R.id.payment_updating_reader_image)
    progressBar = view.findViewById(R.id.payment_updating_progress)
    progressText = view.findViewById(R.id.payment_updating_progress_value)
    titleText = view.findViewById(R.id.payment_updating_title)
    statusText = view.findViewById(R.id.payment_updating_status_text)
    alternatePaymentsLabel = view.findViewById(R.id.payment_updating_hint)
    alternatePaymentsButton = view.findViewById(R.id.payment_updating_alternate_payments)
    // The alternate-payment button and the back button both send the same Cancel intent to end
    // this card payment.
    alternatePaymentsButton.setOnClickListener {
      viewIntent(ViewIntent.Cancel)
    }
    view.findViewById<View>(R.id.back_button).setOnClickListener {
      viewIntent(ViewIntent.Cancel)
    }
    // Tries the online payment action first, then the offline one. If the activity holds neither,
    // hasAlternatePaymentMethods stays false and the alternate-payment views remain hidden.
    val paymentCardAction: CardAction.CardPayment? =
      (requireActivity().getAction() as? CardReaderAction.Payment ?: requireActivity().getAction()
      as? CardReaderAction.OfflinePayment)
    hasAlternatePaymentMethods = paymentCardAction?.hasAlternatives ?: false
    // Bound to the view lifecycle, so no state is delivered before the lateinit views above are
    // assigned.
    viewModel.transactionState.observe(viewLifecycleOwner, stateObserver)
    startPostponedEnterTransition()
  }

  /**
   * The companion object is itself a no-argument function type, so Factory can be passed wherever
   * a fragment-creating lambda is expected.
   */
  companion object Factory : () -> UpdatingReaderFragment {
    override fun invoke(): UpdatingReaderFragment = UpdatingReaderFragment()
  }
}
