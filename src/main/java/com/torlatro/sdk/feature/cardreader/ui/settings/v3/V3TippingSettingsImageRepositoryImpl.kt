/*
 * Downloads and reads cached tipping images whose file names depend on the terminal's locale
 * string from the user config. cacheImages runs in a coroutine on the IO dispatcher. It fetches
 * the Extra or Total image, then the Percentage image, each from BASE_URL plus the file name, and
 * stores each under that same name. getCachedImage rebuilds the name to find the bitmap. Without a
 * config or locale string no name is built: nothing is downloaded and lookups return null.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.user.userconfig.terminalLocalString
import com.torlatro.sdk.feature.cardreader.readers.core.UserConfigRepository
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

import android.graphics.Bitmap

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

internal class V3TippingSettingsImageRepositoryImpl(
    ioDispatcher: CoroutineDispatcher,
    private val imageUtil: ImageUtil,
    private val userConfigRepository: UserConfigRepository,
) : V3TippingSettingsImageRepository, CoroutineScope {

    private val logger: Log = Log.get("V3TippingSettingsImageRepository")
    override val coroutineContext: CoroutineContext = ioDispatcher
    private val cacheFileMutex = Mutex()

    override fun cacheImages(gratuityRequestType: GratuityRequestType) {

        // The two downloads run one after another inside the same coroutine; cacheImages itself
        // returns at once.
        launch {
            getImageName(gratuityRequestType.extraOrTotalType())?.let { extraTotalImage ->
                imageUtil.downloadAndCacheImage(
                    imageUrl = extraTotalImage.imageUrl(),
                    localCacheId = extraTotalImage
                )
            }
            getImageName(V3TippingSettingsImageType.Percentage)?.let { percentageTipImage ->
                imageUtil.downloadAndCacheImage(
                    imageUrl = percentageTipImage.imageUrl(),
                    localCacheId = percentageTipImage
                )
            }
        }
    }

    override suspend fun getCachedImage(type: V3TippingSettingsImageType): Bitmap? =
        getImageName(type)?.let {
            imageUtil.getCachedBitmap(it)
        }

    /**
     * A hexCode of 1 selects the Extra image; any other value selects Total.
     */
    private fun GratuityRequestType.extraOrTotalType(): V3TippingSettingsImageType =
        if (hexCode == 1) {
            V3TippingSettingsImageType.Extra
        } else {
            V3TippingSettingsImageType.Total
        }

    private fun getImageName(type: V3TippingSettingsImageType) =
        userConfigRepository.config.value?.terminalLocalString()?.let {
            "${FILE_NAME_PREFIX}_${type.urlTypeParamValue}_$it$IMAGE_SIZE.$IMAGE_EXT"
        }

    private fun String.imageUrl() = BASE_URL + this
}
