/*
 * Serializable because it travels inside TorvenorConfig; if both colours are left null, the page
 * gets no colour.
 */
package `in`.torvenor.sdk.gateway.model

import java.io.Serializable

/** The host's colours: primaryColor is a colour resource id; primaryColorHex, when set, wins over it. */
class TorvenorTheme : Serializable {
    var primaryColor: Int? = null
    var primaryColorHex: String? = null
}
