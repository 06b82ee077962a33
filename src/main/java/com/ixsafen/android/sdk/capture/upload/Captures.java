package com.ixsafen.android.sdk.capture.upload;

/**
 * The captures of a completed flow. The documents and videos went to the capture server during
 * the flow, so the result carries none of them.
 */
public final class Captures {
}
