package `in`.torvenor.sdk.kyc.workflow

import androidx.annotation.Keep
import java.io.Serializable

/**
 * The workflow page's last reported state: the screen it shows and the step within it.
 */
@Keep
data class TorvenorStateObject(
    var screen: String? = null,
    var step: String? = null
) : Serializable
