/*
 * Holds a parsed update reply: the protocol state, the reader commands and an optional
 * conversation context.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand

class UpdatePayload(
  val commands: List<ParametrisedCommand>,
  val state: String,
  val context: String?
)
