package com.zalsavel.ui.components.select

import com.zalsavel.ui.components.selectcomponent.SelectOption
import com.zalsavel.ui.components.selectcomponent.SelectOptionList
import com.zalsavel.ui.components.selectcomponent.SelectOptionState

/** OttoSelect's options are the same parcelable options SelectComponent uses. */
typealias OttoSelectOption = SelectOption
typealias OttoSelectOptionList = SelectOptionList
typealias OttoSelectOptionState = SelectOptionState
