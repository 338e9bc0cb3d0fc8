/*
 * Keeps one combined requirements state, either Granted or Denied with a sorted list of missing
 * requirements, and updates it whenever location, Bluetooth or the user configuration changes.
 * Each source has an observer that calls state.update with a matching reduce overload. That
 * overload turns the source's value into lists of granted and denied requirements and folds them
 * into the current state. All three observers are registered on the given events loop when the
 * object is built.
 */
package com.torlatro.sdk.feature.cardreader.sdk

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.core.requirements.RequirementDep
import com.torlatro.sdk.core.requirements.RequirementsManagerDep
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth

internal class RequirementsManagerImpl(
    userConfigState: com.torlatro.sdk.commons.state.State<UserConfig?>,
    locationInfo: LocationInfo,
    bluetooth: Bluetooth,
    eventsLoop: EventsLoop,
    initialState: RequirementsManagerDep.State = RequirementsManagerDep.State.Denied(RequirementDep.values().toList()),
) : RequirementsManagerDep {

    /**
     * Starts as Denied with every requirement, so a requirement counts as granted only after some
     * source reports a value that grants it.
     */
    override val state: MutableState<RequirementsManagerDep.State> = MutableState.create(initialState)

    /**
     * Sorting by ordinal keeps the list in declaration order, whatever order the changes arrived
     * in; distinct drops repeats.
     */
    private fun distinctAndSort(requirements: List<RequirementDep>): List<RequirementDep> =
        requirements.distinct().sortedBy(RequirementDep::ordinal)

    private val locationInfoStateObserver = object : StateObserver<LocationInfo.State> {
        override fun onNext(value: LocationInfo.State) {
            state.update { reduce(it, value) }
        }
    }

    // Granted requirements are applied first, then the denied ones
    private fun onRequirementChanged(current: RequirementsManagerDep.State, granted: List<RequirementDep>, denied: List<RequirementDep>): RequirementsManagerDep.State =
        denied.fold(granted.fold(current, ::onRequirementGranted), ::onRequirementDenied)

    /**
     * From Granted, one denial starts a fresh list holding only that requirement; from Denied, the
     * requirement is added at most once.
     */
    private fun onRequirementDenied(
        current: RequirementsManagerDep.State,
        requirement: RequirementDep,
    ): RequirementsManagerDep.State = when (current) {
        is RequirementsManagerDep.State.Granted -> RequirementsManagerDep.State.Denied(listOf(requirement))
        is RequirementsManagerDep.State.Denied -> if (requirement in current.requirements) {
            current
        } else {
            // For example, Denied([Authentication]) denied BluetoothEnabled becomes Denied holding
            // both, in ordinal order.
            RequirementsManagerDep.State.Denied(distinctAndSort(current.requirements + requirement))
        }
    }

    private fun onRequirementGranted(
        current: RequirementsManagerDep.State,
        requirement: RequirementDep,
    ): RequirementsManagerDep.State = when (current) {
        is RequirementsManagerDep.State.Granted -> current
        is RequirementsManagerDep.State.Denied -> with(current.requirements - requirement) {
            // Removing the last missing requirement switches to Granted, e.g.
            // Denied([BluetoothEnabled]) granted BluetoothEnabled gives Granted. Granting one that
            // was never missing keeps the same list.
            if (isEmpty()) RequirementsManagerDep.State.Granted
            else RequirementsManagerDep.State.Denied(distinctAndSort(this))
        }
    }

    /**
     * Each location value settles the location requirements. Denied marks only the permission
     * missing and leaves LocationEnabled as it was. Disabled grants the permission but denies
     * LocationEnabled. Enabled grants both.
     */
    private fun reduce(current: RequirementsManagerDep.State, locationState: LocationInfo.State): RequirementsManagerDep.State =
        when (locationState) {
            is LocationInfo.State.Denied -> onRequirementChanged(current, emptyList(), listOf(RequirementDep.FineLocationPermission))
            is LocationInfo.State.Disabled -> onRequirementChanged(current, listOf(RequirementDep.FineLocationPermission), listOf(RequirementDep.LocationEnabled))
            is LocationInfo.State.Enabled -> onRequirementChanged(current, listOf(RequirementDep.LocationEnabled, RequirementDep.FineLocationPermission), emptyList())
        }

    private val bluetoothStateObserver = object : StateObserver<Bluetooth.State> {
        override fun onNext(value: Bluetooth.State) {
            state.update { reduce(it, value) }
        }
    }

    /**
     * Only Disabled counts as missing; every other Bluetooth state grants BluetoothEnabled.
     */
    private fun reduce(current: RequirementsManagerDep.State, bluetoothState: Bluetooth.State): RequirementsManagerDep.State =
        when (bluetoothState) {
            is Bluetooth.State.Disabled -> onRequirementChanged(current, emptyList(), listOf(RequirementDep.BluetoothEnabled))
            else -> onRequirementChanged(current, listOf(RequirementDep.BluetoothEnabled), emptyList())
        }

    private val userConfigObserver = object : StateObserver<UserConfig?> {
        override fun onNext(value: UserConfig?) {
            state.update { reduce(it, value) }
        }
    }

    /**
     * A null config denies Authentication, and any non-null one grants it.
     */
    private fun reduce(current: RequirementsManagerDep.State, userConfig: UserConfig?): RequirementsManagerDep.State =
        if (userConfig == null) onRequirementChanged(current, emptyList(), listOf(RequirementDep.Authentication))
        else onRequirementChanged(current, listOf(RequirementDep.Authentication), emptyList())

    /**
     * Kotlin runs initializers in declaration order, so this block sees the observer properties
     * already set; placed above them, it would register null observers.
     */
    init {
        locationInfo.state.addObserver(locationInfoStateObserver, eventsLoop)
        bluetooth.state.addObserver(bluetoothStateObserver, eventsLoop)
        userConfigState.addObserver(userConfigObserver, eventsLoop)
    }
}
