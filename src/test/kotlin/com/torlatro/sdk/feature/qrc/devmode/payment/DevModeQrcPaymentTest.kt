package com.torlatro.sdk.feature.qrc.devmode.payment

import android.os.Looper
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentFailureReason
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DevModeQrcPaymentTest {

    @Test
    fun thePickedCaseIsTheOutcomeAfterLoading() {
        fun pay(case: DevModeQrcPaymentCases): DevModeQrcPaymentState? {
            val viewModel = DevModeQrcPaymentViewModel()
            viewModel.onStart()
            assertEquals(DevModeQrcPaymentState.Selection, viewModel.state.value)
            viewModel.onCaseClicked(case)
            assertEquals(DevModeQrcPaymentState.Loading, viewModel.state.value)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DevModeQrcPaymentViewModel.LOADING_MILLIS))
            return viewModel.state.value
        }
        assertTrue((pay(DevModeQrcPaymentCases.Approved) as DevModeQrcPaymentState.Completed).paymentId.isNotEmpty())
        assertEquals(QrcPaymentFailureReason.Expired, (pay(DevModeQrcPaymentCases.Expired) as DevModeQrcPaymentState.Failed).reason)
    }
}
