package com.zalsavel.ui.extentions

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Paint
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

fun View.setVisibilityVisibleOrGone(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/** True while a touch-exploring screen reader (such as TalkBack) is running. */
fun Context.isScreenReaderOn(): Boolean {
    val manager = getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager ?: return false
    return manager.isEnabled && manager.isTouchExplorationEnabled
}

/** The activity behind this context, unwrapping any ContextWrapper around it. */
fun Context.getAppCompatActivity(): AppCompatActivity? = when (this) {
    is AppCompatActivity -> this
    is ContextWrapper -> baseContext.getAppCompatActivity()
    else -> null
}

private object NoActionMode : ActionMode.Callback {
    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) = false
    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = false
    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = false
    override fun onDestroyActionMode(mode: ActionMode?) {}
}

/** No selection or insertion menu, so nothing can be copied out of or pasted into the field. */
fun EditText.disableCopyPaste() {
    isLongClickable = false
    setTextIsSelectable(false)
    customSelectionActionModeCallback = NoActionMode
    customInsertionActionModeCallback = NoActionMode
}

fun EditText.enableCopyPaste() {
    isLongClickable = true
    customSelectionActionModeCallback = null
    customInsertionActionModeCallback = null
}

/** Grows the view's minimum size to the 48dp touch target. */
fun View.setAccessibleTouchTarget() {
    val size = (48 * resources.displayMetrics.density).toInt()
    minimumHeight = size
    minimumWidth = size
    if (this is TextView) {
        minHeight = size
        minWidth = size
    }
}

fun TextView.setUnderline() {
    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
}

/** Shows [html] with its links clickable. */
fun TextView.setInlineLinkHtmlText(html: String) {
    text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
    movementMethod = LinkMovementMethod.getInstance()
}

/** Shows [text] with its first [clickable] part as a link that runs [action]. */
fun TextView.setInlineLinkSpannableText(text: String, clickable: String, action: (View) -> Unit) {
    val spannable = SpannableString(text)
    val start = text.indexOf(clickable)
    if (start >= 0 && clickable.isNotEmpty()) {
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = action(widget)
        }, start, start + clickable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    this.text = spannable
    movementMethod = LinkMovementMethod.getInstance()
}

/** Gives [view] the theme's selectableItemBackground ripple. */
fun setSelectableItemBackground(view: View) {
    val value = TypedValue()
    if (view.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
        view.background = ContextCompat.getDrawable(view.context, value.resourceId)
    }
}
