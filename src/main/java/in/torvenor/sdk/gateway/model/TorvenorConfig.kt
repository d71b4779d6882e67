/*
 * Serializable so it can travel in an Intent extra. Every setting is optional: a null environment
 * means sandbox, and a null mode, theme or logo leaves that URL parameter out.
 */
package `in`.torvenor.sdk.gateway.model

import `in`.torvenor.sdk.gateway.enums.KycMode
import `in`.torvenor.sdk.gateway.enums.TorvenorEnvironment
import `in`.torvenor.sdk.gateway.enums.TorvenorServiceMode
import java.io.Serializable

/** The host's settings, handed to TorvenorActivity in the "config" extra. */
class TorvenorConfig : Serializable {
    var environment: TorvenorEnvironment? = null
    var serviceMode: TorvenorServiceMode? = null
    var kycMode: KycMode? = null
    var theme: TorvenorTheme? = null
    /** URL of the host's logo, shown by the page. */
    var logo: String? = null
}
