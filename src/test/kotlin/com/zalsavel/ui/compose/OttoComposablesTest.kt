package com.zalsavel.ui.compose

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.zalsavel.ui.compose.component.button.OttoButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each composable shown in an activity's ComposeView, read and clicked through its semantics. */
@RunWith(RobolectricTestRunner::class)
class OttoComposablesTest {
    private lateinit var view: ComposeView

    private fun show(content: @Composable () -> Unit): List<SemanticsNode> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        view = ComposeView(activity).apply { setContent { OttoTheme(content = content) } }
        activity.setContentView(view)
        shadowOf(Looper.getMainLooper()).idle()
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        return (view.getChildAt(0) as RootForTest).semanticsOwner.unmergedRootSemanticsNode.all()
    }

    private fun List<SemanticsNode>.texts() = flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
    private fun List<SemanticsNode>.clickables() = filter { SemanticsActions.OnClick in it.config }
    private fun SemanticsNode.click() = config[SemanticsActions.OnClick].action!!()

    @Test
    fun buttonShowsItsLabelAndCallsBackWhenClicked() {
        var clicks = 0
        val nodes = show { OttoButton(onClick = { clicks++ }, contentDescription = "Pay 10 euros") { Text("Pay") } }
        assertEquals(listOf("Pay"), nodes.texts())
        val button = nodes.clickables().single()
        assertEquals(listOf("Pay 10 euros"), button.config[SemanticsProperties.ContentDescription])
        button.click()
        assertEquals(1, clicks)

        val disabled = show { OttoButton(onClick = {}, enabled = false) { Text("Pay") } }.clickables().single()
        assertTrue(SemanticsProperties.Disabled in disabled.config)
    }
}
