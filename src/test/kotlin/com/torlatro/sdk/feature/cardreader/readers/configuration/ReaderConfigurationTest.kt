package com.torlatro.sdk.feature.cardreader.readers.configuration

import android.os.Looper
import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.ResponseParserImpl
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.auth.ServiceProvider
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.network.NetworkModuleImpl
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.network.ReaderServiceUrlRepositoryImpl
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.StoreAndForwardSupported
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.create
import com.torlatro.sdk.meta.Platform
import java.io.IOException
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.StandInBackend

@RunWith(RobolectricTestRunner::class)
class ReaderConfigurationTest {
    /**
     * Shared by the reader info and the cached configuration; the freshness test builds variants
     * that differ in one version string to show the cache going stale.
     */
    private val software = ReaderSoftwareInfo(16779265L, "1.2", "3.4")
    private val info = CardReaderInfo(ReaderModel.DatecsV3, "reader", ReaderColor.White, "SN1", ReaderCapabilities(true, true, true, false, false), software)

    @Test
    fun configurationConversationWithTheBackend() = StandInBackend().use { backend ->
        val token = backend.issueToken(backend.addAccount(StandInBackend.Account("merchant")).id)
        // The named blocks the backend returns once the command exchange is over; dropping
        // CAPTURE_GRATUITY alone is enough for ConfigurationValidator to reject the payload below.
        val named = listOf("CONFIGURATION", "SOFTWARE_UPDATE", "RESET_DEVICE", "DESCRIPTORS_RESPONSE", "INIT_TRANSACTION", "CAPTURE_GRATUITY")
        // Setup keyed by serial SN1: the two reader commands make up the first batch, and every
        // named block gets the same one-parameter template.
        backend.readerSetups["SN1"] = StandInBackend.ReaderSetup(listOf("A001", "A002"), named.associateWith { listOf("B0[AMOUNT]") })
        // Every request carries the issued token as a Bearer Authorization header.
        val client = OkHttpClient.Builder().addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", "Bearer $token").build()) }.build()
        // Routes every service to the backend's URL; reportUnhealthyUrl does nothing, so a failed
        // call cannot move the client elsewhere.
        val provider = object : ServiceProvider {
            override suspend fun accessToken() = token
            override suspend fun url(service: Service) = backend.url
            override suspend fun reportUnhealthyUrl(url: String) {}
        }
        val network = NetworkModuleImpl(client, null, provider).createNetworkClient(ReaderServiceUrlRepositoryImpl(false).configurationService(), Scope.Payment)
        val appInfo = AppInfo.create(RuntimeEnvironment.getApplication(), "device")
        // Blocks for at most 10 seconds on the callback. A network failure surfaces from get and
        // fails the test. The status is returned together with the parsed payload, or null when
        // the envelope has none, so refused requests come back as (status, null).
        fun send(request: ConfigRequest): Pair<Int, ConfigPayload?> {
            val reply = CompletableFuture<NetworkClient.Response>()
            network.request(info.model.configurationUrl(), request.build(), object : NetworkClient.Callback {
                override fun onFailure(e: IOException) { reply.completeExceptionally(e) }
                override fun onResponse(response: NetworkClient.Response) { reply.complete(response) }
            })
            val envelope = ResponseParserImpl().parse(reply.get(10, TimeUnit.SECONDS).body()!!)
            return envelope.status to if (envelope.hasPayload) envelope.payload(ConfigPayloadParser()) else null
        }
        // Serial and identifier come from the reader info; the identifier is derived from the
        // model and its capabilities.
        val start = ConfigRequest(appInfo, Platform.info).serial(info.serial).identifier(info.model.identifier(info.capabilities))

        // The backend issues the reader's commands under a context, then ends with its named blocks.
        val batch = send(start.protocolState("READY_TO_ISSUE_COMMAND")).second!!
        // The first reply issues the setup's two commands, A001 and A002, under a context that the
        // answer must echo.
        assertEquals(listOf("ISSUE_READER_COMMAND", 2), listOf(batch.state, batch.commands.size))
        val answer = ConfigRequest(appInfo, Platform.info).serial("SN1").protocolState("RESPONSE_FROM_READER").context(batch.context)
        // One response per issued command, in the same order, under the batch's context; the
        // backend then finishes with the named blocks.
        val done = send(answer.responses(listOf(byteArrayOf(0x90.toByte(), 0), byteArrayOf(0x90.toByte(), 0)))).second!!
        assertEquals("COMMUNICATION_FINISHED", done.state)
        assertTrue(ConfigurationValidator(info).isValid(done))
        // A used context, an unknown reader and a payload without a mandatory block are refused.
        assertEquals(400, send(answer).first)
        // SN2 has no reader setup on the backend.
        assertEquals(404, send(ConfigRequest(appInfo, Platform.info).serial("SN2").protocolState("READY_TO_ISSUE_COMMAND")).first)
        // A copy of the finished payload with no commands, no context and no CAPTURE_GRATUITY
        // block.
        assertFalse(ConfigurationValidator(info).isValid(ConfigPayload(emptyList(), done.namedCommands - "CAPTURE_GRATUITY", done.state, null,
            done.softwareUpdate, done.pinByPassSupport, done.storeAndForwardSupport)))
    }

    @Test
    fun cachedConfigurationIsFreshForOneDayWithTheSameSoftware() {
        // Cached at timestamp 1,000 ms with the shared software info.
        val cached = ReaderConfiguration.create(1_000L, software, PinByPassSupported.Unknown, ReaderSoftwareUpdate.UpToDate, emptyMap(), StoreAndForwardSupported.Unknown)
        val day = TimeUnit.DAYS.toMillis(1)
        // With day = 86,400,000 ms the cache is fresh at 1,000 and at 86,400,999 (age one day
        // minus 1 ms). It is stale at 86,401,000 (age exactly one day), at 999 (before the
        // timestamp), and when the second or third version string differs. So the window is
        // [timestamp, timestamp + one day).
        assertEquals(
            listOf(true, true, false, false, false, false),
            listOf(
                cached.isUpToDate(1_000L, software),
                cached.isUpToDate(day + 999L, software),
                cached.isUpToDate(day + 1_000L, software),
                cached.isUpToDate(999L, software),
                cached.isUpToDate(2_000L, ReaderSoftwareInfo(16779265L, "1.3", "3.4")),
                cached.isUpToDate(2_000L, ReaderSoftwareInfo(16779265L, "1.2", "3.5")),
            ),
        )
    }

    @Test
    fun failedConfigurationIsRetriedEvery30SecondsTenTimesAndOnReconnect() {
        val commands = mutableListOf<ReaderCommand>()
        // Records every command in order; its state starts as Initial and is driven by the test.
        val reader = object : Reader {
            override fun command(command: ReaderCommand) = commands.add(command)
            override val state = MutableState.create<ReaderState>(object : ReaderState.Initial {})
        }
        val connected = MutableStateFlow<Connection>(Connection.Disconnected)
        // Only the connection state is live, backed by the connected flow; createNetworkClient
        // throws UnsupportedOperationException.
        val network = object : NetworkModule {
            override val client = OkHttpClient()
            override val connection get() = connected.value
            override val connected = connected
            override fun createNetworkClient(service: Service, scope: Scope, headers: List<Pair<String, String>>, requestId: String?,
                connectTimeout: Long?, readTimeout: Long?, writeTimeout: Long?, callTimeout: Long?) = throw UnsupportedOperationException()
        }
        // The starter posts to the main EventsLoop, so its timers only run when the test idles the
        // main looper.
        ReaderConfiguratorStarter(network, EventsLoop.main).register("tag", info.model, reader)
        val looper = shadowOf(Looper.getMainLooper())
        // Puts a Failed configurator state with the given error into the reader's state, then runs
        // whatever that posts.
        fun fail(error: ReaderConfigurator.Error) {
            reader.state.update { object : ReaderConfigurator.State.Failed { override val error = error; override val info = this@ReaderConfigurationTest.info } }
            looper.idle()
        }
        // Each retry shows up as a SetNotConfigured command sent to the reader.
        fun retries() = commands.count { it == ReaderConfigurator.Command.SetNotConfigured }

        // Each round fails, sees no retry at 29 s and exactly one more at 30 s. The reader then
        // moves to Connecting without disconnecting, so the failure count is not reset between
        // rounds.
        repeat(10) {
            fail(ReaderConfigurator.Error.InvalidConfiguration)
            looper.idleFor(Duration.ofSeconds(29))
            assertEquals(it, retries())
            looper.idleFor(Duration.ofSeconds(1))
            assertEquals(it + 1, retries())
            reader.state.update { object : ReaderState.Connecting {} }
        }
        // The eleventh failure waits for the reader to reboot.
        fail(ReaderConfigurator.Error.InvalidConfiguration)
        // Five minutes pass after the eleventh failure with no further retry.
        looper.idleFor(Duration.ofMinutes(5))
        assertEquals(10, retries())

        // Once disconnected the count starts again; a network failure is retried as soon as the
        // network comes back, any other failure only by the timer.
        reader.state.update { object : ReaderState.Disconnected { override val reason = ReaderDisconnectionReason.Restarting } }
        fail(ReaderConfigurator.Error.AuthRequired)
        connected.value = Connection.Connected(false)
        looper.idle()
        assertEquals(10, retries())
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals(11, retries())
        connected.value = Connection.Disconnected
        // A NetworkError raised while offline is retried as soon as Connected(true) arrives, with
        // no 30 s wait.
        fail(ReaderConfigurator.Error.NetworkError)
        connected.value = Connection.Connected(true)
        looper.idle()
        assertEquals(12, retries())
    }
}
