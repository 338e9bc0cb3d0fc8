package com.torlatro.sdk.feature.qrc.ui.activation

import android.content.Intent
import androidx.lifecycle.LiveData

/**
 * Events come in through the calls below; the resulting state goes out through viewState.
 */
internal interface QrcActivationViewModel {

    /**
     * A live data that will contain qrc activation view state of current flow
     */
    val viewState: LiveData<QrcActivationViewState>

    /**
     * Should be called when user switch toggle button
     */
    fun onSwitchChanged(enabled: Boolean)

    /**
     * Should be called when user click on activate button
     */
    fun onActivateClick()

    /**
     * Should be called when the page of the activation pager changes
     */
    fun onPageChanged(position: Int, isLastPage: Boolean)

    /**
     * Should be called when the activation flow starts
     */
    fun onStart()

    /**
     * Should be called on bottom sheet expand action.
     */
    fun onBottomSheetExpanded()

    /**
     * Maps a tapped link type to the Intent for that link.
     */
    fun onLinkClick(type: QrcLinkType): Intent

}
