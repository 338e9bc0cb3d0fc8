/*
 * Each call returns a new settings object with all flags false.
 */
@file:JvmName("ConfigurationSettingsKt")

package com.torlatro.sdk

fun createConfigurationSettings(): ConfigurationSettings = ConfigurationSettingsImpl()
