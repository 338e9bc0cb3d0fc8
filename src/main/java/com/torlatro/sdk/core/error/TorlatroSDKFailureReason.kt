package com.torlatro.sdk.core.error

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.ui.FailureReason

/**
 * Why the SDK itself could not run an action, before any feature got to it.
 */
sealed class TorlatroSDKFailureReason : FailureReason, Parcelable {

    /**
     * The action was rejected by its feature's checks.
     */
    object ActionInvalid : TorlatroSDKFailureReason()

    /**
     * No action was given, or no configured feature runs it.
     */
    object ActionNotFound : TorlatroSDKFailureReason()

    /**
     * The merchant is not signed in as the action needs.
     */
    object NotAuthorized : TorlatroSDKFailureReason()

    /**
     * A permission was refused or a device feature (location, network, Bluetooth) is off.
     */
    object PrerequisitesMissing : TorlatroSDKFailureReason()

    override fun toString(): String = javaClass.simpleName

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(javaClass.simpleName)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TorlatroSDKFailureReason> {
            override fun createFromParcel(source: Parcel): TorlatroSDKFailureReason =
                when (source.readString()) {
                    "ActionInvalid" -> ActionInvalid
                    "NotAuthorized" -> NotAuthorized
                    "PrerequisitesMissing" -> PrerequisitesMissing
                    else -> ActionNotFound
                }

            override fun newArray(size: Int): Array<TorlatroSDKFailureReason?> = arrayOfNulls(size)
        }
    }
}
