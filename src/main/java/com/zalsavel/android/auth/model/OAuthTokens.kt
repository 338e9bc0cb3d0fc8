package com.zalsavel.android.auth.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

/**
 * The default expirationDate is one second before construction, so tokens built without one are
 * already past expiry.
 */
data class OAuthTokens constructor(
    /**
     * The token used to authorize requests to the API.
     */
    val accessToken: String? = null,

    /**
     * The token used to create new [access tokens][accessToken].
     */
    val refreshToken: String? = null,

    /**
     * The date when [accessToken] expires.
     */
    val expirationDate: Date = Date(System.currentTimeMillis() - 1000),

    /**
     * The scopes this grant is limited to.
     */
    val scopes: List<String> = emptyList()

) : Parcelable {

    /**
     * Fields are read in the order writeToParcel writes them. A missing date becomes the current
     * time, not the earlier default.
     */
    constructor(parcel: Parcel) :
            this(
                parcel.readString(),
                parcel.readString(),
                (parcel.readSerializable() ?: Date()) as Date,
                parcel.createStringArrayList() ?: emptyList()
            )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeString(accessToken)
            writeString(refreshToken)
            writeSerializable(expirationDate)
            writeStringList(scopes)
        }
    }

    /**
     * Android looks up the static CREATOR field, which this named companion provides.
     */
    companion object CREATOR : Parcelable.Creator<OAuthTokens> {
        override fun createFromParcel(parcel: Parcel): OAuthTokens {
            return OAuthTokens(parcel)
        }

        override fun newArray(size: Int): Array<OAuthTokens?> {
            return arrayOfNulls(size)
        }
    }

}
