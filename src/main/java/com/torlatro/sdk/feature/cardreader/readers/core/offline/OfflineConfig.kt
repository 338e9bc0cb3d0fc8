/*
 * Holds one reader model's offline-approval settings and converts them to and from a binary
 * stream. serialize writes the fields in a fixed order, and deserialize reads them back in exactly
 * that order, so any added, removed or reordered field must change both together. Each list is
 * written as an int count followed by that many UTF strings.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.offline

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

public data class OfflineConfig(
    public val readerModel: ReaderModel,
    public val isAvailable: Boolean,
    public val storageCountLimit: Int,
    public val storageAmountLimit: Long,
    public val approveAmountMin: Long,
    public val approveAmountMax: Long,
    public val tvrMask: String,
    public val tsiMask: String,
    public val approveEntryModes: List<String>,
    public val disallowedAids: List<String>,
    public val unexpiredApplication: Boolean,
) {
    /**
     * Only checks that both bounds are non-negative and never compares them, so min 500 with max
     * 100 still counts as valid.
     */
    public val isApprovePolicyValid get() = approveAmountMin >= 0 && approveAmountMax >= 0

    @Throws(IOException::class)
    public fun serialize(out: DataOutputStream) = out.run {
        // The model is stored as an int code, which deserialize maps back through
        // ReaderModel.deserialize.
        writeInt(readerModel.serialize())
        writeBoolean(isAvailable)
        writeInt(storageCountLimit)
        writeLong(storageAmountLimit)
        writeLong(approveAmountMin)
        writeLong(approveAmountMax)
        writeUTF(tvrMask)
        writeUTF(tsiMask)

        // The count tells deserialize how many strings follow; an empty list writes only 0.
        writeInt(approveEntryModes.size)
        for (mode in approveEntryModes) writeUTF(mode)

        writeInt(disallowedAids.size)
        for (aid in disallowedAids) writeUTF(aid)

        writeBoolean(unexpiredApplication)
    }

    public companion object {
        @Throws(IOException::class)
        public fun deserialize(inp: DataInputStream) = inp.run {
            val modelValue = readInt()
            // An unmapped code aborts the whole read with IOException instead of returning a
            // config.
            val readerModel = ReaderModel.deserialize(modelValue) ?: throw IOException("Unknown reader model $modelValue")
            val isAvailable = readBoolean()
            val storageCountLimit = readInt()
            val storageAmountLimit = readLong()
            val approveAmountMin = readLong()
            val approveAmountMax = readLong()
            val tvrMask = readUTF()
            val tsiMask = readUTF()
            // readInt runs once to build the range; a count of 3 reads three strings, and 0 or a
            // negative count reads none.
            val approveEntryModes = (0 until readInt()).map {
                readUTF()
            }
            val disallowedAids = (0 until readInt()).map {
                readUTF()
            }
            // Read last because serialize writes it after both lists.
            val unexpiredApplication = readBoolean()

            OfflineConfig(
                readerModel,
                isAvailable,
                storageCountLimit,
                storageAmountLimit,
                approveAmountMin,
                approveAmountMax,
                tvrMask,
                tsiMask,
                approveEntryModes,
                disallowedAids,
                unexpiredApplication,
            )
        }
    }
}
