package com.zalsavel.ui.compose.token.shape

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

/**
 * Holds the content lambda of the theme toggle button.
 */
object `ComposableSingletons$OttoThemeShapesKt` {
  /**
   * Kept in an object so every use shares this one lambda instance.
   */
  internal val lambda_1: @Composable RowScope.() -> Unit =
      { Text("Toggle Theme") }
}
