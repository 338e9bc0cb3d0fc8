package com.zalsavel.ui.compose.token.dimensions

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.zalsavel.ui.compose.OttoTheme

/**
 * One shared instance. The preview below renders only an empty OttoTheme.
 */
val OttoThemeDimension = OttoThemeDimensions()

@Preview
@Composable
fun OttoDimensionPreview() {
    OttoTheme {
    }
}
