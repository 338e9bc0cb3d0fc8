/*
 * Gives the Log companion a lazily created logger for terminal tipping selection.
 */
package com.torlatro.sdk.feature.cardreader.models.settings

import com.torlatro.sdk.commons.util.Log

val Log.Companion.TerminalTippingSettingsViewModel by lazy { Log.get("TerminalTippingSettingsViewModel") }
