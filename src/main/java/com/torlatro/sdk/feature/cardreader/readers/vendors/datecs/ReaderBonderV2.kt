/*
 * Declares a lazily created logger tagged DatecsV2Bonder.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.util.Log

val Log.Companion.datecsV2Bonder: Log by lazy { Log.get("DatecsV2Bonder") }
