/*
 * Runs the simulated payment as a strict sequence: Initial, then Selection, then Loading, then
 * Completed or Failed. Each step is accepted only from the step before it.
 */
package com.torlatro.sdk.feature.qrc.devmode.payment

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.torlatro.sdk.commons.UUIDFactory

/**
 * Simulates a QR-code payment without wallet or backend: the picked case decides the outcome,
 * which comes after [LOADING_MILLIS] of Loading.
 */
internal class DevModeQrcPaymentViewModel : ViewModel() {

    private val handler = Handler(Looper.getMainLooper())
    private val _state = MutableLiveData<DevModeQrcPaymentState>(DevModeQrcPaymentState.Initial)
    val state: LiveData<DevModeQrcPaymentState> get() = _state

    fun onStart() {
        // Only from Initial, so a recreated view calling onStart again does not reset a run in
        // progress or its outcome.
        if (_state.value == DevModeQrcPaymentState.Initial) _state.value = DevModeQrcPaymentState.Selection
    }

    fun onCaseClicked(case: DevModeQrcPaymentCases) {
        // Clicks outside Selection are ignored, so a double tap schedules only one outcome.
        if (_state.value != DevModeQrcPaymentState.Selection) return
        _state.value = DevModeQrcPaymentState.Loading
        handler.postDelayed({
            // A case with a failure reason ends in Failed. Approved, which has none, ends in
            // Completed with a new UUID as the payment id.
            _state.value = case.failure?.let { DevModeQrcPaymentState.Failed(it) }
                ?: DevModeQrcPaymentState.Completed(UUIDFactory.createUUID1().toString())
        }, LOADING_MILLIS)
    }

    /**
     * Removes a pending outcome when the view model is cleared, so it is never set afterwards.
     */
    override fun onCleared() = handler.removeCallbacksAndMessages(null)

    companion object {
        const val LOADING_MILLIS = 1500L
    }
}
