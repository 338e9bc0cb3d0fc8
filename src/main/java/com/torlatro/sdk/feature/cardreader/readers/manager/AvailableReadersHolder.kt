package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.feature.cardreader.payment.AvailableReadersProvider

/**
 * A holder for available readers that updates from payments providers states
 * that derives from internal ReadersManager state.
 */
internal interface AvailableReadersHolder : AvailableReadersProvider {
    /**
     * Replaces the exposed state with one derived only from the given manager state.
     */
    fun map(state: ReadersManager.State)

    companion object {
        fun create(): AvailableReadersHolder = AvailableReadersHolderImpl()
    }
}
