/*
 * Runs the developer-mode card refund flow inside a fragment. It reads the refund action from the
 * shared SDK view model and builds an activity-scoped refund view model from it. It then renders
 * each state that model emits. Selection and Loading swap a child screen into the container, while
 * Completed, Failed and Invalid pass any result to the SDK view model and finish. The state
 * observer is registered before the view model's onStart is called.
 */
package com.torlatro.sdk.feature.cardreader.ui.devmode.refund

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.core.devmode.DevModeLoadingFragment
import com.torlatro.sdk.feature.cardreader.ui.CardAction
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.refunds.RefundResult
import com.torlatro.sdk.ui.TorlatroFragment

internal class DevModeCardRefundActivity : TorlatroFragment() {
    /**
     * Lazy, so sdkViewModel is read only on first use; any action other than CardRefund throws
     * IllegalArgumentException at that point.
     */
    private val action by lazy {
        sdkViewModel.action as? CardAction.CardRefund ?: throw IllegalArgumentException("The Action must be of type CardRefund")
    }
    /**
     * Scoped to the activity, so the selection fragment obtains this same instance; the factory,
     * and therefore action, is used only when no instance exists yet.
     */
    private val viewModel: DevModeCardRefundViewModel by activityViewModels { DevModeCardRefundViewModel.Factory(action) }

    /**
     * Simple class name of the child fragment last committed, used by navigateTo to skip replacing
     * a screen with another of the same class.
     */
    private var lastTag: String? = null

    private val observer = Observer<DevModeCardRefundState> { state: DevModeCardRefundState -> setDevModeState(state) }

    private fun setDevModeState(state: DevModeCardRefundState) = when (state) {
        DevModeCardRefundState.Initial -> Unit
        DevModeCardRefundState.Selection -> onStarting()
        DevModeCardRefundState.Loading -> onLoading()
        is DevModeCardRefundState.Failed -> onFailed(state)
        is DevModeCardRefundState.Completed -> onCompleted(state)
        DevModeCardRefundState.Invalid -> onInvalid()
    }

    private fun onInvalid() {
        sdkViewModel.finish()
    }

    private fun onCompleted(state: DevModeCardRefundState.Completed) {
        sdkViewModel.prepareResult(RefundResult.Completed(state.payload))
        sdkViewModel.finish()
    }

    private fun onFailed(state: DevModeCardRefundState.Failed) {
        sdkViewModel.finish(RefundResult.Failed(state.reason))
    }

    private fun onLoading() = navigateTo(DevModeLoadingFragment())

    private fun onStarting() = navigateTo(DevModeCardRefundSelectionFragment())

    private fun navigateTo(fragment: Fragment) {
        // Comparing by class name means a repeated Loading or Selection state leaves the current
        // child fragment in place.
        if (lastTag == fragment.javaClass.simpleName) return
        // The transaction runs synchronously and is allowed after state is saved; lastTag changes
        // only once the commit has happened.
        childFragmentManager.beginTransaction()
            .disallowAddToBackStack()
            .setReorderingAllowed(true)
            .replace(R.id.dev_mode_container, fragment)
            .runOnCommit {
                lastTag = fragment.javaClass.simpleName
            }
            .commitNowAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.dev_mode_card_payment_activity, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolBar(view)
        // Bound to viewLifecycleOwner, so the observer is removed with the view; registering it
        // first lets the states triggered by onStart reach setDevModeState.
        viewModel.state.observe(viewLifecycleOwner, observer)
        viewModel.onStart()
    }

    private fun setupToolBar(view: View) {
        val toolbar: Toolbar = view.findViewById(R.id.dev_mode_toolbar)
        toolbar.title = getString(R.string.dev_mode_card_refund_title)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
    }
}
