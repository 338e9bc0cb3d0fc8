package com.torlatro.sdk.features

import android.content.Context
import android.content.Intent
import com.torlatro.sdk.ui.TorlatroActivity

/**
 * Intents that start the SDK's host screen on an action; the caller starts them for a result,
 * which carries a [com.torlatro.sdk.ui.TorlatroResult].
 */
object ActionUtils {

    /**
     * @throws IllegalArgumentException when the action's fields do not validate.
     */
    fun show(action: Action, context: Context): Intent {
        action.validate().getOrElse { throw IllegalArgumentException(it.message, it) }
        return Intent(context, TorlatroActivity::class.java).putExtra(TorlatroActivity.EXTRA_ACTION, action)
    }

    fun charge(action: Payment, context: Context): Intent = show(action, context)

    fun refund(action: Refund, context: Context): Intent = show(action, context)
}

/**
 * The intent that takes this payment on the SDK's host screen.
 */
fun Payment.charge(context: Context): Intent = ActionUtils.charge(this, context)
