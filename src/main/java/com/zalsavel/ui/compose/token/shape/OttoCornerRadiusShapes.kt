/*
 * Defines three rounded shapes of 4, 8 and 12 dp. Each shape uses the same radius on all four
 * corners.
 */
package com.zalsavel.ui.compose.token.shape

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object OttoCornerRadiusShapes {
    val small: CornerBasedShape = RoundedCornerShape(4.dp)
    val medium: CornerBasedShape = RoundedCornerShape(8.dp)
    val large: CornerBasedShape = RoundedCornerShape(12.dp)
}
