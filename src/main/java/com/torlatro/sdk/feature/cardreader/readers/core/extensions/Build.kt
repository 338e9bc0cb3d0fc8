package com.torlatro.sdk.feature.cardreader.readers.core.extensions

import android.content.Context

@Suppress("DEPRECATION")
internal class Build : android.os.Build() {

    companion object {
        @Volatile
        private var _isTorlatroTerminalV2: Boolean? = null

        fun detectHardwareFeatures(context: Context) {
            // A device exposing the pinpad system feature is treated as a Torlatro Terminal V2
            _isTorlatroTerminalV2 = context.packageManager.hasSystemFeature("vendor.paypal.pinpad")
        }

        fun isTorlatroTerminal() = MODEL == "Torlatro Terminal"
        /**
         * The value set by detectHardwareFeatures wins; before it runs, a case-insensitive
         * model-name match is used that excludes isTorlatroTerminal().
         */
        fun isTorlatroTerminalV2() = _isTorlatroTerminalV2 ?: MODEL?.contains("taquito", true) == true && !isTorlatroTerminal()
    }
}
