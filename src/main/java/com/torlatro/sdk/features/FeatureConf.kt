package com.torlatro.sdk.features

import android.content.Context
import androidx.fragment.app.Fragment
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.util.ExternalConfig
import com.torlatro.sdk.core.Register
import com.torlatro.sdk.core.auth.AuthStateProvider
import com.torlatro.sdk.core.auth.Environment
import com.torlatro.sdk.core.auth.ServiceProvider
import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.core.error.TorlatroSDKFailureReason
import com.torlatro.sdk.core.os.LocationInfoController
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.headless.HeadlessPlugin
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.ui.SdkFailure
import com.torlatro.sdk.ui.TorlatroApiResult
import com.torlatro.sdk.ui.TorlatroResult

/**
 * A feature the host app adds to the SDK. The SDK calls [setup] with its modules, then
 * [internalInit], and starts and stops it with itself. Its actions run on the SDK's host screen
 * ([screen]) or headless.
 */
interface FeatureConf {

    /**
     * Unique among the configured features.
     */
    val ID: String

    fun setup(register: Register)

    fun internalInit(
        appContext: Context,
        accessTokenProvider: ServiceProvider,
        merchantConfiguration: MerchantConfig,
        authStateProvider: AuthStateProvider,
        locationInfoState: LocationInfoController,
        analytics: Analytics,
        appInfo: AppInfo,
        debugEnabled: Boolean,
        analyticsWhileRoaming: Boolean = false,
        external: ExternalConfig?,
        globalContext: TorlatroGlobalContext.Initializer,
        uatMode: Boolean,
        environment: Environment
    )

    fun start()

    fun stop()

    /**
     * Plugins that run the feature's headless actions; registered after [internalInit].
     */
    fun getProvidedHeadlessPlugins(): List<HeadlessPlugin> = emptyList()

    /**
     * Runs [action] without a screen. By default the feature runs no action this way.
     */
    suspend fun headless(action: Action): TorlatroResult = SdkFailure(TorlatroSDKFailureReason.ActionNotFound)

    fun headlessApi(action: Action): TorlatroApiResult

    /**
     * The screen that runs [action] in the SDK's host screen.
     */
    fun screen(action: Action): Fragment

    fun isActionValid(action: Action): Boolean

    /**
     * What must hold before [screen] is shown.
     */
    fun requirements(action: Action): List<Prerequisite>
}
