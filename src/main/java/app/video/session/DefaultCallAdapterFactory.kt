/*
 * Creates a new CallController on each request and picks the implementation by VideoProvider. ACS
 * and TEAMS share a SessionCallAdapter bound to the main dispatcher, while TOKBOX gets a
 * VideoSessionManager built on OpenTok objects. The context and logger given at construction reach
 * both paths. sessionConfig is used only on the TOKBOX path, as both log and stats listener.
 */
package app.video.session

import android.content.Context
import app.call.SpeakingDetectionData
import app.call.VideoSessionManager
import app.call.acs.SessionCallAdapter
import app.call.acs.SessionCallDependencies
import call.CallController
import app.stats.VideoLogger
import app.stats.VideoStatsCollector
import kotlinx.coroutines.Dispatchers
import logging3.Logger
import model.StatsListener
import session2.VideoProvider

internal class DefaultCallAdapterFactory(private val appContext: Context, private val logger: Logger, private val sessionConfig: StatsListener?) : CallAdapterFactory {
    override fun createCallAdapter(videoProvider: VideoProvider): CallController {
        this.logger.debug("Creating new instance of call adapter with $videoProvider videoProvider.")

        // The when is used as an expression, so its branches must cover every VideoProvider value
        // or the code does not compile.
        val sessionCallAdapter =  when (videoProvider) {
            VideoProvider.ACS, VideoProvider.TEAMS -> {
                this.createSessionCallAdapter()
            }
            VideoProvider.TOKBOX -> {
                this.createTokboxCallAdapter()
            }
        }

        return sessionCallAdapter
    }

    private fun createSessionCallAdapter(): SessionCallAdapter {
        val livePayload = Dispatchers.Main
        return SessionCallAdapter(livePayload, SessionCallDependencies(this.appContext, this.logger),this.appContext, this.logger)
    }

    private fun createTokboxCallAdapter(): CallController {
        // sessionConfig may be null and is passed unchanged to both the logger and the stats
        // collector.
        return VideoSessionManager(
            videoLogger = VideoLogger(logListener = this.sessionConfig),
            videoStatsCollector = VideoStatsCollector(statsListener = this.sessionConfig),
            tokboxFactory = OpenTokSdkFactory(context = this.appContext),
            speakingDetectionData = SpeakingDetectionData(),
            logger = this.logger,
        )
    }
}
