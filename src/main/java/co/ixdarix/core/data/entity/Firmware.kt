/*
 * Holds a firmware name, null by default.
 */
package co.ixdarix.core.data.entity

data class Firmware(
    var name: String? = null
)
