/*
 * Bundles the Material Shapes with the single OttoCornerRadiusShapes object.
 */
package com.zalsavel.ui.compose.token.shape

import androidx.compose.material.Shapes

data class OttoThemeShapes(
    val materialDefaultShapes: Shapes,
    val cornerRadiusShapes: OttoCornerRadiusShapes,
)
