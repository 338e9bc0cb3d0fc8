/*
 * Exposes a lazily created logger as an extension on the Log companion, and holds a private
 * version-code threshold constant.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.util.Log

private val datecsV3BonderLog by lazy { Log["DatecsV3Bonder"] }
val Log.Companion.datecsV3Bonder get() = datecsV3BonderLog

private const val PA_VERSION_CODE_MIN_SKIP_CONFIRMATION = 16842817L
