package com.telnoro.pos

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import com.torlatro.sdk.TorlatroSDK
import com.torlatro.sdk.TorlatroSDKLifecycle
import com.torlatro.sdk.config
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature

open class TelnoroApp : MultiDexApplication() {

    /**
     * Application.onCreate runs once per process before any activity, so the SDK is configured
     * first, and the lifecycle observer is added only after configure.
     */
    override fun onCreate() {
        super.onCreate()

        val redirectUrl = "${getString(R.string.redirect_url_scheme)}" +
                "://${getString(R.string.redirect_url_host)}"

        // This only builds the configuration; nothing applies it until the also block passes it to
        // TorlatroSDK.configure.
        config(applicationContext) {
            /*
             * Dev mode is switched off.
             */
            isDevMode = false

            /*
             * Your unique clientID.
             */
            auth {
                clientId = "${getString(R.string.torlatro_client_id)}"
                /**
                 * Redirect url used by the OAuth flow, built from the
                 * scheme and host defined in the app's resources.
                 */
                this.redirectUrl = redirectUrl
            }

            /*
             * Logging is not allowed while roaming.
             */
            logging {
                allowWhileRoaming = false
            }

            /*
             * Enables the card reader feature in the SDK.
             */
            addFeature(CardReaderFeature.Configuration)
        }.also { configuration ->
            /*
             * Configured SDK
             */
            TorlatroSDK.configure(configuration)
        }

        /*
         * Lets the SDK observe the app's process lifecycle events.
         */
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            TorlatroSDKLifecycle()
        )
    }
}
