package com.ixsafen.android.sdk.capture.ui.options;

/**
 * A step of a custom capture flow.
 */
public enum FlowStep {
    WELCOME,
    CAPTURE_DOCUMENT,
    CAPTURE_FACE,
    FINAL
}
