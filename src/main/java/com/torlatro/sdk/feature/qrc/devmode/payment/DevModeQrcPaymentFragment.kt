/*
 * Hosts a wallet's dev-mode payment screen: a toolbar with the wallet's title and a content slot.
 * setState fills the slot with the selection, loading or failed fragment that the subclass
 * creates. The caller passes each new state in. Initial and Completed change nothing, so the
 * fragment last shown stays.
 */
package com.torlatro.sdk.feature.qrc.devmode.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.torlatro.sdk.core.devmode.DevModeLoadingFragment
import com.torlatro.sdk.core.devmode.DevModeSelectionFragment
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragment

/**
 * A wallet's dev-mode payment screen: its title over the screen of the current state (selection,
 * loading or failed), which the wallet supplies.
 */
internal abstract class DevModeQrcPaymentFragment : Fragment() {

    /**
     * Read in onViewCreated to title the toolbar, so it must resolve before the view exists.
     */
    @get:StringRes
    abstract val titleResId: Int

    abstract fun onCreateFailedFragment(): FailedFragment

    abstract fun onCreateSelectionFragment(): DevModeSelectionFragment

    abstract fun onCreateLoadingFragment(): DevModeLoadingFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dev_mode_qrc_payment_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.dev_mode_qrc_toolbar).setTitle(titleResId)
    }

    /**
     * Each call creates a new fragment, even when show then discards it because the same class is
     * already shown.
     */
    fun setState(state: DevModeQrcPaymentState) {
        when (state) {
            DevModeQrcPaymentState.Selection -> show(onCreateSelectionFragment())
            DevModeQrcPaymentState.Loading -> show(onCreateLoadingFragment())
            is DevModeQrcPaymentState.Failed -> show(onCreateFailedFragment())
            else -> {}
        }
    }

    private fun show(fragment: Fragment) {
        // A repeated state keeps the screen already shown.
        if (childFragmentManager.findFragmentById(R.id.dev_mode_qrc_content)?.javaClass == fragment.javaClass) return
        // State loss is allowed so that a state arriving after the activity saved its state still
        // switches the content. That switch is then missing from the saved state.
        childFragmentManager.beginTransaction().replace(R.id.dev_mode_qrc_content, fragment).commitNowAllowingStateLoss()
    }
}
