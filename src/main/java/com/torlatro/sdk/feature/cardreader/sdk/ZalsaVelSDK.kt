/*
 * Declares the old SDK entry point as an interface whose members are all deprecated at ERROR
 * level. Each member's ReplaceWith points the IDE at its counterpart on TorlatroSDK, or at
 * CardReaderAction for refunds.
 */
package com.torlatro.sdk.feature.cardreader.sdk

import android.content.Context
import com.torlatro.sdk.core.auth.User
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundsManager
import kotlin.DeprecationLevel.ERROR

/**
 * Level ERROR makes every use a compile error. The interface remains only to point callers at
 * TorlatroSDK through the ReplaceWith hints.
 */
@Deprecated(message = "Moved to TorlatroSDK", replaceWith = ReplaceWith("TorlatroSDK", "com.torlatro.sdk.TorlatroSDK"), level = ERROR)
interface ZalsaVelSDK {

    @Deprecated(message = "Moved to TorlatroSDK", replaceWith = ReplaceWith("TorlatroSDK.isInitialized", "com.torlatro.sdk.TorlatroSDK"), level = ERROR)
    val isInitialized: Boolean

    @Deprecated(message = "Moved to TorlatroSDK", replaceWith = ReplaceWith("TorlatroSDK.versionName", "com.torlatro.sdk.TorlatroSDK"), level = ERROR)
    val versionName: String

    @Deprecated(message = "Moved to TorlatroSDK", replaceWith = ReplaceWith("TorlatroSDK.versionCode", "com.torlatro.sdk.TorlatroSDK"), level = ERROR)
    val versionCode: Int

    /**
     * The replacement is a multi-line configure call that carries clientId and redirectUrl from
     * the old parameters into an auth block; the listed imports are added when it is applied.
     */
    @Deprecated(message = "Moved to TorlatroSDK.configure using a configuration object for all settings.", replaceWith = ReplaceWith("TorlatroSDK.configure(config(context){\n" +
        "            auth { \n" +
        "                this.clientId = clientId\n" +
        "                this.redirectUrl = redirectUrl\n" +
        "            }\n" +
        "        })", "com.torlatro.sdk.TorlatroSDK", "com.torlatro.sdk.Configuration", "com.torlatro.sdk.config"), level = ERROR)
    fun init(
        context: Context,
        clientId: String,
        redirectUrl: String,
    )

    /**
     * Lifecycle calls map one to one onto TorlatroSDK.start and stop.
     */
    @Deprecated(message = "Moved to TorlatroSDK", replaceWith = ReplaceWith("TorlatroSDK.start()", "com.torlatro.sdk.TorlatroSDK"), level = ERROR)
    fun start()

    @Deprecated(message = "Moved to TorlatroSDK", replaceWith = ReplaceWith("TorlatroSDK.stop()", "com.torlatro.sdk.TorlatroSDK"), level = ERROR)
    fun stop()

    /**
     * The replacement reads auth state as LiveData instead of a nullable User, which is why the
     * LiveData import is listed.
     */
    @Deprecated(message = "Replaced by direct call on TorlatroSDK for login, logout and authState livedata", replaceWith = ReplaceWith("TorlatroSDK.authState", "com.torlatro.sdk.TorlatroSDK", "androidx.lifecycle.LiveData"), level = ERROR)
    val user: User?

    @Deprecated(message = "Moved to TorlatroSDK", replaceWith = ReplaceWith("TorlatroSDK.isLoggedIn", "com.torlatro.sdk.TorlatroSDK"), level = ERROR)
    val isLoggedIn: Boolean

    /**
     * The replacement expression calls requireContext(), so it only compiles where that function
     * is in scope, such as inside a Fragment.
     */
    @Deprecated(message = "Replaced with using actions", replaceWith = ReplaceWith("CardReaderAction.Refund().refund(requireContext())", "com.torlatro.sdk.feature.cardreader.ui.CardReaderAction"), level = ERROR)
    val refundsManager: RefundsManager?
}
