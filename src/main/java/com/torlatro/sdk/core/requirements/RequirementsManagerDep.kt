package com.torlatro.sdk.core.requirements

/**
 * What a card payment needs from the device and the user.
 */
enum class RequirementDep {
    FineLocationPermission,
    LocationEnabled,
    BluetoothEnabled,
    Authentication,
}

/**
 * Follows the requirements: Granted once all hold, else Denied with those that do not.
 */
interface RequirementsManagerDep {
    /**
     * Fully qualified because the nested State shadows the commons State type.
     */
    val state: com.torlatro.sdk.commons.state.State<State>

    sealed class State {
        object Granted : State() {
            override fun toString() = "Granted"
        }

        data class Denied(val requirements: List<RequirementDep>) : State()
    }

    companion object
}
