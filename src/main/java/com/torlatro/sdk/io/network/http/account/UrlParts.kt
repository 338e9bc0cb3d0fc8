package com.torlatro.sdk.io.network.http.account

/**
 * The parts that tell two service URLs apart as hosts: URLs differing only in path count as one.
 */
data class UrlParts(val scheme: String, val host: String, val port: Int)
