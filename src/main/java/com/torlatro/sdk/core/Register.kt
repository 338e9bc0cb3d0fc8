package com.torlatro.sdk.core

/**
 * What the SDK hands a feature at setup so it can reach the SDK's modules.
 */
interface Register
