/*
 * Result of a command sent without awaiting a reply; no variant carries data.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

sealed interface SendWithoutResponse {

    object Successful : SendWithoutResponse
    object Failed : SendWithoutResponse
    object Timeout : SendWithoutResponse
}
