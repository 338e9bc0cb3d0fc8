/*
 * Static hook receiving Crone command responses; its body performs no work.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

class CommandDebugger {

    companion object {
        internal fun onCommandResponse(croneCommand: CroneCommand) {
        }
    }
}
