/*
 * Builds two handlers for a patient join: a primary SignalingTracker and a secondary
 * HeartbeatSource. Each gets the same call factory and join data, and isResuming is a function the
 * handler can call again later.
 */
package app.flow

import app.signaling.HeartbeatSource
import app.signaling.SignalingTracker
import session3.MultipartCallFactory
import telehealth.comm.PatientJoinData

interface HandlerFactory {
    fun createPrimaryHandler(
        factory: MultipartCallFactory,
        joinData: PatientJoinData,
        isResuming: () -> Boolean,
    ): SignalingTracker

    fun createSecondaryHandler(
        factory: MultipartCallFactory,
        joinData: PatientJoinData,
        isResuming: () -> Boolean,
    ): HeartbeatSource
}
