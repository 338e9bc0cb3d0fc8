/*
 * Stand-in for the fraud-data collector SDK (lib.android.paypal.com.magnessdk), which no public
 * registry serves: only the members the app calls. It collects nothing; each submission gets a
 * fresh client metadata id, as the real one returns for each collection.
 */
package lib.android.paypal.com.magnessdk

import android.content.Context
import java.util.UUID

class MagnesSDK private constructor() {

    var settings: MagnesSettings? = null
        private set

    fun setUp(settings: MagnesSettings) {
        this.settings = settings
    }

    fun collectAndSubmit(context: Context): MagnesResult = MagnesResult(UUID.randomUUID().toString().replace("-", ""))

    companion object {
        private val instance = MagnesSDK()

        @JvmStatic
        fun getInstance(): MagnesSDK = instance
    }
}

class MagnesResult(val paypalClientMetaDataId: String)

class MagnesSettings private constructor(val context: Context) {
    class Builder(private val context: Context) {
        fun build() = MagnesSettings(context.applicationContext)
    }
}
