/*
 * Downloads an image once into the app's cache directory and reads it back as a bitmap, so the
 * tipping settings screens can show the reader pictures without fetching them again.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

internal interface ImageUtil {
    suspend fun downloadAndCacheImage(imageUrl: String, localCacheId: String)
    suspend fun getCachedBitmap(id: String): Bitmap?
}

internal class ImageUtilImpl(
    private val ioDispatcher: CoroutineDispatcher,
    context: Context,
) : ImageUtil {

    private val cacheDir = File(context.cacheDir, FILE_NAME_PREFIX)

    /**
     * An image already in the cache is not fetched again. The download goes to a temporary file
     * that is renamed once complete, so a failed download leaves no partial image behind.
     */
    override suspend fun downloadAndCacheImage(imageUrl: String, localCacheId: String) = withContext(ioDispatcher) {
        val file = File(cacheDir, localCacheId)
        if (file.exists()) return@withContext
        cacheDir.mkdirs()
        val part = File(cacheDir, "$localCacheId.part")
        runCatching {
            URL(imageUrl).openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
            part.renameTo(file)
        }.onFailure { part.delete() }
        Unit
    }

    override suspend fun getCachedBitmap(id: String): Bitmap? = withContext(ioDispatcher) {
        File(cacheDir, id).takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path) }
    }
}
