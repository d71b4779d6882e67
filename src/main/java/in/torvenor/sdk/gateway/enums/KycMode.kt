/*
 * The KYC flow a session runs; OKYC is the only mode.
 */
package `in`.torvenor.sdk.gateway.enums

enum class KycMode { OKYC }
