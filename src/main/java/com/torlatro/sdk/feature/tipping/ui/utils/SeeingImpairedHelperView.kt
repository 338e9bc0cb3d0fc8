package com.torlatro.sdk.feature.tipping.ui.utils

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Speaks for a seeing-impaired customer in speech mode: shows the text and has the screen reader
 * announce it. [speak]'s context says what the text is about (the tipping pages pass the payment
 * amount); the same text for the same context is not spoken twice in a row, so a page drawn again
 * with nothing new stays quiet.
 */
class SeeingImpairedHelperView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var spoken: Pair<Any?, String>? = null

    fun speak(context: Any?, text: String) {
        if (spoken == (context to text)) return
        spoken = context to text
        this.text = text
        announceForAccessibility(text)
    }
}
