/*
 * Carries the integer id of one firmware, required at construction.
 */
package co.ixdarix.core.data.entity

data class FirmwareRequest(
    var firmware: Int
)
