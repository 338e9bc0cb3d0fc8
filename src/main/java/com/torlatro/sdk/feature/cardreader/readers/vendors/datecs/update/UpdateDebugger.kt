/*
 * Debug hook. Its default instance never forces the up-to-date result, so updates proceed
 * normally.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

interface UpdateDebugger {

  /**
   * Do not try update anyhow
   */
  fun forceUpToDate(): Boolean

  companion object {

    val updateDebugger = object : UpdateDebugger {

      override fun forceUpToDate(): Boolean {
        return false
      }
    }
  }
}
