package com.torlatro.sdk.ui

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.core.error.TorlatroSDKFailureReason

/**
 * What a feature's screen hands back to the app that started it.
 */
interface TorlatroResult : Parcelable {

    interface Completed<T> : TorlatroResult {
        val payload: T
    }

    interface Failed : TorlatroResult {
        val reason: FailureReason
    }

    interface Cancelled : TorlatroResult
}

/**
 * The host screen's own failure, for an action that no feature could run.
 */
internal class SdkFailure(override val reason: TorlatroSDKFailureReason) : TorlatroResult.Failed {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeParcelable(reason, flags)

    override fun toString() = "SdkFailure($reason)"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SdkFailure> {
            override fun createFromParcel(source: Parcel) = SdkFailure(
                source.readParcelable(TorlatroSDKFailureReason::class.java.classLoader) ?: TorlatroSDKFailureReason.ActionNotFound
            )

            override fun newArray(size: Int): Array<SdkFailure?> = arrayOfNulls(size)
        }
    }
}
