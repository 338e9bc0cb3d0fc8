// Stand-in for Compose Material's Button and ButtonDefaults.buttonColors (androidx.compose.material,
// not served): only the members this project calls; a clickable, bordered row in the given colours.
package androidx.compose.material

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle

interface ButtonElevation

class ButtonColors(
    private val background: Color,
    private val content: Color,
    private val disabledBackground: Color,
    private val disabledContent: Color,
) {
    fun backgroundColor(enabled: Boolean) = if (enabled) background else disabledBackground
    fun contentColor(enabled: Boolean) = if (enabled) content else disabledContent
}

object ButtonDefaults {
    fun buttonColors(
        backgroundColor: Color,
        contentColor: Color,
        disabledBackgroundColor: Color,
        disabledContentColor: Color,
    ) = ButtonColors(backgroundColor, contentColor, disabledBackgroundColor, disabledContentColor)
}

@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    elevation: ButtonElevation? = null,
    shape: Shape,
    border: BorderStroke? = null,
    colors: ButtonColors,
    contentPadding: PaddingValues,
    content: @Composable RowScope.() -> Unit,
) {
    val contentColor = colors.contentColor(enabled)
    // Unlike Compose Material's Button, this stub never reads elevation, passes a null indication
    // and sets no minimum size, so it draws no shadow or ripple. Its text style carries only the
    // content colour, not the typography's button style.
    Row(
        modifier
            .clip(shape)
            .background(colors.backgroundColor(enabled), shape)
            .then(if (border != null) Modifier.border(border, shape) else Modifier)
            .clickable(interactionSource, null, enabled, role = Role.Button, onClick = onClick)
            .padding(contentPadding),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            ProvideTextStyle(TextStyle(color = contentColor)) { content() }
        }
    }
}
