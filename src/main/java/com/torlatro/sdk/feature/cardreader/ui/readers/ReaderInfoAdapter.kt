/*
 * Shows the selected reader as a header row followed by label and value rows, taken from items in
 * order. Both header kinds share one layout and one binder. bindHeader shows the progress bar,
 * status text and description only for an Updating item, and sends the forget button's taps to
 * onForget with that item's reader. Setting items does not refresh the list, so whoever assigns it
 * must notify the adapter.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.ui.R

/**
 * The selected reader's details: a header (picture, name, update progress, forget button) and
 * one label/value row per detail. The forget button shows only for a reader that [canForget].
 */
internal class ReaderInfoAdapter(
    private val inflater: LayoutInflater,
    private val onForget: (CardReaderState) -> Unit,
) : RecyclerView.Adapter<ReaderInfoAdapter.Holder>() {

    var items: List<ItemType> = emptyList()

    /**
     * Only DetailText gets its own view type; InfoPresentation and Updating are both drawn with
     * the header layout.
     */
    sealed class ItemType {
        class InfoPresentation(
            @DrawableRes val image: Int,
            val title: String,
            val canForget: Boolean,
            val reader: CardReaderState,
            val upToDate: Boolean,
        ) : ItemType()

        /** [progress] -1 is a restart of unknown length. */
        class Updating(
            val progress: Int,
            val text: String,
            @ColorRes val color: Int,
            @DrawableRes val image: Int,
            @StringRes val description: Int?,
            val title: String,
            val canForget: Boolean,
            val reader: CardReaderState,
        ) : ItemType()

        class DetailText(@StringRes val label: Int, val value: String) : ItemType()
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount() = items.size

    /**
     * 1 picks the detail layout and 0 the header layout in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int) = if (items[position] is ItemType.DetailText) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        inflater.inflate(if (viewType == 1) R.layout.pairing_item_reader_info_detail else R.layout.pairing_item_reader_info_header, parent, false)
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val view = holder.itemView
        when (val item = items[position]) {
            is ItemType.DetailText -> {
                view.findViewById<TextView>(R.id.pairing_reader_info_label).setText(item.label)
                view.findViewById<TextView>(R.id.pairing_reader_info_value).text = item.value
            }
            is ItemType.InfoPresentation -> bindHeader(view, item.image, item.title, item.canForget, item.reader, null)
            is ItemType.Updating -> bindHeader(view, item.image, item.title, item.canForget, item.reader, item)
        }
    }

    private fun bindHeader(view: View, image: Int, title: String, canForget: Boolean, reader: CardReaderState, update: ItemType.Updating?) {
        view.findViewById<ImageView>(R.id.pairing_reader_info_image).setImageResource(image)
        view.findViewById<TextView>(R.id.pairing_reader_info_title).text = title
        view.findViewById<ProgressBar>(R.id.pairing_reader_info_progress).apply {
            // Every field of the header is set on every bind, whether shown or hidden, since a
            // recycled header may have shown an update before.
            visibility = if (update == null) View.GONE else View.VISIBLE
            // With -1 the bar spins with no end; any other value fills the bar.
            isIndeterminate = update?.progress == -1
            // For 42 the bar shows 42. For -1 it shows 0 under the spinning, and with no update it
            // is 0.
            progress = update?.progress?.coerceAtLeast(0) ?: 0
            // The tint comes from the update's colour resource. With no update the bar is hidden,
            // so the tint is left as it was.
            update?.let { progressTintList = ColorStateList.valueOf(ContextCompat.getColor(context, it.color)) }
        }
        view.findViewById<TextView>(R.id.pairing_reader_info_status).apply {
            visibility = if (update == null) View.GONE else View.VISIBLE
            text = update?.text
        }
        view.findViewById<TextView>(R.id.pairing_reader_info_description).apply {
            visibility = if (update?.description == null) View.GONE else View.VISIBLE
            update?.description?.let { setText(it) }
        }
        view.findViewById<Button>(R.id.pairing_reader_info_forget).apply {
            visibility = if (canForget) View.VISIBLE else View.GONE
            // Set even when the button is hidden; a tap passes the reader this header was bound
            // with.
            setOnClickListener { onForget(reader) }
        }
    }
}
