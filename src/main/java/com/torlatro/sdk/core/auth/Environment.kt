/*
 * Names the three backends the SDK can run against and builds a BackendEnvironment for each,
 * pairing a client id with a service lookup address and a fallback address map.
 */
package com.torlatro.sdk.core.auth

import com.zalsavel.android.auth.BackendEnvironment
import com.zalsavel.android.auth.model.ServiceUrls

/**
 * Backend the SDK talks to.
 */
sealed class Environment

object Production : Environment()

object Staging : Environment()

object Sandbox : Environment()

/**
 * Staging and sandbox accounts only ever see test money.
 */
fun Environment.isForTestingPurpose(): Boolean = this != Production

/**
 * Plain holder from which the sign-in library reads the client id, lookup address and fallback
 * map.
 */
private class Backend(
    override val clientId: String,
    override val serviceLookupUrl: String,
    override val fallbackUrls: Map<String, ServiceUrls>,
) : BackendEnvironment

/**
 * Each factory picks its fallback map by isUatMode; the lookup address is the same in both modes.
 */
fun makeProdEnvironment(isUatMode: Boolean, clientId: String): BackendEnvironment = Backend(
    clientId,
    "https://service-lookup.payments.example/",
    if (isUatMode) prodUatFallbackUrls() else prodFallbackUrls()
)

fun makeStagingEnvironment(isUatMode: Boolean, clientId: String): BackendEnvironment = Backend(
    clientId,
    "https://service-lookup.payments-test.example/",
    if (isUatMode) testUatFallbackUrls() else testFallbackUrls()
)

fun makeSandboxEnvironment(isUatMode: Boolean, clientId: String): BackendEnvironment = Backend(
    clientId,
    "https://service-lookup.payments-sandbox.example/",
    if (isUatMode) sandboxUatFallbackUrls() else sandboxFallbackUrls()
)
