/*
 * Chooses the gateway base URL; anything but PRODUCTION, including null, means sandbox.
 */
package `in`.torvenor.sdk.gateway.enums

enum class TorvenorEnvironment { SANDBOX, PRODUCTION }
