package com.torlatro.sdk.core

/**
 * The SDK's modules by type. start and stop reach every stored Module, stop in reverse order.
 */
class ModuleStore : Register {

    private val modules = LinkedHashMap<Class<*>, Any?>()

    @Synchronized
    fun <T> add(type: Class<T>, module: T) {
        modules[type] = module
    }

    @Synchronized
    fun fetch(type: Class<*>): Any? = modules[type]

    fun start() = snapshot().forEach { it.start() }

    fun stop() = snapshot().asReversed().forEach { it.stop() }

    @Synchronized
    private fun snapshot() = modules.values.filterIsInstance<Module>()
}
