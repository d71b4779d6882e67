package `in`.torvenor.sdk.gateway.event.model

import org.json.JSONObject

/** An event the gateway page reports to the host, as the page sent it. */
class GatewayEvent(val data: JSONObject)
