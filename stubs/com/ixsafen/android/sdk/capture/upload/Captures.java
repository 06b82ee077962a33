// Stand-in for the Ixsafen capture SDK's Captures (com.ixsafen.android.sdk.capture.upload): what a completed flow captured.
package com.ixsafen.android.sdk.capture.upload;

/**
 * The captures of a completed flow (documents, face). The stand-in's flow captures nothing, so
 * it holds none.
 */
public final class Captures {
}
