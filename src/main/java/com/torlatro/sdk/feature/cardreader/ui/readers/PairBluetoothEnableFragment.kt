/*
 * Shows a message that Bluetooth is off and a button that opens the system request to turn it on.
 * The request is started without waiting for a result, so this screen learns nothing of the user's
 * answer.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.ui.R

/**
 * Asks to turn Bluetooth on; the wizard resumes by itself once it is on.
 */
internal class PairBluetoothEnableFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.pairing_fragment_message, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { activity?.onBackPressed() }
        view.findViewById<TextView>(R.id.pairing_message_text).setText(R.string.pairing_bluetooth_disabled)
        view.findViewById<Button>(R.id.pairing_message_button).apply {
            setText(R.string.pairing_bluetooth_enable)
            setOnClickListener {
                try {
                    startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                } catch (e: ActivityNotFoundException) {
                    Log["PairBluetoothEnableFragment"].e("Cannot ask to enable Bluetooth", e)
                } catch (e: SecurityException) {
                    Log["PairBluetoothEnableFragment"].e("Cannot ask to enable Bluetooth", e)
                }
            }
        }
    }

    companion object {
        /**
         * Holds no state or arguments, so a plain constructor call is enough.
         */
        fun newInstance(): Fragment = PairBluetoothEnableFragment()
    }
}
