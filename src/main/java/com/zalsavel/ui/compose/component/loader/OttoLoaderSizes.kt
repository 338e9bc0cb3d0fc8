package com.zalsavel.ui.compose.component.loader

import androidx.annotation.DrawableRes
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.torlatro.internallibgenerator.R

/**
 * Loader sizes: the spinner's size and its animation, the same spinners as the view loader's.
 */
enum class OttoLoaderSizes(val size: Dp, @DrawableRes val animRes: Int) {
    SMALL(24.dp, R.drawable.anim_spinner_small),
    MEDIUM(48.dp, R.drawable.anim_spinner),
    LARGE(72.dp, R.drawable.anim_spinner),
}
