/*
 * Renders the Otto composables inside OttoTheme and checks which texts appear, which nodes are
 * clickable and what clicking them calls. The show helper returns a flat list of every unmerged
 * semantics node, so texts from nested nodes appear one by one in tree order. The loader test also
 * walks the plain Android views under the last ComposeView shown.
 */
package com.zalsavel.ui.compose

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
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
import com.zalsavel.ui.compose.component.emptystate.OttoEmptyState
import com.zalsavel.ui.compose.component.loader.OttoLoader
import com.zalsavel.ui.compose.component.loader.OttoLoaderSizes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each composable shown in an activity's ComposeView, read and clicked through its semantics. */
@RunWith(RobolectricTestRunner::class)
class OttoComposablesTest {
    /**
     * Holds the ComposeView from the most recent show call; each call replaces it.
     */
    private lateinit var view: ComposeView

    private fun show(content: @Composable () -> Unit): List<SemanticsNode> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        view = ComposeView(activity).apply { setContent { OttoTheme(content = content) } }
        activity.setContentView(view)
        // Idling the main looper lets the first composition and layout run before the semantics
        // tree is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Lists each parent before its children, with children in their own order.
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        // The ComposeView's first child is the Compose root, read through RootForTest for its
        // unmerged tree.
        return (view.getChildAt(0) as RootForTest).semanticsOwner.unmergedRootSemanticsNode.all()
    }

    /**
     * A node's Text property is a list of annotated strings and is absent on nodes without text,
     * hence orEmpty.
     */
    private fun List<SemanticsNode>.texts() = flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
    private fun List<SemanticsNode>.clickables() = filter { SemanticsActions.OnClick in it.config }
    /**
     * Runs the node's OnClick action directly; the action is nullable, so a node without one
     * throws.
     */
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
        // A disabled button still carries an OnClick action, so it is found among the clickables,
        // but it is marked Disabled.
        assertTrue(SemanticsProperties.Disabled in disabled.config)
    }

    @Test
    fun emptyStateShowsTitlesAndItsButtonCallsBack() {
        var clicks = 0
        val nodes = show {
            OttoEmptyState(titleText = "No sales yet", subTitleText = "Sales show up here", ctaText = "New sale", ctaOnClick = { clicks++ })
        }
        assertEquals(listOf("No sales yet", "Sales show up here", "New sale"), nodes.texts())
        nodes.clickables().single().click()
        assertEquals(1, clicks)

        val minimal = show { OttoEmptyState(titleText = "No sales yet", ctaOnClick = { clicks++ }) }
        // Without subtitle or CTA text only the title appears and no clickable node is made, even
        // though ctaOnClick is passed.
        assertEquals(listOf("No sales yet"), minimal.texts())
        assertTrue(minimal.clickables().isEmpty())
    }

    @Test
    fun loaderShowsItsSpinnerAndCaption() {
        val nodes = show { OttoLoader(sizes = OttoLoaderSizes.MEDIUM, text = "Loading", contentDescription = "Busy") }
        assertEquals(listOf("Loading"), nodes.texts())
        assertTrue(nodes.any { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Busy") })
        // Collects every ImageView under a view recursively, so the spinner can be checked in the
        // Android view tree.
        fun View.images(): List<ImageView> = (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).images() } }
            ?: listOfNotNull(this as? ImageView)
        assertNotNull(view.images().single().drawable)

        // An empty caption produces no text node at all.
        assertTrue(show { OttoLoader(text = "") }.texts().isEmpty())
    }
}
