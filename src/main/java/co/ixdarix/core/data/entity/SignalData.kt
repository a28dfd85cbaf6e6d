/*
 * Wraps an optional list of signals in a data field, which is null when absent.
 */
package co.ixdarix.core.data.entity

data class SignalData(
    var data: List<Signal>? = null
)
