/*
 * Reads the action from the intent and picks the first feature in TorlatroSDKImpl.features that
 * builds a screen for it, then checks validity and requirements before showing that screen.
 * Feature and action go into the shared SdkViewModel, which feature screens read and whose
 * finished flag closes this screen with the result. Missing permissions are asked for once; the
 * callback checks again without asking. Every early failure ends the screen with an SdkFailure.
 */
package com.torlatro.sdk.ui

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.torlatro.sdk.TorlatroSDKImpl
import com.torlatro.sdk.commons.util.DevMode
import com.torlatro.sdk.core.error.TorlatroSDKFailureReason
import com.torlatro.sdk.core.permission.Permission
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.DevModeFeature
import com.torlatro.sdk.features.FeatureConf
import kotlinx.coroutines.launch

/**
 * The SDK's host screen: it runs the [Action] of its intent on the feature that has a screen for
 * it, once the action is valid and its requirements hold (asking for missing permissions first),
 * and returns the feature's [TorlatroResult] in [EXTRA_RESULT].
 */
class TorlatroActivity : AppCompatActivity() {

    /**
     * Scoped to this activity, so a feature screen that asks through its activity gets the same
     * instance.
     */
    private val sdkViewModel: SdkViewModel by lazy { ViewModelProvider(this).get(SdkViewModel::class.java) }

    /**
     * A field, because result launchers must be registered before the activity is started.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        checkRequirements(askForPermissions = false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sdkViewModel.finished.observe(this) { if (it) finishWith(sdkViewModel.result) }
        // After recreation the view model and the shown screen survive, so setup is skipped. If no
        // screen was shown yet, setup runs again.
        if (savedInstanceState != null && supportFragmentManager.findFragmentById(android.R.id.content) != null) return

        val action = getAction() ?: return finishWith(SdkFailure(TorlatroSDKFailureReason.ActionNotFound))
        // A feature whose screen call throws is skipped, so a feature without a screen for this
        // action is passed over instead of failing the lookup.
        val (feature, screen) = TorlatroSDKImpl.features.values.firstNotNullOfOrNull { feature ->
            runCatching { feature to feature.screenFor(action) }.getOrNull()
        } ?: return finishWith(SdkFailure(TorlatroSDKFailureReason.ActionNotFound))
        if (!feature.isActionValid(action)) return finishWith(SdkFailure(TorlatroSDKFailureReason.ActionInvalid))

        sdkViewModel.actionOrNull = action
        sdkViewModel.featureOrNull = feature
        // Kept until the requirements hold; show clears it so the screen is added only once.
        pendingScreen = screen
        checkRequirements(askForPermissions = true)
    }

    private var pendingScreen: Fragment? = null

    private fun checkRequirements(askForPermissions: Boolean) {
        val feature = sdkViewModel.featureOrNull ?: return
        val action = sdkViewModel.action
        // In dev mode a DevModeFeature names its own requirements, matching the dev-mode screen
        // that screenFor picks.
        val requirements = if (DevMode.isEnabled && feature is DevModeFeature) {
            feature.devModeRequirements(action)
        } else {
            feature.requirements(action)
        }
        val permission = TorlatroSDKImpl.store.fetch(Permission.TYPE) as? Permission
            ?: return finishWith(SdkFailure(TorlatroSDKFailureReason.ActionNotFound))
        lifecycleScope.launch {
            val missing = permission.missing(requirements)
            // Flattens each missing permission prerequisite into the Android permission names to
            // request.
            val permissions = missing.filterIsInstance<Prerequisite.Permission>().flatMap { it.permissions }
            when {
                missing.isEmpty() -> show()
                // The order of cases matters. With permissions and authentication both missing,
                // the first pass asks for permissions, and the second pass then ends with
                // NotAuthorized.
                askForPermissions && permissions.isNotEmpty() -> permissionRequest.launch(permissions.toTypedArray())
                missing.any { it is Prerequisite.Authentication } -> finishWith(SdkFailure(TorlatroSDKFailureReason.NotAuthorized))
                else -> finishWith(SdkFailure(TorlatroSDKFailureReason.PrerequisitesMissing))
            }
        }
    }

    private fun show() {
        val screen = pendingScreen ?: return
        pendingScreen = null
        supportFragmentManager.beginTransaction().replace(android.R.id.content, screen).commit()
    }

    private fun FeatureConf.screenFor(action: Action): Fragment =
        if (DevMode.isEnabled && this is DevModeFeature) devModeScreen(action) else screen(action)

    private fun finishWith(result: TorlatroResult?) {
        // Null when the feature finished without preparing a result; this returns RESULT_CANCELED
        // with no extra.
        if (result == null) {
            setResult(Activity.RESULT_CANCELED)
        } else {
            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_RESULT, result))
        }
        finish()
    }

    companion object {
        const val EXTRA_ACTION = "com.torlatro.sdk.ui.ACTION"
        const val EXTRA_RESULT = "com.torlatro.sdk.ui.RESULT"
    }
}

/**
 * The action the SDK's host screen was started with, or null for any other screen.
 */
fun Activity.getAction(): Action? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        intent.getParcelableExtra(TorlatroActivity.EXTRA_ACTION, Action::class.java)
    } else {
        @Suppress("DEPRECATION")
        intent.getParcelableExtra(TorlatroActivity.EXTRA_ACTION)
    }
