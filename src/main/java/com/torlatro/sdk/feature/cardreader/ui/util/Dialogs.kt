package com.torlatro.sdk.feature.cardreader.ui.util

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Shows the dialog over [fragment]'s screen, unless it is already showing or the fragment has left
 * its activity; it is dismissed with the fragment's view.
 */
fun AlertDialog.show(fragment: Fragment) {
    if (isShowing || !fragment.isAdded) return
    show()
    fragment.viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) dismiss()
    })
}
