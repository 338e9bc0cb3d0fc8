/*
 * Adds nothing to ReaderStateManager beyond its own type.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager

interface DescriptorsFetcher : ReaderStateManager
