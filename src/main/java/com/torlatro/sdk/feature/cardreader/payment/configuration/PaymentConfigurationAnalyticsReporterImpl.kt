/*
 * Compares a reader's gratuity configuration before and after a change and sends tipping analytics
 * events through Analytics. report runs three checks in a fixed order: the on/off toggle, a type
 * or style change, then edits to percentage presets. Each check finds the first config whose
 * readerModel matches and returns early if either state lacks one or nothing relevant differs. All
 * events share one domain, subdomain and page, and only the action string tells them apart, so one
 * report call can dispatch zero to four events.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager.State
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import org.json.JSONArray
import org.json.JSONObject

private const val KEY_SDK_VERSION = "sdkVersionV2"
private const val DOMAIN = "Settings"
private const val SUBDOMAIN = "Tipping"
private const val PAGE = "TippingSettings"
private const val KEY_IS_TIPPING_ON = "isTippingOn"
private const val KEY_TIPPING_TYPE = "type"
private const val KEY_TIPPING_STYLE = "style"
private const val KEY_TIPPING_READER_TYPE = "readerType"
/**
 * KEY_CHANGES carries the full new percentage list, while KEY_CHANGED_PRESETS carries one boolean
 * per compared position.
 */
private const val KEY_CHANGES = "percentages"
private const val KEY_CHANGED_PRESETS = "changedValues"

private const val ACTION_ACTIVATED_TIPPING = "Activated"
private const val ACTION_SELECTED_TYPE_TIPPING = "SelectedType"
private const val ACTION_SELECTED_STYLE_TIPPING = "SelectedStyle"
private const val ACTION_EDIT_TIPPING_PRESETS = "EditedPresetValues"

internal class PaymentConfigurationAnalyticsReporterImpl(private val analytics: Analytics) :
    PaymentConfigurationAnalyticsReporter {

    private fun dispatchAnalyticsEvent(action: String, payload: JSONObject) {
        analytics.dispatch(Gdp.Event(DOMAIN, SUBDOMAIN, PAGE, action, payload))
    }

    /**
     * The when is used as an expression with no else branch, so a new GratuityRequestType subtype
     * stops this from compiling until it gets a branch.
     */
    private fun GratuityRequestType.toAnalyticsValue() = when (this) {
        is GratuityRequestType.Percent -> "PERCENTAGE"
        is GratuityRequestType.Extra -> "EXTRA_AMOUNT"
        is GratuityRequestType.Total -> "TOTAL_AMOUNT"
    }

    /**
     * Percent reports as the Predefined style, and Extra and Total both collapse to Custom.
     */
    private fun GratuityRequestType.toTippingStyleAnalyticsValue() = when (this) {
        is GratuityRequestType.Percent -> "Predefined"
        is GratuityRequestType.Extra,
        is GratuityRequestType.Total -> "Custom"
    }

    private fun trackGratuityTypeSelection(
        readerModel: ReaderModel,
        old: State.HasConfiguration,
        configuration: State.HasConfiguration
    ) {
        // The lambda tolerates null list elements, and a missing config in either state silently
        // ends this check.
        val oldReaderConfig = old.configuration.gratuityConfigs.firstOrNull { gratuityRequestConfig ->
            gratuityRequestConfig?.readerModel == readerModel
        } ?: return
        val newReaderConfig = configuration.configuration.gratuityConfigs.firstOrNull { gratuityRequestConfig ->
            gratuityRequestConfig?.readerModel == readerModel
        } ?: return
        // Only a differing settingStyle.hexCode counts as a type change.
        val isTypeChanged = oldReaderConfig.settingStyle.hexCode != newReaderConfig.settingStyle.hexCode
        // Only a false-to-true switch counts, so disabling tipping alone never fires type or style
        // events. For example, going from a disabled Percent to an enabled Percent fires both of
        // these along with Activated.
        val isTippingEnabledChanged = !oldReaderConfig.isEnabled && newReaderConfig.isEnabled
        if (!isTypeChanged && !isTippingEnabledChanged) return
        val payload = JSONObject().apply {
            put(KEY_SDK_VERSION, "2.52.0")
            put(KEY_TIPPING_TYPE, newReaderConfig.settingStyle.toAnalyticsValue())
            put(KEY_TIPPING_STYLE, newReaderConfig.settingStyle.toTippingStyleAnalyticsValue())
            put(KEY_TIPPING_READER_TYPE, readerModel.identifierInDirectPair())
        }
        // One payload is sent twice, first as a type selection and then as a style selection.
        dispatchAnalyticsEvent(ACTION_SELECTED_TYPE_TIPPING, payload)
        dispatchAnalyticsEvent(ACTION_SELECTED_STYLE_TIPPING, payload)
    }

    private fun trackPercentageOptionsChange(
        readerModel: ReaderModel,
        old: State.HasConfiguration,
        configuration: State.HasConfiguration
    ) {
        val oldReaderConfig = old.configuration.gratuityConfigs.firstOrNull { gratuityRequestConfig ->
            gratuityRequestConfig?.readerModel == readerModel
        }
        // Presets are compared only when both sides are Percent; a missing reader or any other
        // style on either side ends the check.
        val oldGratuityOptions = (oldReaderConfig?.settingStyle as? GratuityRequestType.Percent) ?: return
        val newReaderConfig = configuration.configuration.gratuityConfigs.firstOrNull { gratuityRequestConfig ->
            gratuityRequestConfig?.readerModel == readerModel
        }
        val newGratuityOptions = (newReaderConfig?.settingStyle as? GratuityRequestType.Percent) ?: return
        if (oldGratuityOptions.options == newGratuityOptions.options) {
            return
        }
        val percentageArray = JSONArray(newGratuityOptions.options)
        // zip stops at the shorter list, so the flags cover only shared positions. For example,
        // old [10,15,20] and new [10,18,20,25] give [false,true,false], while percentages lists
        // four values.
        val changedValues = oldGratuityOptions.options.zip(newGratuityOptions.options).map { (old, new) ->
            old != new
        }
        val presentChangesArray = JSONArray(changedValues)
        val payload = JSONObject().apply {
            put(KEY_SDK_VERSION, "2.52.0")
            put(KEY_CHANGES, percentageArray)
            put(KEY_CHANGED_PRESETS, presentChangesArray)
            put(KEY_TIPPING_READER_TYPE, readerModel.identifierInDirectPair())
        }
        dispatchAnalyticsEvent(ACTION_EDIT_TIPPING_PRESETS, payload)
    }

    private fun trackTippingEnabledChange(
        readerModel: ReaderModel,
        old: State.HasConfiguration,
        configuration: State.HasConfiguration
    ) {
        val oldReaderConfig = old.configuration.gratuityConfigs.firstOrNull { gratuityRequestConfig ->
            gratuityRequestConfig?.readerModel == readerModel
        } ?: return
        val newReaderConfig = configuration.configuration.gratuityConfigs.firstOrNull { gratuityRequestConfig ->
            gratuityRequestConfig?.readerModel == readerModel
        } ?: return
        // Unlike the type check, both enabling and disabling count here, and the payload records
        // the new state.
        val isChanged = oldReaderConfig.isEnabled != newReaderConfig.isEnabled
        if (!isChanged) {
            return
        }
        val payload = JSONObject().apply {
            put(KEY_SDK_VERSION, "2.52.0")
            put(KEY_IS_TIPPING_ON, newReaderConfig.isEnabled)
            put(KEY_TIPPING_TYPE, newReaderConfig.settingStyle.toAnalyticsValue())
            put(KEY_TIPPING_READER_TYPE, readerModel.identifierInDirectPair())
        }
        dispatchAnalyticsEvent(ACTION_ACTIVATED_TIPPING, payload)
    }

    override fun report(
        readerModel: ReaderModel,
        old: State.HasConfiguration,
        configuration: State.HasConfiguration
    ) {
        // This call order fixes the dispatch order: Activated, then SelectedType and
        // SelectedStyle, then EditedPresetValues.
        trackTippingEnabledChange(readerModel, old, configuration)
        trackGratuityTypeSelection(readerModel, old, configuration)
        trackPercentageOptionsChange(readerModel, old, configuration)
    }
}
