/*
 * The host gets three callbacks: success or failure, each with a TorvenorResponse, and each
 * gateway event.
 */
package `in`.torvenor.sdk.esign

import `in`.torvenor.sdk.gateway.event.model.GatewayEvent

/** Implemented by the host (or set as Torvenor.responseListener) to receive the eSign outcome. */
interface TorvenorResponseListener {
    fun onTorvenorSuccess(response: TorvenorResponse)
    fun onTorvenorFailure(response: TorvenorResponse)
    fun onGatewayEvent(event: GatewayEvent)
}
