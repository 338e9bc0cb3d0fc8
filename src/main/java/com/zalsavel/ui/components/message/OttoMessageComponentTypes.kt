package com.zalsavel.ui.components.message

/** The m_type attribute's values; the type no longer changes the look (see setMessageTypeAndStyle). */
enum class OttoMessageComponentTypes(val value: Int) {
    STATIC(0),
    INTERACTIVE(1);

    companion object {
        fun findByValue(value: Int): OttoMessageComponentTypes = values().find { it.value == value } ?: STATIC
    }
}
