/*
 * Lists the commands a Datecs reader takes through Reader.command. Objects carry no payload, while
 * classes carry the bytes, keys or flags each step needs.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption

internal sealed interface DatecsReaderCommand : ReaderCommand {

    object CheckSleep : ReaderCommand

    /**
     * Leaving data null sends the command number without a payload.
     */
    class DebugCommand(val command: Int, val data: ByteArray? = null) : ReaderCommand

    class StartPairing(val key: ByteArray) : ReaderCommand

    class SetupEncryption(val encryption: ChannelEncryption) : ReaderCommand

    class VerifyKey(val kcv: ByteArray) : ReaderCommand

    class ShareNonce(val nonce: ByteArray) : ReaderCommand

    class ShareConfirm(val confirm: ByteArray) : ReaderCommand

    object DisplayCheckValue : ReaderCommand

    object AutoConfirmCode : ReaderCommand

    /**
     * Pairs the confirmation flag with the kcv bytes.
     */
    class FinalizeBonding(val isConfirmed: Boolean, val kcv: ByteArray) : ReaderCommand

    object SetKeyIsNotValid : ReaderCommand

    /**
     * Carries the cnValue after it has been encrypted with the stored key.
     */
    class SendWakeupChain(val data:ByteArray) : ReaderCommand

    class SetTipOptions(val preTipping: Boolean) : ReaderCommand

}
