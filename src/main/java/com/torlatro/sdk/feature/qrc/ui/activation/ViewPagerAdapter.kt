/*
 * Feeds activation pages to a ViewPager2 through RecyclerView. Each holder looks up its image and
 * text views once. Binding then reads the page at that position from the content current at that
 * moment.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torlatro.sdk.feature.qrc.R

/**
 * One page per item of [content]: its illustration above its text. Callers notify after
 * replacing the content.
 */
internal class ViewPagerAdapter : RecyclerView.Adapter<ViewPagerAdapter.PageHolder>() {

    /**
     * Starts empty, so the pager shows no pages until content is set and the adapter is notified.
     */
    var content = ActivationPagerContent(emptyList())

    class PageHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.activation_pager_item_image)
        val text: TextView = view.findViewById(R.id.activation_pager_item_text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PageHolder(LayoutInflater.from(parent.context).inflate(R.layout.activation_pager_item, parent, false))

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        val item = content.items[position]
        // The page's image goes through its drawableRes, and its text is set as given.
        holder.image.setImageResource(item.image.drawableRes)
        holder.text.setText(item.text)
    }

    /**
     * Follows the current content, so replacing it without notifying leaves the pager out of step.
     */
    override fun getItemCount() = content.items.size
}
