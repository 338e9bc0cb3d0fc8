/*
 * Holds one user's payment configuration: what the backend sent, merged with the tipping choices
 * in TippingSettingsStorage and the payment method limits of the UserConfig. Tipping edits go
 * through mapGratuity, which builds a new instance and leaves the receiver unchanged. serialize
 * writes only the backend part. deserialize must read the same fields in the same order, so a
 * format change has to be made on both sides together.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethodConfiguration
import com.torlatro.sdk.feature.cardreader.payment.toPaymentMethodConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.offline.OfflineConfig
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.Currency

/**
 * The payment configuration of one user: one gratuity and one offline entry per reader model.
 * Every tipping edit returns a new instance; gratuity entries of other reader models are kept.
 */
class PaymentConfiguration internal constructor(
    val currency: Currency,
    internal val configs: List<PaymentMethodConfiguration>,
    val accountTypeSelectionEnabled: Boolean,
    val installmentConfig: Installments?,
    val gratuityConfigs: List<Gratuity?>,
    val offlineConfigs: List<OfflineConfig?>,
) {

    /**
     * Written as the minimum, then the option count, then each option.
     */
    class Installments(val minimum: Int, val options: IntArray)

    /**
     * settingStyle is the style chosen in the settings; apiStyle is the one a transaction was
     * given through the API and, when set, takes its place for that transaction.
     */
    data class Gratuity(
        val readerModel: ReaderModel,
        val settingStyle: GratuityRequestType,
        val apiStyle: GratuityRequestType? = null,
        val customPercentages: List<Int>?,
        val availableStyles: List<GratuityRequestType>,
        val isAvailable: Boolean,
        val isEnabled: Boolean,
        val isRefundAvailable: Boolean,
        val isRefundEnabled: Boolean,
        val maxPercentage: Int,
        val allowCents: Boolean,
    )

    /**
     * A null readerModel changes every non-null entry, and otherwise only entries of that model
     * change. Null entries, list order and every other field stay as they were. For example, [A of
     * model X, null, B of model Y] with model Y gives [A, null, change(B)].
     */
    private fun mapGratuity(readerModel: ReaderModel?, change: (Gratuity) -> Gratuity) = PaymentConfiguration(
        currency, configs, accountTypeSelectionEnabled, installmentConfig,
        gratuityConfigs.map { if (it != null && (readerModel == null || it.readerModel == readerModel)) change(it) else it },
        offlineConfigs,
    )

    fun enableTipping(readerModel: ReaderModel) = mapGratuity(readerModel) { it.copy(isEnabled = true) }

    fun disableTipping(readerModel: ReaderModel) = mapGratuity(readerModel) { it.copy(isEnabled = false) }

    /**
     * Refund tipping is one setting per user, so it changes on every reader model.
     */
    fun enableRefundTipping() = mapGratuity(null) { it.copy(isRefundEnabled = true) }

    fun disableRefundTipping() = mapGratuity(null) { it.copy(isRefundEnabled = false) }

    /**
     * The presets become the custom percentages and, when a percentage style is selected, its
     * options.
     */
    fun updateTippingPresets(readerModel: ReaderModel, percentages: List<Int>) = mapGratuity(readerModel) {
        // For example, settingStyle Percent([10, 15, 20]) with presets [5, 10] becomes Percent([5,
        // 10]) and keeps its minPAVersion and allowCents. An Extra or Total style stays as it is,
        // and only customPercentages changes.
        val style = it.settingStyle
        it.copy(
            customPercentages = percentages,
            settingStyle = if (style is GratuityRequestType.Percent) {
                GratuityRequestType.Percent(percentages, style.minPAVersion, style.allowCents)
            } else style
        )
    }

    fun selectSettingsTippingStyle(readerModel: ReaderModel, style: GratuityRequestType) =
        mapGratuity(readerModel) { it.copy(settingStyle = style) }

    /**
     * A null style clears the API style for that model.
     */
    fun selectApiTippingStyle(readerModel: ReaderModel, style: GratuityRequestType?) =
        mapGratuity(readerModel) { it.copy(apiStyle = style) }

    /**
     * Writes what came from the backend. The user's own tipping settings (selected style,
     * presets, enabled flags) live in TippingSettingsStorage and are read back from there, and the
     * payment method limits from the user, by [deserialize].
     */
    @Throws(IOException::class)
    fun serialize(out: DataOutputStream) = out.run {
        writeUTF(currency.currencyCode)
        writeBoolean(accountTypeSelectionEnabled)
        writeBoolean(installmentConfig != null)
        installmentConfig?.let {
            writeInt(it.minimum)
            writeInt(it.options.size)
            it.options.forEach(::writeInt)
        }
        // Writes the count, then for each entry a presence flag, followed by its fields only when
        // present. Null entries keep their place.
        writeInt(gratuityConfigs.size)
        gratuityConfigs.forEach { gratuity ->
            writeBoolean(gratuity != null)
            if (gratuity == null) return@forEach
            // settingStyle, apiStyle, customPercentages and the enabled flags are not written.
            // deserialize rebuilds them from storage, and apiStyle comes back null.
            writeInt(gratuity.readerModel.serialize())
            writeBoolean(gratuity.isAvailable)
            writeInt(gratuity.maxPercentage)
            writeBoolean(gratuity.allowCents)
            writeInt(gratuity.availableStyles.size)
            gratuity.availableStyles.forEach { style ->
                writeInt(style.hexCode)
                // A null minPAVersion is written as an empty string, which deserialize turns back
                // into null, so an empty version also reads back as null.
                writeUTF(style.minPAVersion ?: "")
                writeBoolean(style.allowCents)
                // Non-percent styles write a zero count, so every style has the same layout in the
                // stream.
                val options = (style as? GratuityRequestType.Percent)?.options.orEmpty()
                writeInt(options.size)
                options.forEach(::writeInt)
            }
        }
        writeInt(offlineConfigs.size)
        offlineConfigs.forEach {
            writeBoolean(it != null)
            it?.serialize(this)
        }
    }

    companion object {
        private const val REFUND_TIPPING_FEATURE = "isRefundTippingEnabled"

        @Throws(IOException::class)
        fun deserialize(inp: DataInputStream, user: UserConfig, storage: TippingSettingsStorage) = inp.run {
            val currency = Currency.getInstance(readUTF())
            val accountTypeSelectionEnabled = readBoolean()
            val installments = if (readBoolean()) {
                // The arguments run left to right: the minimum, then the count, then the options.
                // For example, 100, 2, 3, 6 gives Installments(100, [3, 6]).
                Installments(readInt(), IntArray(readInt()) { readInt() })
            } else null
            val gratuityConfigs = List(readInt()) {
                // An absent entry yields null, so later entries keep their positions.
                if (!readBoolean()) return@List null
                val modelCode = readInt()
                val readerModel = ReaderModel.deserialize(modelCode) ?: throw IOException("Unknown reader model $modelCode")
                val isAvailable = readBoolean()
                val maxPercentage = readInt()
                val allowCents = readBoolean()
                val availableStyles = List(readInt()) {
                    val type = readInt()
                    val minPAVersion = readUTF().ifEmpty { null }
                    val styleAllowCents = readBoolean()
                    // Options are read for every style to keep the stream aligned, but only a
                    // style with code 3 uses them.
                    val options = List(readInt()) { readInt() }
                    when (type) {
                        1 -> GratuityRequestType.Extra(minPAVersion, styleAllowCents)
                        2 -> GratuityRequestType.Total(minPAVersion, styleAllowCents)
                        3 -> GratuityRequestType.Percent(options, minPAVersion, styleAllowCents)
                        else -> throw IOException("Unknown gratuity type $type")
                    }
                }
                // The stored style wins; without one, the first available style is taken.
                val defaultStyle = availableStyles.firstOrNull() ?: throw IOException("No gratuity style for $readerModel")
                // Taken from the first percentage style, or GratuityMapper.DEFAULT_PERCENTAGES
                // when there is none. These apply only when the user stored no percentages.
                val defaultPercentages = availableStyles.filterIsInstance<GratuityRequestType.Percent>()
                    .firstOrNull()?.options ?: GratuityMapper.DEFAULT_PERCENTAGES
                // Uses the stored style code, or the first available style's hexCode when none is
                // stored. For example, with no stored style and styles [Total, Percent], Total's
                // hexCode is passed.
                val settingStyle = GratuityMapper.typeToGratuityRequestType(
                    storage.getTippingStyle(readerModel, user.userUUID) ?: defaultStyle.hexCode,
                    storage.getTippingPercentages(readerModel, user.userUUID, defaultPercentages),
                    availableStyles
                )
                // apiStyle stays null, so an API style never survives a round trip.
                // isRefundAvailable is true only when REFUND_TIPPING_FEATURE is among the user's
                // betaFeatures.
                Gratuity(
                    readerModel = readerModel,
                    settingStyle = settingStyle,
                    customPercentages = storage.getCustomPercentages(readerModel, user.userUUID),
                    availableStyles = availableStyles,
                    isAvailable = isAvailable,
                    isEnabled = storage.isTippingEnabled(readerModel, user.userUUID),
                    isRefundAvailable = REFUND_TIPPING_FEATURE in user.betaFeatures,
                    isRefundEnabled = storage.isRefundTippingEnabled(user.userUUID),
                    maxPercentage = maxPercentage,
                    allowCents = allowCents,
                )
            }
            val offlineConfigs = List(readInt()) {
                if (readBoolean()) OfflineConfig.deserialize(this) else null
            }
            PaymentConfiguration(
                currency,
                user.toPaymentMethodConfiguration(),
                accountTypeSelectionEnabled,
                installments,
                gratuityConfigs,
                offlineConfigs,
            )
        }
    }
}
