/*
 * Sets the JVM class name for this file's top-level function, so Java callers reach create through
 * RequirementsManagerImplKt.
 */
@file:JvmName("RequirementsManagerImplKt")

package com.torlatro.sdk.feature.cardreader.sdk

import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.core.requirements.RequirementsManagerDep
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth

/**
 * As an extension on the companion, this lets callers write RequirementsManagerDep.create(...);
 * eventsLoop defaults to the background loop.
 */
fun RequirementsManagerDep.Companion.create(userConfigState: State<UserConfig?>, locationInfo: LocationInfo, bluetooth: Bluetooth, eventsLoop: EventsLoop = EventsLoop.background): RequirementsManagerDep =
    RequirementsManagerImpl(userConfigState, locationInfo, bluetooth, eventsLoop)
