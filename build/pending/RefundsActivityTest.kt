package com.torlatro.sdk.feature.cardreader.ui.refunds

import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.auth.ServiceProvider
import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModuleImpl
import com.torlatro.sdk.core.os.LocationInfoImpl
import com.torlatro.sdk.core.user.CurrencyCode
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundsManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import com.torlatro.sdk.meta.create
import com.torlatro.sdk.ui.SdkViewModel
import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.backend.StandInBackend
import stubs.backend.StandInCardPayments

@RunWith(RobolectricTestRunner::class)
class RefundsActivityTest {

    @Test
    fun refundScreenLooksThePaymentUpRefundsItOnConfirmAndReturnsTheResult() = StandInBackend().use { backend ->
        val token = backend.issueToken(backend.addAccount(StandInBackend.Account("merchant")).id)
        StandInCardPayments(backend).add(StandInCardPayments.CardPayment("order-7", "card-1", 1500))
        val context = RuntimeEnvironment.getApplication()
        val client = OkHttpClient.Builder().addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", "Bearer $token").build()) }.build()
        val network = NetworkModuleImpl(client, null, object : ServiceProvider {
            override suspend fun accessToken() = token
            override suspend fun url(service: Service) = backend.url
            override suspend fun reportUnhealthyUrl(url: String) {}
        })
        val user = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(UserConfig::class.java)) { _, m, _ ->
            if (m.name == "getCurrency") CurrencyCode.USD else null
        } as UserConfig
        val merchant = object : MerchantConfig {
            override val userConfigState = MutableState.create<UserConfig?>(user)
            override val authenticationState = MutableStateFlow(null)
            override val userConfig = Result.success(user)
            override fun getUserConfigAsync(onResult: (Result<UserConfig>) -> Unit) = onResult(userConfig)
            override suspend fun syncUserConfig(force: Boolean, onResult: (Result<UserConfig>) -> Unit) = onResult(userConfig)
            override fun isLoggedIn() = true
        }
        val refunds = RefundsManager.create(merchant, network, AppInfo.create(context, "device"),
            LocationInfoImpl(context, Platform, EventsLoop.create("refunds-test")), Translations.create(context, merchant.userConfigState))
        val feature = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FeatureConf::class.java, CardReaderFeature::class.java)) { _, m, _ ->
            if (m.name == "getRefundsManager") refunds else throw UnsupportedOperationException(m.name)
        } as FeatureConf

        fun refund(paymentReference: String, confirm: Boolean): SdkViewModel {
            val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
            val sdk = ViewModelProvider(activity)[SdkViewModel::class.java].apply {
                actionOrNull = CardReaderAction.Refund(TransactionReference.Builder("refund-1").build(), 500, paymentReference)
                featureOrNull = feature
            }
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, RefundsActivity()).commitNow()
            val button = activity.findViewById<Button>(R.id.refunds_button_confirm)
            repeat(200) {
                ShadowLooper.idleMainLooper()
                if (sdk.finished.value == true) return sdk
                if (confirm && button.isEnabled) button.performClick()
                Thread.sleep(50)
            }
            throw AssertionError("timed out")
        }

        val done = refund("order-7", confirm = true).result as RefundResult.Completed
        assertEquals(listOf(1500L, 500L, "card-1"), with(done.payload) { listOf(originalAmount, refundAmount, cardPaymentUuid) })
        // A payment the backend does not know ends the screen with NotFound, nothing refunded.
        val missing = refund("order-8", confirm = false).result as RefundResult.Failed
        assertTrue(missing.reason is RefundFailureReason.NotFound)
        assertEquals(1, backend.received.count { it.path == "/refund" })
    }
}
