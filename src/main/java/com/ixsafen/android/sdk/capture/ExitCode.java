package com.ixsafen.android.sdk.capture;

/**
 * Why a member left the capture flow before completing it.
 */
public enum ExitCode {
    /** The member closed the flow (back from its first step). */
    USER_LEFT_ACTIVITY
}
