/*
 * All three methods must be implemented. onGatewayEvent passes on GatewayEvent objects, separately
 * from the final success and failure calls.
 */
package `in`.torvenor.sdk.kyc.workflow

import `in`.torvenor.sdk.gateway.event.model.GatewayEvent
import `in`.torvenor.sdk.kyc.workflow.model.WorkflowResponse

/**
 * Implemented by the host activity or fragment that TorvenorWorkflowSession.init is given.
 */
interface WorkflowResponseListener {
    fun onWorkflowSuccess(response: WorkflowResponse)
    fun onWorkflowFailure(response: WorkflowResponse)
    fun onGatewayEvent(event: GatewayEvent)
}
