/*
 * Builds HeadlessActionRegistryImpl with a permission check steered by a mutable set of denied
 * prerequisites, plus one plugin that lists two reader actions. The test then calls through
 * ReaderSettingsImpl and PaymentsImpl to see how the registry answers a served action, a listed
 * action the plugin declines, a prerequisite that is missing, and an action no plugin lists.
 */
package com.torlatro.sdk.headless

import com.torlatro.sdk.PaymentsImpl
import com.torlatro.sdk.ReaderSettingsImpl
import com.torlatro.sdk.TorlatroSDKException
import com.torlatro.sdk.analytics.datadog.DatadogUtilImpl
import com.torlatro.sdk.core.permission.Permission
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.headless.readers.ConnectionType
import com.torlatro.sdk.headless.readers.PairedReaders
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A headless call runs on the plugin that lists its action, once the action's prerequisites hold.
 */
@RunWith(RobolectricTestRunner::class)
class HeadlessActionRegistryTest {

    @Test
    fun runsActionsOnTheirPluginOnlyWhenAllowed(): Unit = runBlocking {
        var denied = emptySet<Prerequisite>()
        val registry = HeadlessActionRegistryImpl(
            object : Permission {
                // Reports as missing just the requested prerequisites that are currently in
                // denied, so changing denied mid-test changes the next call's outcome.
                override suspend fun missing(prerequisites: Collection<Prerequisite>) = prerequisites.filter { it in denied }.toSet()
            },
            DatadogUtilImpl()
        )
        registry.register(object : HeadlessPlugin {
            // Actions are listed by class. Discover is listed even though execute answers it as
            // unsupported.
            override val capabilities = setOf(HeadlessAction.Readers.PairedReaders::class, HeadlessAction.Readers.Discover::class)

            override suspend fun <T> execute(action: HeadlessAction<out T>): HeadlessResult<out T> = when (action) {
                // Only PairedReaders succeeds, with a flow of the inactive value; every other
                // action gets an unsupported result.
                HeadlessAction.Readers.PairedReaders -> HeadlessResult.success(flowOf(PairedReaders.INACTIVE))
                else -> HeadlessResult.unsupported()
            }
        })
        val readers = ReaderSettingsImpl(registry)

        assertEquals(PairedReaders.INACTIVE, readers.pairedReaders().first())
        // Discovery is listed and nothing is denied yet, so the plugin's unsupported answer
        // surfaces as TorlatroSDKException.Unsupported.
        assertThrows(TorlatroSDKException.Unsupported::class.java) { runBlocking { readers.discoverReaders(setOf(ConnectionType.Usb)) } }
        denied = setOf(Prerequisite.Permission.Location)
        val error = assertThrows(TorlatroSDKException.PrerequisitesNotFulfilled::class.java) {
            runBlocking { readers.discoverReaders(setOf(ConnectionType.Bluetooth)) }
        }
        // The exception carries exactly the prerequisites the permission check reported as
        // missing.
        assertEquals(denied, error.missing)
        // No plugin lists offline payment events.
        assertThrows(TorlatroSDKException.Unsupported::class.java) { runBlocking { PaymentsImpl(registry).offlinePaymentEvents() } }
    }
}
