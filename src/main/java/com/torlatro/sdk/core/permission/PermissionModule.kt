/*
 * Works out which prerequisites are unmet by checking each one when asked. Runtime permissions and
 * enabled location or Bluetooth are read from Android services, network from the network module's
 * latest connection, and authentication from whichever sign-in sources are configured. Nothing is
 * cached, so each call of missing reflects the device and sign-in state at that moment.
 */
package com.torlatro.sdk.core.permission

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.torlatro.sdk.core.Module
import com.torlatro.sdk.core.auth.AuthModule
import com.torlatro.sdk.core.auth.AuthProvider
import com.torlatro.sdk.core.auth.merchant.UserConfigRepository
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.user.UserModule
import com.zalsavel.android.auth.AuthState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks prerequisites against the device and the sign-in of whichever auth mode is configured
 * ([authModule], [mobileAuth] or the connection token's [userConfigRepository]).
 */
internal class PermissionModule(
    private val context: Context,
    private val authModule: AuthModule?,
    private val mobileAuth: AuthProvider?,
    private val userModule: UserModule,
    private val networkModule: NetworkModule,
    private val userConfigRepository: UserConfigRepository?,
) : Permission, Module {

    /**
     * Duplicates collapse in the returned set, and an empty collection gives an empty set.
     */
    override suspend fun missing(prerequisites: Collection<Prerequisite>): Set<Prerequisite> =
        prerequisites.filterNot { isMet(it) }.toSet()

    private suspend fun isMet(prerequisite: Prerequisite): Boolean = when (prerequisite) {
        is Prerequisite.Permission -> prerequisite.permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        // A missing LocationManager counts as disabled.
        Prerequisite.SystemFeature.Location ->
            context.getSystemService(LocationManager::class.java)?.let { LocationManagerCompat.isLocationEnabled(it) } == true
        // Metered and unmetered connections both count.
        Prerequisite.SystemFeature.Network -> networkModule.connection !is Connection.Disconnected
        Prerequisite.SystemFeature.Bluetooth ->
            context.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true
        is Prerequisite.Authentication.Granted -> isSignedIn() && (prerequisite.offlinePayment || hasToken(prerequisite))
        is Prerequisite.Authentication.Elevated -> isSignedIn() && hasToken(prerequisite)
    }

    /**
     * Any one source is enough: a kept user config, a connection-token config, or an auth module
     * in LOGGED_IN.
     */
    private fun isSignedIn(): Boolean =
        userModule.userConfig != null ||
            userConfigRepository?.state?.value != null ||
            authModule?.authState?.value == AuthState.LOGGED_IN

    private suspend fun hasToken(prerequisite: Prerequisite.Authentication): Boolean {
        // Elevated asks the mobile provider for a token of exactly this scope; Granted passes
        // false and so does not demand an exact match.
        val exact = prerequisite is Prerequisite.Authentication.Elevated
        return when {
            // The mobile provider takes precedence and is asked on the IO dispatcher.
            mobileAuth != null -> withContext(Dispatchers.IO) { mobileAuth.getAccessTokenOrNull(prerequisite.scope, exact) } != null
            // The auth module is asked only when no connection-token repository is set; every
            // other setup treats the token as present.
            authModule != null && userConfigRepository == null -> authModule.getAccessToken(prerequisite.scope, false) != null
            else -> true
        }
    }
}
