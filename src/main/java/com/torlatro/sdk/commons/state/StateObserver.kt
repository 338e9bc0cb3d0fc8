package com.torlatro.sdk.commons.state

/**
 * Receives the current value of a State when added, then every new value. The result of onNext is
 * ignored; it is Any? so that observers may be written as expressions that return one.
 */
fun interface StateObserver<T> {
    fun onNext(value: T): Any?
}
