/*
 * Builds each display component from attributes or setters and checks the resulting child
 * visibility, sizes and callbacks under Robolectric. Each component is read through its exposed
 * child views, so these tests fix which view reacts to which input. Sizes are checked by matching
 * dimension resources against layout params or minimum heights. The pager indicator is driven by a
 * local pager object that notifies its listeners on every page change.
 */
package com.zalsavel.ui.components

import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import com.airbnb.lottie.LottieAnimationView
import com.torlatro.internallibgenerator.R
import com.zalsavel.ui.components.callbacks.ComponentAnimationListeners
import com.zalsavel.ui.components.emptystate.EmptyStateComponentCallbacks
import com.zalsavel.ui.components.emptystate.OttoEmptyStateComponent
import com.zalsavel.ui.components.listitem.ListItemTypes
import com.zalsavel.ui.components.listitem.OttoListItemComponent
import com.zalsavel.ui.components.loader.LoaderSpinnerSizes
import com.zalsavel.ui.components.loader.OttoLoaderComponent
import com.zalsavel.ui.components.message.OttoMessageComponent
import com.zalsavel.ui.components.message.OttoMessageComponentStyles
import com.zalsavel.ui.components.movie.OttoMovie
import com.zalsavel.ui.components.movie.OttoMovieAnimations
import com.zalsavel.ui.components.illustration.OttoIllustrationStyles
import com.zalsavel.ui.components.pagerindicator.OttoPagerIndicator
import com.zalsavel.ui.components.sectionheader.OttoSectionHeaderComponent
import com.zalsavel.ui.components.sectionheader.SectionHeaderTypes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DisplayComponentsTest {
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light)

    @Test
    fun `message shows its style, hides when dismissed and runs its link`() {
        val message = OttoMessageComponent(context, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.msg_style, "error").addAttribute(R.attr.msg_dismissible, "true")
            .addAttribute(R.attr.msg_titleText, "Title").build())
        assertTrue(message.leadingMessageIconView.visibility == View.VISIBLE && message.messageTitleView.text == "Title")
        var clicked = false
        message.setLinkButton("More") { clicked = true }
        message.messageLinkButton.performClick()
        // Clicking the trailing icon of a dismissible message hides the whole component with GONE;
        // the link click before it ran its lambda.
        message.trailingMessageIconView.performClick()
        assertTrue(clicked)
        assertEquals(View.GONE, message.visibility)
        message.setMessageStyle(OttoMessageComponentStyles.SUCCESS)
        // Resource id 0 means no drawable, and the leading icon is hidden even after a style
        // change.
        message.setLeadingMessageIconDrawable(0)
        assertEquals(View.GONE, message.leadingMessageIconView.visibility)
    }

    @Test
    fun `list item shows only the rows it has, and interactive rows their trailing icon`() {
        val item = OttoListItemComponent(context)
        item.setLeadingPrimaryText("Tips")
        assertTrue(item.leadingPrimaryContainer.visibility == View.VISIBLE && item.leadingSecondaryContainer.visibility == View.GONE)
        // On the default type the trailing icon stays hidden even with a drawable. After switching
        // to INTERACTIVE the drawable is set again, and then it shows.
        item.setTrailingIconDrawable(R.drawable.otto_icon_simpleandarrows_simple_arrow_right_m)
        assertEquals(View.GONE, item.trailingIconView.visibility)
        item.listItemType = ListItemTypes.INTERACTIVE
        item.setTrailingIconDrawable(R.drawable.otto_icon_simpleandarrows_simple_arrow_right_m)
        assertEquals(View.VISIBLE, item.trailingIconView.visibility)
        assertEquals(context.resources.getDimensionPixelSize(R.dimen.grid_8x), item.minHeight)
    }

    @Test
    fun `loader, section header and pager indicator size and navigate`() {
        // A large spinner sizes its view to the large container dimension, and a null description
        // hides the description view.
        val loader = OttoLoaderComponent(context).apply { setSpinnerSize(LoaderSpinnerSizes.SIZE_LARGE); setDescriptionText(null) }
        assertEquals(context.resources.getDimensionPixelSize(R.dimen.loader_spinner_container_size_large), loader.spinnerView.layoutParams.width)
        assertEquals(View.GONE, loader.descriptionView.visibility)
        val header = OttoSectionHeaderComponent(context).apply { sectionHeaderType = SectionHeaderTypes.SMALL }
        assertEquals(context.resources.getDimensionPixelSize(R.dimen.grid_6x), header.minimumHeight)

        val listeners = mutableListOf<(Int) -> Unit>()
        // The setter calls every registered listener with the new page, which is how the indicator
        // learns of page changes made through its arrows.
        val pager = object : OttoPagerIndicator.Pager {
            override val pageCount = 3
            override var currentPage = 0
                set(value) { field = value; listeners.forEach { it(value) } }
            override fun addOnPageChangedListener(listener: (Int) -> Unit) { listeners += listener }
        }
        val indicator = OttoPagerIndicator(context).apply { setupWithViewPager(pager) }
        // The indicator's first three children are the left arrow, the dot container and the right
        // arrow.
        val (left, dots, right) = List(3) { (indicator.getChildAt(it)) }
        assertEquals(View.INVISIBLE, left.visibility)
        // Two right-arrow clicks move from page 0 to page 2, the last of three. This selects the
        // third dot and hides the right arrow, just as the left one is hidden on the first page.
        right.performClick()
        right.performClick()
        assertEquals(2, pager.currentPage)
        assertTrue((dots as android.view.ViewGroup).getChildAt(2).isSelected && right.visibility == View.INVISIBLE)
    }

    @Test
    fun `empty state, stamp, illustration and movie show their content and report their events`() {
        val empty = OttoEmptyStateComponent(context, Robolectric.buildAttributeSet().addAttribute(R.attr.i_image, "tipping").build())
        // The i_image attribute value tipping loads a drawable into the image view.
        assertNotNull(empty.imageView.drawable)
        var cta: View? = null
        empty.setEmptyStateComponentCallbacks(object : EmptyStateComponentCallbacks { override fun onCTAClicked(view: View) { cta = view } })
        empty.setCTAText("Start")
        empty.ctaView.performClick()
        // The callback receives the CTA view itself.
        assertEquals(empty.ctaView, cta)

        var ended = 0
        val stamp = StampComponent(context).apply { componentAnimationListeners = object : ComponentAnimationListeners { override fun onAnimationEnd() { ended++ } } }
        stamp.callWhenAnimatedVectorDrawableAnimationEnded()
        assertEquals(1, ended) // no title: ends at once
        stamp.setTitleText("Paid")
        stamp.callWhenAnimatedVectorDrawableAnimationEnded()
        // With a title set, the title view is only checked as visible after the main looper has
        // run one second ahead.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(View.VISIBLE, stamp.stampTitleTextView.visibility)

        val movie = OttoMovie(context)
        movie.setMovieAnimation(OttoMovieAnimations.values().first(), OttoIllustrationStyles.MINT)
        // A movie animation is shown as a LottieAnimationView child; passing null removes it and
        // stops the animation.
        assertTrue(movie.getChildAt(0) is LottieAnimationView)
        movie.setMovieAnimation(null, OttoIllustrationStyles.MINT)
        assertFalse(movie.isMovieAnimating() || movie.childCount > 0)
    }
}
