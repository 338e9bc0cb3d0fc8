/*
 * Thrown by the card reader feature's forwarding getters, by start and stop, and by
 * InternalDependencyHolder.instance while delegate is still null.
 */
package com.torlatro.sdk.feature.cardreader.ui

class CardReaderFeatureNotInitializedException : RuntimeException("ZalsaVel SDK must be initialized before")
