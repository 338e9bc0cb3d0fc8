/*
 * Provides a Log tagged "ReadersSettingsViewModel" through Log.Companion, created lazily on first
 * access.
 */
package com.torlatro.sdk.feature.cardreader.models.readers

import com.torlatro.sdk.commons.util.Log

private val ReadersSettingsViewModelDelegate = lazy {
    // The enabled flag is set to true once, when the shared instance is built.
    Log.get("ReadersSettingsViewModel").apply { enabled = true }
}
internal val Log.Companion.ReadersSettingsViewModel: Log by ReadersSettingsViewModelDelegate
