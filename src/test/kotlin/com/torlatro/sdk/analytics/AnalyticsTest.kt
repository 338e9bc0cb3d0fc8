/*
 * Drives Analytics, with one Herd and one Gdp adapter, against a MockWebServer on localhost.
 * WorkManager runs its executors inline and takes its delays from Robolectric's main looper clock.
 * pass advances that clock, so each test decides exactly when the batching interval and the
 * retries elapse. Before each test, setUp points the report URL at the server and installs the
 * WorkManager delegate; only after that is Analytics built.
 */
package com.torlatro.sdk.analytics

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.torlatro.sdk.meta.AppInfo
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.TimeUnit

// Instrumented so that WorkManager's delays run on Robolectric's clock.
@Config(instrumentedPackages = ["androidx.work"])
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    /**
     * As a JUnit rule, the server is shut down after each test; it starts on construction on an
     * OS-chosen port of 127.0.0.1.
     */
    @get:Rule
    val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Fixed app info keeps fields such as clientData.udid, which is d1, predictable.
     */
    private val appInfo = object : AppInfo {
        override val sdkVersion = "2.52.0"
        override val sdkVersionCode = 25_200
        override val appVersion = "1.0"
        override val deviceId = "d1"
    }

    @Before
    fun setUp() {
        // The report endpoint is read from this system property, and here it is the server's
        // /attemptreport path.
        System.setProperty(REPORTS_URL_PROPERTY, server.url("/attemptreport").toString())
        // The inline executors run WorkManager's work on the calling thread, so a request that
        // comes due is sent during the looper idle that reaches it.
        val config = Configuration.Builder().setExecutor { it.run() }.setTaskExecutor { it.run() }.build()
        // WorkManager's network constraint also wants a validated network.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // Installing this as the delegate makes the WorkManager used by Analytics run with the
        // inline configuration above.
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, config, WorkManagerTaskExecutor(config.taskExecutor), true))
    }

    /**
     * With autosend, events are batched for the interval given; the second test passes an interval
     * of 0 hours.
     */
    private fun analytics(intervalHours: Long) = Analytics.Builder(context, autosend = true)
        .adapter(Herd.Adapter({ "u1" }, { "US" }, appInfo))
        .adapter(Gdp.Adapter({ "u1" }, { "US" }, appInfo))
        .interval(intervalHours, TimeUnit.HOURS)
        .build()

    /**
     * Advances the main looper's clock by the given minutes and runs whatever comes due; pass(0)
     * runs only what is already due.
     */
    private fun pass(minutes: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))

    @Test
    fun `events wait for the interval, go up in one POST and stay until the endpoint takes them`() {
        // The first POST gets a 500, so the batch is kept; the second gets MockWebServer's default
        // 200.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse())
        val analytics = analytics(1)

        // The 1500 here is the ended time in milliseconds, which the report formats as
        // 1970-01-01T00:00:01.500+0000.
        analytics.dispatch(Herd.Event(Herd.Type.Payment("EMV"), 0, 1500, Herd.Result.Failure("declined")))
        analytics.dispatch(Gdp.Event("Payments", "Card", "Reader", "Approved", JSONObject().put("amount", 5)))
        // At 59 minutes into the 1-hour interval, nothing has been sent yet.
        pass(59)
        assertEquals(0, server.requestCount)
        // The 60th minute completes the interval, and the first POST goes out and receives the
        // 500.
        pass(1)
        val refused = server.takeRequest(1, TimeUnit.SECONDS)!!.body.readUtf8()
        pass(10) // the retry, 10 minutes later
        val sent = server.takeRequest(1, TimeUnit.SECONDS)!!
        // Two further hours pass, to show that nothing follows the accepted request.
        pass(120)

        // The retry must carry exactly the body that was refused, and POST it to /attemptreport.
        assertEquals("POST /attemptreport" to refused, "${sent.method} ${sent.path}" to sent.body.readUtf8())
        assertEquals(2, server.requestCount)
        // Both events share one JSON array, in dispatch order: Herd first, then Gdp.
        val (herd, gdp) = JSONArray(refused).let { it.getJSONObject(0) to it.getJSONObject(1) }
        assertEquals(
            listOf("payment", "1970-01-01T00:00:01.500+0000", false, "declined", "EMV", "d1", "US"),
            listOf(
                herd["type"], herd["ended"], herd["success"], herd["failureReason"],
                herd.getJSONObject("extra")["transactionType"], herd.getJSONObject("clientData")["udid"],
                herd.getJSONObject("clientData")["countryId"]
            )
        )
        // userUuid u1 comes from the first lambda passed to the adapter.
        assertEquals(listOf("Approved", 5, "u1"), listOf(gdp["action"], gdp.getJSONObject("payload")["amount"], gdp["userUuid"]))
    }

    @Test
    fun `with no interval each event goes up at once`() {
        // One accepted response is queued for each of the two immediate sends.
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        val analytics = analytics(0)

        analytics.dispatch(Gdp.Event("Payments", "Card", "Reader", "Started", JSONObject()))
        // pass(0) sends the first event before the second is dispatched, so each event goes out in
        // a POST of its own.
        pass(0)
        analytics.dispatch(Gdp.Event("Payments", "Card", "Reader", "Approved", JSONObject()))
        pass(0)

        // Each request's array is read for its first event, in the order the requests arrived.
        val actions = List(2) { JSONArray(server.takeRequest(1, TimeUnit.SECONDS)!!.body.readUtf8()).getJSONObject(0)["action"] }
        assertEquals(listOf("Started", "Approved"), actions)
    }
}
