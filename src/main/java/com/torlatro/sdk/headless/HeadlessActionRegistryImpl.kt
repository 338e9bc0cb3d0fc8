/*
 * Finds the first registered plugin whose capabilities name the action's class, checks the
 * action's prerequisites, then runs it. Every outcome is turned into a value or a
 * TorlatroSDKException. Registering during a lookup does not disturb it, because the list is
 * copied on each write.
 */
package com.torlatro.sdk.headless

import com.torlatro.sdk.TorlatroSDKException
import com.torlatro.sdk.analytics.datadog.DatadogUtil
import com.torlatro.sdk.core.permission.Permission
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CancellationException

internal class HeadlessActionRegistryImpl(
    private val permission: Permission,
    private val datadogUtil: DatadogUtil,
) : HeadlessActionRegistry {

    private val plugins = CopyOnWriteArrayList<HeadlessPlugin>()

    override fun register(plugin: HeadlessPlugin) {
        plugins += plugin
    }

    override suspend fun <T> execute(action: HeadlessAction<T>): T {
        // Matches the exact runtime class, so a plugin must list each concrete action class, not a
        // parent such as Readers. Registration order decides between two plugins.
        val plugin = plugins.firstOrNull { action::class in it.capabilities } ?: throw TorlatroSDKException.Unsupported()
        val missing = permission.missing(action.prerequisites)
        if (missing.isNotEmpty()) throw TorlatroSDKException.PrerequisitesNotFulfilled(missing)
        val result = try {
            plugin.execute(action)
        } catch (e: CancellationException) {
            throw e
        } catch (e: TorlatroSDKException) {
            throw e
        } catch (e: Exception) {
            datadogUtil.trackDataDogError(e)
            throw TorlatroSDKException.GenericError(e)
        }
        @Suppress("UNCHECKED_CAST")
        return when (result) {
            is HeadlessResult.Success<*> -> result.value as T
            is HeadlessResult.Unsupported<*> -> throw TorlatroSDKException.Unsupported()
        }
    }
}
