package com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.ScreenConfig

/**
 * Read back only by stepTag and getScreenConfig.
 */
private const val KEY_FLOW_STEP_ID = "KEY_FLOW_STEP_ID"
private const val KEY_SCREEN_CONFIG = "KEY_SCREEN_CONFIG"

/**
 * Arguments of a flow screen: its step tag and its config.
 */
internal fun newBundle(stepTag: String, config: ScreenConfig): Bundle =
    bundleOf(KEY_FLOW_STEP_ID to stepTag, KEY_SCREEN_CONFIG to config)

/**
 * A screen of a capture flow, built from the arguments that newBundle makes. Its view is the
 * layout that layoutId names.
 */
internal abstract class FlowFragment : Fragment() {

    @get:LayoutRes
    abstract val layoutId: Int

    /**
     * The step tag this screen reports its actions under.
     */
    protected val stepTag: String
        get() = requireArguments().getString(KEY_FLOW_STEP_ID)!!

    // Not attached here, because the fragment manager adds the returned view to the container
    // itself.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutId, container, false)

    /**
     * Null when the fragment was not built through newBundle.
     */
    fun getScreenConfig(): ScreenConfig? = arguments?.getSerializable(KEY_SCREEN_CONFIG) as ScreenConfig?
}
