/*
 * Defines the single callback an owner implements to be told when the empty state's call-to-action
 * is clicked.
 */
package com.zalsavel.ui.components.emptystate

import android.view.View

interface EmptyStateComponentCallbacks {
    fun onCTAClicked(view: View)
}
