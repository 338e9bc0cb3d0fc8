/*
 * Bottom-sheet content view that shows an agreement title and an HTML body. Links in the body are
 * matched to QrcLinkType values and forwarded to a listener. create inflates and fills the view.
 * setListener may be called afterwards, because each link callback reads the listener only at
 * click time. The listener is cleared on the owner's destroy unless it has been replaced.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.ui.observer.onDestroyed

internal class QrcActivationBottomSheetContentView @JvmOverloads constructor(
    context: Context,
    set: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, set, defStyle) {

    private lateinit var agreementTitle: TextView
    private lateinit var agreementBody: TextView

    private var listener: Listener? = null

    private fun initView(activationDetailTitle: String, activationDetailBody: String) {
        agreementTitle.text = activationDetailTitle
        // Registers one handler per QrcLinkType keyed by its tag, so an href must equal a tag to
        // be reported.
        HtmlTextBuilder(activationDetailBody, ContextCompat.getColor(context, R.color.textAction)).also {
            QrcLinkType.values().forEach { link ->
                it.onLinkClick(link.tag) { listener?.onLinkClick(link) }
            }
            agreementBody.text = it.build()
        }
        // Without LinkMovementMethod the TextView would not pass clicks to the spans.
        agreementBody.movementMethod = LinkMovementMethod.getInstance()
    }

    init {
        View.inflate(context, R.layout.qrc_activation_bottom_sheet_content, this)
        agreementTitle = findViewById(R.id.qrc_activation_bottom_sheet_content_agreement_title)
        agreementBody = findViewById(R.id.qrc_activation_bottom_sheet_content_agreement_body)
    }

    interface Listener {

        fun onLinkClick(type: QrcLinkType)
    }

    fun setListener(owner: LifecycleOwner, block: Listener) {
        // Clears the listener only if it is still this block, so a newer listener survives an
        // older owner's destroy.
        owner.lifecycle.onDestroyed {
            if (listener === block) listener = null
        }
        listener = block
    }

    companion object {

        /**
         * initView runs only here, so constructing the view directly leaves the title and body
         * unset.
         */
        fun create(
            context: Context,
            activationDetailTitle: String,
            activationDetailBody: String
        ): QrcActivationBottomSheetContentView {
            return QrcActivationBottomSheetContentView(context)
                .apply { initView(activationDetailTitle, activationDetailBody) }
        }
    }
}
