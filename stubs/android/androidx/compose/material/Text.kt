// Stand-in for Compose Material's Text, ProvideTextStyle and their locals (androidx.compose.material,
// not served): only the members this project calls, drawn with foundation's BasicText.
package androidx.compose.material

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

val LocalTextStyle = compositionLocalOf { TextStyle.Default }

val LocalContentColor = compositionLocalOf { Color.Black }

@Composable
fun ProvideTextStyle(value: TextStyle, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.merge(value), content = content)
}

@Composable
fun Text(text: String, modifier: Modifier = Modifier, style: TextStyle = LocalTextStyle.current) {
    val color = style.color.takeOrElse { LocalContentColor.current }
    BasicText(text, modifier, style.copy(color = color))
}

private inline fun Color.takeOrElse(block: () -> Color) = if (this != Color.Unspecified) this else block()
