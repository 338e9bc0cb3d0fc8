package com.torlatro.sdk.core.context

/**
 * Process-wide registry through which classes the system creates (workers, view models) reach the
 * SDK's objects. The SDK registers factories through the Initializer, then seals it; get runs a
 * key's factory once, with the context and the caller's parameters, and keeps the result.
 */
object TorlatroGlobalContext {

    interface Initializer {
        fun <T> single(key: KeyTag<T>, factory: (TorlatroGlobalContext, Any?) -> T)

        fun seal()
    }

    private val factories = HashMap<KeyTag<*>, (TorlatroGlobalContext, Any?) -> Any?>()
    private val instances = HashMap<KeyTag<*>, Any?>()
    private var sealed = false

    fun initialize(): Initializer = object : Initializer {
        override fun <T> single(key: KeyTag<T>, factory: (TorlatroGlobalContext, Any?) -> T) = synchronized(this@TorlatroGlobalContext) {
            check(!sealed) { "Global context is sealed; cannot register ${key.type.name}" }
            factories[key] = factory
        }

        override fun seal() = synchronized(this@TorlatroGlobalContext) {
            sealed = true
        }
    }

    /**
     * Throws IllegalStateException when nothing is registered under the key.
     */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    operator fun <T> get(key: KeyTag<T>, params: Any? = null): T {
        if (key !in instances) {
            val factory = factories[key] ?: throw IllegalStateException("Nothing registered for ${key.type.name}")
            instances[key] = factory(this, params)
        }
        return instances[key] as T
    }
}
