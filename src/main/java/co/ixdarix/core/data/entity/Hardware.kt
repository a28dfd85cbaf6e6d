/*
 * Pairs a fixed integer id with a version that starts as null.
 */
package co.ixdarix.core.data.entity

data class Hardware(val id: Int) {
    /**
     * Declared outside the constructor, so data-class equality and hashing ignore it.
     */
    var version: String? = null
}
