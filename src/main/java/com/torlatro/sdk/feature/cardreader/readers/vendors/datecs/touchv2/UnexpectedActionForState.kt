/*
 * An AssertionError, so catch blocks for Exception miss it, thrown for actions the reader state
 * rejects.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState

internal class UnexpectedActionForState(current: ReaderState, action: Action) :
    AssertionError("Action $action is not supported in state $current")
