/*
 * Boots the launcher PosActivity with native graphics on a fixed 411x891dp screen. It checks that
 * the SDK initialized and that the WebView loaded the bundled pos.html asset. It then draws the
 * decor view into a bitmap and writes that bitmap as screen.png, together with the indented view
 * tree built by arbol, into target/start, which mkdirs creates when it is absent.
 */
package com.telnoro.pos

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.torlatro.sdk.TorlatroSDK
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start, as README's start command runs it: opens the launcher activity and writes what
 * the screen shows to target/start (screen.png and the view tree in views.txt).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartScreenTest {

  @Test fun launcherActivityHostsThePosPage() {
    // One assertion covers both the application class and SDK initialization.
    assertEquals(true, RuntimeEnvironment.getApplication() is TelnoroApp && TorlatroSDK.isInitialized())
    val activity = Robolectric.buildActivity(PosActivity::class.java).setup().get()
    val root = activity.window.decorView
    val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    // The URL is read from the WebView's shadow, which records the last URL loaded.
    assertEquals("file:///android_asset/pos.html", shadowOf(web).lastLoadedUrl)
    // The asset is read as text and must contain pos.disponibles, so a page that stops referencing
    // that bridge call fails here.
    assertEquals(true, activity.assets.open("pos.html").reader().readText().contains("pos.disponibles"))

    val dir = File("target/start").apply { mkdirs() }
    // The bitmap takes the decor view's size after setup(), which has run the activity through to
    // being visible.
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    // PNG is lossless, so the quality value of 100 has no effect on the output.
    File(dir, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    File(dir, "views.txt").writeText(buildString { arbol(root, 0) })
  }

  /**
   * Appends one line per view, indented two spaces per depth level, with the class name and size,
   * plus the last loaded URL for a WebView. It recurses depth-first through each ViewGroup's
   * children in index order, so a child at depth 2 starts with four spaces.
   */
  private fun StringBuilder.arbol(v: View, nivel: Int) {
    append("  ".repeat(nivel)).append(v.javaClass.name)
      .append(" ${v.width}x${v.height}")
    if (v is WebView) append(" url=").append(shadowOf(v).lastLoadedUrl)
    append('\n')
    if (v is ViewGroup) for (i in 0 until v.childCount) arbol(v.getChildAt(i), nivel + 1)
  }
}
