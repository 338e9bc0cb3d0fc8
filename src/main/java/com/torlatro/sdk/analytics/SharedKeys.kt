package com.torlatro.sdk.analytics

/**
 * UI mode key used on Gdp.
 */
internal const val KEY_UI_MODE = "uiMode"

/**
 * UI mode value used on Gdp for headful mode.
 */
internal const val UI_MODE_HEADFUL = "Headful"

/**
 * UI mode value used on Gdp for headless mode.
 */
internal const val UI_MODE_HEADLESS = "Headless"
