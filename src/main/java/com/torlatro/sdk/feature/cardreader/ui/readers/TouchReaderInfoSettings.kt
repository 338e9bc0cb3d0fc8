/*
 * Watches the activity-wide readers state and drives selection of the integrated reader. A Readers
 * state makes it pick the first integrated reader and send a SelectReader intent. The
 * ReaderSelected state that follows shows ReaderInfoFragment in the container. An Invalid state or
 * a back press calls finish on sdkViewModel. The state is observed before viewModel.onStart is
 * called.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.ViewIntent.SelectReader
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.ui.TorlatroFragment

/**
 * Selects the integrated reader and shows its info.
 */
internal class TouchReaderInfoSettings : TorlatroFragment() {
    /**
     * activityViewModels scopes this to the host activity, so every fragment of that activity
     * shares the same instance and state.
     */
    private val viewModel by activityViewModels<CardReadersViewModel>()
    private val observer = Observer<State> { state ->
        when (state) {
            is State.Readers -> onReaders(state)
            is State.ReaderSelected -> onReaderSelected()
            is State.Invalid -> onInvalid()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ) = inflater.inflate(R.layout.cardreader_payment_container, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
        viewModel.onStart()

        // The callback is bound to the view lifecycle, so it is removed when this fragment's view
        // is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            sdkViewModel.finish()
        }
    }

    private fun onInvalid() {
        sdkViewModel.finish()
    }

    private fun onReaderSelected() {
        // The tag check stops repeated ReaderSelected states from replacing the info fragment
        // again. commitAllowingStateLoss lets the commit go through even after state has been
        // saved.
        if (childFragmentManager.findFragmentByTag(ReaderInfoFragment::class.java.canonicalName) == null) {
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.cardreader_root_container,
                    ReaderInfoFragment.newInstance(),
                    ReaderInfoFragment::class.java.canonicalName,
                )
                .commitAllowingStateLoss()
        }
    }

    private fun onReaders(state: State.Readers) {
        // If no reader is integrated, or that reader's tag is null, no intent is sent.
        state.readers.firstOrNull { it.info.capabilities.isIntegratedReader }?.tag?.let {
            viewModel.intent(SelectReader(it))
        }
    }
}
