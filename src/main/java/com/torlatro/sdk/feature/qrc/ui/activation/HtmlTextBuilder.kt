/*
 * Turns an HTML string into a Spannable whose links are underlined in one colour and run
 * registered callbacks instead of opening their URLs. Callers register handlers with onLinkClick
 * and then call build. Handlers added after build do not change a Spannable that was already
 * returned.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import androidx.annotation.ColorInt
import androidx.core.text.HtmlCompat

internal class HtmlTextBuilder(
    private val text: String,
    @ColorInt private val color: Int
) {

    private val onClickMap = mutableMapOf<String, () -> Unit>()

    /**
     * Clickable span that runs a callback instead of following a URL and draws its text underlined
     * in the given colour.
     */
    class CustomUrlSpan(
        private val linkColor: Int,
        private val onClick: () -> Unit
    ) : ClickableSpan() {

        override fun onClick(widget: View) {
            onClick.invoke()
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = true
            ds.color = linkColor
        }
    }

    fun build(): Spannable {
        val spanned: Spanned = HtmlCompat.fromHtml(text, 0)

        // Link spans are read from the parsed text before clearSpans removes every span from the
        // copy, including any other HTML styling.
        val originalSpans = spanned.getSpans(0, spanned.length, URLSpan::class.java)
        return SpannableStringBuilder(spanned).apply {
            clearSpans()
            // Each link gets the handler whose key equals its href exactly. An href with no
            // matching key gets a click that does nothing.
            originalSpans.forEach { span ->
                setSpan(
                    CustomUrlSpan(color, onClickMap[span.url] ?: {}),
                    spanned.getSpanStart(span),
                    spanned.getSpanEnd(span),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
            }
        }
    }

    /**
     * A later registration for the same key replaces the earlier one. Returns this so calls can be
     * chained.
     */
    fun onLinkClick(key: String, onClick: () -> Unit) : HtmlTextBuilder {
        onClickMap[key] = onClick
        return this
    }
}
