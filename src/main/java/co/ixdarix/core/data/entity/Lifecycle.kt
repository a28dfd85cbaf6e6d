/*
 * Names a lifecycle and carries its list of key/content metadata entries.
 */
package co.ixdarix.core.data.entity

data class Lifecycle(
    var name: String,
    var metadata: List<LifecycleMeta>
)
