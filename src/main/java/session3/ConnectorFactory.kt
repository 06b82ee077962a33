/*
 * Declares how SessionManager's two join paths obtain their objects: a patient flow from join
 * data, or a connector from connection data. SessionManager passes itself as both owner arguments.
 */
package session3

import app.flow.FlowController
import session2.ConnectData
import telehealth.comm.PatientJoinData
import connector2.Connector
import connector2.ConnectorHolder
import connector2.ConnectorOwner
import session.SessionOwner

interface ConnectorFactory {

    fun createPatientSession(
        patientJoinData: PatientJoinData,
        sessionOwner: SessionOwner,
        connectorOwner: ConnectorOwner
    ): FlowController

    /**
     * Also takes the ConnectorHolder that SessionController.startJoin receives.
     */
    fun createConnector(
        connectData: ConnectData,
        connectorOwner: ConnectorOwner,
        sessionOwner: SessionOwner,
        listener: ConnectorHolder
    ): Connector
}
