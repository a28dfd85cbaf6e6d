package co.ixdarix.core.data.entity

/**
 * Wraps a single Lifecycle in an outer object with one field.
 */
data class LifecycleRequest(var lifecycle: Lifecycle)
