/*
 * Defines a minimal feature, Greet, with its action, screen, result and FeatureConf, registers it
 * through TorlatroSDK.configure, and launches TorlatroActivity for valid, invalid and
 * location-needing Greet actions. run() drives the main looper in short rounds, refuses the first
 * permission request, and reads the parcelled result from EXTRA_RESULT once the activity is
 * finishing. The action and result classes write their fields to the parcel in the same order
 * their creators read them back.
 */
package com.torlatro.sdk.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.Fragment
import androidx.work.Configuration as WorkConfiguration
import androidx.work.WorkManager
import com.torlatro.sdk.TorlatroSDK
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.util.ExternalConfig
import com.torlatro.sdk.config
import com.torlatro.sdk.core.Register
import com.torlatro.sdk.core.auth.AuthStateProvider
import com.torlatro.sdk.core.auth.ConnectionTokenProviderResult
import com.torlatro.sdk.core.auth.ConnectionTokenProviderSuspending
import com.torlatro.sdk.core.auth.Environment
import com.torlatro.sdk.core.auth.ServiceProvider
import com.torlatro.sdk.core.auth.TokenRetrievalException
import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.core.error.TorlatroSDKFailureReason
import com.torlatro.sdk.core.os.LocationInfoController
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.meta.AppInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The action a test feature runs: [valid] and [needsLocation] steer its feature's checks. */
class Greet(val valid: Boolean, val needsLocation: Boolean) : Action {
    override fun describeContents() = 0
    /**
     * Both flags go into one boolean array, valid first; createFromParcel reads them back by index
     * in that order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeBooleanArray(booleanArrayOf(valid, needsLocation))

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Greet> {
            // The !! fails if the parcel holds no array.
            override fun createFromParcel(source: Parcel) = source.createBooleanArray()!!.let { Greet(it[0], it[1]) }
            override fun newArray(size: Int) = arrayOfNulls<Greet>(size)
        }
    }
}

/** Its screen answers at once with the payload "hello". */
class GreetFragment : TorlatroFragment() {
    override fun onStart() {
        super.onStart()
        // Finishing from onStart makes the screen answer as soon as it is shown.
        sdkViewModel.finish(Greeted("hello"))
    }
}

class Greeted(override val payload: String) : TorlatroResult.Completed<String> {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(payload)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Greeted> {
            // A missing string in the parcel fails on the !!.
            override fun createFromParcel(source: Parcel) = Greeted(source.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<Greeted>(size)
        }
    }
}

/**
 * Every lifecycle hook is a no-op, so only screen, isActionValid and requirements shape what the
 * host screen does.
 */
object GreetFeature : FeatureConf {
    override val ID = "Greet"
    override fun setup(register: Register) = Unit
    override fun internalInit(
        appContext: Context, accessTokenProvider: ServiceProvider, merchantConfiguration: MerchantConfig,
        authStateProvider: AuthStateProvider, locationInfoState: LocationInfoController, analytics: Analytics,
        appInfo: AppInfo, debugEnabled: Boolean, analyticsWhileRoaming: Boolean, external: ExternalConfig?,
        globalContext: TorlatroGlobalContext.Initializer, uatMode: Boolean, environment: Environment
    ) = Unit
    override fun start() = Unit
    override fun stop() = Unit
    override fun headlessApi(action: Action): TorlatroApiResult = throw UnsupportedOperationException()
    /**
     * Any action other than Greet fails the test.
     */
    override fun screen(action: Action): Fragment = if (action is Greet) GreetFragment() else throw AssertionError(action)
    override fun isActionValid(action: Action) = (action as Greet).valid
    override fun requirements(action: Action) =
        if ((action as Greet).needsLocation) listOf(Prerequisite.Permission.Location) else emptyList()
}

/**
 * The SDK's host screen runs a feature's action from its intent and hands back the feature's
 * result, or its own failure when the action is invalid or its requirements are not met.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TorlatroActivityTest {

    @Test
    fun showsTheFeatureScreenAndReturnsItsResult() {
        val context = RuntimeEnvironment.getApplication()
        WorkManager.initialize(context, WorkConfiguration.Builder().build())
        val noToken = object : ConnectionTokenProviderSuspending {
            // The token provider always fails, so the results checked here come from the feature
            // and from the host screen's own checks.
            override suspend fun provideTokens() = ConnectionTokenProviderResult.Failure(TokenRetrievalException())
        }
        TorlatroSDK.configure(config(context) {
            customAuth { tokenProvider = noToken }
            addFeature(GreetFeature)
        })

        // A valid action without requirements returns the feature's own result; an invalid one
        // gives ActionInvalid; a refused location permission gives PrerequisitesMissing.
        assertEquals("hello", (run(Greet(valid = true, needsLocation = false)) as Greeted).payload)
        assertEquals(TorlatroSDKFailureReason.ActionInvalid, (run(Greet(valid = false, needsLocation = false)) as TorlatroResult.Failed).reason)
        assertEquals(TorlatroSDKFailureReason.PrerequisitesMissing, (run(Greet(valid = true, needsLocation = true)) as TorlatroResult.Failed).reason)
    }

    private fun run(action: Greet): TorlatroResult {
        // ActionUtils.show builds the intent that carries the action to TorlatroActivity.
        val controller = Robolectric.buildActivity(TorlatroActivity::class.java, ActionUtils.show(action, RuntimeEnvironment.getApplication())).setup()
        val activity = controller.get()
        var refused = false
        // Up to 100 rounds with a 20 ms pause each, about two seconds, before the test gives up.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            // The user refuses any permission the screen asks for.
            shadowOf(activity).lastRequestedPermission?.takeIf { !refused }?.let { request ->
                refused = true
                val permissions = request.requestedPermissions
                // Every requested permission is reported as denied.
                activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { PackageManager.PERMISSION_DENIED })
            }
            if (activity.isFinishing) {
                // Failures also finish with RESULT_OK; the outcome is told apart only by the
                // result in the intent.
                assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
                @Suppress("DEPRECATION")
                return shadowOf(activity).resultIntent.getParcelableExtra<TorlatroResult>(TorlatroActivity.EXTRA_RESULT)!!
            }
            // The pause gives work running off the main thread time to post back to the looper.
            Thread.sleep(20)
        }
        throw AssertionError("the host screen did not finish")
    }
}
