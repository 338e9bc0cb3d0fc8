/*
 * Checks that the radio group, checkbox and switch components change state on taps and report each
 * change through their listeners.
 */
package com.zalsavel.ui.components

import com.torlatro.internallibgenerator.R
import androidx.appcompat.view.ContextThemeWrapper
import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.zalsavel.ui.components.selectcontrol.CheckboxComponent
import com.zalsavel.ui.components.selectcontrol.RadiobuttonComponent
import com.zalsavel.ui.components.selectcontrol.RadiobuttonGroupComponent
import com.zalsavel.ui.components.selectcontrol.SwitchComponent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SelectControlsTest {
    private val context: Context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light)

    @Test
    fun `a radio group keeps one button checked and reports it`() {
        val group = RadiobuttonGroupComponent(context)
        val (a, b) = List(2) { RadiobuttonComponent(context).also(group::addView) }
        val reported = mutableListOf<Int>()
        // The listener is set as a property and receives the group and the id of the newly checked
        // button.
        group.onCheckedChangeListener = object : RadiobuttonGroupComponent.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadiobuttonGroupComponent, checkedId: Int) { reported += checkedId }
        }
        a.performClick()
        // Checking b unchecks a, so only one button stays checked.
        b.performClick()
        b.performClick() // a checked radio cannot be unchecked by tapping it
        assertFalse(a.isChecked)
        assertTrue(b.isChecked)
        // Only two ids are reported: tapping the already checked button changes nothing, so there
        // is no third callback.
        assertEquals(listOf(a.id, b.id), reported)
    }

    @Test
    fun `checkbox and switch toggle, a switch can be disabled`() {
        val changes = mutableListOf<Boolean>()
        val checkbox = CheckboxComponent(context).apply { addOnCheckChangeListener { _, checked -> changes += checked } }
        checkbox.performClick()
        checkbox.performClick()
        // Each tap flips the checkbox, and the listener gets the new state: true, then false.
        assertEquals(listOf(true, false), changes)

        val switch = SwitchComponent(context)
        switch.toggle()
        assertTrue(switch.isChecked)
        // Disabling through setSwitchEnabled clears both the component's own flag and View's
        // isEnabled.
        switch.setSwitchEnabled(false)
        assertFalse(switch.isSwitchEnabled || switch.isEnabled)
    }
}
