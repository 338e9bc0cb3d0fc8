/*
 * Wraps ReadersSettingsViewModel, built on the pairing manager from
 * CardReaderFeature.Configuration, in an Android ViewModel so its state outlives configuration
 * changes and is shared through activityViewModels. State is exposed as is and intents are passed
 * through unchanged. The started flag makes the Start intent go out only once, and clearing the
 * ViewModel sends Stop.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import androidx.lifecycle.ViewModel
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairData
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature

internal class CardReadersViewModel : ViewModel(),
    com.torlatro.sdk.feature.cardreader.models.ViewModel<ReadersSettingsViewModel.State, ReadersSettingsViewModel.ViewIntent> {

    private val viewModel =
        ReadersSettingsViewModel(CardReaderFeature.Configuration.pairingManager)
    override val state: State<ReadersSettingsViewModel.State> = viewModel.state
    /**
     * Lives as long as this ViewModel, so recreated screens calling onStart again do not restart
     * pairing.
     */
    private var started = false

    override fun onCleared() {
        super.onCleared()
        // Stops the wrapped model when the owning activity is finished for good, not on rotation.
        viewModel.intent(ReadersSettingsViewModel.ViewIntent.Stop)
    }

    // Once started, a later call only switches to direct pairing when data is given
    internal fun onStart(directPair: DirectPairData? = null) {
        // For example, a second call with null does nothing, while a second call with data sends
        // SwitchToDirectPair instead of Start.
        if (started) {
            directPair?.apply { viewModel.intent(ReadersSettingsViewModel.ViewIntent.SwitchToDirectPair(this)) }
            return
        }
        started = true
        viewModel.intent(ReadersSettingsViewModel.ViewIntent.Start(directPair))
    }

    override fun intent(intent: ReadersSettingsViewModel.ViewIntent) {
        viewModel.intent(intent)
    }

}
