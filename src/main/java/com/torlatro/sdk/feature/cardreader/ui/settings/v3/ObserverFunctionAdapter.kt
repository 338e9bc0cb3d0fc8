/*
 * Adapts a plain Kotlin function into a LiveData Observer, forwarding each emitted value to it.
 * Equality and hashing follow the wrapped function, so an observer added with one adapter can be
 * found and removed with another.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * Observer backed by a function; two adapters are equal when they wrap the same function.
 */
internal class ObserverFunctionAdapter<X>(
    private val function: Function1<X, Unit>
) : Observer<X>, FunctionAdapter {

    override fun onChanged(x: X) {
        function.invoke(x)
    }

    override fun equals(other: Any?): Boolean {
        // Equal only when the other object is both an Observer and a FunctionAdapter whose
        // delegate equals this function.
        return other is Observer<*> && other is FunctionAdapter && function == other.getFunctionDelegate()
    }

    override fun hashCode(): Int = function.hashCode()

    override fun getFunctionDelegate(): Function<*> = function
}
