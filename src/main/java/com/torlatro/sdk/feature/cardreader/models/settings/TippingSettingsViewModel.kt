/*
 * Gives the Log companion a lazily created logger for tipping settings.
 */
package com.torlatro.sdk.feature.cardreader.models.settings

import com.torlatro.sdk.commons.util.Log

val Log.Companion.tippingSettingsViewModel by lazy { Log.get("TippingSettingsViewModel") }
