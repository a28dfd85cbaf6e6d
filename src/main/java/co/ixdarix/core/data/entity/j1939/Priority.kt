/*
 * Holds an Int value with an ignore flag, both nullable and mutable.
 */
package co.ixdarix.core.data.entity.j1939

data class Priority(
    var ignore: Boolean?,
    var value: Int?
)
