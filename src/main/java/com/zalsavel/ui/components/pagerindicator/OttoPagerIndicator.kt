/*
 * Draws a row of page dots and two arrow buttons for any pager that implements the nested Pager
 * interface. setupWithViewPager builds one dot per page, registers for page changes and draws the
 * current page. After that, showPage is the one place that selects a dot and sets both buttons'
 * visibility. It runs on each page change and whenever the CTA flag changes. The arrows only write
 * currentPage and rely on the pager's change callback to redraw.
 */
package com.zalsavel.ui.components.pagerindicator

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.torlatro.internallibgenerator.R

/**
 * One dot per page of a pager, the current one selected, between "previous" and "next" buttons
 * that turn the pager; a button is hidden where there is no page to turn to, or always when the
 * navigation CTA is hidden.
 */
class OttoPagerIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /** The pager as the indicator sees it. */
    interface Pager {
        val pageCount: Int
        var currentPage: Int
        fun addOnPageChangedListener(listener: (Int) -> Unit)
    }

    private val navLeft: View
    private val navRight: View
    private val dots: LinearLayout
    private var pager: Pager? = null
    private var hideNavigationCta = false

    init {
        inflate(context, R.layout.component_pager_indicator, this)
        navLeft = findViewById(R.id.pager_indicator_nav_left)
        navRight = findViewById(R.id.pager_indicator_nav_right)
        dots = findViewById(R.id.pager_indicator_dots)
        // Tappable only while visible, and showPage makes it visible only when a previous page
        // exists and the CTA is not hidden.
        navLeft.setOnClickListener { pager?.let { it.currentPage = it.currentPage - 1 } }
        navRight.setOnClickListener { pager?.let { it.currentPage = it.currentPage + 1 } }
    }

    fun setupWithViewPager(pager: Pager) {
        this.pager = pager
        // Clears the dots of an earlier pager so the dot count matches this one.
        dots.removeAllViews()
        repeat(pager.pageCount) {
            // Each dot is grid_1x square with half of grid_1x of margin on each side; if grid_1x
            // were 8 px, the dots would be 8 px wide and 8 px apart.
            dots.addView(View(context).apply { setBackgroundResource(R.drawable.pager_indicator_dot) },
                LayoutParams(resources.getDimensionPixelSize(R.dimen.grid_1x), resources.getDimensionPixelSize(R.dimen.grid_1x))
                    .apply { marginStart = resources.getDimensionPixelSize(R.dimen.grid_1x) / 2; marginEnd = marginStart })
        }
        pager.addOnPageChangedListener { showPage(it) }
        showPage(pager.currentPage)
    }

    fun setHideNavigationCta(hide: Boolean) {
        hideNavigationCta = hide
        // Without a pager this draws page 0 with a count of 0, so both buttons end up INVISIBLE,
        // or GONE when hidden.
        showPage(pager?.currentPage ?: 0)
    }

    fun setNavRightContentDescription(description: String) {
        navRight.contentDescription = description
    }

    fun setNavLeftContentDescription(description: String) {
        navLeft.contentDescription = description
    }

    private fun showPage(page: Int) {
        for (i in 0 until dots.childCount) dots.getChildAt(i).isSelected = i == page
        val count = pager?.pageCount ?: 0
        // GONE frees the space when the CTA is hidden, while INVISIBLE at the ends keeps the dots
        // from shifting; with 3 pages, page 0 hides the left button and page 2 hides the right
        // one.
        navLeft.visibility = if (hideNavigationCta) GONE else if (page > 0) VISIBLE else INVISIBLE
        navRight.visibility = if (hideNavigationCta) GONE else if (page < count - 1) VISIBLE else INVISIBLE
    }
}
