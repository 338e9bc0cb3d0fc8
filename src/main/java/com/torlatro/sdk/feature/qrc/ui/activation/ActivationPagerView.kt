/*
 * Custom view that shows activation pages in a ViewPager2 with a dot indicator and reports page
 * changes to a single listener. The init block inflates the layout and wires the adapter, the page
 * callback and the indicator wrapper. setContent then fills the adapter and shows the indicator
 * only when there is more than one page. Each page selection and each content change refreshes the
 * indicator's navigation content descriptions. The listener is cleared when its owner's lifecycle
 * is destroyed, unless another listener has replaced it first.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.zalsavel.ui.components.pagerindicator.OttoPagerIndicator
import com.zalsavel.ui.extentions.isScreenReaderOn
import com.torlatro.sdk.commons.accessibility.isFontScaleEnabled
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.ui.observer.onDestroyed

internal class ActivationPagerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    private lateinit var pagerView: ViewPager2
    private lateinit var dotIndicator: OttoPagerIndicator
    private lateinit var pagerAdapter: ViewPagerAdapter
    private lateinit var dotIndicatorAdapter: ViewPagerWrapper

    private var listener: Listener? = null

    init {
        View.inflate(context, R.layout.activation_pager_view, this)

        pagerView = findViewById(R.id.activation_viewpager)
        dotIndicator = findViewById(R.id.activation_pager_indicator)

        pagerAdapter = ViewPagerAdapter()
        // Hidden until setContent knows there are at least two pages. INVISIBLE still keeps the
        // indicator's space in the layout.
        dotIndicator.visibility = View.INVISIBLE
        pagerView.adapter = pagerAdapter
        pagerView.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                updateContentDescription()
                // Single-page content never reports changes. With three pages, position 2 is
                // reported with isLastPage true.
                if (pagerAdapter.itemCount > 1) {
                    val isLastPage = position == pagerAdapter.itemCount - 1
                    listener?.onPageChanged(position, isLastPage)
                }
            }
        })

        // Built once here and reused by setupWithViewPager on every setContent call.
        dotIndicatorAdapter = ViewPagerWrapper(pagerView, pagerAdapter)

        // ViewPager2 holds its pages in an internal RecyclerView as its first child. Disabling
        // overscroll there removes the edge glow.
        val child = pagerView.getChildAt(0)
        if (child is RecyclerView) {
            child.overScrollMode = OVER_SCROLL_NEVER
        }

        setupConfiguration()
    }

    /**
     * The navigation controls are hidden only when the resource asks for it and neither font
     * scaling nor a screen reader is active. This reruns on configuration change because the
     * resource and the settings can differ afterwards.
     */
    private fun setupConfiguration() {
        dotIndicator.setHideNavigationCta(
            resources.getBoolean(R.bool.activation_hide_dot_indicator_cta)
                    && !context.isFontScaleEnabled()
                    && !context.isScreenReaderOn()
        )
    }

    private fun updateContentDescription() {
        // Counts from 1 for reading aloud, so item 0 of 3 gives "1" and "3".
        val currentPage = (pagerView.currentItem + 1).toString()
        val totalPage = pagerAdapter.itemCount.toString()
        dotIndicator.setNavRightContentDescription(context.getString(R.string.accessibility_dot_indicator_navigate_next_page, currentPage, totalPage))
        dotIndicator.setNavLeftContentDescription(context.getString(R.string.accessibility_dot_indicator_navigate_previous_page, currentPage, totalPage))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setupConfiguration()
    }

    fun setContent(content: ActivationPagerContent) {
        pagerAdapter.content = content
        // A full refresh, because the whole content is replaced at once.
        pagerAdapter.notifyDataSetChanged()
        dotIndicator.visibility = if (pagerAdapter.itemCount > 1) View.VISIBLE else View.INVISIBLE
        dotIndicator.setupWithViewPager(dotIndicatorAdapter)
        // Updates the descriptions for the new page count without waiting for a page selection.
        updateContentDescription()
    }

    interface Listener {
        fun onPageChanged(position: Int, isLastPage: Boolean)
    }

    fun setListener(owner: LifecycleOwner, block: Listener) {
        // Clears the listener only if it is still this block, so a later setListener call is not
        // undone by an earlier owner's destroy.
        owner.lifecycle.onDestroyed {
            if (listener === block) listener = null
        }
        listener = block
    }

}
