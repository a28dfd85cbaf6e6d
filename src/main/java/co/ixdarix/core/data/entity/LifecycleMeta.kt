package co.ixdarix.core.data.entity

/**
 * One metadata entry; both fields default to empty strings, so it can be built without arguments.
 */
data class LifecycleMeta(var key: String = "", var content: String = "")
