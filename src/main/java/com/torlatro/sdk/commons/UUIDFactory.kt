package com.torlatro.sdk.commons

import com.fasterxml.uuid.Generators
import java.util.UUID

/**
 * Time-based (version 1) identifiers for locally created payments and sessions.
 */
object UUIDFactory {
    private val timeBased = Generators.timeBasedGenerator()

    fun createUUID1(): UUID = timeBased.generate()
}
