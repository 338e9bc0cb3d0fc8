/*
 * AssertionError raised when a Crone response arrives that the current reader state does not
 * expect; catching Exception will not stop it.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

internal class UnexpectedResponseForState(current: ReaderState, response: CroneCommand) :
    AssertionError("Command $response is not expected in state $current")
