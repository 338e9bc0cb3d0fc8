package com.torlatro.sdk.headless

import kotlin.reflect.KClass

/**
 * Runs the headless actions of one feature.
 */
interface HeadlessPlugin {

    /**
     * The kinds of action [execute] answers.
     */
    val capabilities: Set<KClass<out HeadlessAction<*>>>

    suspend fun <T> execute(action: HeadlessAction<out T>): HeadlessResult<out T>
}
