package config

import `in`.torvenor.sdk.esign.R

/** Preference keys (string ids) of the camera settings. */
object CameraSettings {
    /** Whether the camera live viewport is on. */
    val LIVE_PORT = R.string.pref_key_camera_live_viewport
}
