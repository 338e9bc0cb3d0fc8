/*
 * Declares the tipping-settings image cache: cacheImages starts downloads for a gratuity request
 * type, and getCachedImage reads back a stored bitmap. create returns one process-wide
 * V3TippingSettingsImageRepositoryImpl on the IO dispatcher. It is synchronized, so concurrent
 * callers share that instance, and the context passed on later calls does not change it.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.content.Context
import android.graphics.Bitmap

import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

import kotlinx.coroutines.Dispatchers

internal const val BASE_URL = "https://cdn.sdk-assets.example/payments-sdk/"

internal interface V3TippingSettingsImageRepository {

    fun cacheImages(gratuityRequestType: GratuityRequestType)
    suspend fun getCachedImage(type: V3TippingSettingsImageType): Bitmap?

    companion object {
        private var repository: V3TippingSettingsImageRepository? = null

        @Synchronized
        fun create(context: Context): V3TippingSettingsImageRepository {
            val imageUtil = ImageUtilImpl(Dispatchers.IO, context)
            if (repository == null) {
                repository = V3TippingSettingsImageRepositoryImpl(
                    Dispatchers.IO,
                    imageUtil,
                    InternalDependencyHolder.getInstance().userConfigRepository
                )
            }

            return requireNotNull(repository)
        }
    }
}
