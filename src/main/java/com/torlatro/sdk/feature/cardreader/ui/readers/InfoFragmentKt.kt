/*
 * Holds the lazily created Log tagged for InfoFragment.
 */
@file:JvmName("InfoFragmentKt")

package com.torlatro.sdk.feature.cardreader.ui.readers

import com.torlatro.sdk.commons.util.Log

internal val Log.Companion.infoFragment: Log by lazy {
    Log.get("InfoFragment")
}
