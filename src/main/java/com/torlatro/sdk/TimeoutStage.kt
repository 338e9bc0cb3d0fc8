/*
 * Three fixed constants whose ordinal and values() order follow declaration order, so reordering
 * them changes both.
 */
package com.torlatro.sdk

enum class TimeoutStage {
    Gratuity,
    Installment,
    General
}
