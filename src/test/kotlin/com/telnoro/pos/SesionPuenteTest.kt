/*
 * Opens PosActivity under Robolectric, takes the first child of its content view as the WebView,
 * and pulls the `pos` JavaScript interface off it to call the bridge directly, as the page would.
 * Replies reach the page as recibir(...) script evaluations. recibido polls the main looper,
 * strips that wrapper and parses the argument back into JSON, returning the first message that
 * matches a test's predicate.
 */
package com.telnoro.pos

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.torlatro.sdk.TorlatroSDK
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.StandInBackend

/** The sign-in calls of PosActivity's `pos` bridge, answered to the page as JSON. */
@RunWith(RobolectricTestRunner::class)
class SesionPuenteTest {

  /**
   * The account and the refresh token r1 bound to it let the sign-in below resolve to comercio-1.
   */
  @Test fun signsInWithATokenAndOut(): Unit = with(TestTelnoroApp.backend) {
    addAccount(StandInBackend.Account("comercio-1"))
    refreshTokens["r1"] = StandInBackend.Session("comercio-1")
    val activity = Robolectric.buildActivity(PosActivity::class.java).setup().get()
    // The test relies on the WebView being the first child of the activity's content view.
    val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    val pos = shadowOf(web).getJavascriptInterface("pos") as PosActivity.Puente

    pos.iniciarSesionConToken("r1")
    // Sign-in completes asynchronously, so the LoggedIn message is awaited rather than read right
    // after the call.
    val dentro = web.recibido { it.optString("estado") == "LoggedIn" }
    assertEquals("comercio-1", dentro.getJSONObject("usuario").getString("uuid"))
    // sesion() answers synchronously with a JSON string, and it must agree with the state pushed
    // to the page.
    assertEquals("LoggedIn", JSONObject(pos.sesion()).getString("estado"))

    pos.cerrarSesion("p1")
    // The logout reply is picked out by pid p1, the id passed to cerrarSesion.
    assertEquals(true, web.recibido { it.optString("pid") == "p1" }.getBoolean("ok"))
    assertEquals("LoggedOut", JSONObject(pos.sesion()).getString("estado"))
  }

  /** Runs the main looper until the page has been handed a message that [es] accepts. */
  private fun WebView.recibido(es: (JSONObject) -> Boolean): JSONObject {
    // Polling stops after 10 seconds of wall time, and the error then reports the last script the
    // page received.
    val hasta = System.currentTimeMillis() + 10000
    while (System.currentTimeMillis() < hasta) {
      shadowOf(Looper.getMainLooper()).idle()
      // Only the latest evaluated script is checked on each round. For example,
      // recibir({"pid":"p1","ok":true}) becomes {"pid":"p1","ok":true} before it is parsed and
      // tested.
      shadowOf(this).lastEvaluatedJavascript?.removePrefix("recibir(")?.removeSuffix(")")
        ?.let(::JSONObject)?.takeIf(es)?.let { return it }
      // The short sleep gives background threads time between looper idles.
      Thread.sleep(5)
    }
    error("nothing reached the page; last: ${shadowOf(this).lastEvaluatedJavascript}")
  }
}
