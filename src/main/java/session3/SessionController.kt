/*
 * Contract SessionManager implements: two ways to start a join, each returning a Result, plus
 * shutdown and the current session.
 */
package session3

import app.flow.FlowController
import session2.ConnectData
import telehealth.comm.PatientJoinData
import connector2.Connector
import connector2.ConnectorHolder
import session.SessionLeaveHandler

interface SessionController {
    val activeSession: SessionLeaveHandler?
    fun startPatientJoin(patientJoinData: PatientJoinData): Result<FlowController>
    fun startJoin(connectData: ConnectData, onRtcSessionAvailableListener: ConnectorHolder): Result<Connector>
    fun shutdown()
}
