/*
 * Drives a mocked card refund through LiveData states. onStart moves Initial to Selection, or to
 * Invalid when the action fails validation. onCaseClicked moves Selection to Loading, then after
 * one second to Completed or Failed with a mocked payload or reason. Each step checks the current
 * state first, so repeated onStart calls and taps outside Selection do nothing.
 */
package com.torlatro.sdk.feature.cardreader.ui.devmode.refund

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.torlatro.sdk.core.devmode.DevModeCardRefundCases
import com.torlatro.sdk.feature.cardreader.payment.devmode.DevModeRefundResult
import com.torlatro.sdk.feature.cardreader.ui.CardAction

/**
 * Mocks a card refund in dev mode: the developer picks the outcome, which arrives after a short
 * pretended round trip.
 */
internal class DevModeCardRefundViewModel(private val action: CardAction.CardRefund) : ViewModel() {

    private val _state = MutableLiveData<DevModeCardRefundState>(DevModeCardRefundState.Initial)
    val state: LiveData<DevModeCardRefundState> = _state

    /**
     * Main-thread handler, so the delayed result is set through value on the main thread, as
     * LiveData requires.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun onStart() {
        if (_state.value != DevModeCardRefundState.Initial) return
        _state.value = if (action.validate().isSuccess) DevModeCardRefundState.Selection else DevModeCardRefundState.Invalid
    }

    fun onCaseClicked(case: DevModeCardRefundCases, context: Context) {
        // A second tap while Loading is ignored here.
        if (_state.value != DevModeCardRefundState.Selection) return
        _state.value = DevModeCardRefundState.Loading
        val mocks = DevModeRefundResult()
        val result = when (case) {
            DevModeCardRefundCases.Success ->
                DevModeCardRefundState.Completed(mocks.mockSuccessRefundPayload(action.amount, action.amount))
            DevModeCardRefundCases.TechnicalError ->
                DevModeCardRefundState.Failed(mocks.mockRefundFailureReasonTechnicalError(context))
            DevModeCardRefundCases.NotRefundable ->
                DevModeCardRefundState.Failed(mocks.mockRefundFailureReasonNotRefundable(context))
            DevModeCardRefundCases.PaymentNotFound ->
                DevModeCardRefundState.Failed(mocks.mockRefundFailureReasonPaymentNotFound(context))
        }
        // The result is built now, using the context passed in, and is only published after the
        // delay.
        handler.postDelayed({ _state.value = result }, MOCK_DELAY_MS)
    }

    override fun onCleared() {
        // Drops a pending result once the view model is cleared.
        handler.removeCallbacksAndMessages(null)
    }

    class Factory(private val action: CardAction.CardRefund) : ViewModelProvider.Factory {
        /**
         * Builds this view model for any requested class and gives it the refund action.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = DevModeCardRefundViewModel(action) as T
    }

    companion object {
        const val MOCK_DELAY_MS = 1000L
    }
}
