/*
 * Hooks a fragment can implement to name shared elements and set up its transitions; every member
 * has an empty default, so implementers override only what they need.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import androidx.fragment.app.Fragment

interface TransitionController {
    val sharedElementTags: Set<String>
        get() = setOf()

    /**
     * @param origin origin fragment(that will be hidden)
     */
    fun onSetupEnterTransition(origin: Class<out Fragment>) {
        // origin -> this
    }

    /**
     * @param destination next fragment
     */
    fun onSetupExitTransition(destination: Class<out Fragment>) {
        // this -> destination
    }
}
