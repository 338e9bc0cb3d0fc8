/*
 * Maps each movie animation to its raw Lottie resource. findByValue resolves an XML integer by
 * entry position, so the entry order must match the attribute's values.
 */
package com.zalsavel.ui.components.movie

import com.torlatro.internallibgenerator.R

enum class OttoMovieAnimations(val rawRes: Int) {
    PRODUCT_LIB(R.raw.lottie_movie_anim_product_lib), QUICK_PAYMENTS(R.raw.lottie_movie_anim_quick_payments), SMART_POINT_OF_SALE(
        R.raw.lottie_movie_anim_smart_point_of_sale
    ),
    START_RUN_GROW(R.raw.lottie_movie_anim_start_run_grow), TEAMWORK(R.raw.lottie_movie_anim_teamwork);

    companion object {
        /**
         * Returns null for -1 or for any value outside the entries' range.
         */
        fun findByValue(value: Int): OttoMovieAnimations? {
            return entries.find { it.ordinal == value }
        }
    }
}
