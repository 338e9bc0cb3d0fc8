/*
 * Maps the sc_type XML value to the list type a SelectComponentAdapter draws.
 */
package com.zalsavel.ui.components.select

import com.zalsavel.ui.components.selectcomponent.SelectComponent

/** The sc_type attribute's values, in this order. */
enum class OttoSelectType(val listType: SelectComponent.Type) {
    SINGLE(SelectComponent.Type.SINGLE),
    SINGLE_RADIO_BUTTON(SelectComponent.Type.SINGLE_RADIOBUTTON),
    MULTIPLE(SelectComponent.Type.MULTI);

    companion object {
        /**
         * Looks up by position: 2 gives MULTIPLE, while 3 or -1 gives SINGLE, so reordering the
         * entries changes what XML values mean.
         */
        fun findByValue(value: Int): OttoSelectType = values().getOrNull(value) ?: SINGLE
    }
}
