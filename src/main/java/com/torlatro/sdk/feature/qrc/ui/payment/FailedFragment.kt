/*
 * Shared screen for a failed QR-code payment. The subclass supplies the title and message string
 * resources, which fill the layout once the view is created. The close button then ends the SDK
 * flow.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.ui.TorlatroFragment

/**
 * A failed QR-code payment: the wallet's title and message; its button closes the SDK screen
 * with the result already prepared.
 */
internal abstract class FailedFragment : TorlatroFragment() {

    /**
     * Read in onViewCreated, so a subclass must have it ready by then.
     */
    abstract val fragmentResources: FailedFragmentResources

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.qrc_failed_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.qrc_failed_title).setText(fragmentResources.title)
        view.findViewById<TextView>(R.id.qrc_failed_message).setText(fragmentResources.message)
        // finish takes no argument here, so this relies on prepareResult having been called first,
        // as the dev-mode container does when the Failed state arrives.
        view.findViewById<View>(R.id.qrc_failed_close).setOnClickListener { sdkViewModel.finish() }
    }
}
