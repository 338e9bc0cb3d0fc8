/*
 * Checks the bridge's charge path without running the SDK's screen. cobrar starts the SDK activity
 * for a result, carrying a Payment action with the amount and reference. The test then returns a
 * PrerequisitesMissing failure as that activity's result and reads the page's answer from the last
 * evaluated recibir(...) call.
 */
package com.telnoro.pos

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.torlatro.sdk.TorlatroSDK
import com.torlatro.sdk.core.error.TorlatroSDKFailureReason
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.ui.SdkFailure
import com.torlatro.sdk.ui.TorlatroActivity
import com.torlatro.sdk.ui.getAction
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.StandInBackend

/** The card reader calls of PosActivity's `pos` bridge: each opens the SDK's screen and hands its result to the page. */
@RunWith(RobolectricTestRunner::class)
class PantallasPuenteTest {

  @Test fun chargeOpensTheSdkScreenAndAnswersItsResult(): Unit = with(TestTelnoroApp.backend) {
    val activity = Robolectric.buildActivity(PosActivity::class.java).setup().get()
    val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    val pos = shadowOf(web).getJavascriptInterface("pos") as PosActivity.Puente

    pos.cobrar("venta-1", 1000, "p1")
    // The activity start is posted, so the main looper is idled before the started intent is read.
    shadowOf(Looper.getMainLooper()).idle()
    val abierta = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(TorlatroActivity::class.java.name, abierta.component?.className)
    // The activity is built without setup, only to read the action from its intent. None of its
    // lifecycle runs.
    val cobro = Robolectric.buildActivity(TorlatroActivity::class.java, abierta).get().getAction() as CardReaderAction.Payment
    assertEquals(1000L, cobro.amount)
    assertEquals("venta-1", cobro.reference.id)

    // The failure is carried in the EXTRA_RESULT extra even though the result code is RESULT_OK.
    shadowOf(activity).receiveResult(abierta, Activity.RESULT_OK,
      Intent().putExtra(TorlatroActivity.EXTRA_RESULT, SdkFailure(TorlatroSDKFailureReason.PrerequisitesMissing)))
    shadowOf(Looper.getMainLooper()).idle()
    // The bridge's reply is JSON wrapped in recibir(...).
    val respuesta = JSONObject(shadowOf(web).lastEvaluatedJavascript!!.removePrefix("recibir(").removeSuffix(")"))
    // The answer names the call as cobro, keeps the page's pid p1 and reports ok false for the
    // failure.
    assertEquals("cobro p1 false", "${respuesta.getString("tipo")} ${respuesta.getString("pid")} ${respuesta.getBoolean("ok")}")
  }
}
