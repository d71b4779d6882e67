/*
 * Reads the capture screen's settings once, in the constructor, from the page's JSON. Every field
 * is fixed afterwards, and nothing is validated.
 */
package state

import org.json.JSONObject

/**
 * The page's description of the capture screen; the fields carry the page's JSON keys.
 */
class CameraState(json: JSONObject) {
    /**
     * optString with a null fallback gives null when the key is missing, so the screens must
     * handle null text.
     */
    val title: String? = json.optString("title", null)
    val description: String? = json.optString("description", null)
    val preFaceDetectMessageOne: String? = json.optString("preFaceDetectMessageOne", null)
    val preFaceDetectMessageTwo: String? = json.optString("preFaceDetectMessageTwo", null)
    /**
     * A missing array gives an empty list; otherwise each element is read with getString, in
     * order.
     */
    val userInstructionList: List<String> =
        json.optJSONArray("userInstructionList")?.let { list -> List(list.length()) { list.getString(it) } }
            ?: emptyList()
    val method: String? = json.optString("method", null)
    val otp: String? = json.optString("otp", null)
    val otpTextMessage: String? = json.optString("otpTextMessage", null)
    val otpAudioMessage: String? = json.optString("otpAudioMessage", null)
    /** Recording length in seconds. */
    val video_length: Int = json.optInt("video_length", 10)
    val type_instruction: String? = json.optString("type_instruction", null)
    val type_instruction_description: String? = json.optString("type_instruction_description", null)
}
