/*
 * Shows the accessibility modes passed to newInstance as one tappable row each, under a list view
 * from the sheet's layout. The modes travel as their enum names in the arguments bundle and are
 * turned back into values in onViewCreated. A tap marks the sheet as selected, reports the mode to
 * listener and dismisses it. onDismiss runs after that dismissal too, so the flag lets it report a
 * cancel only when the sheet closed without a pick. Without a listener, picks and cancels go
 * unreported.
 */
package com.torlatro.sdk.feature.tipping.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType

/**
 * Lets the customer pick one of the accessibility modes the reader supports. A pick goes to
 * [listener] and closes the sheet; closing it without a pick reports [AccessibilityBottomSheetListener.onDismiss].
 */
class AccessibilityBottomSheet : BottomSheetDialogFragment() {

    interface AccessibilityBottomSheetListener {
        fun onDialogSelectAccessibilityMode(mode: AccessibilityModeType)
        fun onDismiss()
    }

    var listener: AccessibilityBottomSheetListener? = null
        /**
         * Renames the Java setter so it does not clash with setListener below, which has the same
         * JVM signature.
         */
        @JvmName("updateListener") set

    /** Set when a mode was picked, so the dismissal that follows is not reported as a cancel. */
    private var selected = false

    fun setListener(listener: AccessibilityBottomSheetListener?) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.accessibility_bottom_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<LinearLayout>(R.id.accessibility_bottom_sheet_modes)
        // requireArguments throws on a sheet not made by newInstance; a missing list gives no
        // rows, and a name that is not an AccessibilityModeType makes valueOf throw.
        requireArguments().getStringArrayList(ARG_MODES).orEmpty().map(AccessibilityModeType::valueOf).forEach { mode ->
            val item = layoutInflater.inflate(R.layout.accessibility_bottom_sheet_item, list, false) as TextView
            item.setText(
                when (mode) {
                    AccessibilityModeType.HighContrast -> R.string.accessibility_mode_high_contrast
                    AccessibilityModeType.Speech -> R.string.accessibility_mode_speech
                }
            )
            item.setOnClickListener {
                // Set before dismiss() so the onDismiss it triggers already sees the pick.
                selected = true
                listener?.onDialogSelectAccessibilityMode(mode)
                dismiss()
            }
            list.addView(item)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Reached both after a pick and on a cancel; only the cancel reaches the listener.
        if (!selected) listener?.onDismiss()
    }

    companion object {
        const val TAG = "AccessibilityBottomSheet"
        private const val ARG_MODES = "modes"

        fun newInstance(modes: List<AccessibilityModeType>) = AccessibilityBottomSheet().apply {
            arguments = Bundle().apply { putStringArrayList(ARG_MODES, ArrayList(modes.map { it.name })) }
        }
    }
}
