/*
 * Maps each emission of paired readers to those whose battery charge is known and at most 30
 * percent.
 */
package com.torlatro.sdk.extensions

import com.torlatro.sdk.headless.readers.PairedReader
import com.torlatro.sdk.headless.readers.PairedReaders
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun Flow<PairedReaders>.filterByLowBattery(): Flow<List<PairedReader>> =
    this.map { readers ->
        readers.readers.filter {
            // Readers with no battery report are dropped.
            it.battery != null && it.battery!!.chargePercent <= 30
        }
    }
