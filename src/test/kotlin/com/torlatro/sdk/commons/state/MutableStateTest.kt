/*
 * Exercises MutableState's update path. The mutate callback sees each (old, new) pair. An observer
 * added without a loop is called synchronously, first with the current value and then with each
 * change. An observer added with EventsLoop.main gets the same values only once the main looper
 * runs, and removing it also drops deliveries already posted but not yet run.
 */
package com.torlatro.sdk.commons.state

import android.os.Looper
import com.torlatro.sdk.commons.thread.EventsLoop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MutableStateTest {

    @Test
    fun updatesReachMutateAndObserversInOrder() {
        val changes = mutableListOf<Pair<Int, Int>>()
        lateinit var state: MutableState<Int>
        // Reaching 1 moves on to 2 from inside mutate; that change is announced after the first.
        state = MutableState.create(0) { old, new ->
            changes += old to new
            if (new == 1) state.update { 2 }
        }
        val direct = mutableListOf<Int>()
        val onLoop = mutableListOf<Int>()
        state.addObserver { direct += it }
        val loopObserver = StateObserver<Int> { onLoop += it }
        state.addObserver(loopObserver, EventsLoop.main)

        assertTrue(state.update { it + 1 })
        // An update that returns the same value reports false and adds nothing to changes or to
        // either observer list.
        assertFalse(state.update { it })
        assertEquals(2, state.value)
        assertEquals(listOf(0 to 1, 1 to 2), changes)
        assertEquals(listOf(0, 1, 2), direct)
        assertEquals(emptyList<Int>(), onLoop)

        // Running the main looper's queue delivers the three values posted for the loop observer,
        // in the order they were set.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(0, 1, 2), onLoop)

        // Deliveries posted but not yet run are dropped once the observer is removed.
        state.update { 3 }
        state.removeObserver(loopObserver)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(0, 1, 2), onLoop)
        assertEquals(listOf(0, 1, 2, 3), direct)
    }
}
