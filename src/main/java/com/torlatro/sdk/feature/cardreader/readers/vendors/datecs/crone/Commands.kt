/*
 * Requests built from the SDK's reader commands, and the payloads of the display requests.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.payment.RemoveCardCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import java.io.IOException

/**
 * Device info tags asked for by every device info request (see toDeviceInfo); the Bluetooth
 * address tag is added when asked for.
 */
private val DEVICE_INFO_TAGS = byteArrayOf(0xC3.toByte(), 0xC2.toByte(), 0xCC.toByte(), 0xC1.toByte(), 0xC9.toByte(), 0xC4.toByte(), 0xC5.toByte(), 0xCB.toByte(), 0xCD.toByte())
private const val TAG_BLUETOOTH_ADDRESS = 0xD3.toByte()

/**
 * The request for this command, numbered [repetitionCount]. Commands that run a backend template
 * send that template; a command with no request of its own throws.
 */
@Throws(IOException::class)
internal fun ReaderCommand.toCroneCommand(repetitionCount: Short, fetchBtAddress: Boolean = false): CroneCommand = when (this) {
    is ManagerReaderCommand.GetInfo ->
        CommandBuilder(repetitionCount, 257).data(if (fetchBtAddress) DEVICE_INFO_TAGS + TAG_BLUETOOTH_ADDRESS else DEVICE_INFO_TAGS).build()
    is DatecsReaderCommand.StartPairing -> CommandBuilder(repetitionCount, 2049).data(key).build()
    is DatecsReaderCommand.VerifyKey -> CommandBuilder(repetitionCount, 2049).data(kcv).build()
    is DatecsReaderCommand.ShareConfirm -> CommandBuilder(repetitionCount, 2050).data(confirm).build()
    is DatecsReaderCommand.ShareNonce -> CommandBuilder(repetitionCount, 2051).data(nonce).build()
    is DatecsReaderCommand.DisplayCheckValue -> CommandBuilder(repetitionCount, 2052).build()
    is DatecsReaderCommand.FinalizeBonding -> CommandBuilder(repetitionCount, 2053).data(byteArrayOf(if (isConfirmed) 1 else 0) + kcv).build()
    is DatecsReaderCommand.AutoConfirmCode -> CommandBuilder(repetitionCount, 2054).build()
    is DatecsReaderCommand.SetTipOptions -> CommandBuilder(repetitionCount, 1714).data(byteArrayOf(if (preTipping) 1 else 0)).build()
    is DatecsReaderCommand.DebugCommand -> CommandBuilder(repetitionCount, command).data(data ?: ByteArray(0)).build()
    is TransactionsInitializer.Command.SelectExtApp -> CommandBuilder(repetitionCount, 1031).data(byteArrayOf(appId.toByte())).build()
    is RemoveCardCommand.ShowRemoveCardMessage -> CommandBuilder(repetitionCount, 1281).data(buildDisplayTextPayload(message, alignment = 3)).build()
    is ReaderConfigurator.Command.BatchCommand -> command.toCroneCommand(repetitionCount)
    is DatecsUpdateDescriptorsFetcher.Command.RunCommand -> command.toCroneCommand(repetitionCount)
    is DatecsDescriptorsFetcherCommands.RunCommand -> command.toCroneCommand(repetitionCount)
    else -> throw IOException("No reader request for $this")
}

/**
 * A backend template holds a whole command; it gets the request's number and its checksum here
 * (a template with a checksum has its last byte replaced).
 */
internal fun ParametrisedCommand.Builder.toCroneCommand(repetitionCount: Short): CroneCommand {
    val bytes = build().let { if (hasChecksum) it else it.copyOf(it.size + 1) }
    bytes[2] = repetitionCount.toByte()
    return sealed(bytes)
}

/**
 * Text request (1281) payload: [beep flag, alignment], then the text in UTF-8.
 */
internal fun buildDisplayTextPayload(message: String, beep: Boolean = false, alignment: Int) =
    byteArrayOf(if (beep) 1 else 0, alignment.toByte()) + message.toByteArray()

/**
 * Screen request (1296) payload: the screen id.
 */
internal fun buildDisplayScreenCommand(screenId: Int) = byteArrayOf(screenId.toByte())

/**
 * Prompt request (1289) payload: the prompt's name.
 */
internal fun buildDisplayPromptPayload(prompt: ReaderPrompt) = prompt.name.toByteArray()
