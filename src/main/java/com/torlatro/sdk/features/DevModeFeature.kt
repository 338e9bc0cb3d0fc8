package com.torlatro.sdk.features

import androidx.fragment.app.Fragment
import com.torlatro.sdk.core.permission.Prerequisite

/**
 * A feature that can run its actions in dev mode, without reader or backend.
 */
interface DevModeFeature {

    fun devModeScreen(action: Action): Fragment

    fun devModeRequirements(action: Action): List<Prerequisite>
}
