package com.torlatro.sdk.feature.qrc.ui.activation

import androidx.viewpager2.widget.ViewPager2
import com.zalsavel.ui.components.pagerindicator.OttoPagerIndicator

/**
 * The activation pager as a page indicator sees it: how many pages, which one is shown, and
 * when that changes.
 */
class ViewPagerWrapper internal constructor(private val pager: ViewPager2, private val adapter: ViewPagerAdapter) :
    OttoPagerIndicator.Pager {

    override val pageCount: Int get() = adapter.itemCount

    override var currentPage: Int
        get() = pager.currentItem
        set(value) = pager.setCurrentItem(value, true)

    override fun addOnPageChangedListener(listener: (Int) -> Unit) = pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) = listener(position)
    })
}
