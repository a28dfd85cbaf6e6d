/*
 * Wraps one reboot type string, which can be reassigned after construction.
 */
package co.ixdarix.core.data.entity

data class RebootType(
    var type: String
)
