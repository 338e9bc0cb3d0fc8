package com.torlatro.sdk.feature.cardreader.ui

/**
 * Volatile, so a value set on one thread is seen when other threads read it through instance. It
 * stays null until set.
 */
@Volatile
internal var delegate: CardReaderFeatureImpl? = null
