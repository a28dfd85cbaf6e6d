/*
 * Holds an ignore flag and a value typed Any?, so readers must check its runtime type before use.
 */
package co.ixdarix.core.data.entity.j1939

data class SourceAddress(
    var ignore: Boolean?,
    var value: Any?
)
