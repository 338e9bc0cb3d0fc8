/*
 * Groups the pairing screen's layout, image, progress, text, message and button views into one
 * value. This lets code pass them around together; the class holds only these references and no
 * logic.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.zalsavel.ui.components.message.OttoMessageComponent

internal class ViewsContainer(
    val animationContainerConstraintLayout: ConstraintLayout,
    val readerImageView: ImageView,
    val usbCableImageView: ImageView,
    val approvedAnimImageView: ImageView,
    val pairingProgressIndicator: CircularProgressIndicator,
    val pairingStatusTextView: TextView,
    val infoMessageComponent: OttoMessageComponent,
    val needMoreHelpButton: Button,
)
