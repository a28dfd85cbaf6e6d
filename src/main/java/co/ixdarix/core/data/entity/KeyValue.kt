/*
 * Holds one mutable pair of strings; both parts are required and non-null.
 */
package co.ixdarix.core.data.entity

data class KeyValue(
    var key: String,
    var value: String
)
