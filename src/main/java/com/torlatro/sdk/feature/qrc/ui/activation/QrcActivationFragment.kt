/*
 * Base fragment for activation screens. Subclasses supply container resources and the fragment to
 * show once activation starts. setState routes Invalid to finishing the SDK flow and Starting to
 * replacing the parent's root container with that fragment. It ignores every other state.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.torlatro.sdk.extensions.zReversed
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.ui.TorlatroFragment

internal abstract class QrcActivationFragment : TorlatroFragment() {

    abstract val containerResources: ActivationContainerResources

    abstract fun onCreateActivationFragment(): ActivationFragment

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the top-most child fragment stays visible to accessibility services
        childFragmentManager.addOnBackStackChangedListener {
            // In zReversed order, the first fragment keeps AUTO and all later ones hide their
            // whole subtree. Fragments without a view are skipped.
            var first = true
            childFragmentManager.fragments.zReversed().forEach {
                it.view?.importantForAccessibility =
                    if (first) {
                        first = false
                        View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                    } else {
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                    }
            }
        }
    }

    private fun onInvalid() {
        sdkViewModel.finish()
    }

    private fun onStarting() {
        navigateTo(onCreateActivationFragment())
    }

    /**
     * The replace happens in the parent manager, so this fragment itself is swapped out.
     * commitAllowingStateLoss lets the commit run after state is saved, but the change can be lost
     * if that state is later restored.
     */
    fun navigateTo(fragment: Fragment) {
        parentFragmentManager
            .beginTransaction()
            .replace(R.id.qrc_root_container, fragment)
            .commitAllowingStateLoss()
    }

    fun setState(state: QrcActivationViewState) {
        when (state) {
            is QrcActivationViewState.Invalid -> onInvalid()
            is QrcActivationViewState.Starting -> onStarting()
            else -> {}
        }
    }
}
