package com.torlatro.sdk.core.permission

import android.Manifest
import android.os.Build
import com.torlatro.sdk.commons.network.Scope

/**
 * Something an action needs before it can run.
 */
sealed class Prerequisite {

    /**
     * Runtime permissions the user must grant.
     */
    sealed class Permission(val permissions: List<String>) : Prerequisite() {
        object Location : Permission(listOf(Manifest.permission.ACCESS_FINE_LOCATION)) {
            override fun toString() = "Permission.Location"
        }

        object Bluetooth : Permission(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                emptyList()
            }
        ) {
            override fun toString() = "Permission.Bluetooth"
        }
    }

    /**
     * Device features that must be switched on.
     */
    sealed class SystemFeature : Prerequisite() {
        object Location : SystemFeature() {
            override fun toString() = "SystemFeature.Location"
        }

        object Network : SystemFeature() {
            override fun toString() = "SystemFeature.Network"
        }

        object Bluetooth : SystemFeature() {
            override fun toString() = "SystemFeature.Bluetooth"
        }
    }

    /**
     * A signed-in merchant. [Granted] takes any sign-in, also one known only from the kept user
     * config when [offlinePayment]; [Elevated] needs a token for [scope] itself.
     */
    sealed class Authentication : Prerequisite() {
        abstract val scope: Scope

        data class Granted(override val scope: Scope, val offlinePayment: Boolean = false) : Authentication()

        data class Elevated(override val scope: Scope) : Authentication()
    }
}
