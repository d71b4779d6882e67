/*
 * Each code pairs a fixed number from 1003 to 1008 with a default message. TorvenorException uses
 * that message when it is given none, and the number is what the host sees.
 */
package `in`.torvenor.sdk.gateway.enums

/**
 * Error codes the SDK reports to the host, in [`in`.torvenor.sdk.gateway.model.TorvenorException]
 * and as result codes.
 */
enum class TorvenorErrorCode(val errorCode: Int, val message: String) {
    INIT_NOT_CALLED(1003, "init must be called before start"),
    UNIMPLEMENTED_RESPONSE_LISTENER(1004, "The caller does not implement the response listener"),
    INVALID_INPUT(1005, "Invalid input"),
    TORVENOR_PERMISSIONS_REQUIRED(1006, "Required permissions were not granted"),
    LOCATION_SETTING_NOT_ENABLED(1007, "Location setting is not enabled"),
    ESP_APP_NOT_INSTALLED(1008, "eSign app is not installed")
}
