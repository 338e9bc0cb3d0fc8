/*
 * Picks an outcome on the PayPal dev-mode QRC payment screen and reads the result back from the
 * activity's SdkViewModel. pay() adds the container, clicks the view tagged with the case, waits
 * out the loading time on the paused clock, and can close the failure screen. It returns the
 * result only once the SDK view model reports that it has finished.
 */
package com.torlatro.sdk.feature.qrc.devmode.payment

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.torlatro.sdk.feature.qrc.paypal.devmode.payment.DevModePayPalQrcPaymentContainer
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentFailureReason
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentResult
import com.torlatro.sdk.ui.SdkViewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DevModeQrcPaymentTest {

    /** Picks [case] on the PayPal dev-mode payment screen and returns the SDK screen's result once it finished. */
    private fun pay(case: DevModeQrcPaymentCases, close: Boolean = false): QrcPaymentResult? {
        // The AppCompat theme is set on the activity before the container's views are inflated.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get().apply { setTheme(androidx.appcompat.R.style.Theme_AppCompat) }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, DevModePayPalQrcPaymentContainer()).commitNow()
        // The tag is the case's enum constant itself, not its name, so it is found by equality.
        activity.window.decorView.findViewWithTag<View>(case).performClick()
        // Advancing the clock by the view model's loading time lets the delayed outcome appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DevModeQrcPaymentViewModel.LOADING_MILLIS))
        if (close) activity.findViewById<View>(com.torlatro.sdk.feature.qrc.R.id.qrc_failed_close).performClick()
        val sdk = ViewModelProvider(activity).get(SdkViewModel::class.java)
        // A result that is set but not yet finished counts as null; this is how a failure still on
        // screen shows up.
        return (sdk.result as QrcPaymentResult?).takeIf { sdk.finished.value == true }
    }

    @Test
    fun thePickedCaseIsThePaymentResult() {
        assertTrue((pay(DevModeQrcPaymentCases.Approved) as QrcPaymentResult.Completed).payload.isNotEmpty())
        // A failure shows the failed screen, which hands the failure back when closed.
        assertEquals(null, pay(DevModeQrcPaymentCases.Expired))
        assertEquals(QrcPaymentFailureReason.Expired, (pay(DevModeQrcPaymentCases.Expired, close = true) as QrcPaymentResult.Failed).reason)
    }
}
