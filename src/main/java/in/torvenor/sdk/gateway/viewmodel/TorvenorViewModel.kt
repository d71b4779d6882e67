/*
 * Holds the state for one gateway flow: the config, navigation graph, mode, identifiers, optional
 * token and extra data, and an observable current state that other components can watch. It also
 * has a helper that turns a color resource into a hex string.
 */
package `in`.torvenor.sdk.gateway.viewmodel

import android.content.Context
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import androidx.databinding.ObservableField
import androidx.lifecycle.ViewModel
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import java.util.HashMap

@Keep
open class TorvenorViewModel : ViewModel() {

    lateinit var config: TorvenorConfig
    var navigationGraph: Int = 0

    var mode: String? = null

    lateinit var identifier: String
    lateinit var documentId: String
    var txnId: String? = null
    var tokenId: String? = null
    var additionalData: HashMap<String, String>? = null

    /**
     * Observable state of the TorvenorActivity that other components can observe.
     */
    val currentState: ObservableField<Any> = ObservableField()

    var aarVersion: String = "4.0.8"

    /**
     * Formats the resolved ARGB int with Integer.toHexString, so 0xFF112233 becomes "#ff112233".
     * Any failure, such as a missing resource, yields the fixed fallback color.
     */
    fun getColorHex(context: Context, id: Int): String {
        return try {
            val color = ContextCompat.getColor(context, id)
            val rgbColor = Integer.toHexString(color)
            "#$rgbColor"
        } catch (ignored: Exception) {
            "#3F51B5"
        }
    }
}
