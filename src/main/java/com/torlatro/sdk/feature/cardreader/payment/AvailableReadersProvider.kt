/*
 * Observable state of the available readers: loading, not initialized, or a list.
 */
package com.torlatro.sdk.feature.cardreader.payment

public interface AvailableReadersProvider {
    /**
     * Fully qualified because the nested State class shadows the commons State name here.
     */
    public val state: com.torlatro.sdk.commons.state.State<State>

    public sealed class State {
        public object Loading : State()
        public class AvailableReaders(public val readers: List<AvailableReader>) : State()
        public object NotInitialized : State()
    }
}
