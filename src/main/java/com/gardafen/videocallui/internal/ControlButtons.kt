/*
 * Row of five round call-control buttons. It styles each button, keeps their icons and
 * accessibility text in step with the mute and camera state, and reports taps to a single
 * EventListener. initialize() must run before anything else touches the buttons, because it stores
 * the StringFormatter that every content description goes through and then wires each button.
 * publishAudio and publishVideo are set both by taps and from outside, and each setter redraws its
 * own button.
 */
package com.gardafen.videocallui.internal

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import format.StringFormatter
import app.res.DrawableIds
import app.res.R.layout as LayoutIds
import app.res.R.id as ViewIds
import app.video.ControlAction

internal class ControlButtons(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Receives the tapped action together with the button view that was clicked.
     */
    interface EventListener {
        fun onControlAction(action: ControlAction, view: View)
    }

    /**
     * Declared lateinit, so any setup step or state setter that formats a description before
     * initialize() throws.
     */
    private lateinit var stringResource: StringFormatter

    /**
     * While this is null, taps still flip the mute and camera state but report nothing.
     */
    private var eventListener: EventListener? = null

    private lateinit var talkBackCheck: () -> Boolean
    private val menuButton: CircleButton
    private val switchCameraButton: CircleButton
    private val hangupButton: CircleButton
    private val cameraToggleButton: CircleButton
    private val muteButton: CircleButton

    init {
        LayoutInflater.from(this.context).inflate(LayoutIds.control_buttons, this, true)
        gravity = Gravity.CENTER
        orientation = HORIZONTAL
        menuButton = findViewById<View>(ViewIds.tdh_menu_button) as CircleButton
        switchCameraButton = findViewById<View>(ViewIds.tdh_switch_camera_button) as CircleButton
        hangupButton = findViewById<View>(ViewIds.tdh_hangup_button) as CircleButton
        cameraToggleButton = findViewById<View>(ViewIds.tdh_toggle_camera_button) as CircleButton
        muteButton = findViewById<View>(ViewIds.tdh_mute_button) as CircleButton
        // In layout preview nothing else calls initialize(), so it runs here with a formatter
        // built on String.format and a TalkBack check that always returns false.
        if (isInEditMode) {
            initialize(object : StringFormatter {
                override fun format(template: String, vararg args: Any) = String.format(template, *args)
            }, { false })
        }
    }

    private fun setupSwitchCamera() {
        with(switchCameraButton) {
            setImageResource(DrawableIds.switch_camera)
            setRegularButtonStyling(this)
            // Each description is a template passed through stringResource with no arguments, so
            // the final text is whatever the formatter returns.
            contentDescription = stringResource.format("Switch to [Front/Back] Camera")
            setOnClickListener {
                eventListener?.onControlAction(ControlAction.CAMERA_SWAP, it)
            }
        }
    }

    private fun setupCameraToggle() {
        with(cameraToggleButton) {
            setRegularButtonStyling(this)
            // Applies the icon, colors and description for the current publishVideo value.
            updateCameraToggle()
            setOnClickListener {
                // Flipping through the setter redraws the button before the listener is called, so
                // the listener reads the new state.
                publishVideo = !publishVideo
                eventListener?.onControlAction(ControlAction.CAMERA_TOGGLE, it)
            }
        }
    }

    /**
     * The description names the action a tap would perform, not the current state.
     */
    private fun updateCameraToggle() {
        with(cameraToggleButton) {
            if (publishVideo) {
                setImageResource(DrawableIds.camera_on)
                // Normal color style
                setIconColor(Color.WHITE)
                setIconColorPressed(0xffe6e6e6.toInt())
                contentDescription = stringResource.format("Turn Off Camera")
            } else {
                setImageResource(DrawableIds.camera_off)
                // Error color style to indicate camera is off.
                setIconColor(0xffffde48.toInt())
                setIconColorPressed(0xfff2ba2d.toInt())
                contentDescription = stringResource.format("Turn On Camera")
            }
        }
    }

    private fun setupHangup() {
        with(hangupButton) {
            setImageResource(DrawableIds.hangup)
            // Always error color style
            setButtonColor(0xffc9311a.toInt())
            setButtonColorPressed(0xff901300.toInt())
            setIconColor(Color.WHITE)
            setIconColorPressed(0xffe6e6e6.toInt())
            contentDescription = stringResource.format("Leave Call")
            setOnClickListener { eventListener?.onControlAction(ControlAction.HANGUP, it) }
        }
    }

    private fun setupMenu() {
        with(menuButton) {
            setImageResource(DrawableIds.menu)
            setRegularButtonStyling(this)
            contentDescription = stringResource.format("More Options")
            setOnClickListener {
                eventListener?.onControlAction(ControlAction.MENU, it)
            }
        }
    }

    private fun setupMute() {
        with(muteButton) {
            // Regular styling comes before updateMute so that the off-state icon colors are not
            // overwritten by the regular white ones.
            setRegularButtonStyling(this)
            updateMute()
            setOnClickListener {
                publishAudio = !publishAudio
                eventListener?.onControlAction(ControlAction.MUTE, it)
            }
        }
    }

    private fun updateMute() {
        with(muteButton) {
            if (publishAudio) {
                setImageResource(DrawableIds.microphone_on)
                // Normal color style
                setIconColor(Color.WHITE)
                setIconColorPressed(0xffe6e6e6.toInt())
                contentDescription = stringResource.format("Turn Off Microphone")
            } else {
                setImageResource(DrawableIds.microphone_off)
                // Error color style to indicate audio is off.
                setIconColor(0xffffde48.toInt())
                setIconColorPressed(0xfff2ba2d.toInt())
                contentDescription = stringResource.format("Turn On Microphone")
            }
        }
    }

    /**
     * Shared base colors; updateCameraToggle and updateMute override the icon colors afterwards
     * when their feature is off.
     */
    private fun setRegularButtonStyling(button: CircleButton) {
        with(button) {
            setIconColor(Color.WHITE)
            setIconColorPressed(0xffe6e6e6.toInt())
            setButtonColor(0xcc181919.toInt())
            setButtonColorPressed(0x88000000.toInt())
        }
    }

    /**
     * Stores the formatter and the TalkBack check, then sets up every button. Calling it again
     * reapplies the styles and replaces the click listeners.
     */
    fun initialize(stringResource: StringFormatter, isTalkBackActivated: () -> Boolean) {
        this.stringResource = stringResource
        talkBackCheck = isTalkBackActivated
        setupSwitchCamera()
        setupCameraToggle()
        setupHangup()
        setupMute()
        setupMenu()
    }

    /**
     * Setting this from outside redraws the mute button, so initialize() must have run first.
     */
    var publishAudio: Boolean = false
        set(enabled) {
            field = enabled
            updateMute()
        }

    var publishVideo: Boolean = false
        set(enabled) {
            field = enabled
            updateCameraToggle()
        }

    /**
     * Replaces any earlier listener; only one is held at a time.
     */
    fun setEventListener(listener: EventListener) {
        eventListener = listener
    }
}
