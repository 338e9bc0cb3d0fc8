package com.zalsavel.ui.compose.component.loader

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.zalsavel.ui.compose.OttoTheme

/**
 * What the content under a loader can show.
 */
object OttoLoaderScope {
    /**
     * A centred caption in the secondary text style.
     */
    @Composable
    fun Label(message: String, modifier: Modifier = Modifier) {
        Text(message, modifier, style = OttoTheme.typography.regularSecondary.copy(textAlign = TextAlign.Center))
    }
}
