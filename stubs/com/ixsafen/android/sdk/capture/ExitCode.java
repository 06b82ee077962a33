// Stand-in for the Ixsafen capture SDK's ExitCode (com.ixsafen.android.sdk.capture): why the member left a flow.
package com.ixsafen.android.sdk.capture;

/**
 * Why a member left the capture flow before completing it. The stand-in's flow never runs, so
 * it names no reason.
 */
public enum ExitCode {
}
