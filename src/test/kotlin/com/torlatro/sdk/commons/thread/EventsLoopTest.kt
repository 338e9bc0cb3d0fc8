/*
 * Checks EventsLoop.main's timing on Robolectric's main looper. Posted work runs on the next idle,
 * scheduled tasks fire after their delay, and cancel drops the pending tasks of one tag.
 */
package com.torlatro.sdk.commons.thread

import android.os.Looper
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventsLoopTest {

    @Test
    fun runsPostedAndScheduledWorkUnlessCancelled() {
        val loop = EventsLoop.main
        val ran = mutableListOf<String>()
        loop.schedule("retry", 2, TimeUnit.SECONDS) { ran += "retry" }
        loop.schedule("timeout", 1, TimeUnit.SECONDS) { ran += "timeout" }
        loop.schedule("timeout", 3, TimeUnit.SECONDS) { ran += "timeout again" }
        loop.post { ran += "posted" }

        // After 1.5 s only the post and the 1 s timeout have run. The 2 s retry and the 3 s second
        // timeout are still waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(listOf("posted", "timeout"), ran)

        // Cancelling a tag drops every task under it still waiting, and only those.
        loop.cancel("timeout")
        // Five more seconds pass every remaining delay. Only retry runs, because the 3 s task
        // shared the cancelled tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(listOf("posted", "timeout", "retry"), ran)
    }
}
