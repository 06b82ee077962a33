/*
 * Builds an info screen from a step tag and an Info config and fills its image, text and primary
 * label in onViewCreated. A null secondary text chooses the one-button mode; any other value
 * chooses two buttons. Every click goes to infoActionListener under the step tag.
 */
package com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.ixsafen.android.sdk.capture.R
import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.ScreenConfig
import com.ixsafen.android.sdk.capture.utils.toGone

/**
 * Plain screen with an image and a text. With one button it reports an info action; with two,
 * the primary confirms and the secondary discards.
 */
internal class InfoFragment : FlowFragment() {

    companion object {
        fun newInstance(stepTag: String, config: ScreenConfig.Info) =
            InfoFragment().apply {
                // Read back through stepTag and getScreenConfig; without newBundle, the cast in
                // onViewCreated throws.
                arguments = newBundle(stepTag, config)
            }
    }

    /**
     * Set by the host; a click while it is null is dropped.
     */
    var infoActionListener: InfoStepActionListener? = null

    override val layoutId = R.layout.ixsafen_fragment_flow_info

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val config = getScreenConfig() as ScreenConfig.Info
        view.findViewById<ImageView>(R.id.infoImage)!!.setImageResource(config.imageRes)
        view.findViewById<TextView>(R.id.infoText)!!.setText(config.textRes)
        val primaryButton = view.findViewById<Button>(R.id.primaryButton)!!
        val secondaryButton = view.findViewById<Button>(R.id.secondaryButton)!!
        primaryButton.setText(config.primaryButtonText)

        val secondaryText = config.secondaryButtonText
        if (secondaryText == null) {
            // With the secondary button hidden, the primary alone reports, as the plain info
            // action.
            secondaryButton.toGone()
            primaryButton.setOnClickListener { infoActionListener?.onInfoStepAction(stepTag) }
        } else {
            secondaryButton.setText(secondaryText)
            // With two buttons, the primary reports a confirm and never the plain info action.
            primaryButton.setOnClickListener { infoActionListener?.onInfoStepConfirmAction(stepTag) }
            secondaryButton.setOnClickListener { infoActionListener?.onInfoStepDiscardAction(stepTag) }
        }
    }
}
