/*
 * Declares a lazily created logger tagged PresentCardFragment.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import com.torlatro.sdk.commons.util.Log

private val Log.Companion.PresentCardFragment: Log by lazy { Log["PresentCardFragment"] }
