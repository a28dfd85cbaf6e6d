/*
 * Team identified by id, which defaults to zero, with an optional name.
 */
package co.ixdarix.core.data.entity

data class Team(
    var id: Int = 0,
    var name: String? = null
)
