/*
 * Lists reader models in a RecyclerView: a header first, then one row per ReaderInfo, then a
 * buy-reader button last. getItemViewType maps each position to type 0, 1 or 2, and
 * onCreateViewHolder inflates the matching holder. Only reader and button holders are bound with
 * data. update swaps in a new list and redraws every row. Reader rows show either the connection
 * type or a detected-readers label with an optional animated icon.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.ui.R

internal class AvailableModelsAdapter(
    private val inflater: LayoutInflater,
    private val onBuyReaderClick: () -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var readersInfo: List<ReaderInfo> = emptyList()

    /**
     * Two rows are added for the header and the button, so an empty list still yields 2 items: the
     * header at 0 and the button at 1.
     */
    override fun getItemCount(): Int = readersInfo.size + 2

    /**
     * With three readers, position 0 is the header, position 4 is the button, and positions 1 to 3
     * are reader rows.
     */
    override fun getItemViewType(position: Int): Int = when {
        position == 0 -> 0 // header
        position == readersInfo.size + 1 -> 1 // button
        else -> 2
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ReaderViewHolder)
            // Reader rows start after the header, so position 1 reads readersInfo[0].
            holder.bind(readersInfo[position - 1])
        else if (holder is ButtonViewHolder)
            holder.bind(onBuyReaderClick)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        0 -> HeaderViewHolder(inflater.inflate(R.layout.pairing_fragment_available_models_item_header, parent, false))
        1 -> ButtonViewHolder(
            inflater.inflate(
                R.layout.pairing_fragment_available_models_item_buy_button,
                parent,
                false
            )
        )
        2 -> ReaderViewHolder(inflater.inflate(R.layout.pairing_fragment_available_models_item, parent, false))
        else -> throw AssertionError()
    }

    fun update(readers: List<ReaderInfo>) {
        // List equality compares ReaderInfo values field by field, since it is a data class, so an
        // equal list skips the full redraw.
        if (readersInfo == readers)
            return

        readersInfo = readers

        // Every visible row is rebound, including the header and the button, because no finer
        // change events are sent.
        notifyDataSetChanged()
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class ButtonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val button: Button = itemView.findViewById(R.id.pairing_available_reader_buy_reader_button)

        fun bind(onClick: () -> Unit) {
            // The listener is set again on each bind, so a recycled holder always calls the
            // adapter's current callback.
            button.setOnClickListener { onClick() }
        }
    }

    class ReaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val readerImage: ImageView = itemView.findViewById(R.id.pairing_available_models_item_reader_image)
        val readerModelName: TextView = itemView.findViewById(R.id.pairing_available_models_item_reader_model_name)
        val connectionTypeName: TextView =
            itemView.findViewById(R.id.pairing_available_models_item_connection_type_name)
        val readerDetected: TextView = itemView.findViewById(R.id.pairing_available_models_item_reader_detected)

        fun bind(info: ReaderInfo) {
            // The click hands this row's own model to the callback, so a single handler can serve
            // all rows.
            itemView.setOnClickListener { info.onClick(info.readerModel) }
            readerImage.setImageResource(info.readerImage)
            readerModelName.setText(info.readerModelName)
            connectionTypeName.setText(info.connectionTypeName)
            val detectedReaders = info.detectedReaders
            if (detectedReaders != null) {
                readerDetected.setText(detectedReaders)
                readerDetected.visibility = View.VISIBLE
                // INVISIBLE rather than GONE keeps the connection type's space in the layout while
                // the detected label is shown.
                connectionTypeName.visibility = View.INVISIBLE
                readerDetected.setCompoundDrawablesWithIntrinsicBounds(
                    info.detectedReadersDrawable,
                    null,
                    null,
                    null
                )
                // start is called only when the drawable is not already running, so rebinding the
                // same row does not call it again mid-animation.
                info.detectedReadersDrawable?.takeIf { !it.isRunning }?.start()
            } else {
                // Both visibilities are set in each branch because a recycled holder may still
                // carry the other branch's state.
                readerDetected.visibility = View.INVISIBLE
                connectionTypeName.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Holds the data for one reader row; a null detectedReaders makes the row show
     * connectionTypeName instead of the detected label.
     */
    data class ReaderInfo(
        val readerModel: ReaderModel,
        val onClick: (ReaderModel) -> Unit,
        @DrawableRes val readerImage: Int,
        @StringRes val readerModelName: Int,
        @StringRes val connectionTypeName: Int,
        val detectedReaders: String?,
        val detectedReadersDrawable: AnimatedVectorDrawableCompat?,
    )
}
