package com.zalsavel.ui.components.listitem

/** li_type: STATIC rows are plain, INTERACTIVE rows are taller, ripple and may show a trailing icon. */
enum class ListItemTypes(val value: Int) {
    STATIC(0),
    INTERACTIVE(1);

    companion object {
        fun findByValue(value: Int) = values().find { it.value == value } ?: STATIC
    }
}

/** li_horizontalMode: how the leading and trailing text blocks share the width. */
enum class ListItemHorizontalModes(val value: Int) {
    DEFAULT(0),
    AVERAGE(1),
    FLEXIBLE(2);

    companion object {
        fun findByValue(value: Int) = values().find { it.value == value } ?: DEFAULT
    }
}

/** li_leadingIconSize. */
enum class ListItemIconSize(val value: Int) {
    SMALL(0),
    MEDIUM(1),
    LARGE(2);

    companion object {
        fun findByValue(value: Int) = values().find { it.value == value } ?: SMALL
    }
}

/** li_leadingContainerAlignment: where the leading icon/text sits vertically. */
enum class ListItemLeadingContainerAlignment(val value: Int) {
    TOP(0),
    CENTER(1),
    BOTTOM(2);

    companion object {
        fun findByValue(value: Int) = values().find { it.value == value } ?: CENTER
    }
}
