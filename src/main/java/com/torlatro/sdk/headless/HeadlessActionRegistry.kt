package com.torlatro.sdk.headless

/**
 * Runs each headless action on the plugin registered for it.
 */
interface HeadlessActionRegistry {

    fun register(plugin: HeadlessPlugin)

    /**
     * @throws com.torlatro.sdk.TorlatroSDKException when no plugin runs the action, a prerequisite
     * is not met or the plugin fails.
     */
    suspend fun <T> execute(action: HeadlessAction<T>): T
}
