/*
 * Declares the header name under which the backend returns its trace id.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

private const val HEADER_DATADOG_TRACE_ID = "x-datadog-trace-id"
