/*
 * Tracks the configuration step of a connected reader. Failed keeps the error text, and the other
 * states carry no data.
 */
package com.torlatro.sdk.feature.cardreader.readers

@Suppress("FunctionOnlyReturningConstant")
internal sealed class ReaderConfigurationState {
    object Idle : ReaderConfigurationState()
    object Configuring : ReaderConfigurationState()
    object Configured : ReaderConfigurationState()
    data class Failed(val error: String) : ReaderConfigurationState()
}
