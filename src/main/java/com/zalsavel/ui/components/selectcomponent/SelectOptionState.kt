/*
 * The states an option can be in; they are parceled by name, so renaming a constant breaks
 * restoring older parcels.
 */
package com.zalsavel.ui.components.selectcomponent

enum class SelectOptionState {
    DEFAULT, SELECTED, DISABLED
}
